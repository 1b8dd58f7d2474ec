// Stand-in for Google Play services, written for this project (not the real library).
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<Polyline> map;
    private final int color;
    private List<LatLng> points;

    /** Made by GoogleMap.addPolyline; map is the map's polyline list, which remove() leaves. */
    public Polyline(PolylineOptions options, List<Polyline> map) {
        this.map = map;
        this.color = options.getColor();
        this.points = new ArrayList<>(options.getPoints());
    }

    /** A copy: changing it changes the line only through setPoints. */
    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }

    public int getColor() { return color; }

    public void remove() {
        map.remove(this);
    }
}
