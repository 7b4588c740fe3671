/*
 * Lists the account's devices by name and returns the tapped one's id to the caller with
 * MapFragment.RESULT_SUCCESS. The list starts empty and fills once getServiceAsync supplies the
 * service and getDevices answers. The adapter rows and the devices field come from the same
 * response, so a row position indexes the matching device.
 */
package com.privalio.gpstracking;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.privalio.gpstracking.APIService.WebService;
import com.privalio.gpstracking.APIService.WebServiceCallback;
import com.privalio.gpstracking.Fragment.MapFragment;
import com.privalio.gpstracking.Model.Device;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import retrofit2.Response;
import retrofit2.Retrofit;

public class DevicesActivity extends AppCompatActivity {

    /**
     * Replaced by the response list; until then it is empty, so there is no row to tap.
     */
    private List<Device> devices = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = new ListView(this);
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position is the row index, which matches the devices list only because rows were
                // added in that list's order.
                setResult(MapFragment.RESULT_SUCCESS, new Intent().putExtra("deviceId", devices.get(position).getId()));
                finish();
            }
        });
        setContentView(list);
        ((MainApplication) getApplication()).getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {
                service.getDevices().enqueue(new WebServiceCallback<List<Device>>(DevicesActivity.this) {
                    @Override
                    public void onSuccess(Response<List<Device>> response) {
                        devices = response.body();
                        for (Device device : devices) {
                            // Rows are appended one by one to the adapter, which refreshes the
                            // list view as they arrive.
                            adapter.add(device.getName());
                        }
                    }
                });
            }

            @Override
            public boolean onFailure() {
                // Returning false leaves the login failure to MainApplication's default toast.
                return false;
            }
        });
    }
}
