/*
 * Dialog that sets a new password for the logged-in user. On OK both fields must be non-empty and
 * equal. The session user from MainApplication then gets the new password and is sent back with
 * updateUser. Only after the server accepts it is the stored login password replaced, so later
 * automatic logins use the new one.
 */
package com.privalio.gpstracking.Dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.privalio.gpstracking.APIService.WebService;
import com.privalio.gpstracking.APIService.WebServiceCallback;
import com.privalio.gpstracking.MainApplication;
import com.privalio.gpstracking.R;
import com.privalio.gpstracking.Model.User;

import okhttp3.OkHttpClient;
import retrofit2.Response;
import retrofit2.Retrofit;

public class ChangePassword extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The application context is used for toasts and preferences because the request callbacks
        // can run after the dialog and its activity are gone.
        final Context context = getActivity().getApplicationContext();
        final MainApplication application = (MainApplication) getActivity().getApplication();
        View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_password, null);
        final EditText password = view.findViewById(R.id.new_password);
        final EditText confirm = view.findViewById(R.id.confirm_password);
        return new AlertDialog.Builder(getActivity()).setTitle("Mudar senha").setView(view)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final String newPassword = password.getText().toString();
                        // An empty first field fails at once; otherwise the confirm field must
                        // match it exactly, with no trimming.
                        if (newPassword.isEmpty() || !newPassword.equals(confirm.getText().toString())) {
                            Toast.makeText(context, "As senhas estão vazias ou não conferem", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // With a live session the callback runs synchronously; otherwise it waits
                        // for the login that getServiceAsync starts.
                        application.getServiceAsync(new MainApplication.GetServiceCallback() {
                            @Override
                            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {
                                // This is the same User object MainApplication holds, changed in
                                // place, so its password field stays set after the request.
                                User user = application.getSessionUser();
                                user.setPassword(newPassword);
                                service.updateUser(user.getId(), user).enqueue(new WebServiceCallback<User>(context) {
                                    @Override
                                    public void onSuccess(Response<User> response) {
                                        // initService reads the password from APP_PREF on each new
                                        // login, so it must be updated to keep matching the
                                        // server.
                                        context.getSharedPreferences("APP_PREF", Context.MODE_PRIVATE)
                                                .edit().putString("password", newPassword).apply();
                                        Toast.makeText(context, "Senha alterada", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }

                            @Override
                            public boolean onFailure() {
                                return false;
                            }
                        });
                    }
                }).create();
    }
}
