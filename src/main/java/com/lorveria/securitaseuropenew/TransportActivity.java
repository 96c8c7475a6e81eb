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

import c.a.a.a.a_2;
import c.b.b.f;
import c.b.b.o;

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
        String transportState = transport.state;
        if(transportState == null) {
            stateView.setText(R.string.txt_unknown);
            startButton.setEnabled(false);
            testButton.setEnabled(false);
            return;
        }
        if(transportState.length() > 0) {
            String capitalizedState = transport.state.substring(0, 1).toUpperCase() + transport.state.substring(1);
            stateView.setText(capitalizedState);
        }
        else {
            stateView.setText(transport.state);
        }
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
        if(!AppHelper.checkConnectionAlert(context)) {
            return;
        }
        AppHelper.showLoading(context);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    f gson = new f();
                    o jsonObject = new o();
                    jsonObject.i("state", state);

                    String jsonBody = gson.s(jsonObject);

                    a_2 request = new a_2(AppHelper.getBaseUrl() + "transports//1", "PUT");
                    request.a("application/json");
                    request.F(jsonBody);
                    String ret = request.h();
                    int code = request.o();


                    Log.d("tag", code + " -- " + ret);
                    if(code == 200) {
                        Map<String, Map<String,String>> responseData;
                        responseData = gson.l(ret, new c.b.b.z.a_2<Map<String, Map<String, String>>>() {}.e());
                        System.out.println(responseData);
                        Transport transport = gson.g(gson.w(responseData.get("securitasTransport")).b(), Transport.class);
                        TransportActivity.this.transport = transport;

                    }
                    runOnUiThread(new Runnable() {
                        public void run() {
                            refreshButtons();
                        }
                    });
                    AppHelper.hideLoading();

                } catch(Exception ex) {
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
        AppHelper.listener.updateTransport(transport);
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
        Transport transport = (Transport)getIntent().getSerializableExtra("device");
        this.transport = transport;
        nameView.setText(transport.name);
        descriptionView.setText(transport.description);
        refreshButtons();
        ApiClient.refreshSessionStart(this);
    }

    public void startTransport(View view) {
        sendStateUpdate(1);
    }

    public void testTransport(View view) {
        sendStateUpdate(2);
    }
}
