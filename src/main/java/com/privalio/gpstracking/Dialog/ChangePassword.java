package com.privalio.gpstracking.Dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.privalio.gpstracking.APIService.WebService;
import com.privalio.gpstracking.APIService.WebServiceCallback;
import com.privalio.gpstracking.MainApplication;
import com.privalio.gpstracking.Model.User;

import okhttp3.OkHttpClient;
import retrofit2.Response;
import retrofit2.Retrofit;

public class ChangePassword extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Context context = getActivity().getApplicationContext();
        final MainApplication application = (MainApplication) getActivity().getApplication();
        final EditText password = new EditText(getActivity());
        final EditText confirm = new EditText(getActivity());
        password.setHint("Nova senha");
        confirm.setHint("Repita a nova senha");
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        confirm.setInputType(password.getInputType());
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(password);
        layout.addView(confirm);
        return new AlertDialog.Builder(getActivity()).setTitle("Mudar senha").setView(layout)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final String newPassword = password.getText().toString();
                        if (newPassword.isEmpty() || !newPassword.equals(confirm.getText().toString())) {
                            Toast.makeText(context, "As senhas estão vazias ou não conferem", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        application.getServiceAsync(new MainApplication.GetServiceCallback() {
                            @Override
                            public void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service) {
                                User user = application.getUser_2();
                                user.setPassword(newPassword);
                                service.updateUser(user.getId(), user).enqueue(new WebServiceCallback<User>(context) {
                                    @Override
                                    public void onSuccess(Response<User> response) {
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
