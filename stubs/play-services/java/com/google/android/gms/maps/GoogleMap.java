// Stand-in for Google Play services, written for this project (not the real library).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/** Keeps the shapes on the map (removed ones leave these lists) and the camera state. */
public final class GoogleMap {
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final List<Circle> circles = new ArrayList<>();
    private final List<Polygon> polygons = new ArrayList<>();
    private final List<CameraUpdate> cameraMoves = new ArrayList<>();
    private LatLng cameraTarget = new LatLng(0, 0);
    private float cameraZoom = 2;
    private boolean myLocationEnabled;

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, polylines);
        polylines.add(polyline);
        return polyline;
    }

    public Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, circles);
        circles.add(circle);
        return circle;
    }

    public Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options, polygons);
        polygons.add(polygon);
        return polygon;
    }

    /**
     * Only a new target and zoom are applied, and the bounds and padding are just recorded. The
     * real map instead zooms so that the bounds fill the view, while a bounds update here moves
     * only the centre.
     */
    public void moveCamera(CameraUpdate update) {
        if (update.getTarget() != null) {
            cameraTarget = update.getTarget();
        }
        if (!Float.isNaN(update.getZoom())) {
            cameraZoom = update.getZoom();
        }
        cameraMoves.add(update);
    }

    /**
     * Only stores the flag. The real map throws a SecurityException when no location permission is
     * granted, and this stub does no such check.
     */
    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    // Read-back for runs and tests.
    public List<Marker> getMarkers() { return new ArrayList<>(markers); }
    public List<Polyline> getPolylines() { return new ArrayList<>(polylines); }
    public List<Circle> getCircles() { return new ArrayList<>(circles); }
    public List<Polygon> getPolygons() { return new ArrayList<>(polygons); }
    public List<CameraUpdate> getCameraMoves() { return new ArrayList<>(cameraMoves); }
    public LatLng getCameraTarget() { return cameraTarget; }
    public float getCameraZoom() { return cameraZoom; }
    public boolean isMyLocationEnabled() { return myLocationEnabled; }
}
