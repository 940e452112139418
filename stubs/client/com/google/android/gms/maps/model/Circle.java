// Stand-in for Google Play services (no map renderer here): Circle, as drawn from its CircleOptions.
package com.google.android.gms.maps.model;

public final class Circle {
    private final CircleOptions options;

    /** Made by GoogleMap.addCircle. */
    public Circle(CircleOptions options) {
        this.options = options;
    }

    public LatLng getCenter() { return options.center; }

    public double getRadius() { return options.radius; }

    public int getFillColor() { return options.fillColor; }

    public int getStrokeColor() { return options.strokeColor; }
}
