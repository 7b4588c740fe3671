/*
 * Owns the one HTTP client, Retrofit instance and service that the screens share, plus the
 * logged-in user. getServiceAsync hands them out at once if a session exists. Otherwise it queues
 * the caller and, for the first one, starts initService, which logs in with the stored credentials
 * and then answers every queued callback. removeService clears the session so later calls log in
 * again. At startup it also answers the login event with the messaging token.
 */
package com.privalio.gpstracking;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.messaging.FirebaseMessaging;
import com.privalio.gpstracking.APIService.WebService;
import com.privalio.gpstracking.APIService.WebServiceCallback;
import com.privalio.gpstracking.Fragment.MapFragment;
import com.privalio.gpstracking.Model.User;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

public class MainApplication extends Application {

    /**
     * onServiceReady receives the shared objects; onFailure returns true when the caller reported
     * the login failure itself, which suppresses the default toast.
     */
    public interface GetServiceCallback {
        void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service);

        boolean onFailure();
    }

    private OkHttpClient client;

    private Retrofit retrofit;

    private WebService service;

    private User user;

    /**
     * Callers waiting on the login in progress; it is non-empty while that login is pending.
     */
    private final List<GetServiceCallback> callbacks = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // When the login event arrives, the current messaging token is fetched and broadcast back
        // under EVENT_TOKEN with the KEY_TOKEN extra.
        LocalBroadcastManager.getInstance(this).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                FirebaseMessaging.getInstance().getToken().addOnSuccessListener(new OnSuccessListener<String>() {
                    @Override
                    public void onSuccess(String token) {
                        LocalBroadcastManager.getInstance(MainApplication.this).sendBroadcast(
                                new Intent(MapFragment.EVENT_TOKEN).putExtra(MapFragment.KEY_TOKEN, token));
                    }
                });
            }
        }, new IntentFilter(MapFragment.EVENT_LOGIN));
    }

    /**
     * Null before the first successful login and after removeService.
     */
    public User getSessionUser() {
        return user;
    }

    public synchronized void getServiceAsync(GetServiceCallback callback) {
        if (service != null) {
            // With a live session the callback runs synchronously on the caller's thread.
            callback.onServiceReady(client, retrofit, service);
            return;
        }
        callbacks.add(callback);
        // Only the first waiter starts a login; later ones join the queue, so screens asking at
        // the same time share one session request.
        if (callbacks.size() == 1) {
            initService();
        }
    }

    /**
     * After this getServiceAsync stops short-circuiting and goes through the login queue again.
     */
    public synchronized void removeService() {
        client = null;
        retrofit = null;
        service = null;
        user = null;
    }

    /**
     * Copying and clearing under the lock lets the callbacks run afterwards without holding it.
     */
    private synchronized List<GetServiceCallback> takeCallbacks() {
        List<GetServiceCallback> waiting = new ArrayList<>(callbacks);
        callbacks.clear();
        return waiting;
    }

    private void initService() {
        SharedPreferences preferences = getSharedPreferences("APP_PREF", MODE_PRIVATE);
        // The in-memory cookie store is shared by every request of this client. It keeps the last
        // non-empty cookie list from any response, whatever the host, and sends it with every
        // request, which carries the login's session cookie.
        final OkHttpClient client = new OkHttpClient.Builder().cookieJar(new CookieJar() {
            private List<Cookie> cookies = new ArrayList<>();

            @Override
            public void saveFromResponse(HttpUrl url, List<Cookie> list) {
                // Responses without cookies are skipped so they cannot erase the stored session
                // cookie.
                if (!list.isEmpty()) {
                    cookies = list;
                }
            }

            @Override
            public List<Cookie> loadForRequest(HttpUrl url) {
                return cookies;
            }
        }).build();
        final Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(preferences.getString("url", null) + "/")
                .client(client)
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .addConverterFactory(JacksonConverterFactory.create())
                .build();
        final WebService service = retrofit.create(WebService.class);
        service.addSession(preferences.getString("email", null), preferences.getString("password", null))
                .enqueue(new WebServiceCallback<User>(this) {
                    @Override
                    public void onSuccess(Response<User> response) {
                        // The four fields are set together under the lock that getServiceAsync
                        // also takes.
                        synchronized (MainApplication.this) {
                            MainApplication.this.client = client;
                            MainApplication.this.retrofit = retrofit;
                            MainApplication.this.service = service;
                            user = response.body();
                        }
                        // Waiters run after the fields are set, so any getServiceAsync they call
                        // gets the service at once.
                        for (GetServiceCallback callback : takeCallbacks()) {
                            callback.onServiceReady(client, retrofit, service);
                        }
                    }

                    @Override
                    public void onFailure(Call<User> call, Throwable t) {
                        boolean handled = false;
                        for (GetServiceCallback callback : takeCallbacks()) {
                            // Every waiter is told, and one true is enough to skip the toast:
                            // waiters returning false and true give handled true.
                            handled |= callback.onFailure();
                        }
                        if (!handled) {
                            super.onFailure(call, t);
                        }
                    }
                });
    }
}
