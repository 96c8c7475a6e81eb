/*
 * Shows one device's details and position on a map, keeps them current by asking the server again
 * every 10 seconds, and lets the user disarm the device or open the arm and history screens. The
 * device comes in as a serializable intent extra in onCreate and is replaced by each server reply.
 * showDevice is the one place that copies it into the labels, marker, radius circle and buttons.
 * The map is delivered later, so onMapReady calls showDevice again once it exists. Polling runs as
 * a self-reposting Runnable on a Handler, started in onResume and stopped in onPause, on back
 * press and before the history screen opens.
 */
package com.lorveria.securitaseuropenew;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;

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
import java.util.concurrent.ExecutionException;

import org.json.JSONObject;

/**
 * Used to show information about a single geofence-device.
 * 
 */
public class DeviceActivity extends FragmentActivity implements OnMapReadyCallback {

	/**
	 * Stays null until the map callback onMapReady delivers it, so every map use checks for null first.
	 */
	private GoogleMap map;
	private TextView aliasLabel;
	private TextView nameLabel;
	private TextView descriptionLabel;
	private TextView lastSeenLabel;
	private TextView licensePlateLabel;
	private Button armButton;
	private Button historyButton;
	/**
	 * The device currently on screen, replaced whenever a GET or PUT reply is parsed.
	 */
	Device device;
	/**
	 * Created while the activity is built on the main thread, so refreshTask runs there and may
	 * touch views directly.
	 */
	private Handler handler = new Handler();
	/**
	 * The circle currently drawn for the armed radius, kept so that the next draw or a disarm can
	 * remove it first.
	 */
	private Circle radiusCircle;

	private void updateMapLocation(Device device) {
		if(this.map != null) {
			// Clear the map
				map.clear();
	
			    MarkerOptions marker=new MarkerOptions();
			    marker.position(new LatLng(device.latitude,device.longitude));
			    marker.title(getString(R.string.txt_current_location));
			    
			    Marker pos = map.addMarker(marker);
			
				// Zoom in
				LatLng coordinate = new LatLng(device.latitude, device.longitude);
				pos.showInfoWindow();
				// Zoom 15 is applied on every call, so each poll re-centres the camera on the
				// device and undoes any pan the user made.
				CameraUpdate yourLocation = CameraUpdateFactory.newLatLngZoom(coordinate, 15);
				map.moveCamera(yourLocation);
		}
	}

	/**
	 * The radius is in metres. The old circle is removed even while the map is missing, so a stale
	 * circle never stays behind.
	 */
	private void drawRadiusCircle(int radius) {
		
		// Verwijder vorige
		if (radiusCircle != null) {
			radiusCircle.remove();
		}

		// Map not ready yet
		if (map == null) {
			return;
		}
		
		CircleOptions circleOptions = new CircleOptions();
		// The circle is centred on the device's current position, not on a separately stored armed
		// position.
		circleOptions.center(new LatLng(device.latitude, device.longitude));
		circleOptions.radius(radius);
		circleOptions.strokeColor(Color.argb(128, 255, 0, 0));
		circleOptions.fillColor(Color.argb(50, 255, 0, 0));
        

		radiusCircle = map.addCircle(circleOptions);
	}

	/**
	 * The map arrives later through onMapReady, not within this call.
	 */
	private void initMap() {
		if(map == null) {
			SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
			// The map arrives later in onMapReady.
			mapFragment.getMapAsync(this);
		}		
	}

	public void stopRefresh() {
		// Only pending posts are removed. A GET already sent can still reply and call showDevice.
		handler.removeCallbacks(refreshTask);
	}

	// Disarm the device
	public void disarmDevice() {
		// If the check fails, nothing is sent and the loading indicator never appears.
		if (!AppHelper.checkConnectionAlert(this)) return;

		AppHelper.showLoading(this);
		// path
		String path = String.format("%s%s", AppHelper.getBaseUrl() + "devices/", device.id);
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("device-token", AppHelper.getDeviceId(this));
		// The same header pair as refreshDevice. The session token is read from SessionPrefs on
		// every call.
		headers.put("session-token", SessionPrefs.getString("session-token", this));


		RequestParams parameters = new RequestParams();
		// Only the armed flag is sent, and the server's reply sets every other field.
		parameters.put("armed", false);

		ApiClient.put(this, new ApiClient.ApiCallback() {
			@Override
			public void onSuccess(int statusCode, JSONObject response, String responseBody, String url) {
				// Replaces the device with the server's reply, then restarts polling so the next
				// poll starts from the new state, unless the screen has left; onResume restarts it
				// then. On failure the screen keeps the old device.
				GsonBuilder builder = new GsonBuilder();
				// This pattern must match the timestamps in the server's device JSON.
				// refreshDevice and DeviceArmActivity use the same one.
				builder.setDateFormat("yyyy-MM-dd'T'kk:mm:ss.SSS");
				Gson gson = builder.create();
							   					
				device = gson.fromJson(responseBody, Device.class);
				showDevice(device);

				AppHelper.hideLoading();
				if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) startRefresh();
			}

			@Override
			public void onFailure(int statusCode, JSONObject response, String responseBody, String url) {
				AppHelper.hideLoading();
			}

		}, path, parameters, headers);		
	}

	/**
	 * Public because DeviceArmActivity calls it on this instance after arming.
	 */
	public void showDevice(Device device) {
		this.device = device;		

		aliasLabel.setText(this.device.alias);
		nameLabel.setText(this.device.name);
		licensePlateLabel.setText(this.device.licensePlate);
		descriptionLabel.setText(this.device.description);
		// Each label falls back to txt_unknown when its device field left it empty.
		if (aliasLabel.getText().equals("")) aliasLabel.setText(R.string.txt_unknown);
		if (nameLabel.getText().equals("")) nameLabel.setText(R.string.txt_unknown);
		if (licensePlateLabel.getText().equals("")) licensePlateLabel.setText(R.string.txt_unknown);
		if (descriptionLabel.getText().equals("")) descriptionLabel.setText(R.string.txt_unknown);
		// When lastSeen is null, the label keeps whatever text it had before.
		if (this.device.lastSeen != null) {
			lastSeenLabel.setText(AppHelper.formatTimestamp(this.device.lastSeen));
		}
		
		// This must run before the circle is drawn, because updateMapLocation clears the whole map
		// and would wipe a circle drawn first.
		if (map != null) updateMapLocation(device);
		if (this.device.armed) {
			// De alarm is geactiveerd
			armButton.setText(R.string.txt_unarm);
			// The cast drops any fractional part, so a radius of 25.9 is drawn as 25 metres.
			drawRadiusCircle((int)this.device.armedRadius);
		} else {
			armButton.setText(R.string.txt_arm);
			if (radiusCircle != null) {
				radiusCircle.remove();
			}
		}
		
		// History is only available once the device has been seen
		if (this.device.lastSeen == null) {
			historyButton.setVisibility(View.GONE);
		} else {
			historyButton.setVisibility(View.VISIBLE);
		}

	}

	public void armDevice(View view) {
		// The choice follows the armed flag of the device last shown.
		if (device.armed) {
			// Disarm completely
			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			    @Override
			    public void onClick(DialogInterface dialog, int which) {
			        switch (which){
			        // Only the positive button disarms. The negative button and dismissing the
			        // dialog send nothing.
			        case DialogInterface.BUTTON_POSITIVE:
			            // Disarm
			        	disarmDevice();
			            break;

			        case DialogInterface.BUTTON_NEGATIVE:
			            // No
			            break;
			        }
			    }
			};
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.txt_unarm_confirm)).setPositiveButton(getString(R.string.txt_yes), dialogClickListener)
			    .setNegativeButton(getString(R.string.txt_no), dialogClickListener).show();
		} else {
			Intent intent = new Intent(this, DeviceArmActivity.class);
			// The arm screen receives a serialized copy. Its result comes back through
			// AppHelper.deviceActivity.showDevice, not through an activity result.
			intent.putExtra("device", device);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}

	// Show locations
	public void deviceLocations(View view) {
		// Polling stops while the history screen is open, and onResume restarts it on return.
		stopRefresh();
		Intent intent = new Intent(this, DeviceLocationsActivity.class);
		intent.putExtra("device", device);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
	}

	@Override
	public synchronized void onMapReady(GoogleMap googleMap) {
		map = googleMap;

		// Handle clicks on the marker so we can pop up google maps
		map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			  public void onInfoWindowClick(Marker marker) {
			    // Open google maps with these coordinates
			    Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + device.latitude + "," + device.longitude + "(" + device.name + ")");
			    Intent intent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
			    intent.setPackage("com.google.android.apps.maps");
			    startActivity(intent);
			  }
			});

			// When onCreate ran before the map was ready, this is where the device first appears
			// on the map.
			if (this.device != null) {
				showDevice(this.device);
			}
	}

	@Override
	public void onBackPressed() {
		Intent resultIntent = new Intent();
		setResult(RESULT_OK, resultIntent);
		stopRefresh();
		// Hands the latest device to the list fragment so the list shows any change made here.
		AppHelper.deviceFragment.updateDevice(device);
		finish();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_device);

		initMap();

		aliasLabel = (TextView) findViewById(R.id.lblAlias);
		descriptionLabel = (TextView) findViewById(R.id.lblDescription);
		lastSeenLabel = (TextView) findViewById(R.id.lblLastSeen);
		armButton = (Button) findViewById(R.id.btnArm);
		historyButton = (Button) findViewById(R.id.btnHistory);
		nameLabel = (TextView) findViewById(R.id.lblName);
		licensePlateLabel = (TextView) findViewById(R.id.lblLicensePlate);

		// Registered here so DeviceArmActivity can push its result into this screen.
		AppHelper.deviceActivity = this;

		device = (Device) getIntent().getSerializableExtra("device");
		// getMapAsync delivers later, so map is normally still null here and onMapReady shows the
		// device instead.
		if (map != null) showDevice(device);

		ApiClient.refreshSessionStart(this);
	}

	@Override
	protected void onPause() {
		super.onPause();

		try {
			stopRefresh(); // Clear handler

			SecuritasEuropeApplication.hookBeforeLogin();

		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// startRefresh posts with no delay, so the first refresh runs at once and then every 10
		// seconds.
		startRefresh();

		SecuritasEuropeApplication.hookAfterLogout();		
	}

	private final Runnable refreshTask = new Runnable ()
	{
	    public void run() 
	    {
	    	refreshDevice();
	        // The task reschedules as soon as the GET is sent, not when it replies, so the 10
	        // seconds count from each send.
	        handler.postDelayed(refreshTask, 10000L);
	    }
	};
	
	public void refreshDevice() {
		// When this check fails, no request goes out but refreshTask still reschedules, so the
		// check repeats every 10 seconds.
		if (!AppHelper.checkConnectionAlert(this)) return;
		
		String path = String.format("%s%s", AppHelper.getBaseUrl() + "devices/", device.id);
		Map<String, String> headers = new HashMap<String, String>();
		headers.put("device-token", AppHelper.getDeviceId(this));
		headers.put("session-token", SessionPrefs.getString("session-token", this));

		
		ApiClient.get(this, new ApiClient.ApiCallback() {
			@Override
			public void onSuccess(int statusCode, JSONObject response, String responseBody, String url) {
				
				GsonBuilder builder = new GsonBuilder();
				builder.setDateFormat("yyyy-MM-dd'T'kk:mm:ss.SSS");
				Gson gson = builder.create();
					
					// On failure nothing changes and the screen keeps showing the last device.
					device = gson.fromJson(responseBody, Device.class);

					showDevice(device);
					
			}

			@Override
			public void onFailure(int statusCode, JSONObject response, String responseBody, String url) {

			}

		}, path, headers);	    	
	}

	public void startRefresh() {
		// Removing first keeps only one chain of refreshTask running when startRefresh is called
		// twice, for example from onResume and then after a disarm succeeds.
		handler.removeCallbacks(refreshTask);
	    handler.post(refreshTask);	
	}
}
