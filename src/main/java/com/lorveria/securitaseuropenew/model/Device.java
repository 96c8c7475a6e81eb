/*
 * Holds one tracked device's portal record as public fields. Being Serializable lets it travel as
 * the "device" intent extra that the device, history and arm screens read.
 */
package com.lorveria.securitaseuropenew.model;

import java.io.Serializable;

public class Device implements Serializable {
    public String id;
    public String name;
    public String alias;
    public String code;
    public String licensePlate;
    public String description;
    public String lastSeen;
    public String lastUpdate;
    public double latitude;
    public double longitude;
    public double armedRadius;
    public boolean armed;
    public boolean active;
}
