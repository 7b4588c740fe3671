/*
 * Device data read from the server's JSON by Jackson, which ignores properties not declared here.
 */
package com.privalio.gpstracking.Model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Device {

    /**
     * Compared with a position's deviceId and with ids passed between screens to pair them.
     */
    private long id;

    private String name;

    private String status;

    private String category;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getStatus() {
        return status;
    }

    /** A device without a category takes the default markers. */
    public String getCategory() {
        return category != null ? category : "default";
    }
}
