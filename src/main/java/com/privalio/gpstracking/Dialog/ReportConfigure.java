/*
 * Dialog for running a server report on one device over a time range. The from field starts at
 * today's midnight and the to field at the current minute, both in local time. Generate parses
 * both fields, converts them to UTC timestamps and asks getReport for the chosen type. Rows are
 * shown as text inside the dialog, one line per point for "route" and distance and speed totals
 * otherwise.
 */
package com.privalio.gpstracking.Dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.privalio.gpstracking.APIService.WebService;
import com.privalio.gpstracking.APIService.WebServiceCallback;
import com.privalio.gpstracking.MainApplication;
import com.privalio.gpstracking.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import okhttp3.OkHttpClient;
import retrofit2.Response;
import retrofit2.Retrofit;

public class ReportConfigure extends DialogFragment {

    /**
     * Pattern the user types, read in the device's default time zone.
     */
    private final SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    /**
     * Pattern sent to the server; the literal Z is right only after onCreateDialog switches this
     * format to UTC.
     */
    private final SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");

    private Spinner type;

    private EditText from;

    private EditText to;

    private TextView result;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Must run before generate formats anything, or local times would be sent labelled as UTC.
        isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_report, null);
        type = view.findViewById(R.id.report_type);
        from = view.findViewById(R.id.report_from);
        to = view.findViewById(R.id.report_to);
        result = view.findViewById(R.id.report_result);
        // The time part is the literal 00:00 after today's date, giving the start of the current
        // local day.
        from.setText(new SimpleDateFormat("yyyy-MM-dd 00:00").format(new Date()));
        to.setText(inputFormat.format(new Date()));
        view.findViewById(R.id.report_generate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                generate();
            }
        });
        return new AlertDialog.Builder(getActivity()).setTitle("Relatório").setView(view)
                .setNegativeButton(android.R.string.cancel, null).create();
    }

    private void generate() {
        final Context context = getActivity().getApplicationContext();
        // The selected spinner item is used directly as the report path segment, such as route.
        final String reportType = (String) type.getSelectedItem();
        // The device id comes from the fragment arguments as a string under "deviceID"; missing
        // arguments throw.
        final long deviceId = Long.parseLong(getArguments().getString("deviceID"));
        final String fromTime;
        final String toTime;
        try {
            // Both fields are parsed before any request, so a typo in either stops it. On a phone
            // three hours behind UTC, an input of 08:30 goes out as 11:30:00Z on the same day.
            fromTime = isoFormat.format(inputFormat.parse(from.getText().toString()));
            toTime = isoFormat.format(inputFormat.parse(to.getText().toString()));
        } catch (ParseException e) {
            Toast.makeText(context, "Use datas no formato aaaa-mm-dd hh:mm", Toast.LENGTH_SHORT).show();
            return;
        }
        ((MainApplication) getActivity().getApplication()).getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {
                service.getReport(reportType, deviceId, fromTime, toTime).enqueue(new WebServiceCallback<List<Map<String, Object>>>(context) {
                    @Override
                    public void onSuccess(Response<List<Map<String, Object>>> response) {
                        StringBuilder text = new StringBuilder();
                        for (Map<String, Object> row : response.body()) {
                            // route rows are single points; any other type is treated as a summary
                            // with distance in metres and speeds in knots.
                            if (reportType.equals("route")) {
                                text.append(row.get("fixTime")).append("  ").append(row.get("latitude")).append(", ")
                                        .append(row.get("longitude")).append("  ").append(kmh(row.get("speed"))).append('\n');
                            } else {
                                // Distance is divided by 1000, so 15500 metres shows as 15.50 km.
                                text.append(String.format("Distância: %.2f km\nVelocidade média: %s\nVelocidade máxima: %s\n",
                                        ((Number) row.get("distance")).doubleValue() / 1000,
                                        kmh(row.get("averageSpeed")), kmh(row.get("maxSpeed"))));
                            }
                        }
                        // An empty response leaves the builder empty, and the no-data text is
                        // shown instead.
                        result.setText(text.length() == 0 ? "Sem dados" : text);
                    }
                });
            }

            @Override
            public boolean onFailure() {
                return false;
            }
        });
    }

    /**
     * Converts knots to km/h with one decimal, so 20 gives 37.0 km/h; the value must be a Number,
     * and a missing field throws.
     */
    private static String kmh(Object knots) {
        return String.format("%.1f km/h", ((Number) knots).doubleValue() * 1.852);
    }
}
