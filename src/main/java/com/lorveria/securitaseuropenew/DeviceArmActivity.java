package com.lorveria.securitaseuropenew;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

import b.i.a.e;

import c.c.a.a.s;

import com.lorveria.securitaseuropenew.model.Device;
import com.lorveria.securitaseuropenew.util.ApiClient;
import com.lorveria.securitaseuropenew.util.AppHelper;
import com.lorveria.securitaseuropenew.util.SessionPrefs;

import com.google.android.gms.maps.a_2;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.f;
import com.google.android.gms.maps.model.h;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Used to arm geofence-devices
 * 
 */
public class DeviceArmActivity extends e implements com.google.android.gms.maps.e {

	private com.google.android.gms.maps.c_2 map;
	private Device device;
	private TextView deviceNameLabel;
	private SeekBar radiusSeekBar;
	private com.google.android.gms.maps.model.e radiusCircle;
	private Context context;

	/**
	 * Only one circle exists at a time, since each redraw removes the previous one first.
	 */
	private void drawRadiusCircle(int radius) {
		// Verwijder vorige
		if (radiusCircle != null) radiusCircle.a();

		com.google.android.gms.maps.c_2 myMap = map; 
		// Map not ready yet
		if (myMap == null) return;

		f circleOptions = new f();
		circleOptions.b(new LatLng(device.latitude, device.longitude));

		circleOptions.m(radius);
		circleOptions.c(Color.argb(128, 255, 0, 0));			
		circleOptions.n(Color.argb(50, 255, 0, 0));

		radiusCircle = myMap.a(circleOptions);
	}	

	private void initMap() {
		if(map == null) {
			((com.google.android.gms.maps.g) l().c(R.id.map)).j1(this);
		}		
	}

	private void showDeviceOnMap(Device device) {
		// Show the device on a map
		if (map != null) {
			com.google.android.gms.maps.c_2 myMap = map;

			// Set a marker on the current device location
			h marker = new h();
			marker.p(new LatLng(device.latitude,device.longitude));
			marker.q(getString(R.string.txt_current_location));
			com.google.android.gms.maps.model.g pos = myMap.b(marker);

			// Zoom in
			LatLng coordinate = new LatLng(device.latitude, device.longitude);
			pos.a();
			a_2 yourLocation = com.google.android.gms.maps.b_2.b(coordinate, 17);
			map.d(yourLocation);
			
			// Runs only once the map is ready, and again each time h is called.
			ApiClient.refreshSessionStart(this);
		}
	}

	// Arm this device
	public void armDevice(View view) {		
		// Uses the context set in onCreate, which must run before this handler.
		if (!AppHelper.checkConnectionAlert(context)) {return;}

		AppHelper.showLoading(context);
		// path
		String path = String.format("%s%s", AppHelper.getBaseUrl() + "devices/", device.id);
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("device-token", AppHelper.getDeviceId(context));
		headers.put("session-token", SessionPrefs.getString2("session-token", context));
		
		// Save to server
		s parameters = new s();					
		// Sent as seek bar progress without the 10 floor used when drawing. The armed centre is
		// the device's current position.
		parameters.i("armed", Boolean.valueOf(true)); // Armed
		parameters.h("armed-radius", (radiusSeekBar.getProgress())); // Radius

		parameters.i("armed-latitude", device.latitude); // Latitude
		parameters.i("armed-longitude", device.longitude); // Longitude


		ApiClient.put(this, new ApiClient.ApiCallback() {
			@Override
			public void onSuccess(int statusCode, JSONObject response, String responseBody, String tag) {
				
				ArrayList<Object> arrayList = new ArrayList<Object>();
				c.b.b.g gson3 = new c.b.b.g();
				gson3.c("yyyy-MM-dd'T'kk:mm:ss.SSS");
				c.b.b.f Gson = gson3.b();
					
					Device device = Gson.k(responseBody, Device.class);
					DeviceArmActivity.this.device = device;
					
					// Updates the open status screen before this one finishes, so it shows the
					// armed state at once.
					AppHelper.deviceActivity.showDevice(DeviceArmActivity.this.device); // Update device on device status screen

					Intent resultIntent = new Intent();
					setResult(RESULT_OK, resultIntent);
					AppHelper.hideLoading();
					finish();		
			}

			@Override
			public void onFailure(int statusCode, JSONObject response, String responseBody, String tag) {
				// On failure the screen stays open so the user can try again.
				AppHelper.hideLoading();
			}

		}, path, parameters, headers);				
	}

	@Override
	public void h(com.google.android.gms.maps.c_2 googleMap) {
		map = googleMap;

		if (device != null) showDeviceOnMap(device);		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_device_arm);		

		// Get device
		Device tempDevice = (Device) getIntent().getSerializableExtra("device");
		device = tempDevice;
		deviceNameLabel = (TextView) findViewById(R.id.lblDeviceName);
		deviceNameLabel.setText(device.name);
		
		// Set before any listener or armDevice call can use it.
		context = this;

		initMap();

		radiusSeekBar = (SeekBar) findViewById(R.id.sbRadius);
		radiusSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				int currentProgress = seekBar.getProgress();

				// Mini 10 meter
				if (currentProgress < 10) currentProgress = 10;

				drawRadiusCircle(currentProgress);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				int progress = seekBar.getProgress();

				// Mini 10 meter
				if (progress < 10) progress = 10;

				drawRadiusCircle(progress);				
			}

		});
		
		// If the map is here, show our device
		if (map != null) showDeviceOnMap(device);
	}
}
