/*
 * Holds a login answer: the session token with its start and validity, the access levels that
 * shape the tabs, and whether a code step follows.
 */
package com.lorveria.securitaseuropenew.model;

public class Session {
    public String status;
    public String sessionToken;
    public String sessionStart;
    public String sessionValidity;
    public String panicButtonAccess;
    public String devicesAccessLevel;
    public String deviceActivityAccessLevel;
    public String transportAccessLevel;
    public boolean otpRequired;
    public Boolean traceAccess;
}
