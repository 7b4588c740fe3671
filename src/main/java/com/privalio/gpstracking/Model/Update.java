/*
 * Groups device and position lists in public fields for Jackson to fill, ignoring other
 * properties.
 */
package com.privalio.gpstracking.Model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Update {

    public List<Device> devices;

    public List<Position> positions;
}
