package com.privalio.gpstracking;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LoginTest extends ServerTest {

    @Test
    public void rightPasswordOpensTheMap() throws Exception {
        MainActivity main = openMap("admin@example.com", "admin");
        assertEquals("sat,hdop", main.getSharedPreferences("APP_PREF", 0).getString("ui_hide", null));
    }
}
