/*
 * Parses service XML with ServiceHandler through android.util.Xml under Robolectric and checks the
 * ServiceBean it builds. The first test gives one message holding every section, so tags used in
 * several places, such as id, name, msisdn, status and latitude, must land on the service, taxi,
 * user, business or pickup object according to the element they sit in. The second parses dates on
 * four threads at once, each with its own handler, and compares every result with java.time's
 * reading of the same text, so parsing has to stay right when threads run it together.
 */
package com.alravia.android.xml;

import android.util.Xml;

import com.alravia.android.bean.ServiceBean;
import com.alravia.android.enu.ServiceSpecialDestination;
import com.alravia.android.enu.ServiceStatus;
import com.alravia.android.enu.TaxiStatus;
import com.alravia.android.net.JSONManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ServiceHandlerTest {

    @Test
    public void readsAFullServiceRoutingEachValueByItsSection() throws Exception {
        ServiceHandler handler = new ServiceHandler();
        // One line, as PushConnection joins the lines of a message
        Xml.parse("<?xml version='1.0' encoding='UTF-8' ?><service><id>1000000006</id><status>PENDING</status>"
                + "<details>Crucero</details><scheduled>true</scheduled><pool>true</pool><eurotaxi>false</eurotaxi>"
                + "<creditCard>true</creditCard><specialdestination>3</specialdestination>"
                + "<date>2030-06-16T18:00:00.000Z</date>"
                + "<pickuppoint><latitude>41.383</latitude><longitude>2.176</longitude><address>Via Laietana 30</address></pickuppoint>"
                + "<taxi><id>0000000001</id><name>Jordi Puig</name><msisdn>600111222</msisdn><status>INCO</status>"
                + "<location><latitude>41.385</latitude><longitude>2.164</longitude></location></taxi>"
                + "<user><id>U000000006</id><name>Tomàs Grau</name><msisdn>612222333</msisdn><karma>2</karma></user>"
                + "<business><id>1</id><name>Radio Taxi Condal</name><msisdn>933000100</msisdn><photo>condal</photo></business>"
                + "</service>", handler);
        ServiceBean s = handler.getServiceBean();
        assertEquals("1000000006", s.getServiceId());
        assertEquals(ServiceStatus.PENDING, s.getStatus());
        assertEquals("Crucero", s.getDetails());
        assertTrue(s.isScheduled() && s.isPool() && s.isCreditCard() && !s.isEurotaxi());
        // Code 3 in specialdestination maps to PORT.
        assertEquals(ServiceSpecialDestination.PORT, s.getSpecialDestination());
        // The expected date is read with JSONManager's own ISO format, so both sides read the text
        // the same way.
        assertEquals(JSONManager.sdfISO.parse("2030-06-16T18:00:00.000Z"), s.getDate());
        assertEquals(41.383, s.getPickup().getLat(), 0);
        assertEquals("Via Laietana 30", s.getPickup().getAddress());
        assertEquals("0000000001", s.getTaxi().getId());
        assertEquals("Jordi Puig", s.getTaxi().getName());
        // The taxi's status code INCO maps to TaxiStatus.INCOMING.
        assertEquals(TaxiStatus.INCOMING, s.getTaxi().getStatus());
        assertEquals(41.385, s.getTaxi().getLocation().getLat(), 0);
        assertEquals("Tomàs Grau", s.getUser().getName());
        assertEquals("612222333", s.getUser().getMsisdn());
        // The business id is read as a number, while the service, taxi and user ids stay strings.
        assertEquals(1, s.getBusiness().getId());
        assertEquals("condal", s.getBusiness().getPhoto());
    }

    /** Pushed services and network replies read their dates on different threads at once. */
    @Test
    public void datesReadOnSeveralThreadsAtOnceStayRight() throws Exception {
        ExecutorService threads = Executors.newFixedThreadPool(4);
        List<Future<Boolean>> results = new ArrayList<>();
        for (int t = 0; t < 4; t++) {
            // Each thread gets its own instant: t = 0 gives 2030-01-10T10:00:00.000Z and t = 3
            // gives 2033-04-13T13:03:00.000Z.
            final String date = "20" + (30 + t) + "-0" + (t + 1) + "-1" + t + "T1" + t + ":0" + t + ":00.000Z";
            results.add(threads.submit(() -> {
                // Each thread runs 200 parses and ANDs their results, so a single wrong date makes
                // that thread's future false.
                boolean right = true;
                for (int i = 0; i < 200; i++) {
                    ServiceHandler handler = new ServiceHandler();
                    Xml.parse("<service><date>" + date + "</date></service>", handler);
                    // Instant.parse gives the reference value, compared in epoch milliseconds.
                    right &= handler.getServiceBean().getDate().getTime() == Instant.parse(date).toEpochMilli();
                }
                return right;
            }));
        }
        // shutdown lets the queued tasks finish; get then waits for each one and rethrows any
        // exception from a thread wrapped in ExecutionException.
        threads.shutdown();
        for (Future<Boolean> result : results) assertTrue(result.get());
    }
}
