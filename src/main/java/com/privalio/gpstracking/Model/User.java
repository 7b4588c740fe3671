/*
 * The account of the logged-in user, returned by the session login and sent back by updateUser.
 * Jackson fills it from JSON and ignores unknown properties. MainApplication keeps a single
 * instance for the session. Only the password has a setter, and ChangePassword uses it just before
 * the whole object goes out in a PUT.
 */
package com.privalio.gpstracking.Model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class User {

    /**
     * Used as the path id in updateUser.
     */
    private long id;

    private String name;

    private String login;

    private String email;

    private String phone;

    private boolean readonly;

    private boolean administrator;

    private double latitude;

    private double longitude;

    private int zoom;

    private boolean twelveHourFormat;

    private String coordinateFormat;

    private boolean disabled;

    private String expirationTime;

    private int deviceLimit;

    private int userLimit;

    private boolean deviceReadonly;

    private String token;

    private boolean limitCommands;

    private String poiLayer;

    /**
     * The only field the app changes; every other field goes back to the server as it was
     * received.
     */
    private String password;

    private String telegram;

    private String whatsapp;

    private String photo;

    /**
     * Free-form extra settings, passed through unchanged on update.
     */
    private Map<String, Object> attributes;

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLogin() {
        return login;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }

    /**
     * Jackson reads boolean getters with either a get or an is prefix, so this and isDisabled both
     * map to the plain names readonly and disabled.
     */
    public boolean getReadonly() {
        return readonly;
    }

    public boolean getAdministrator() {
        return administrator;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getZoom() {
        return zoom;
    }

    public boolean getTwelveHourFormat() {
        return twelveHourFormat;
    }

    public String getCoordinateFormat() {
        return coordinateFormat;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public String getExpirationTime() {
        return expirationTime;
    }

    public int getDeviceLimit() {
        return deviceLimit;
    }

    public int getUserLimit() {
        return userLimit;
    }

    public boolean isDeviceReadonly() {
        return deviceReadonly;
    }

    public String getToken() {
        return token;
    }

    public boolean isLimitCommands() {
        return limitCommands;
    }

    public String getPoiLayer() {
        return poiLayer;
    }

    public String getPassword() {
        return password;
    }

    public String getTelegram() {
        return telegram;
    }

    public String getWhatsapp() {
        return whatsapp;
    }

    public String getPhoto() {
        return photo;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    /**
     * Changes this instance in place, so the shared session user keeps the new value after the
     * request.
     */
    public void setPassword(String password) {
        this.password = password;
    }
}
