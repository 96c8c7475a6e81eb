/*
 * Lets the user choose a geofence radius for one device on a map and arms the device on the server
 * at that radius, centred on its current position. The device comes in as an intent extra. The map
 * arrives later through onMapReady, which places a marker and zooms in. Seek-bar moves redraw a
 * red circle of at least 10 metres, and armDevice sends the same floored value in a PUT. On
 * success the reply is parsed, pushed into the open DeviceActivity through
 * AppHelper.deviceActivity, and this screen finishes.
 */
package com.lorveria.securitaseuropenew;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.loopj.android.http.RequestParams;

import com.lorveria.securitaseuropenew.model.Device;
import com.lorveria.securitaseuropenew.util.ApiClient;
import com.lorveria.securitaseuropenew.util.AppHelper;
import com.lorveria.securitaseuropenew.util.SessionPrefs;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Used to arm geofence-devices
 * 
 */
public class DeviceArmActivity extends FragmentActivity implements OnMapReadyCallback {

	private GoogleMap map;
	private Device device;
	private TextView deviceNameLabel;
	private SeekBar radiusSeekBar;
	/**
	 * Kept so each redraw can remove the previous circle first.
	 */
	private Circle radiusCircle;
	/**
	 * Set to this in onCreate and used by armDevice for the connection check, the loading
	 * indicator and the headers.
	 */
	private Context context;

	/**
	 * Removes the old circle even while the map is missing. The circle is centred on the device
	 * position passed in through the intent.
	 */
	private void drawRadiusCircle(int radius) {
		// Verwijder vorige
		if (radiusCircle != null) radiusCircle.remove();

		// Map not ready yet
		if (map == null) return;

		CircleOptions circleOptions = new CircleOptions();
		circleOptions.center(new LatLng(device.latitude, device.longitude));

		circleOptions.radius(radius);
		circleOptions.strokeColor(Color.argb(128, 255, 0, 0));			
		circleOptions.fillColor(Color.argb(50, 255, 0, 0));

		radiusCircle = map.addCircle(circleOptions);
	}	

	private void initMap() {
		if(map == null) {
			((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(this);
		}		
	}

	private void showDeviceOnMap(Device device) {
		// Show the device on a map
		if (map != null) {
			// Set a marker on the current device location
			MarkerOptions marker = new MarkerOptions();
			marker.position(new LatLng(device.latitude,device.longitude));
			marker.title(getString(R.string.txt_current_location));
			Marker pos = map.addMarker(marker);

			// Zoom in
			LatLng coordinate = new LatLng(device.latitude, device.longitude);
			pos.showInfoWindow();
			// Zoom 17 is two levels closer than the status screen's 15, and each level doubles the
			// scale.
			CameraUpdate yourLocation = CameraUpdateFactory.newLatLngZoom(coordinate, 17);
			map.moveCamera(yourLocation);
			
			// Runs only once the map is ready, and again each time onMapReady is called.
			ApiClient.refreshSessionStart(this);
		}
	}

	// Arm this device
	public void armDevice(View view) {		
		// If the check fails, nothing is sent and the screen stays open.
		if (!AppHelper.checkConnectionAlert(context)) {return;}

		AppHelper.showLoading(context);
		// path
		String path = String.format("%s%s", AppHelper.getBaseUrl() + "devices/", device.id);
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("device-token", AppHelper.getDeviceId(context));
		headers.put("session-token", SessionPrefs.getString("session-token", context));
		
		// Save to server
		RequestParams parameters = new RequestParams();					
		// Sent with the same 10 floor used when drawing. The armed centre is
		// the device's current position.
		parameters.put("armed", true); // Armed
		// Progress 4 sends 10, and progress 250 sends 250.
		parameters.put("armed-radius", Math.max(10, radiusSeekBar.getProgress())); // Radius

		parameters.put("armed-latitude", device.latitude); // Latitude
		parameters.put("armed-longitude", device.longitude); // Longitude


		ApiClient.put(this, new ApiClient.ApiCallback() {
			@Override
			public void onSuccess(int statusCode, JSONObject response, String responseBody, String url) {
				
				GsonBuilder builder = new GsonBuilder();
				builder.setDateFormat("yyyy-MM-dd'T'kk:mm:ss.SSS");
				Gson gson = builder.create();
					
					// The status screen then redraws its circle from the radius the server
					// returned, not from the seek bar.
					device = gson.fromJson(responseBody, Device.class);
					
					// This needs DeviceActivity to have registered itself in its onCreate. It
					// shows the armed state without waiting for the next poll.
					AppHelper.deviceActivity.showDevice(device); // Update device on device status screen

					Intent resultIntent = new Intent();
					setResult(RESULT_OK, resultIntent);
					AppHelper.hideLoading();
					finish();		
			}

			@Override
			public void onFailure(int statusCode, JSONObject response, String responseBody, String url) {
				// On failure the screen stays open with the chosen radius, so the user can try
				// again.
				AppHelper.hideLoading();
			}

		}, path, parameters, headers);				
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		map = googleMap;

		// device is set in onCreate before initMap asks for the map, so it is normally non-null by
		// now.
		if (device != null) showDeviceOnMap(device);		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_device_arm);		

		// Get device
		device = (Device) getIntent().getSerializableExtra("device");
		deviceNameLabel = (TextView) findViewById(R.id.lblDeviceName);
		deviceNameLabel.setText(device.name);
		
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
				// Redraws the final value once more when the user lets go.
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
