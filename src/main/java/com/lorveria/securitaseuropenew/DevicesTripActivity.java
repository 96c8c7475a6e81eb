/*
 * Lists recent trips for one device and opens a trip screen when a row is tapped. onCreate reads
 * the Device from the intent, registers the activity in AppHelper and calls loadTrips, which
 * fetches the device's activities, tags each Trip with the device name and passes the list to
 * showTrips. showTrips keeps the list in static state and rebuilds the adapter on the main looper.
 * updateTrip replaces one entry by id and redraws, and pull-to-refresh runs loadTrips again.
 */
package com.lorveria.securitaseuropenew;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lorveria.securitaseuropenew.adapter.TripAdapter;
import com.lorveria.securitaseuropenew.util.ApiClient;
import com.lorveria.securitaseuropenew.util.AppHelper;
import com.lorveria.securitaseuropenew.util.SessionPrefs;
import com.lorveria.securitaseuropenew.model.Device;
import com.lorveria.securitaseuropenew.model.Trip;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DevicesTripActivity extends Activity {

    /**
     * These fields are static so the static showTrips can reach them; they refer to the most
     * recently created instance.
     */
    public static Context context;
    private TextView deviceNameView;
    Device device;

    public static ListView listView;
    static ArrayList<Trip> trips;
    private static TripAdapter tripAdapter;
    private SwipeRefreshLayout swipeContainer;

    /**
     * load list of trips of the targeted device
     */
    private void loadTrips() {
        if (!AppHelper.checkConnectionAlert(context)) {
            return;
        }

        AppHelper.showLoading(context);

        String activitiesUrl = AppHelper.getBaseUrl() + "devices/";

        // Asks for the device's activities with a count of 10.
        String url = activitiesUrl + device.id + "/activities?count=10";

        Map<String, String> headers = new HashMap<>();
        headers.put("device-token", AppHelper.getDeviceId(context));
        headers.put("session-token", SessionPrefs.getString("session-token", context));

        ApiClient.get(context, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(int statusCode, JSONObject responseJson, String result, String url) throws JSONException {
                // This local list hides the static trips field; showTrips stores it there.
                final ArrayList<Trip> trips = new ArrayList<>();
                JSONArray array = new JSONArray(result);

                if(array.length() > 0) {
                    Gson gson = new Gson();
                    for(int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        Trip trip = gson.fromJson(obj.toString(), Trip.class);
                        // The device name is copied onto each trip here, because the server's
                        // objects are mapped without it.
                        trip.deviceName = device.name;
                        trips.add(trip);
                    }
                }

                // showTrips posts its own UI work, so it can be called straight from the callback
                // thread.
                showTrips(trips);

                AppHelper.hideLoading();

                // The refresh spinner is stopped on the UI thread in both success and failure.
                DevicesTripActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        swipeContainer.setRefreshing(false);
                    }
                });

            }

            @Override
            public void onFailure(int statusCode, JSONObject responseJson, String result, String url) {
                AppHelper.hideLoading();

                DevicesTripActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        swipeContainer.setRefreshing(false);
                    }
                });
            }
        }, url, headers);
    }

    /**
     * display captured list of trips of the targeted device
     */
    public static void showTrips(ArrayList<Trip> trips) {
        // The static list is what the row-click handler and updateTrip index into.
        DevicesTripActivity.trips = trips;

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The adapter gets a copy in the same order, so list positions still match the
                // static list.
                tripAdapter = new TripAdapter(context, R.layout.table_trip, new ArrayList<>(DevicesTripActivity.trips));
                listView.setAdapter(tripAdapter);
            }
        });
    }

    /***
     * Update trips list item in list view
     */
    public void updateTrip(Trip trip) {
        if(trip == null) {
            return;
        }

        boolean found = false;
        int idx = 0;

        // Keeps scanning after a match; an unknown id changes nothing and causes no redraw.
        for(Trip cTrip : trips) {
            if(cTrip.id.equals(trip.id)) {
                found = true;
                idx = trips.indexOf(cTrip);
            }
        }

        if(found) {
            trips.set(idx, trip);

            showTrips(trips);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Remove title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_device_trips);

        listView = (ListView) findViewById(R.id.listTrips);
        deviceNameView = (TextView) findViewById(R.id.deviceName);

        swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);

        device = (Device) getIntent().getSerializableExtra("device");
        context = this;

        AppHelper.devicesTripActivity = this;

        deviceNameView.setText(device.name);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tapped position indexes the static list, which matches the adapter's order.
                Trip trip = trips.get(position);

                Intent intent = new Intent(context, TripActivity.class);
                // The Trip is passed under the key "device".
                intent.putExtra("device", trip);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        loadTrips();

        // Swipe to refresh
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner is stopped at once, and loadTrips also stops it when the request
                // finishes.
                swipeContainer.setRefreshing(false);
                loadTrips();
            }
        });
    }

    @Override
    public void onDestroy() {
        // Hides any loading indicator that is still shown, before the activity goes away.
        AppHelper.hideLoading();
        super.onDestroy();
    }

}
