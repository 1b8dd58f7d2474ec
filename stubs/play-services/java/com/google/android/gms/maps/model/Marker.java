// Stand-in for Google Play services, written for this project (not the real library).
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final List<Marker> map;
    private final BitmapDescriptor icon;
    private LatLng position;

    /** Made by GoogleMap.addMarker; map is the map's marker list, which remove() leaves. */
    public Marker(MarkerOptions options, List<Marker> map) {
        this.map = map;
        this.icon = options.getIcon();
        this.position = options.getPosition();
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public LatLng getPosition() { return position; }
    public BitmapDescriptor getIcon() { return icon; }

    public void remove() {
        map.remove(this);
    }
}
