// Stand-in for Google Play services, written for this project (not the real library).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** One camera move: a new target, a new zoom, or bounds to fit (null/NaN for what it leaves). */
public final class CameraUpdate {
    private final LatLng target;
    private final float zoom;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.padding = padding;
    }

    public LatLng getTarget() { return target; }
    public float getZoom() { return zoom; }
    public LatLngBounds getBounds() { return bounds; }
    public int getPadding() { return padding; }
}
