/*
 * Second login step, for accounts that need a one-time code. submitOtp sends the typed code
 * together with the device token and the session token that LoginActivity stored. On a 200 reply
 * it saves the returned session and opens HomeActivity; any other success code, and any failure,
 * shows an error dialog. onCreate sets up the PIN field to take text without suggestions and to
 * submit when Enter is pressed.
 */
package com.lorveria.securitaseuropenew;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.gson.GsonBuilder;
import com.loopj.android.http.RequestParams;

import com.lorveria.securitaseuropenew.model.Session;
import com.lorveria.securitaseuropenew.util.ApiClient;
import com.lorveria.securitaseuropenew.util.AppHelper;
import com.lorveria.securitaseuropenew.util.SessionPrefs;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class OtpActivity extends Activity {

    EditText pinField;
    Context context;
    LinearLayout loadingView;

    // Text with no suggestions; on Samsung devices the visible-password variation is added
    public static int getInputType() {
        // The manufacturer name is compared without regard to case; the result is applied to the
        // PIN field in onCreate.
        if (Build.MANUFACTURER.equalsIgnoreCase("Samsung")) {
            return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD;
        } else {
            return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
        }
    }

    private void submitOtp() {
        // Set back to true only after a session from a 200 reply has been saved.
        AppHelper.useSessions = false;
        String url = AppHelper.getBaseUrl() + "otp/";
        Map<String, String> headers = new HashMap<String, String>();
        // Both tokens travel as headers, while the code goes in the request body as sms-code. The
        // session token is the one LoginActivity stored when the server asked for this step.
        headers.put("device-token", AppHelper.getDeviceId(context));
        headers.put("session-token", SessionPrefs.getString("session-token", context));

        RequestParams params = new RequestParams();
        params.put("sms-code", pinField.getText().toString());

        ApiClient.post(this,
                new ApiClient.ApiCallback() {
                    public void onSuccess(int statusCode, JSONObject responseJson, String response, String url) {
                        GsonBuilder gson = new GsonBuilder();
                        gson.setDateFormat("yyyy-MM-dd'T'kk:mm:ss.SSS");
                        Session session = gson.create().fromJson(response, Session.class);
                        Log.d("resp gson", "" + session.status);
                        // Only status 200 counts as success; any other code that reaches onSuccess
                        // shows the incorrect-PIN dialog instead.
                        if(statusCode == 200) {
                            // HomeActivity reads its tab access levels from SessionPrefs in
                            // onCreate, so the session is saved before HomeActivity starts.
                            SessionPrefs.saveSession(session, context);
                            Intent backIntent = new Intent(context, HomeActivity.class);
                            backIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            backIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(backIntent);
                            AppHelper.useSessions = true;
                        }
                        else {
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                            alertDialogBuilder
                                    .setMessage(getString(R.string.txt_pin_incorrect))
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.txt_ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    });
                            AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.show();
                        }
                        loadingView.setVisibility(View.INVISIBLE);
                    }
                    public void onFailure(int statusCode, JSONObject responseJson, String response, String url) {
                        // A failed request shows the same credentials message as the login screen,
                        // not the PIN message.
                        loadingView.setVisibility(View.INVISIBLE);
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                        alertDialogBuilder
                                .setMessage(getString(R.string.txt_incorrect_credentials))
                                .setCancelable(false)
                                .setPositiveButton(R.string.txt_ok,new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,int id) {
                                    }
                                });
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    }
                },
                url,
                params,
                headers);
    }

    /**
     * Click handler from the layout; it takes the same path as pressing Enter in the PIN field.
     */
    public void doLoginSms(View v) {
        submitOtp();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_otp);
        context = this;
        pinField = (EditText)findViewById(R.id.txtPin);
        loadingView = (LinearLayout) findViewById(R.id.view_logging_in);
        loadingView.setVisibility(View.INVISIBLE);
        // The input type is set at runtime because the flags depend on the device maker.
        pinField.setInputType(getInputType());
        loadingView.setVisibility(View.INVISIBLE);
        pinField.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_DOWN submits, so one Enter press sends a single request.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    submitOtp();
                    return true;
                }
                return false;
            }
        });
    }
}
