/*
 * Host stand-in, not app code: the device's geocoder, whose blocking getFromLocationName
 * Robolectric on SDK 35 does not answer. It looks the name up, case-insensitively, in the address
 * lines and localities of stubs/host/places.tsv. Registered by shadows= in robolectric.properties.
 */
package com.alravia.stubs.host;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@Implements(Geocoder.class)
public class ShadowGeocoder {

    @Implementation
    protected List<Address> getFromLocationName(String locationName, int maxResults) throws IOException {
        String name = locationName.toLowerCase(Locale.ROOT);
        List<Address> found = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get("stubs/host/places.tsv"), StandardCharsets.UTF_8)) {
            if (found.size() == maxResults) break;
            if (line.startsWith("#")) continue;
            String[] place = line.split("\t");
            if (!place[0].toLowerCase(Locale.ROOT).contains(name) && !place[1].toLowerCase(Locale.ROOT).contains(name)) continue;
            Address address = new Address(Locale.getDefault());
            address.setAddressLine(0, place[0]);
            address.setLocality(place[1]);
            address.setPostalCode(place[2]);
            address.setLatitude(Double.parseDouble(place[3]));
            address.setLongitude(Double.parseDouble(place[4]));
            found.add(address);
        }
        return found;
    }
}
