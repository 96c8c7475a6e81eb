/*
 * Detail screen for one transport passed in by intent, with Start and Test buttons that change its
 * state on the server. Each button calls sendStateUpdate, which sends a PUT on a background
 * thread, replaces the transport with the one in the reply and redraws the state on the UI thread.
 * On Back, the current transport is handed to AppHelper.transportFragment so the list can show the
 * change.
 */
package com.lorveria.securitaseuropenew;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.github.kevinsawicki.http.HttpRequest;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import com.lorveria.securitaseuropenew.model.Transport;
import com.lorveria.securitaseuropenew.util.ApiClient;
import com.lorveria.securitaseuropenew.util.AppHelper;

import java.util.Map;

public class TransportActivity extends Activity {

    private TextView nameView;
    private TextView stateView;
    private TextView descriptionView;
    private Transport transport;
    private Button testButton;
    private Button startButton;
    private Context context;

    private void refreshButtons() {
        // A null state must return early, because a switch on a null String throws
        // NullPointerException.
        String transportState = transport.state;
        if(transportState == null) {
            stateView.setText(R.string.txt_unknown);
            startButton.setEnabled(false);
            testButton.setEnabled(false);
            return;
        }
        // Guards substring(0, 1), which throws on an empty string. For example, "planned" is shown
        // as "Planned".
        if(transportState.length() > 0) {
            String capitalizedState = transport.state.substring(0, 1).toUpperCase() + transport.state.substring(1);
            stateView.setText(capitalizedState);
        }
        else {
            stateView.setText(transport.state);
        }
        // Only the three known states change the buttons; any other value leaves their visibility
        // as it was.
        switch (transport.state) {
            case "planned":
                startButton.setVisibility(View.VISIBLE);
                testButton.setVisibility(View.VISIBLE);
                break;
            case "started":
                startButton.setVisibility(View.GONE);
                testButton.setVisibility(View.GONE);
                break;
            case "tested":
                startButton.setVisibility(View.GONE);
                testButton.setVisibility(View.GONE);
                break;
            default:
        }
    }

    private void sendStateUpdate(final int state) {
        // If the check fails, no request is made and the loading indicator is never shown.
        if(!AppHelper.checkConnectionAlert(context)) {
            return;
        }
        AppHelper.showLoading(context);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    Gson gson = new Gson();
                    JsonObject jsonObject = new JsonObject();
                    // The body is {"state": n}, where n is the integer passed in by the button
                    // handler.
                    jsonObject.addProperty("state", state);

                    String jsonBody = gson.toJson(jsonObject);

                    HttpRequest request = new HttpRequest(AppHelper.getBaseUrl() + "transports/" + transport.id, "PUT");
                    request.contentType("application/json");
                    request.send(jsonBody);
                    String ret = request.body();
                    int code = request.code();


                    Log.d("tag", code + " -- " + ret);
                    if(code == 200) {
                        // The reply is read as a map of objects whose values are strings. The
                        // securitasTransport entry is then turned back into JSON and mapped onto
                        // Transport.
                        Map<String, Map<String,String>> responseData = gson.fromJson(ret, new TypeToken<Map<String, Map<String, String>>>() {}.getType());
                        System.out.println(responseData);
                        transport = gson.fromJson(gson.toJsonTree(responseData.get("securitasTransport")).getAsJsonObject(), Transport.class);

                    }
                    // Views may only be changed on the UI thread, so refreshButtons is posted
                    // there. It also runs after a non-200 reply, in which case it redraws the
                    // unchanged transport.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            refreshButtons();
                        }
                    });
                    AppHelper.hideLoading();

                } catch(Exception ex) {
                    // On any exception the loading indicator is hidden, but the buttons are not
                    // refreshed.
                    Log.d("tag", "NOT exc" + ex);
                    AppHelper.hideLoading();
                }
            }
        }).start();
    }
    @Override
    public void onBackPressed() {
        Intent returnIntent = new Intent();
        setResult(RESULT_OK, returnIntent);
        // AppHelper.transportFragment must be set before the user leaves this screen with Back.
        AppHelper.transportFragment.updateTransport(transport);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_transport);
        nameView = (TextView) findViewById(R.id.name);
        stateView = (TextView) findViewById(R.id.state);
        descriptionView = (TextView) findViewById(R.id.description);
        startButton = (Button) findViewById(R.id.btnStart);
        testButton = (Button) findViewById(R.id.btnTest);
        context = this;
        // The caller must pass the transport as a Serializable under the key device. The name and
        // description are shown once here; only the state is updated later.
        transport = (Transport) getIntent().getSerializableExtra("device");
        nameView.setText(transport.name);
        descriptionView.setText(transport.description);
        refreshButtons();
        ApiClient.refreshSessionStart(this);
    }

    public void startTransport(View view) {
        // Sends state code 1; testTransport sends code 2 through the same path.
        sendStateUpdate(1);
    }

    public void testTransport(View view) {
        sendStateUpdate(2);
    }
}
