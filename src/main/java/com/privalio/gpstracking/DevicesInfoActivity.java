/*
 * Shows details for one device: the device from getDevices whose id matches the deviceId extra,
 * paired with its position from getPositions. The two requests run one after the other, because
 * the positions request is sent only once the device is found. showInfo then builds the text,
 * leaving out position attributes named in the comma-separated ui_hide preference.
 */
package com.privalio.gpstracking;

import android.content.Context;
import android.os.Bundle;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.privalio.gpstracking.APIService.WebService;
import com.privalio.gpstracking.APIService.WebServiceCallback;
import com.privalio.gpstracking.Model.Device;
import com.privalio.gpstracking.Model.Position;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import retrofit2.Response;
import retrofit2.Retrofit;

public class DevicesInfoActivity extends AppCompatActivity {

    /**
     * Filled by showInfo and blank until both requests have answered.
     */
    private TextView info;

    private long deviceId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The id arrives as a string extra and is parsed here; a missing or non-numeric extra
        // throws NumberFormatException.
        deviceId = Long.parseLong(getIntent().getStringExtra("deviceId"));
        info = new TextView(this);
        info.setPadding(32, 32, 32, 32);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(info);
        setContentView(scrollView);
        ((MainApplication) getApplication()).getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, final WebService service) {
                service.getDevices().enqueue(new WebServiceCallback<List<Device>>(DevicesInfoActivity.this) {
                    @Override
                    public void onSuccess(Response<List<Device>> response) {
                        // The whole list is scanned; with no matching id no positions request is
                        // made and the screen stays blank.
                        for (final Device device : response.body()) {
                            if (device.getId() == deviceId) {
                                service.getPositions().enqueue(new WebServiceCallback<List<Position>>(DevicesInfoActivity.this) {
                                    @Override
                                    public void onSuccess(Response<List<Position>> response) {
                                        for (Position position : response.body()) {
                                            // Each matching position calls showInfo, and each call
                                            // replaces the whole text, so the last match in the
                                            // list is the one shown.
                                            if (position.getDeviceId() == deviceId) {
                                                showInfo(device, position);
                                            }
                                        }
                                    }
                                });
                            }
                        }
                    }
                });
            }

            @Override
            public boolean onFailure() {
                return false;
            }
        });
    }

    private void showInfo(Device device, Position position) {
        // The preference is split on commas with surrounding spaces dropped, so "alarm , battery"
        // hides the keys alarm and battery.
        List<String> hidden = Arrays.asList(getSharedPreferences("APP_PREF", Context.MODE_PRIVATE)
                .getString("ui_hide", "").split("\\s*,\\s*"));
        StringBuilder text = new StringBuilder()
                .append("Nome: ").append(device.getName())
                .append("\nStatus: ").append(device.getStatus())
                .append("\n").append(getString(R.string.last_update)).append(": ")
                .append(new SimpleDateFormat("dd-MM-yyyy hh:mm:ss a").format(position.getFixTime()))
                .append("\nLatitude: ").append(position.getLatitude())
                .append("\nLongitude: ").append(position.getLongitude())
                .append("\nVelocidade: ").append(String.format("%.1f", position.getSpeed() * 1.852)).append(" km/h")
                .append("\nCurso: ").append(position.getCourse())
                .append("\nEndereço: ").append(position.getAddress() == null
                        ? getString(R.string.address_not_found) : position.getAddress());
        // Extra attributes follow the fixed fields in the map's own iteration order; getAttributes
        // must return a map here, or this loop throws.
        for (Map.Entry<String, Object> attribute : position.getAttributes().entrySet()) {
            if (!hidden.contains(attribute.getKey())) {
                text.append("\n").append(attribute.getKey()).append(": ").append(attribute.getValue());
            }
        }
        info.setText(text);
    }
}
