/*
 * Adapts Retrofit's callback so subclasses handle only successful replies. An HTTP error status is
 * folded into an IOException and routed, like a network failure, to onFailure. That method shows
 * the message as a long toast unless a subclass overrides it.
 */
package com.privalio.gpstracking.APIService;

import android.content.Context;
import android.widget.Toast;

import java.io.IOException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public abstract class WebServiceCallback<T> implements Callback<T> {

    private Context context;

    public WebServiceCallback(Context context) {
        this.context = context;
    }

    public abstract void onSuccess(Response<T> response);

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if (response.isSuccessful()) {
            onSuccess(response);
        } else {
            String message;
            try {
                // Reading the error body can itself fail; the exception message is then used
                // instead.
                message = response.errorBody().string();
            } catch (IOException e) {
                message = e.getMessage();
            }
            // The status code leads the message, so a 404 whose body is "Not found" toasts as "404
            // Not found".
            onFailure(call, new IOException(response.code() + " " + message));
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        Toast.makeText(context, t.getMessage(), Toast.LENGTH_LONG).show();
    }
}
