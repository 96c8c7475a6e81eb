/*
 * Login screen that posts the device identity to the login endpoint and sends the user onward
 * based on the reply. attemptLogin stores the typed username and password in SessionPrefs, shows a
 * loading overlay and sends the request. The callback either saves the full session and opens
 * HomeActivity, or stores only the session token and opens OtpActivity for a second step. onCreate
 * clears any saved session each time the screen is created and shows a message passed in by
 * logout.
 */
package com.lorveria.securitaseuropenew;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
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

import org.json.JSONObject;

public class LoginActivity extends Activity {

    EditText usernameField;
    EditText passwordField;
    LinearLayout loadingView;
    Context context;

    public void attemptLogin() {
        // Set back to true only after a full session has been saved in the success branch below.
        AppHelper.useSessions = false;
        loadingView.setVisibility(View.VISIBLE);
        // Saved before the request is sent, so onCreate can prefill the username next time even
        // when the login fails.
        SessionPrefs.putString("username", usernameField.getText().toString(), this);
        SessionPrefs.putString("password", passwordField.getText().toString(), this);
        String url = AppHelper.getBaseUrl() + "login/";

        RequestParams params = new RequestParams();
        // The body carries only the device token and the device model; the last argument to post
        // passes no extra headers.
        params.put("device-token", AppHelper.getDeviceId(this));
        params.put("device-type", AppHelper.getDeviceModel());
        ApiClient.post(this, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(int statusCode, JSONObject responseJson, String response, String url) {
                GsonBuilder gson = new GsonBuilder();
                // In this pattern, kk is the hour of day from 1 to 24. Date fields in the reply
                // must match the pattern for Gson to parse them.
                gson.setDateFormat("yyyy-MM-dd'T'kk:mm:ss.SSS");
                Session session = gson.create().fromJson(response, Session.class);
                Log.d("resp gson", "" + session.status);
                // Without an OTP step the reply is a complete session. CLEAR_TOP closes any
                // activities above an existing HomeActivity.
                if(!session.otpRequired) {
                    SessionPrefs.saveSession(session, context);
                    Intent backIntent = new Intent(context, HomeActivity.class);
                    backIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    backIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(backIntent);
                    AppHelper.useSessions = true;
                }
                else {
                    // OtpActivity sends this token as its session-token header, so it must be
                    // stored before that screen starts.
                    SessionPrefs.putString("session-token", session.sessionToken, context);
                    Intent otpIntent = new Intent(context, OtpActivity.class);
                    startActivity(otpIntent);
                }
                // The overlay is hidden in both branches once the reply has been handled.
                loadingView.setVisibility(View.INVISIBLE);
            }
            @Override
            public void onFailure(int statusCode, JSONObject responseJson, String response, String url) {
                loadingView.setVisibility(View.INVISIBLE);
                // Every failed request is reported as wrong credentials, whatever its status code.
                // Because of setCancelable(false), the dialog closes only through its OK button.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
                alertDialogBuilder
                        .setMessage(getString(R.string.txt_incorrect_credentials))
                        .setCancelable(false)
                        .setPositiveButton(R.string.txt_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        }, url, params, null);
    }

    public void doLogin(View v) {
        attemptLogin();
    }

    @Override
    public void onBackPressed() {
        finish();
        System.exit(0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_login);

        context = this;

        usernameField = (EditText) findViewById(R.id.txtEmail);
        passwordField = (EditText) findViewById(R.id.txtPassword);
        loadingView = (LinearLayout) findViewById(R.id.view_logging_in);
        loadingView.setVisibility(View.INVISIBLE);

        usernameField.setText(SessionPrefs.getString("username", this));
        loadingView.setVisibility(View.INVISIBLE);
        passwordField.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Reacting only to ACTION_DOWN keeps one Enter press from sending two requests,
                // since the same key press also delivers an ACTION_UP event.
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    attemptLogin();
                    return true;
                }
                return false;
            }
        });
        // Runs each time this screen is created, after the saved username has already been read
        // into the field.
        SessionPrefs.clearSession(context);
        Intent intent = getIntent();
        // SecuritasEuropeApplication.logout sets this extra when the session has expired; on a
        // normal start it is absent.
        String msg = intent.getStringExtra("message");
        if(msg != null) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
            alertDialogBuilder
                    .setMessage(msg)
                    .setCancelable(false)
                    .setPositiveButton(R.string.txt_ok,new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                        }
                    });
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
        }
    }
}
