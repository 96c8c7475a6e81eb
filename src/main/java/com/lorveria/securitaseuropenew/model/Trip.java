/*
 * Holds one recorded trip: its device, name, notes, timestamp and private flag. Serializable, so
 * it fits in an Intent.
 */
package com.lorveria.securitaseuropenew.model;

import java.io.Serializable;

public class Trip implements Serializable {
    public String id;
    public String deviceId;
    public String deviceName;
    public String name;
    public String description;
    public String remarks;
    public String timestamp;
    public boolean isPrivate;
}
