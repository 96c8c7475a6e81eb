/*
 * Holds one position fix: its coordinates and timestamp text.
 */
package com.lorveria.securitaseuropenew.model;

public class Location {
    public double latitude;
    public double longitude;
    public String timestamp;
}
