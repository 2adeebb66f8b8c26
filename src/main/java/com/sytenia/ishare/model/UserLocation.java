/*
 * Serializable saved location: address parts, coordinates, an id and a chosen flag.
 */
package com.sytenia.ishare.model;

import java.io.Serializable;

public class UserLocation implements Serializable{
    public String city;
    public String province;
    public String district;
    public String address;
    public boolean isChoosed = false;
    public double longitude;
    public double latitude;
    public int id;
    /**
     * Leaves every field at its default value, to be filled in later.
     */
    public UserLocation(){

    }
    /**
     * Sets only the address parts and coordinates; id stays 0 and isChoosed stays false unless
     * callers set them.
     */
    public UserLocation(final String city, final String province, final String district, final String address, final double longitude, final double latitude){
        this.city = city;
        this.province = province;
        this.district = district;
        this.address = address;
        this.longitude = longitude;
        this.latitude = latitude;
    }
}
