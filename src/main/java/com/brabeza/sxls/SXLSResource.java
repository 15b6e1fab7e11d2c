package com.brabeza.sxls;

/**
 * A resource named in a Resources cell; IDs start at 1 in the order names are first seen.
 */
public class SXLSResource {

    public int id;
    public String name;

    public SXLSResource(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
