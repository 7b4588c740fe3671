/*
 * One reported location of a device as read from the server's JSON, with unknown properties
 * ignored; deviceId links it to a Device. Speed is in knots, which the screens convert to km/h.
 */
package com.privalio.gpstracking.Model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import java.util.Date;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Position {

    private long deviceId;

    private double latitude;

    private double longitude;

    private double speed;

    private double course;

    /**
     * DevicesInfoActivity formats this for display.
     */
    private Date fixTime;

    /**
     * May be null, which DevicesInfoActivity shows as address not found.
     */
    private String address;

    /**
     * Free-form key-value data listed after the fixed fields, minus keys hidden by ui_hide.
     */
    private Map<String, Object> attributes;

    public long getDeviceId() {
        return deviceId;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getSpeed() {
        return speed;
    }

    public double getCourse() {
        return course;
    }

    public Date getFixTime() {
        return fixTime;
    }

    public String getAddress() {
        return address;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }
}
