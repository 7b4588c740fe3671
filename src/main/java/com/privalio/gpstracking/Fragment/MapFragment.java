/*
 * Shows the user's tracked devices live on a Google map, with a bottom sheet for the selected
 * device and buttons and menu items that act on it. At startup onCreate loads ads and the server
 * settings. onCreateView builds the controls and shows a progress dialog. onMapReady configures
 * the map and calls createWebSocket, which loads the device list over REST and then opens a socket
 * whose messages handleMessage merges into id-keyed device, position and marker arrays. Marker
 * clicks, FocusDevice and onActivityResult set the shared device_id/track selection that the
 * buttons, bottom sheet and camera read, while a closed or failed socket leads to a retry dialog
 * that reconnects.
 */
package com.privalio.gpstracking.Fragment;

import android.animation.ValueAnimator;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.collection.LongSparseArray;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSize;
import com.facebook.ads.AdView;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.privalio.gpstracking.APIService.WebService;
import com.privalio.gpstracking.APIService.WebServiceCallback;
import com.privalio.gpstracking.AboutActivity;
import com.privalio.gpstracking.DevicesActivity;
import com.privalio.gpstracking.DevicesInfoActivity;
import com.privalio.gpstracking.Dialog.ChangePassword;
import com.privalio.gpstracking.Dialog.ReportConfigure;
import com.privalio.gpstracking.Dialog.SendDeviceCommand;
import com.privalio.gpstracking.LoginActivity;
import com.privalio.gpstracking.MainApplication;
import com.privalio.gpstracking.Model.Device;
import com.privalio.gpstracking.Model.Position;
import com.privalio.gpstracking.Model.Server;
import com.privalio.gpstracking.Model.Update;
import com.privalio.gpstracking.Model.User;
import com.privalio.gpstracking.R;
import com.privalio.gpstracking.StreetViewActivity;
import com.privalio.gpstracking.Utils.PermissionUtils;
import com.privalio.gpstracking.WebViewActivity;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Retrofit;

/**
 * Implementing OnMapReadyCallback lets onCreateView pass this fragment to
 * SupportMapFragment.getMapAsync, so the GoogleMap arrives in onMapReady, which is where the
 * socket is first opened.
 */
public class MapFragment extends Fragment implements OnMapReadyCallback {

    /**
     * Intent extra name that broadcastReceiver reads the notification token from when an
     * EVENT_TOKEN broadcast arrives.
     */
    public static final String KEY_TOKEN = "keyToken";

    /**
     * Request code handed to PermissionUtils.requestPermission when onMapReady finds fine location
     * not yet granted.
     */
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;

    /**
     * Request code for the DevicesActivity picker, started from the action_devices menu item;
     * onActivityResult acts only when this code comes back.
     */
    public static final int REQUEST_DEVICE = 1;

    /**
     * Result code the device picker must return for onActivityResult to focus the chosen device;
     * its value 1 differs from Activity.RESULT_OK, which is -1.
     */
    public static final int RESULT_SUCCESS = 1;

    /**
     * Bound to the looper of the thread that builds the fragment; socket messages are posted here
     * so handleMessage touches the map and views on that thread, not on the socket's own thread.
     */
    private Handler handler = new Handler();

    private ToggleButton traffic;

    private ToggleButton mapLayer;

    private ProgressDialog progress;

    /**
     * Null until onMapReady runs; checkReady and updateMapType test it before they use the map.
     */
    private GoogleMap map;

    /**
     * Set by createWebSocket, and cancelled both on logout and in onDestroy.
     */
    private WebSocket webSocket;

    /**
     * Turns each socket text frame into an Update holding optional device and position lists.
     */
    private ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Drawable resource id for the current marker icon, chosen by handleMessage; as a field, it
     * keeps its last value when the fragment is not added and the choice is skipped.
     */
    private int customIcon;

    private SendDeviceCommand sendDeviceCommand;

    private ChangePassword changePassword;

    private ReportConfigure reportConfigure;

    /**
     * Latest Device for each device id, filled first from the REST list and then from socket
     * updates.
     */
    private LongSparseArray<Device> devices = new LongSparseArray<>();

    /**
     * Latest Position for each device id, stored by handleMessage after its marker is drawn; the
     * bottom sheet and the buttons read from here.
     */
    private LongSparseArray<Position> positions = new LongSparseArray<>();

    /**
     * One map marker per device id, so each later position moves the existing marker rather than
     * adding a new one.
     */
    private LongSparseArray<Marker> markers = new LongSparseArray<>();

    private LongSparseArray<Marker> markersTitle = new LongSparseArray<>();

    /**
     * Same markers as the markers array, kept in a list so resetMap and handleMessage can fit the
     * camera bounds around all of them.
     */
    private List<Marker> markersList = new ArrayList<>();

    /**
     * Id of the selected device, where 0 means none; every device button and the report menu item
     * show a "select device" dialog while it is 0.
     */
    private long device_id;

    /**
     * Controls the device details sheet: hidden when nothing is selected and expanded when a
     * device is chosen.
     */
    private BottomSheetBehavior behavior;

    private View bottomSheet;

    private ImageView imgIgnitionStatus;

    private ImageView imgMotionStatus;

    private ImageView imgBatteryStatus;

    private ImageView imgBlockedStatus;

    private TextView txtBatteryPercent;

    private ImageView statusImage;

    private ImageView ivAddressView;

    private View dialogView;

    private ToggleButton suporte;

    /**
     * Shared by retryDialog, which refills the message and buttons each time before it creates a
     * new dialog.
     */
    private AlertDialog.Builder builder;

    /**
     * The retry dialog most recently shown, kept so the next retryDialog call can dismiss it first
     * and only one is on screen at a time.
     */
    private AlertDialog alert;

    /**
     * While true, handleMessage recenters the camera on the selected device whenever positions
     * arrive; map clicks and resetMap set it back to false.
     */
    private Boolean track = false;

    private LocalBroadcastManager broadcastManager;

    public static final String EVENT_TOKEN = "eventToken";

    public static final String EVENT_LOGIN = "eventLogin";

    private FusedLocationProviderClient fusedLocationClient;

    private AdView adView;

    private InterstitialAd interstitialAd;

    private FragmentTransaction fragmentTransaction;

    Location current = new Location("");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setHasOptionsMenu must be called for onCreateOptionsMenu and onOptionsItemSelected to
        // receive the menu.
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // The local broadcast manager is kept for onStart and onStop, which send the login event
        // and register and unregister the token receiver.
        broadcastManager = LocalBroadcastManager.getInstance(getActivity() );
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());
        // The ad SDK is initialised before any ad object is created; the banner built here is only
        // placed on screen later, when onCreateView adds it to the banner container.
        AudienceNetworkAds.initialize(getActivity());
        adView = new AdView(getActivity(), "YOUR_BANNER_PLACEMENT_ID", AdSize.BANNER_HEIGHT_50);
        // Request an ad
        adView.loadAd();
        // Starts the server settings fetch; its one lasting effect is the "ui_hide" preference
        // written in the success callback.
        new AsyncTaskServer().execute();
        loadInterstitialAd();



    }

    /**
     * Creates the interstitial and starts loading it; because the listener shows it in onAdLoaded,
     * it appears as soon as it is loaded, with no further call from this fragment.
     */
    private void loadInterstitialAd() {
        interstitialAd = new InterstitialAd(getActivity(), "YOUR_INTERSTITIAL_PLACEMENT_ID");


// Set listeners for the Interstitial Ad
        InterstitialAdListener interstitialAdListener = new InterstitialAdListener() {
            @Override
            public void onInterstitialDisplayed(Ad ad) {
                Log.e("Ad", "Interstitial ad displayed.");
            }

            @Override
            public void onInterstitialDismissed(Ad ad) {
                Log.e("Ad", "Interstitial ad dismissed.");
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                Log.e("Ad", "Interstitial ad failed to load: " + adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
// Interstitial ad is loaded and ready to be displayed
                Log.d("Ad", "Interstitial ad is loaded and ready to be displayed!");
                // Show the ad
                interstitialAd.show();
            }

            @Override
            public void onAdClicked(Ad ad) {
// Ad clicked callback
                Log.d("Ad", "Interstitial ad clicked!");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
// Ad impression logged callback
                Log.d("Ad", "Interstitial ad impression logged!");
            }
        };

        // The listener goes in through the load config, so every load event below reaches it.
        interstitialAd.loadAd(
                interstitialAd.buildLoadAdConfig()
                        .withAdListener(interstitialAdListener)
                        .build());

    }

    /**
     * Fetches the server object and copies one of its attributes into shared preferences. The REST
     * call is only enqueued from doInBackground, so the work happens in the Retrofit callback and
     * onPostExecute does nothing beyond the superclass.
     */
    private class AsyncTaskServer extends AsyncTask<String, String, Server> {
        Server server = null;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }
        @Override
        protected Server doInBackground(String... strings) {
            MainApplication application = (MainApplication) getActivity().getApplication();
            // getServiceAsync gives back the shared HTTP client, Retrofit instance and API service
            // once they are available.
            application.getServiceAsync(new MainApplication.GetServiceCallback() {
                @Override
                public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {

                    retrofit2.Call<Server> call = service.getServer();
                    call.enqueue(new WebServiceCallback<Server>(getActivity().getApplicationContext()) {
                        @Override
                        public void onSuccess(retrofit2.Response<Server> response) {
                            if (response.body() != null) {
                                server = response.body();
                                Map<String, Object> attributes = server.getAttributes();
                                // Only when the server sets "ui.hidePositionAttributes" is its
                                // string form stored under "ui_hide" in APP_PREF; otherwise any
                                // earlier value is left in place.
                                if (attributes.containsKey("ui.hidePositionAttributes")) {
                                    getActivity().getSharedPreferences("APP_PREF", Context.MODE_PRIVATE)
                                            .edit()
                                            .putString("ui_hide", attributes.get("ui.hidePositionAttributes").toString())
                                            .apply();
                                }

                            }
                        }
                    });

                }

                @Override
                public boolean onFailure() {
                    // If the service cannot be obtained, the loading dialog from onCreateView is
                    // closed, so the user is not stuck on it.
                    progress.dismiss();
                    return false;
                }
            });
            return server;
        }

        @Override
        protected void onPostExecute(Server server) {
            super.onPostExecute(server);
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);
        User user = ((MainApplication) getActivity().getApplication()).getSessionUser();
        MenuItem changempassword = menu.findItem(R.id.change_password);
        if (user.getReadonly()){
          changempassword.setVisible(false);
        }else{
            changempassword.setVisible(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_map, container, false);

        traffic = view.findViewById(R.id.layer_traffic);
        mapLayer = view.findViewById(R.id.map_layer);
        ToggleButton refresh = view.findViewById(R.id.reset_map);
        statusImage = view.findViewById(R.id.status_image);
        ToggleButton info = view.findViewById(R.id.device_info);
        ToggleButton streetView = view.findViewById(R.id.street_view);
        ToggleButton direction = view.findViewById(R.id.direction);
        ToggleButton command = view.findViewById(R.id.send_command);
        imgIgnitionStatus = view.findViewById(R.id.imgIgnitionStatus);
        imgBlockedStatus = view.findViewById(R.id.imgBlockedStatus);
        imgMotionStatus = view.findViewById(R.id.imgMotionStatus);
        imgBatteryStatus = view.findViewById(R.id.imgBatteryStatus);
        txtBatteryPercent = view.findViewById(R.id.txtBatteryPercent);
        ivAddressView = view.findViewById(R.id.ivAddress);
        // The map lives in a child fragment; getMapAsync is called only if that fragment is found
        // in the layout, otherwise onMapReady never runs and the socket is never opened.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.map);


        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        }

        dialogView = inflater.inflate(R.layout.view_settings, null);

        // Each ImageSpan is used only to load a drawable resource, which then becomes the toggle's
        // background image; the "d" and "e" traffic and satellite drawables are swapped later by
        // updateTraffic and updateMapType.
        ImageSpan is;
        is = new ImageSpan(getContext(), R.drawable.traffic_lightd);
        traffic.setBackgroundDrawable(is.getDrawable());

        is = new ImageSpan(getContext(), R.drawable.satellite_d);
        mapLayer.setBackgroundDrawable(is.getDrawable());

        is = new ImageSpan(getContext(), R.drawable.refresh);
        refresh.setBackgroundDrawable(is.getDrawable());

        is = new ImageSpan(getContext(), R.drawable.ic_info);
        info.setBackgroundDrawable(is.getDrawable());

        is = new ImageSpan(getContext(), R.drawable.ic_direction);
        direction.setBackgroundDrawable(is.getDrawable());

        is = new ImageSpan(getContext(), R.drawable.ic_command);
        command.setBackgroundDrawable(is.getDrawable());

        is = new ImageSpan(getContext(), R.drawable.ic_street);
        streetView.setBackgroundDrawable(is.getDrawable());

        streetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no device selected, a dialog asks the user to pick one; the same check
                // guards info, direction and command below.
                if (device_id == 0) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(R.string.please_select_device).setCancelable(false).setNegativeButton("OK", new DialogInterface.OnClickListener() {

                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.setTitle(getString(R.string.select_device));
                    alert.show();
                } else {
                    Intent intent = new Intent(getActivity(), StreetViewActivity.class);
                    // Coordinates go to StreetViewActivity as string extras "latitude" and
                    // "longitude" taken from the stored position of the selected device.
                    intent.putExtra("latitude", String.valueOf(positions.get(device_id).getLatitude()));
                    intent.putExtra("longitude", String.valueOf(positions.get(device_id).getLongitude()));
                    startActivity(intent);
                }
            }
        });

        info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (device_id == 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(R.string.please_select_device).setCancelable(false).setNegativeButton("OK", new DialogInterface.OnClickListener() {

                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.setTitle(R.string.select_device);
                    alert.show();

                } else {
                    Intent intent = new Intent(getContext(), DevicesInfoActivity.class);
                    // The device id is passed as a string under "deviceId", not as a long.
                    intent.putExtra("deviceId", String.valueOf(device_id));

                    startActivity(intent);
                }
            }
        });
        direction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (device_id == 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(R.string.please_select_device).setCancelable(false).setNegativeButton("OK", new DialogInterface.OnClickListener() {

                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.setTitle(getString(R.string.select_device));
                    alert.show();
                } else {
                    // Builds a Google Maps directions URL with api=1; only the destination is set,
                    // so the maps app chooses the starting point.
                    Uri.Builder uriBuilder = new Uri.Builder()
                            .scheme("https")
                            .authority("www.google.com")
                            .appendPath("maps")
                            .appendPath("dir")
                            .appendPath("")
                            .appendQueryParameter("api", "1");
                    // The destination comes from the marker's current position as "lat,lng", for
                    // example "-23.5,-46.6", so it may be partway through a move animation.
                    uriBuilder.appendQueryParameter("destination", markers.get(device_id).getPosition().latitude + "," + markers.get(device_id).getPosition().longitude);
                    startActivity(new Intent(Intent.ACTION_VIEW, uriBuilder.build()));


                }

            }
        });

        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetMap();
            }
        });
        command.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (device_id == 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage(R.string.please_select_device).setCancelable(false).setNegativeButton("OK", new DialogInterface.OnClickListener() {

                        public void onClick(final DialogInterface dialog, final int id) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog alert = builder.create();
                    alert.setTitle(getString(R.string.select_device));
                    alert.show();
                } else {

                    // The command dialog gets the selected id as a string under "deviceID" and is
                    // shown through the activity's platform fragment manager.
                    Bundle dListBundle = new Bundle();
                    dListBundle.putString("deviceID", String.valueOf(device_id));
                    fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
                    sendDeviceCommand = new SendDeviceCommand();
                    sendDeviceCommand.setArguments(dListBundle);
                    sendDeviceCommand.show(fragmentTransaction, "sendDeviceCommand_tag");
                }

            }
        });
        mapLayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                updateMapType();
            }
        });


        // The loading dialog is shown here and closed by the first socket message or stored
        // position, by moveCamera, or by any connection failure path.
        progress = new ProgressDialog(getContext());
        progress.setMessage(getString(R.string.app_loading));
        progress.setCancelable(true);
        builder = new AlertDialog.Builder(getContext());
        progress.show();
        bottomSheet = view.findViewById(R.id.bottom_sheet);
        behavior = BottomSheetBehavior.from(bottomSheet);
        // The sheet peeks at 200 pixels, may be hidden, and starts hidden because nothing is
        // selected yet.
        behavior.setPeekHeight(200);
        behavior.setHideable(true);
        behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        LinearLayout bannerContainer = view.findViewById(R.id.banner_container);
        // The banner created in onCreate is placed on screen here, under the map.
        bannerContainer.addView(adView);

        traffic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                updateTraffic();
            }
        });

        return view;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_about:
                startActivity(new Intent(getContext(), AboutActivity.class));
                return true;
            case R.id.action_report:
                // The report dialog needs a selected device, as the map buttons do; it gets the id
                // under "deviceID".
                if (device_id == 0) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setMessage("Selecione o dispositivo").setCancelable(false).setNegativeButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {

                        public void onClick(final DialogInterface dialog, final int id) {

                            dialog.cancel();

                        }



                    });
                    AlertDialog alert = builder.create();
                    alert.setTitle("Selecione o veículo");
                    alert.show();
                } else {

                    Bundle dListBundle = new Bundle();
                    dListBundle.putString("deviceID", String.valueOf(device_id));
                    fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
                    reportConfigure = new ReportConfigure();
                    reportConfigure.setArguments(dListBundle);
                    reportConfigure.show(fragmentTransaction, "Report_Configure");
                }
                return true;
            case R.id.pro_version:
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://wa.me/5500000000000?text=Olá,%20estou%20precisando%20de%20suporte%20para%20sistema")));
                return true;

            case R.id.web_view:
                startActivity(new Intent(getContext(), WebViewActivity.class));
                return true;
            case R.id.change_password:
                // The change-password dialog gets an empty argument bundle.
                Bundle dListBundle = new Bundle();
                fragmentTransaction = getActivity().getFragmentManager().beginTransaction();
                changePassword = new ChangePassword();
                changePassword.setArguments(dListBundle);
                changePassword.show(fragmentTransaction, "Mudar senha");

                return true;
            case R.id.action_logout:
                // Logout stores authenticated=false and clears the stored password, so a later
                // start is not signed in automatically; then the socket is cancelled and the
                // shared service dropped before the login screen opens.
                getActivity().getSharedPreferences("APP_PREF", Context.MODE_PRIVATE)
                        .edit()
                        .putBoolean("authenticated", false)
                        .putString("password", null)
                        .apply();
                if (webSocket != null) {
                    webSocket.cancel();
                }
                ((MainApplication) getActivity().getApplication()).removeService();
                getActivity().finish();
                startActivity(new Intent(getContext(), LoginActivity.class));

                return true;
            case R.id.action_devices:
                // The picker's answer comes back through onActivityResult with REQUEST_DEVICE.
                startActivityForResult(new Intent(getContext(), DevicesActivity.class), REQUEST_DEVICE);
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }



    /**
     * Applies the traffic toggle's checked state to the map and swaps its icon; enabling it also
     * shows a short toast. onMapReady calls this too, so a toggle set before the map was ready
     * takes effect.
     */
    private void updateTraffic() {
        if (!checkReady()) {
            return;
        }
        if (traffic.isChecked()) {
            map.setTrafficEnabled(traffic.isChecked());
            Toast toast = Toast.makeText(getContext(), "Tráfego habilitado", Toast.LENGTH_SHORT);
            toast.show();
            ImageSpan is = new ImageSpan(getContext(), R.drawable.traffic_light);
            traffic.setBackgroundDrawable(is.getDrawable());



        } else {
            map.setTrafficEnabled(false);
            ImageSpan is = new ImageSpan(getContext(), R.drawable.traffic_lightd);
            traffic.setBackgroundDrawable(is.getDrawable());
        }
    }

    /**
     * Returns whether the map exists, and shows a "map not ready" toast when it does not.
     */
    private boolean checkReady() {
        if (map == null) {
            Toast.makeText(getContext(), R.string.map_not_ready, Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Hybrid (satellite with labels) when the layer toggle is checked, normal otherwise; it does
     * nothing before the map is ready.
     */
    private void updateMapType() {
        if (map == null) {
            return;
        }
        if (mapLayer.isChecked()) {
            ImageSpan is = new ImageSpan(getContext(), R.drawable.satellite_e);
            mapLayer.setBackgroundDrawable(is.getDrawable());
            map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
        } else {
            map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            ImageSpan is = new ImageSpan(getContext(), R.drawable.satellite_d);
            mapLayer.setBackgroundDrawable(is.getDrawable());
        }
    }

    /**
     * Recenters on the device's stored position while keeping the current zoom, then closes the
     * loading dialog; with no positions stored at all it shows a "no data" toast instead.
     */
    private void moveCamera(long deviceId) {
        if (!positions.isEmpty()) {
            Position position = positions.get(deviceId);
            CameraPosition cameraPosition = null;
            float zoom = map.getCameraPosition().zoom;
            if (position != null) {
                cameraPosition = new CameraPosition.Builder()
                        .target(new LatLng(position.getLatitude(), position.getLongitude()))
                        .zoom(zoom).build();
            }
            map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            progress.dismiss();

        } else {
            Toast.makeText(getContext(), "Sem dados", Toast.LENGTH_SHORT).show();
            progress.dismiss();
        }
    }

    /**
     * Public entry point for selecting a device: if a position is stored for the id, it becomes
     * the tracked selection, the sheet is filled and expanded, and the camera jumps to zoom 18.
     * Ids without a position are ignored.
     */
    public void FocusDevice(long id){
        Position position = positions.get(id);
        Log.e("Position", String.valueOf(positions.size()));
        if (position != null) {
            device_id = id;
            track = true;
            updateBottomSheetContent();
            behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(new LatLng(position.getLatitude(), position.getLongitude()))
                    .zoom(18).build();
            map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }

    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_DEVICE) {
            if (resultCode == RESULT_SUCCESS) {
                long id = data.getLongExtra("deviceId", 0);
                Position position = positions.get(id);
                if (position != null) {
                    device_id = id;
                    track = true;
                    updateBottomSheetContent();
                    behavior.setState(BottomSheetBehavior.STATE_EXPANDED);

                    CameraPosition cameraPosition = new CameraPosition.Builder()
                            .target(new LatLng(position.getLatitude(), position.getLongitude()))
                            .zoom(18).build();
                    map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                }

            }
        }
    }



    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        updateTraffic();
        map.setMaxZoomPreference(18);
        UiSettings uiSettings = map.getUiSettings();
        uiSettings.setZoomControlsEnabled(false);
        uiSettings.setCompassEnabled(false);
        if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            map.setMyLocationEnabled(true);
            uiSettings.setMyLocationButtonEnabled(true);
        } else {
            PermissionUtils.requestPermission(getActivity(), LOCATION_PERMISSION_REQUEST_CODE,
                    android.Manifest.permission.ACCESS_FINE_LOCATION, false);
        }
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // The tag is the device id that handleMessage set on each marker, so a click
                // selects that device.
                device_id = (long) marker.getTag();
                track = true;
                marker.showInfoWindow();
                updateBottomSheetContent();
                CameraPosition cameraPosition = new CameraPosition.Builder()
                        .target(new LatLng(marker.getPosition().latitude, marker.getPosition().longitude))
                        .zoom(14).build();
                map.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                // Returning true consumes the click, so the map's own marker handling does not
                // run; the info window and camera move are done above instead.
                return true;
            }
        });
        map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

            @Override
            public void onMapClick(LatLng latLng) {
                // Tapping empty map clears the selection and tracking and hides the sheet.
                device_id = 0;
                track = false;
                behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            }
        });

        // The socket opens only after the map exists, because createWebSocket and handleMessage
        // use the map at once.
        createWebSocket();
    }

    /**
     * Clears the selection and fits the camera around every marker; with no markers it only shows
     * a toast.
     */
    private void resetMap() {
        if (!markersList.isEmpty()) {
            device_id = 0;
            track = false;
            behavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (Marker marker : markersList) {
                builder.include(marker.getPosition());
            }
            LatLngBounds bounds = builder.build();
            // 200 is the padding in pixels between the bounds and the map edges.
            final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 200);
            // The camera animation waits for the map-loaded callback; setting it replaces any
            // callback that handleMessage set earlier.
            map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                @Override
                public void onMapLoaded() {
                    map.animateCamera(cu);
                }
            });

            Toast.makeText(getContext(), R.string.showing_all_device, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getContext(), R.string.device_not_attached, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Fills the sheet for device_id from its stored Position and Device: status text and icon,
     * address, attribute icons, battery text and fix time. It does nothing while device_id is 0
     * and expects both arrays to hold the selected id.
     */
    private void updateBottomSheetContent() {
        if (device_id != 0) {
            // "hh" with "a" gives a 12-hour clock with an AM/PM marker, for example "05-03-2024
            // 02:07:09 PM".
            SimpleDateFormat dateTimeFormat = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss a");
            String simplestatus;
            // The stored speed is treated as knots (1 knot = 1.852 km/h): 10 knots gives 18.52,
            // shown as "18.5 km/h".
            double speedKmh = positions.get(device_id).getSpeed() * 1.852;
            String speedDescription = String.format("%.1f", speedKmh) + " km/h";
            Date now = new Date();
            Date lastUpdate = positions.get(device_id).getFixTime();
            // Age of the last fix in milliseconds, split into whole days and the remaining hours,
            // minutes and seconds. For 3,723,000 ms: days 0, hours 1, minutes 2, seconds 3, so the
            // first branch gives "1 Hr 2 Min 3 Seg ".
            long diff = now.getTime() - lastUpdate.getTime();
            long diffDays = diff / (24 * 60 * 60 * 1000);
            long diffHours = diff / (60 * 60 * 1000) % 24;
            long diffMinutes = diff / (60 * 1000) % 60;
            long diffSeconds = diff / 1000 % 60;
            String dias = Long.toString(diffDays);
            String horas = Long.toString(diffHours);
            String min = Long.toString(diffMinutes);
            String seg = Long.toString(diffSeconds);
            String ultima_atualizacao;
            if (diffDays == 0 && diffHours != 0) {
                ultima_atualizacao = horas + " Hr " + min + " Min " + seg + " Seg ";
            } else if (diffDays == 0) {
                ultima_atualizacao = min + " Min " + seg + " Seg ";
            } else {
                ultima_atualizacao = dias + " Dias " + horas + " Hr " + min + " Min " + seg + " Seg ";
            }
            // Status is chosen in order: online and under 3 km/h is static; online with a fix a
            // minute or more old is static; online with a fresher fix is moving and shows the
            // speed; "unknown" keeps its own label; anything else is offline. Online at 20 km/h,
            // 30 s ago gives moving; the same speed 5 minutes ago gives static.
            if (java.util.Objects.equals(devices.get(device_id).getStatus(), "online") && (speedKmh < 3)) {
                simplestatus = getString(R.string.static_txt) + " " + ultima_atualizacao;
                statusImage.setImageResource(R.drawable.ic_static);
            } else if (java.util.Objects.equals(devices.get(device_id).getStatus(), "online") && (diff / (60 * 1000)) >= 1) {
                simplestatus = getString(R.string.static_txt) + " " + ultima_atualizacao;
                statusImage.setImageResource(R.drawable.ic_static);
            } else if (java.util.Objects.equals(devices.get(device_id).getStatus(), "online") && (diff / (60 * 1000)) < 1) {
                simplestatus = getString(R.string.moving) + " " + speedDescription;
                statusImage.setImageResource(R.drawable.ic_online);
            } else if (java.util.Objects.equals(devices.get(device_id).getStatus(), "unknown")) {
                simplestatus = getString(R.string.unknown) + " " + ultima_atualizacao;
                statusImage.setImageResource(R.drawable.ic_static);
            } else {
                simplestatus = getString(R.string.offline) + " " + ultima_atualizacao;
                statusImage.setImageResource(R.drawable.ic_offline);
            }
            TextView nameTitle = bottomSheet.findViewById(R.id.device_name);
            TextView status = bottomSheet.findViewById(R.id.status);
            TextView addressView = bottomSheet.findViewById(R.id.address);
            String address;
            // With no address, both the text and its icon are hidden; the fallback string is still
            // set on the hidden view.
            if (positions.get(device_id).getAddress() == null) {
                addressView.setVisibility(View.GONE);
                address = getString(R.string.address_not_found);
                ivAddressView.setVisibility(View.GONE);

            } else {
                ivAddressView.setVisibility(View.VISIBLE);
                addressView.setVisibility(View.VISIBLE);
                address = positions.get(device_id).getAddress();
            }
            Map<String, Object> attributes = positions.get(device_id).getAttributes();
            // Each flag counts as on only when its value's string form is exactly "true"; a
            // missing key shows the off icon.
            if (attributes.containsKey("ignition") == true) {
                if (attributes.get("ignition").toString().equals("true")) {
                    imgIgnitionStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_ignition_on_24));
                } else {
                    imgIgnitionStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_ignition_off_24));
                }
            } else {
                imgIgnitionStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_ignition_off_24));
            }
            if (attributes.containsKey("blocked") == true) {
                if (attributes.get("blocked").toString().equals("true")) {
                    imgBlockedStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_blocked_on));
                } else {
                    imgBlockedStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_blocked_off));
                }
            } else {
                imgBlockedStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_blocked_off));
            }
            if (attributes.containsKey("motion") == true) {
                if (attributes.get("motion").toString().equals("true")) {
                    imgMotionStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_movimento_on));
                } else {
                    imgMotionStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_movimento_off));
                }
            } else {
                imgMotionStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_movimento_off));
            }
            // The charge flag has three outcomes: "true" shows the charging icon, any other value
            // the charge icon, and a missing key the not-charging icon.
            if (attributes.containsKey("charge") == true) {
                if (String.valueOf(attributes.get("charge")).equals("true")) {
                    imgBatteryStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_battery_charging_full_24));
                } else {
                    imgBatteryStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_battery_charge));
                }
            } else {
                imgBatteryStatus.setImageDrawable(getResources().getDrawable(R.drawable.ic_battery_not_charge));
            }
            // The battery value is shown as-is with a percent sign, so 87 becomes "87%"; without
            // the attribute it shows "0%".
            if (attributes.containsKey("battery") == true) {
                txtBatteryPercent.setText(attributes.get("battery")+"%");
            } else {
                txtBatteryPercent.setText("0%");
            }
            TextView lastupdate = bottomSheet.findViewById(R.id.last_update);
            nameTitle.setText(devices.get(device_id).getName());
            status.setText(simplestatus);
            addressView.setText(address);
            lastupdate.setText(getString(R.string.last_update) + " : " + dateTimeFormat.format(lastUpdate));
        }
    }

    /**
     * Applies one socket message: stores any devices, then for each position of a known device
     * picks a status icon, creates or animates that device's marker, stores the position and
     * refreshes the sheet. Positions for ids not in devices are skipped. Runs on the handler's
     * thread; a parse failure throws IOException to the caller.
     */
    private void handleMessage(String data) throws IOException {
        Update update = objectMapper.readValue(data, Update.class);
        if (update!= null ) {
            // Devices come first, so positions in the same message can use a device that is new in
            // this message.
            if (update.devices != null){
                for (Device device : update.devices) {
                    devices.put(device.getId(), device);
                }
            }
            if (update.positions !=null) {
            for (Position position : update.positions) {
                // While tracking, the camera recenters on the stored position of the selected
                // device before this position is applied, so it follows the previous fix.
                if (track == true) {
                    if (positions.get(device_id).getLatitude() != 0) {
                        moveCamera(device_id);
                    }
                }

                long deviceId = position.getDeviceId();
                if (devices.containsKey(deviceId)) {
                    LatLng latLng = new LatLng(position.getLatitude(), position.getLongitude());
                    Marker marker = markers.get(deviceId);
                    Marker markerTitle = markersTitle.get(deviceId);
                    // Same knots-to-km/h factor and fix-age split as the bottom sheet, with
                    // minutes kept as a whole count rather than taken modulo 60.
                    double speedKmh = position.getSpeed() * 1.852;
                    Date now = new Date();
                    Date lastUpdate = position.getFixTime();
                    long diff = now.getTime() - lastUpdate.getTime();
                    long diffMinutes = diff / (60 * 1000);
                    long diffSeconds = diff / 1000 % 60;
                    // The icon name is built as "marker_" + category + a state suffix and looked
                    // up by name: a category "car" that is online and slow resolves
                    // "marker_car_static". The suffixes follow the same order of checks as the
                    // bottom sheet status.
                    if (isAdded()) {
                        if (java.util.Objects.equals(devices.get(deviceId).getStatus(), "online") && (speedKmh < 3)) {
                            customIcon = getResources().getIdentifier("marker_" + devices.get(deviceId).getCategory() + "_static", "drawable", getContext().getPackageName());
                        } else if (java.util.Objects.equals(devices.get(deviceId).getStatus(), "online") && (diffMinutes) >= 1) {
                            customIcon = getResources().getIdentifier("marker_" + devices.get(deviceId).getCategory() + "_static", "drawable", getContext().getPackageName());
                        } else if (java.util.Objects.equals(devices.get(deviceId).getStatus(), "online") && (diffMinutes) < 1) {
                            customIcon = getResources().getIdentifier("marker_" + devices.get(deviceId).getCategory() + "_online", "drawable", getContext().getPackageName());
                        } else if (java.util.Objects.equals(devices.get(deviceId).getStatus(), "unknown")) {
                            customIcon = getResources().getIdentifier("marker_" + devices.get(deviceId).getCategory() + "_static", "drawable", getContext().getPackageName());
                        } else {
                            customIcon = getResources().getIdentifier("marker_" + devices.get(deviceId).getCategory() + "_offline", "drawable", getContext().getPackageName());
                        }
                    }
                    // The chosen drawable is cast to BitmapDrawable and scaled to 90x90 pixels; if
                    // no bitmap is found, smallMarker stays null.
                    BitmapDrawable bitmapDraw = (BitmapDrawable) getContext().getDrawable(customIcon);
                    Bitmap b = null;
                    if (bitmapDraw != null) {
                        b = bitmapDraw.getBitmap();
                    }
                    Bitmap smallMarker = null;
                    if (b != null) {
                        smallMarker = Bitmap.createScaledBitmap(b, 90, 90, false);
                    }
                    // The course becomes the marker rotation; flat markers turn with the map, not
                    // with the screen.
                    float bearing = (float) position.getCourse();
                    // First position for a device: a marker is added, stored in both markers and
                    // markersList, and the camera is fitted around all markers once the map has
                    // loaded.
                    if (marker == null) {
                        marker = map.addMarker(new MarkerOptions()
                                .position(latLng)
                                .flat(true)
                                .title(devices.get(deviceId).getName())
                                .icon(BitmapDescriptorFactory.fromBitmap(smallMarker))
                                .rotation(bearing)
                        );
                        markers.put(deviceId, marker);
                        markersList.add(marker);
                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                        for (Marker marker_move : markersList) {
                            builder.include(marker_move.getPosition());
                        }
                        LatLngBounds bounds = builder.build();
                        final CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, 200);
                        map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                            @Override
                            public void onMapLoaded() {
                                map.animateCamera(cu);
                            }
                        });

                    } else {
                        // Later positions slide the existing marker to the new point and bearing
                        // over one second, and refresh its icon and title.
                        animateMarker(latLng, marker, bearing);
                        marker.setIcon(BitmapDescriptorFactory.fromBitmap(smallMarker));
                        marker.setTitle(devices.get(deviceId).getName());
                        marker.setFlat(true);
                    }

                    // The tag must be the device id, because the marker click listener reads it
                    // back as a long.
                    marker.setTag(devices.get(deviceId).getId());
                    positions.put(deviceId, position);
                    updateBottomSheetContent();
                    progress.dismiss();
                }
            }

        }}
    }

    /**
     * Moves a marker from its current place to toPosition over 1000 ms at a linear rate,
     * interpolating position and rotation on each frame. A null marker is ignored, and exceptions
     * from a frame update are swallowed.
     */
    public static void animateMarker(final LatLng toPosition, final Marker marker, final float toRotation) {
        if (marker != null) {
            final LatLng startPosition = marker.getPosition();
            final LatLng endPosition = new LatLng(toPosition.latitude, toPosition.longitude);
            final float startRotation = marker.getRotation();
            final LatLngInterpolator latLngInterpolator = new LatLngInterpolator.LinearFixed();
            // The animator runs from 0 to 1; the fraction weights both the position and the
            // rotation.
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);
            valueAnimator.setDuration(1000);
            valueAnimator.setInterpolator(new LinearInterpolator());
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    try {
                        float v = animation.getAnimatedFraction();
                        LatLng newPosition = latLngInterpolator.interpolate(v, startPosition, endPosition);
                        marker.setPosition(newPosition);
                        marker.setRotation(computeRotation(v, startRotation, toRotation));
                    } catch (Exception ex) {

                    }
                }
            });
            valueAnimator.start();
        }
    }

    /**
     * Strategy for a point between two coordinates at a given fraction of the way.
     */
    private interface LatLngInterpolator {
        LatLng interpolate(float fraction, LatLng a, LatLng b);

        class LinearFixed implements LatLngInterpolator {
            @Override
            public LatLng interpolate(float fraction, LatLng a, LatLng b) {
                // Latitude is interpolated directly. The longitude gap takes the short way across
                // the ±180 line: from 170 to -170 the raw gap is -340, which becomes 20, so
                // halfway gives 180 instead of 0.
                double lat = (b.latitude - a.latitude) * fraction + a.latitude;
                double lngDelta = b.longitude - a.longitude;
                if (Math.abs(lngDelta) > 180) {
                    lngDelta -= Math.signum(lngDelta) * 360;
                }
                double lng = lngDelta * fraction + a.longitude;
                return new LatLng(lat, lng);
            }
        }
    }

    /**
     * Returns the rotation at a given fraction when turning the shorter way from start to end, in
     * degrees within [0, 360). From 350 to 10: the gap (-340 + 360) % 360 = 20, clockwise, and
     * halfway gives (350 + 10 + 360) % 360 = 0. From 10 to 350: the gap is 340, over 180, so it
     * becomes -20 and halfway gives 0.
     */
    private static float computeRotation(float fraction, float start, float end) {
        float normalizeEnd = end - start; // rotate start to 0
        float normalizedEndAbs = (normalizeEnd + 360) % 360;
        float direction = (normalizedEndAbs > 180) ? -1 : 1; // -1 = anticlockwise, 1 = clockwise
        float rotation;
        if (direction > 0) {
            rotation = normalizedEndAbs;
        } else {
            rotation = normalizedEndAbs - 360;
        }
        float result = fraction * rotation + start;
        return (result + 360) % 360;
    }

    /**
     * Gets the shared service, centers the camera on the user's saved latitude, longitude and
     * zoom, loads the device list over REST, then opens the socket at the server's base URL plus
     * "api/socket" with the same client. Each socket text frame is sent to handleMessage, and
     * closure or failure leads to retryDialog.
     */
    private void createWebSocket() {

        MainApplication application = (MainApplication) getActivity().getApplication();
        application.getServiceAsync(new MainApplication.GetServiceCallback() {
            @Override
            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {
                User user = application.getSessionUser();
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(
                        new LatLng(user.getLatitude(), user.getLongitude()), user.getZoom()));
                // Devices are stored before the socket opens, so position messages for them are
                // not skipped by handleMessage; null entries in the list are ignored.
                retrofit2.Call<List<Device>> call = service.getDevices();
                call.enqueue(new WebServiceCallback<List<Device>>(getContext()) {
                    @Override
                    public void onSuccess(retrofit2.Response<List<Device>> response) {
                        if (response.body() != null) {
                            for (Device device : response.body()) {
                                if (device != null) {
                                    devices.put(device.getId(), device);
                                }
                            }
                        }
                        // The socket URL is the Retrofit base URL with "api/socket" appended, so
                        // that base URL is expected to end with a slash.
                        Request request = new Request.Builder()
                                .url(retrofit.baseUrl().url().toString() + "api/socket")
                                .build();
                        webSocket = client.newWebSocket(request, new WebSocketListener() {
                            // Called on a socket thread, not the main thread; retryDialog itself
                            // posts its work to the main looper.
                            @Override
                            public void onFailure(WebSocket webSocket, Throwable t, Response response) {
                                super.onFailure(webSocket, t, response);
                                if (progress.isShowing()) {
                                    progress.dismiss();
                                }
                                retryDialog();
                            }


                            @Override
                            public void onMessage(WebSocket webSocket, String text) {
                                super.onMessage(webSocket, text);
                                if (progress.isShowing()) {
                                    progress.dismiss();
                                }

                                // The frame is handed to the handler so that parsing and all map
                                // and view changes happen on its thread; JSON errors are only
                                // logged.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            handleMessage(text);
                                        } catch (IOException e) {
                                            Log.e("error", String.valueOf(e));
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onOpen(WebSocket webSocket, Response response) {

                            }



                            // A normal close is handled like a failure: the loading dialog is
                            // closed and the retry dialog shown.
                            @Override
                            public void onClosed(WebSocket webSocket, int code, String reason) {
                                super.onClosed(webSocket, code, reason);
                                if (progress.isShowing()) {
                                    progress.dismiss();
                                }
                                retryDialog();
                            }
                        });
                    }
                });
            }

            @Override
            public boolean onFailure() {
                if (progress.isShowing()) {
                    progress.dismiss();
                }

                retryDialog();
                return false;
            }
        });
    }

    /**
     * Reconnect Web Socket if closed
     */
    private void reconnectWebSocket() {
        // The reconnect is posted to the handler and the loading dialog shown again until the new
        // socket reports back.
        handler.post(new Runnable() {
            @Override
            public void run() {
                createWebSocket();
                progress.show();
            }
        });
    }

    /**
     * Implement BroadCastReceiver to update the user's
     * notification token on the server
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        // Adds the received notification token to the session user's comma-separated
        // "notificationTokens" attribute if it is not already present, then PUTs the whole user
        // record to the server with basic auth from the stored email and password. The user's
        // attribute map is changed in place.
        @Override
        public void onReceive(Context context, Intent intent) {
            String tokenValue = intent.getStringExtra(KEY_TOKEN);
            User user = ((MainApplication) getActivity().getApplication()).getSessionUser();
            if (user != null) {
                if (user.getAttributes() != null) {
                    Map<String, Object> atts = user.getAttributes();
                    // Tokens are split on commas with any spaces around them. For "a, b" and a new
                    // token "c" the stored value becomes "a, b,c". With no attribute, the string
                    // "null" is split, the token is not found, and the key is set to the token
                    // alone.
                    String fcm_token = String.valueOf(atts.get("notificationTokens"));
                    List<String> items = Arrays.asList(fcm_token.split("\\s*,\\s*"));
                    if (!items.contains(tokenValue)) {
                        if (atts.containsKey("notificationTokens")) {
                            if (!atts.get("notificationTokens").equals(tokenValue)) {
                                atts.put("notificationTokens", atts.get("notificationTokens") + "," + tokenValue);
                            }
                        } else {
                            atts.put("notificationTokens", tokenValue);
                        }
                    }
                    // The attributes are copied into a JSONObject through JSONObject.wrap, so
                    // nested maps and lists stay JSON; a null key throws, and a value that cannot
                    // be put is skipped after its trace is printed.
                    JSONObject attributesJson = new JSONObject();
                    for (Map.Entry<String, Object> entry : atts.entrySet()) {
                        String key = entry.getKey();
                        if (key == null) throw new NullPointerException("key == null");
                        try {
                            attributesJson.put(key, JSONObject.wrap(entry.getValue()));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // Every user field goes into the body so the PUT sends the full record; "map"
                    // is sent as null.
                    JSONObject userJson = new JSONObject();

                    try {
                        userJson.put("id", user.getId());
                        userJson.put("name", user.getName());
                        userJson.put("email", user.getEmail());
                        userJson.put("attributes", attributesJson);
                        userJson.put("login", user.getLogin());
                        userJson.put("phone", user.getPhone());
                        userJson.put("readonly", user.getReadonly());
                        userJson.put("administrator", user.getAdministrator());
                        userJson.put("map", null);
                        userJson.put("latitude", user.getLatitude());
                        userJson.put("longitude", user.getLongitude());
                        userJson.put("zoom", user.getZoom());
                        userJson.put("twelveHourFormat", user.getTwelveHourFormat());
                        userJson.put("coordinateFormat", user.getCoordinateFormat());
                        userJson.put("disabled", user.isDisabled());
                        userJson.put("expirationTime", user.getExpirationTime());
                        userJson.put("deviceLimit", user.getDeviceLimit());
                        userJson.put("userLimit", user.getUserLimit());
                        userJson.put("deviceReadonly", user.isDeviceReadonly());
                        userJson.put("token", user.getToken());
                        userJson.put("limitCommands", user.isLimitCommands());
                        userJson.put("poiLayer", user.getPoiLayer());
                        userJson.put("password", user.getPassword());
                        userJson.put("telegram", user.getTelegram());
                        userJson.put("whatsapp", user.getWhatsapp());
                        userJson.put("photo", user.getPhoto());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The endpoint is the stored "url" preference plus "/api/users/" and the user
                    // id, for example ".../api/users/42".
                    SharedPreferences sPrefs = getActivity().getSharedPreferences("APP_PREF", Context.MODE_PRIVATE);
                    String baseURL = sPrefs.getString("url", null);
                    String serverApiURL = baseURL + "/api/users" + "/" + user.getId();
                    OkHttpClient client = new OkHttpClient();
                    MediaType JSON = MediaType.parse("application/json; charset=utf-8");
                    RequestBody body = RequestBody.create(userJson.toString(), JSON);
                    String credential = Credentials.basic(sPrefs.getString("email", null), sPrefs.getString("password", null));
                    Request request = new Request.Builder()
                            .url(serverApiURL)
                            .put(body)
                            .header("Authorization", credential)
                            .build();
                    // The call is asynchronous; the response body is read and discarded, and
                    // failures are only printed.
                    client.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onResponse(Call call, final Response response) {
                            try {
                                response.body().string();
                            } catch (IOException e) {
                                System.out.println("Exception caught" + e.getMessage());
                            }
                        }

                        @Override
                        public void onFailure(Call call, IOException e) {
                            System.out.println("Falha" + e.getMessage());
                        }
                    });
                }
            }
        }
    };

    /**
     * Register BroadCastReceiver
     */
    @Override
    public void onStart() {
        // The login event goes out first, then the receiver starts listening for EVENT_TOKEN
        // broadcasts while the fragment is started.
        super.onStart();
        IntentFilter broadcastFilter = new IntentFilter(EVENT_TOKEN);
        broadcastManager.sendBroadcast(new Intent(EVENT_LOGIN));
        broadcastManager.registerReceiver(broadcastReceiver, broadcastFilter);
    }

    /**
     * Unregister BrodCastReceiver
     */
    @Override
    public void onStop() {
        // Unregistering here pairs with the registration in onStart, so the receiver is only
        // active between the two.
        super.onStop();
        broadcastManager.unregisterReceiver(broadcastReceiver);
    }

    /**
     * Cancel Web Socket if destroyed
     */
    @Override
    public void onDestroy() {
        // Cancelling closes the socket at once, so no further messages reach handleMessage after
        // the fragment is gone.
        super.onDestroy();
        if (webSocket != null) {
            webSocket.cancel();
        }
    }
    /**
     * Retry Dialog to display internet connection status and retry
     */
    private void retryDialog() {
        // Socket callbacks come on a background thread, so the dialog work is posted to the main
        // looper.
        Handler handlerEvent = new Handler(Looper.getMainLooper());
        handlerEvent.post(new Runnable() {
            @Override
            public void run() {
                // Skips the dialog when the fragment has no activity or the activity is finishing.
                if (!isAdded() || getActivity().isFinishing()) {
                    return;
                }
                // Any earlier retry dialog and the loading dialog are closed first, so only the
                // new dialog is visible.
                if (alert != null) {
                    alert.dismiss();
                }
                if (progress.isShowing()) {
                    progress.dismiss();
                }
                // The shared builder is refilled on every call; Close just dismisses, while Retry
                // reconnects.
                builder.setMessage(R.string.internet_connection_lost).setCancelable(false).setNegativeButton("Close", new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                }).setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Retry dismisses this dialog, then reconnectWebSocket posts a new
                        // createWebSocket while the loading dialog is shown.
                        alert.dismiss();
                        reconnectWebSocket();
                        progress.show();
                    }
                });
                // The new dialog is kept in alert so the next retryDialog call can dismiss it.
                alert = builder.create();
                alert.setTitle(R.string.connection_lost);
                if (alert != null) {
                    alert.show();
                }
            }
        });
    }
}
