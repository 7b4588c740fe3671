/*
 * Map scenarios run against the in-process TrackingServer. Each test opens the map as admin with
 * both devices shown as markers. It then pushes positions through report and uses until to wait
 * for the markers, camera, bottom sheet and dialogs to follow. Markers are looked up by device id,
 * which is the marker's tag.
 */
package com.privalio.gpstracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.facebook.ads.AdView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import okhttp3.OkHttpClient;
import okhttp3.Request;

public class MapTest extends ServerTest {

    /**
     * Sends a position report as a GET to the server root with the given query. The response is
     * closed at once, since only the side effect matters.
     */
    private void report(String query) throws Exception {
        new OkHttpClient().newCall(new Request.Builder().url(server.url() + "/?" + query).build()).execute().close();
    }

    @Test
    public void devicesShowAsMarkersThatMoveOnReports() throws Exception {
        MainActivity main = openMap("admin@example.com", "admin");
        Marker car = marker(main, 1);
        assertEquals("Carro da frota", car.getTitle());
        assertEquals(-23.5705, car.getPosition().latitude, 1e-9);
        // The first camera fits both devices, so its centre sits halfway between their latitudes:
        // (-23.5705 + -22.9068) / 2 = -23.23865.
        until(() -> Math.abs(map(main).getCameraPosition().target.latitude - (-23.5705 - 22.9068) / 2) < 1e-9);
        report("id=100&lat=-23.6&lon=-46.7&speed=40&bearing=90&ignition=true");
        // The report's bearing of 90 becomes the marker's rotation, and its coordinates become the
        // marker's new position.
        until(() -> Math.abs(car.getPosition().longitude + 46.7) < 1e-9 && car.getRotation() == 90);
    }

    @Test
    public void markerTapFillsTheBottomSheetAndMapTapHidesIt() throws Exception {
        MainActivity main = openMap("admin@example.com", "admin");
        BottomSheetBehavior<?> sheet = BottomSheetBehavior.from(main.findViewById(R.id.bottom_sheet));
        select(main, 2);
        until(() -> sheet.getState() == BottomSheetBehavior.STATE_EXPANDED);
        assertEquals("Caminhão de entregas", ((TextView) main.findViewById(R.id.device_name)).getText());
        assertTrue(((TextView) main.findViewById(R.id.status)).getText().toString().startsWith("Offline"));
        assertEquals("40%", ((TextView) main.findViewById(R.id.txtBatteryPercent)).getText());
        // A null point still counts as a tap on the map, which hides the sheet.
        map(main).clickMap(null);
        until(() -> sheet.getState() == BottomSheetBehavior.STATE_HIDDEN);
        report("id=100&lat=-23.6&lon=-46.7&speed=40&ignition=true&battery=75");
        // Waiting for the marker to move first makes the sheet opened next show the new report,
        // not the old one.
        until(() -> marker(main, 1).getPosition().latitude == -23.6);
        fragment(main).FocusDevice(1);
        assertEquals("Carro da frota", ((TextView) main.findViewById(R.id.device_name)).getText());
        // The reported speed of 40 appears as 40 × 1.852 = 74.08 km/h, shown as 74.1. This is the
        // knots-to-km/h factor.
        assertTrue(((TextView) main.findViewById(R.id.status)).getText().toString().startsWith("Em movimento 74.1 km/h"));
        assertEquals("75%", ((TextView) main.findViewById(R.id.txtBatteryPercent)).getText());
        ImageView ignition = main.findViewById(R.id.imgIgnitionStatus);
        // ignition=true in the report picks the ignition-on drawable.
        assertEquals(R.drawable.ic_ignition_on_24, shadowOf(ignition.getDrawable()).getCreatedFromResId());
        // Focusing a device sets the camera zoom to 18.
        assertEquals(18, map(main).getCameraPosition().zoom, 0);
        // A fix dated 7200 s before now (2 × 3600 s) reads as stopped for 2 Hr 0 Min, even with
        // speed 40.
        report("id=100&lat=-23.7&lon=-46.7&speed=40&timestamp=" + (System.currentTimeMillis() / 1000 - 7200));
        until(() -> marker(main, 1).getPosition().latitude == -23.7);
        assertTrue(((TextView) main.findViewById(R.id.status)).getText().toString().startsWith("Parado 2 Hr 0 Min"));
    }

    @Test
    public void controlsToggleTrafficAndMapTypeAndResetShowsAll() throws Exception {
        MainActivity main = openMap("admin@example.com", "admin");
        main.findViewById(R.id.layer_traffic).performClick();
        assertTrue(map(main).isTrafficEnabled());
        main.findViewById(R.id.map_layer).performClick();
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map(main).getMapType());
        fragment(main).FocusDevice(1);
        main.findViewById(R.id.reset_map).performClick();
        assertEquals(main.getString(R.string.showing_all_device), ShadowToast.getTextOfLatestToast());
        // Showing all refits the camera around both devices, which zooms out below the 18 set by
        // the focus.
        until(() -> map(main).getCameraPosition().zoom < 18);
    }

    @Test
    public void lostConnectionRetriesOnceTheServerIsBack() throws Exception {
        MainActivity main = openMap("admin@example.com", "admin");
        server.stop();
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        // The server is bound again on the same port, so the app's stored address reaches it when
        // the alert's positive button retries.
        server.start(port);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> !ShadowDialog.getLatestDialog().isShowing());
        report("id=200&lat=-22.95&lon=-43.2");
        // The new report reaching device 2's marker shows that the retry reconnected.
        until(() -> marker(main, 2).getPosition().latitude == -22.95);
    }

    @Test
    public void bannerSitsInItsContainerAndTheInterstitialGetsNoFill() throws Exception {
        MainActivity main = openMap("admin@example.com", "admin");
        assertTrue(((ViewGroup) main.findViewById(R.id.banner_container)).getChildAt(0) instanceof AdView);
        // The interstitial's no-fill error is logged under the tag Ad, while the banner view sits
        // first in its container.
        assertTrue(ShadowLog.getLogsForTag("Ad").stream().anyMatch(log -> log.msg.endsWith("failed to load: No fill")));
    }

    @Test
    public void pushTokenIsAddedOnceToTheUsersTokens() throws Exception {
        openMap("admin@example.com", "admin");
        String tokens = "token-antigo," + FirebaseMessaging.getInstance().getToken().getResult();
        // The user's notificationTokens must equal the old token and this device's token joined by
        // a comma. Exact equality fails if the token is added twice.
        until(() -> tokens.equals(server.data.get("users").get(0).get("attributes").get("notificationTokens").asText()));
    }
}
