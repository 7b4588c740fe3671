/*
 * Server settings as a free-form attribute map, the body of getServer, with other JSON properties
 * ignored.
 */
package com.privalio.gpstracking.Model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Server {

    private Map<String, Object> attributes;

    public Map<String, Object> getAttributes() {
        return attributes;
    }
}
