/*
 * Scenarios for the screens and dialogs reached from the map: directions, device info, Street
 * View, commands, reports, password change, the device list, and the about, web and support
 * entries. Each test opens the map as admin and triggers an action. It then either builds the
 * activity the map started, with next, or pulls a dialog out of the platform fragment manager by
 * tag, with dialog. Finally it checks the screen and, where relevant, the data the server stored.
 */
package com.privalio.gpstracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.webkit.WebView;

import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.SupportStreetViewPanoramaFragment;
import com.privalio.gpstracking.Dialog.SendDeviceCommand;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.TimeZone;

public class ScreensTest extends ServerTest {

    /**
     * Builds the activity and runs it up to resumed with the intent the map last started, so its
     * extras arrive as the app sent them. getNextStartedActivity takes that intent off the queue,
     * so each call uses up one start.
     */
    private static <T extends android.app.Activity> T next(MainActivity main, Class<T> screen) {
        return Robolectric.buildActivity(screen, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static AlertDialog dialog(MainActivity main, String tag) {
        // Idling first lets the dialog fragment's pending show transaction run, so
        // findFragmentByTag finds it and its dialog exists.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ((DialogFragment) main.getFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    @Test
    public void deviceButtonsAskForADeviceThenGiveDirections() throws Exception {
        MainActivity main = openMap("admin@example.com", "admin");
        main.findViewById(R.id.direction).performClick();
        // With no device selected, the button asks for one in a dialog instead of leaving the app.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        select(main, 2);
        main.findViewById(R.id.direction).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // After device 2 is tapped, the navigation intent's destination is that device's latitude
        // and longitude joined by a comma.
        assertEquals("-22.9068,-43.1729", intent.getData().getQueryParameter("destination"));
    }

    @Test
    public void deviceInfoShowsPositionAndAttributesButNotHiddenOnes() throws Exception {
        MainActivity main = openMap("admin@example.com", "admin");
        select(main, 1);
        main.findViewById(R.id.device_info).performClick();
        DevicesInfoActivity info = next(main, DevicesInfoActivity.class);
        until(() -> text(info.getWindow().getDecorView()).contains("Carro da frota"));
        String text = text(info.getWindow().getDecorView());
        assertTrue(text.contains("Latitude: -23.5705") && text.contains("Velocidade: 37.0 km/h") && text.contains("battery: 80"));
        // The attribute sat stays off the screen, while battery is listed as name: value.
        assertFalse(text.contains("sat:"));
    }

    @Test
    public void streetViewStandsAtTheDevice() throws Exception {
        MainActivity main = openMap("admin@example.com", "admin");
        select(main, 2);
        main.findViewById(R.id.street_view).performClick();
        StreetViewActivity streetView = next(main, StreetViewActivity.class);
        // A one-element array lets the callback, which cannot assign a local variable, hand the
        // panorama back.
        StreetViewPanorama[] panorama = new StreetViewPanorama[1];
        ((SupportStreetViewPanoramaFragment) streetView.getSupportFragmentManager().getFragments().get(0))
                .getStreetViewPanoramaAsync(ready -> panorama[0] = ready);
        // The callback and the activity's own setPosition both run later on the main looper, so
        // the test waits for both.
        until(() -> panorama[0] != null && panorama[0].getPosition() != null);
        assertEquals(-22.9068, panorama[0].getPosition().latitude, 0);
        assertEquals(-43.1729, panorama[0].getPosition().longitude, 0);
    }

    @Test
    public void commandChosenFromTheServersTypesIsSent() throws Exception {
        MainActivity main = openMap("admin@example.com", "admin");
        select(main, 1);
        main.findViewById(R.id.send_command).performClick();
        ListView types = dialog(main, "sendDeviceCommand_tag").getListView();
        // The command types come from the server, so the list holds its four entries only after
        // that request returns.
        until(() -> types.getCount() == 4);
        // Position 1 of the list is the type that the server then records as engineResume for
        // device 1.
        types.performItemClick(null, 1, 1);
        until(() -> "Comando enviado".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, server.commands.get(0).get("deviceId").asLong());
        assertEquals("engineResume", server.commands.get(0).get("type").asText());
    }

    @Test
    public void commandRefusedByTheServerIsShown() throws Exception {
        MainActivity main = openMap("admin@example.com", "admin");
        // The dialog is shown directly with a device id the server does not know, so no map
        // selection is needed. The server answers 400, and the toast shows the status and message.
        SendDeviceCommand command = new SendDeviceCommand();
        Bundle arguments = new Bundle();
        arguments.putString("deviceID", "99");
        command.setArguments(arguments);
        command.show(main.getFragmentManager(), "command");
        until(() -> "400 Dispositivo desconhecido".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void reportListsThePeriodsPositionsAndSumsThemUp() throws Exception {
        // UTC as the default zone makes the entered times and the listed Z-suffixed timestamps
        // line up.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        MainActivity main = openMap("admin@example.com", "admin");
        select(main, 1);
        shadowOf(main).clickMenuItem(R.id.action_report);
        AlertDialog report = dialog(main, "Report_Configure");
        ((EditText) report.findViewById(R.id.report_from)).setText("2026-12-01 08:30");
        ((EditText) report.findViewById(R.id.report_to)).setText("2026-12-01 10:30");
        TextView result = report.findViewById(R.id.report_result);
        report.findViewById(R.id.report_generate).performClick();
        // The route listing for the two-hour window is expected to give two lines of output.
        until(() -> result.getText().toString().split("\n").length == 2);
        assertTrue(result.getText().toString().startsWith("2026-12-01T09:00:00Z  -23.5605, -46.6433  55.6 km/h"));
        ((Spinner) report.findViewById(R.id.report_type)).setSelection(1);
        report.findViewById(R.id.report_generate).performClick();
        until(() -> result.getText().toString().startsWith("Distância: 1.51 km"));
        // The maximum equals the speed shown on the first listed position.
        assertTrue(result.getText().toString().contains("Velocidade média: 46.3 km/h\nVelocidade máxima: 55.6 km/h"));
    }

    /**
     * Opens the change-password dialog, fills both fields, presses the positive button and lets
     * the main looper handle the result.
     */
    private AlertDialog changePassword(MainActivity main, String password, String confirm) {
        shadowOf(main).clickMenuItem(R.id.change_password);
        AlertDialog dialog = dialog(main, "Mudar senha");
        ((EditText) dialog.findViewById(R.id.new_password)).setText(password);
        ((EditText) dialog.findViewById(R.id.confirm_password)).setText(confirm);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void changedPasswordIsTheOneTheServerAndTheAppKeep() throws Exception {
        MainActivity main = openMap("admin@example.com", "admin");
        changePassword(main, "nova", "nova");
        // The local save arrives asynchronously, so the test waits for it; the server's user
        // record holds the same new password.
        until(() -> "nova".equals(main.getSharedPreferences("APP_PREF", 0).getString("password", null)));
        assertEquals("nova", server.data.get("users").get(0).get("password").asText());
    }

    @Test
    public void differingOrEmptyPasswordsChangeNothing() throws Exception {
        MainActivity main = openMap("admin@example.com", "admin");
        changePassword(main, "nova", "outra");
        assertEquals("As senhas estão vazias ou não conferem", ShadowToast.getTextOfLatestToast());
        // Empty fields are refused as well. After both attempts, neither the stored password nor
        // the server's has moved from admin.
        changePassword(main, "", "");
        assertEquals("admin", main.getSharedPreferences("APP_PREF", 0).getString("password", null));
        assertEquals("admin", server.data.get("users").get(0).get("password").asText());
    }

    @Test
    public void deviceChosenFromTheListIsFocusedOnTheMap() throws Exception {
        MainActivity main = openMap("admin@example.com", "admin");
        shadowOf(main).clickMenuItem(R.id.action_devices);
        // The device list is started for a result, so the request is kept in order to hand that
        // result back.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        DevicesActivity devices = Robolectric.buildActivity(DevicesActivity.class, request.intent).setup().get();
        until(() -> text(devices.getWindow().getDecorView()).contains("Caminhão de entregas"));
        ((ListView) ((ViewGroup) devices.findViewById(android.R.id.content)).getChildAt(0)).performItemClick(null, 1, 1);
        // Tapping item 1 closes the list at once.
        assertTrue(devices.isFinishing());
        // The result is passed back by hand with receiveResult, carrying the list's result code
        // and intent.
        shadowOf(main).receiveResult(request.intent, shadowOf(devices).getResultCode(), shadowOf(devices).getResultIntent());
        assertEquals("Caminhão de entregas", ((TextView) main.findViewById(R.id.device_name)).getText());
        // Item 1 is device 2, so the map shows its name and centres on its latitude.
        assertEquals(-22.9068, map(main).getCameraPosition().target.latitude, 0);
    }

    @Test
    public void aboutWebViewAndSupport() throws Exception {
        MainActivity main = openMap("admin@example.com", "admin");
        shadowOf(main).clickMenuItem(R.id.action_about);
        assertTrue(text(next(main, AboutActivity.class).getWindow().getDecorView()).contains("GPS Tracking\nVersão 1.0"));
        shadowOf(main).clickMenuItem(R.id.web_view);
        WebView web = (WebView) ((ViewGroup) next(main, WebViewActivity.class).findViewById(android.R.id.content)).getChildAt(0);
        // The web view loads the server address that the login saved under url.
        assertEquals(server.url(), shadowOf(web).getLastLoadedUrl());
        shadowOf(main).clickMenuItem(R.id.pro_version);
        // The support entry opens an outside link, checked only by its host.
        assertEquals("wa.me", shadowOf(main).getNextStartedActivity().getData().getHost());
    }
}
