/*
 * Holds a transport's id, name, description and state text; Serializable, so it fits in an Intent.
 */
package com.lorveria.securitaseuropenew.model;

import java.io.Serializable;

public class Transport implements Serializable {
    public String id;
    public String name;
    public String description;
    public String state;
}
