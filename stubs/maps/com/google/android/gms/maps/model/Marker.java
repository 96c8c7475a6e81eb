// Stand-in for Google Maps, written for this project (the real library cannot run here).
package com.google.android.gms.maps.model;

public final class Marker {
    public final LatLng position;
    public final String title;
    public final BitmapDescriptor icon;
    public boolean infoWindowShown;

    public Marker(MarkerOptions options) {
        this.position = options.position;
        this.title = options.title;
        this.icon = options.icon;
    }

    public void showInfoWindow() {
        infoWindowShown = true;
    }
}
