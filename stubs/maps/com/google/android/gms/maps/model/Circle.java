// Stand-in for Google Maps, written for this project (the real library cannot run here).
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {
    public final LatLng center;
    public final double radius;
    private final List<Circle> owner;

    /** owner is the map's list of circles, from which remove() takes this circle. */
    public Circle(CircleOptions options, List<Circle> owner) {
        this.center = options.center;
        this.radius = options.radius;
        this.owner = owner;
    }

    public void remove() {
        owner.remove(this);
    }
}
