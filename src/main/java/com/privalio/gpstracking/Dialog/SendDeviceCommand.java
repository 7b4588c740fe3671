/*
 * Dialog listing the command types one device supports and sending the tapped one. The list starts
 * empty and fills when getCommandTypes answers. The service from getServiceAsync is kept in a
 * field so the item click handler, built before the service may exist, can send the command. A
 * command is a map holding deviceId and the type string of the tapped row.
 */
package com.privalio.gpstracking.Dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.privalio.gpstracking.APIService.WebService;
import com.privalio.gpstracking.APIService.WebServiceCallback;
import com.privalio.gpstracking.MainApplication;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.OkHttpClient;
import retrofit2.Response;
import retrofit2.Retrofit;

public class SendDeviceCommand extends DialogFragment {

    /**
     * Set in onServiceReady and read by the click handler, so a tap has to come after the service
     * is ready.
     */
    private WebService service;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The id is read from the arguments as a string under "deviceID" and parsed, so a missing
        // value throws.
        final long deviceId = Long.parseLong(getArguments().getString("deviceID"));
        final Context context = getActivity().getApplicationContext();
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1);
        ((MainApplication) getActivity().getApplication()).getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {
                SendDeviceCommand.this.service = service;
                service.getCommandTypes(deviceId).enqueue(new WebServiceCallback<List<Map<String, Object>>>(context) {
                    @Override
                    public void onSuccess(Response<List<Map<String, Object>>> response) {
                        for (Map<String, Object> type : response.body()) {
                            // String.valueOf turns a missing type into the text "null" rather than
                            // throwing.
                            adapter.add(String.valueOf(type.get("type")));
                        }
                    }
                });
            }

            @Override
            public boolean onFailure() {
                return false;
            }
        });
        return new AlertDialog.Builder(getActivity()).setTitle("Enviar comando")
                .setAdapter(adapter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Map<String, Object> command = new HashMap<>();
                        command.put("deviceId", deviceId);
                        // which is the row position in the adapter, so the type sent is exactly
                        // the label that was tapped.
                        command.put("type", adapter.getItem(which));
                        service.sendCommand(command).enqueue(new WebServiceCallback<Map<String, Object>>(context) {
                            @Override
                            public void onSuccess(Response<Map<String, Object>> response) {
                                Toast.makeText(context, "Comando enviado", Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                })
                .setNegativeButton(android.R.string.cancel, null).create();
    }
}
