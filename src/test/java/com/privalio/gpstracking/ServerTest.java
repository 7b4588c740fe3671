package com.privalio.gpstracking;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.privalio.gpstracking.Fragment.MapFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stub.TrackingServer;

/** Runs the app against the server stand-in, started in-process on a free port. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {

    protected TrackingServer server;

    /** Named, not left to the server, so that it can be bound again while the old connections wind down. */
    protected int port;

    @Before
    public void startServer() throws Exception {
        server = new TrackingServer(new File("stubs/server/data.json"));
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        server.start(port);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void stopServer() throws Exception {
        server.stop();
    }

    /** Lets the main looper and the app's network threads run until the condition holds, for ten seconds at most. */
    protected static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    protected LoginActivity login(String email, String password) {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.url)).setText(server.url());
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login).performClick();
        return login;
    }

    /** Logs in and opens the map as the login screen does, with both devices on it. */
    protected MainActivity openMap(String email, String password) throws InterruptedException {
        LoginActivity login = login(email, password);
        until(login::isFinishing);
        Intent next = shadowOf(login).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        until(() -> map(main).getMarkers().size() == 2);
        return main;
    }

    protected static MapFragment fragment(MainActivity main) {
        return (MapFragment) main.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    protected static GoogleMap map(MainActivity main) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) fragment(main).getChildFragmentManager().findFragmentById(R.id.map))
                .getMapAsync(googleMap -> map[0] = googleMap);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    protected static Marker marker(MainActivity main, long deviceId) {
        for (Marker marker : map(main).getMarkers()) {
            if (marker.getTag().equals(deviceId)) {
                return marker;
            }
        }
        return null;
    }

    /** Taps the marker of a device, as a finger on the map would. */
    protected static void select(MainActivity main, long deviceId) {
        map(main).clickMarker(marker(main, deviceId));
    }

    /** What the screen shows: the texts, or the hints of empty fields, one a line. */
    public static String text(View view) {
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            return (textView.length() > 0 ? textView.getText() : textView.getHint()) + "\n";
        }
        StringBuilder text = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            text.append(text(((ViewGroup) view).getChildAt(i)));
        }
        return text.toString();
    }
}
