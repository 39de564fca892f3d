/*
 * Holds a latitude and longitude as doubles; both stay 0 until their setters are called.
 */
package calnorex.abeasy.model;

/**
 * 当前位置
 */
public class AddressInfo {
    private double lat;
    private double lon;

    public double getLat() {
        return lat;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public double getLon() {
        return lon;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }
}
