/*
 * Login scenarios run against the in-process TrackingServer. A right password opens the map and
 * stores the server's settings, and a wrong or empty one leaves the login screen in place. An
 * already authenticated start goes straight to the map, and logout sends the user back and wipes
 * the stored password.
 */
package com.privalio.gpstracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends ServerTest {

    @Test
    public void rightPasswordOpensTheMapWithTheServerSettings() throws Exception {
        MainActivity main = openMap("admin@example.com", "admin");
        SharedPreferences preferences = main.getSharedPreferences("APP_PREF", 0);
        // The login stores the authentication flag and the user's ui_hide setting as the server
        // returned them.
        assertTrue(preferences.getBoolean("authenticated", false));
        assertEquals("sat,hdop", preferences.getString("ui_hide", null));
        assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.change_password).isVisible());
    }

    @Test
    public void wrongPasswordStaysWithTheServersRefusal() throws Exception {
        LoginActivity login = login("admin@example.com", "errada");
        // The toast carries the HTTP status code followed by the server's message. until waits for
        // it because the request runs off the main thread.
        until(() -> "401 Usuário ou senha incorretos".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertFalse(login.getSharedPreferences("APP_PREF", 0).getBoolean("authenticated", false));
    }

    @Test
    public void emptyFieldIsRefused() {
        LoginActivity login = login("admin@example.com", "");
        // This is checked with no wait: an empty field is refused on the click itself, before any
        // request, and nothing is saved.
        assertEquals("Preencha servidor, e-mail e senha", ShadowToast.getTextOfLatestToast());
        assertNull(login.getSharedPreferences("APP_PREF", 0).getString("email", null));
    }

    @Test
    public void authenticatedStartGoesStraightToTheMapWhereReadonlyCantChangePassword() throws Exception {
        MainActivity readonly = openMap("visitante@example.com", "visitante");
        assertFalse(shadowOf(readonly).getOptionsMenu().findItem(R.id.change_password).isVisible());
        // A fresh login screen sees the stored authentication, finishes and starts MainActivity
        // without ever setting up its own fields, so the password view is absent.
        LoginActivity again = Robolectric.setupActivity(LoginActivity.class);
        until(again::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertNull(again.findViewById(R.id.password));
    }

    @Test
    public void logoutShowsTheLoginAndForgetsThePassword() throws Exception {
        MainActivity main = openMap("admin@example.com", "admin");
        shadowOf(main).clickMenuItem(R.id.action_logout);
        SharedPreferences preferences = main.getSharedPreferences("APP_PREF", 0);
        assertFalse(preferences.getBoolean("authenticated", true));
        assertNull(preferences.getString("password", null));
        assertNull(((MainApplication) main.getApplication()).getSessionUser());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        assertNotNull(Robolectric.setupActivity(LoginActivity.class).findViewById(R.id.password));
        // Late network replies get time to arrive here; after logout none of them may bring up an
        // alert dialog.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    @Test
    public void logoutBeforeTheDevicesCameShowsTheLogin() throws Exception {
        LoginActivity login = login("admin@example.com", "admin");
        until(login::isFinishing);
        // Stopping the server before MainActivity is built makes its device request fail, and
        // logout must still close the map.
        server.stop();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_logout);
        assertTrue(main.isFinishing());
    }
}
