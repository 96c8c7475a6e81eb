/*
 * Holds one point of a route: its coordinates and time text.
 */
package com.lorveria.securitaseuropenew.model;

public class TripPoint {
    public double latitude;
    public double longitude;
    public String time;
}
