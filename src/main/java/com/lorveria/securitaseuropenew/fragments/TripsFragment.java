/*
 * Lists either the user's active devices or their latest ten trips in one ListView, with the data
 * fetched from the portal API through ApiClient. onCreateView picks the list from the stored
 * devices_access_level. Above zero it goes to loadDevices and then showDevices; otherwise it goes
 * to loadTrips. loadDevices runs first whenever AppHelper.devices is still empty, so that trips
 * can be named after their devices. The list view, trips, adapters and context are static, so a
 * new fragment instance reuses trips already fetched. showingDevices tells the click handler
 * whether a row is a device or a trip.
 */
package com.lorveria.securitaseuropenew.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;

import com.lorveria.securitaseuropenew.DevicesTripActivity;
import com.lorveria.securitaseuropenew.R;
import com.lorveria.securitaseuropenew.TripActivity;
import com.lorveria.securitaseuropenew.adapter.DeviceAdapter;
import com.lorveria.securitaseuropenew.adapter.TripAdapter;
import com.lorveria.securitaseuropenew.model.Device;
import com.lorveria.securitaseuropenew.model.Trip;
import com.lorveria.securitaseuropenew.util.ApiClient;
import com.lorveria.securitaseuropenew.util.AppHelper;
import com.lorveria.securitaseuropenew.util.SessionPrefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TripsFragment extends Fragment {

    /**
     * These static fields are shared by every instance, so setting one here changes what all
     * instances and the static showTrips see.
     */
    public static ListView tripsList;
    public static Context context;
    static ArrayList<Trip> trips;
    private static TripAdapter tripsAdapter;
    private static DeviceAdapter devicesAdapter;
    private SwipeRefreshLayout refreshLayout;
    /**
     * True only while the device adapter is on the list; item clicks then index
     * AppHelper.activeDevices, and otherwise they index trips.
     */
    private boolean showingDevices;

    /**
     * Requests the latest ten activities, turns each into a Trip, labels it with its device name
     * and hands the list to showTrips. When offline it shows the alert and stops without sending a
     * request.
     */
    private void loadTrips() {

        if(!AppHelper.checkConnectionAlert(context))
            return;

        AppHelper.showLoading(context);

        String url = AppHelper.getBaseUrl() + "activities?count=10";

        Map<String, String> headers = new HashMap<>();
        // Both tokens go with the request; the session token reads as "" when no session was
        // saved.
        headers.put("device-token", AppHelper.getDeviceId(context));
        headers.put("session-token", SessionPrefs.getString("session-token", context));

        ApiClient.get(context, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(int statusCode, JSONObject responseJson, String res, String url) throws JSONException {
                ArrayList<Trip> trips = new ArrayList<Trip>();
                // The body is a JSON array, so the raw string res is parsed here; responseJson is
                // null for an array body.
                JSONArray tripArray = new JSONArray(res);
                if(tripArray.length() > 0) {
                    Trip trip;
                    Gson gson = new Gson();
                    for(int i = 0; i < tripArray.length(); i++) {
                        JSONObject obj = tripArray.getJSONObject(i);
                        trip = gson.fromJson(obj.toString(), Trip.class);
                        // Every device is compared, so when several share an id the last one's
                        // name wins. A trip with no matching device keeps whatever deviceName Gson
                        // filled in.
                        if(AppHelper.devices != null && trip != null) {
                            // Name each trip after the device it belongs to
                            for(Device device : AppHelper.devices) {
                                if (device.id.equals(trip.deviceId)) {
                                    trip.deviceName = device.name;
                                }
                            }
                        } else {
                            trip.deviceName = getString(R.string.txt_no_name);
                        }
                        trips.add(trip);
                    }
                }

                // showTrips also replaces the static trips, which the click handler and updateTrip
                // read afterwards.
                showTrips(trips);
                AppHelper.hideLoading();

                // Posting to the main looper keeps this view change on the UI thread, whichever
                // thread runs the callback.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(false);
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, JSONObject responseJson, String res, String url) {
                // On failure the list keeps whatever adapter it had before.
                AppHelper.hideLoading();

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        refreshLayout.setRefreshing(false);
                    }
                });
            }
        }, url, headers);
    }

    /**
     * Stores the list, then on the UI thread builds a fresh TripAdapter over a copy of it. Later
     * edits to trips therefore only appear after another call here.
     */
    public static void showTrips(ArrayList<Trip> newTrips) {
        trips = newTrips;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                tripsAdapter = new TripAdapter(context, R.layout.table_trip, new ArrayList<Trip>(trips));
                tripsList.setAdapter(tripsAdapter);
            }
        });
    }

    /**
     * Results from started activities are only logged by request code; the list is not refreshed
     * here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("test", requestCode + "");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_trip, container, false);

        // Row positions map straight to list indices because each adapter is built from a copy of
        // the same list, in the same order.
        tripsList = (ListView) view.findViewById(R.id.listTrips);
        tripsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                if(showingDevices) {
                    Device device = AppHelper.activeDevices.get(position);
                    Intent intent = new Intent(context,DevicesTripActivity.class);
                    intent.putExtra("device", device);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    TripsFragment.this.startActivity(intent);
                } else {
                    Trip trip = trips.get(position);
                    Intent intent = new Intent(context,TripActivity.class);
                    intent.putExtra("device", trip);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    TripsFragment.this.startActivity(intent);
                }
            }
        });

        // Registering this instance lets other code reach it, for example to call updateTrip or
        // loadDevices.
        AppHelper.tripsFragment = this;

        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);

        // Starts in trip mode; showDevices flips this once the device adapter is set. parseInt
        // below throws on the "" that SessionPrefs returns for a missing or cleared key, so a
        // session must have been saved before this view is built.
        showingDevices = false;
        // Users with device access see their devices first; others see the latest trips
        if(Integer.parseInt(SessionPrefs.getString("devices_access_level",context)) > 0) {
            if(AppHelper.devices == null) {
                loadDevices();
            } else {
                showDevices();
            }
        } else {
            // Trips kept from an earlier instance are shown again without a request. Otherwise
            // devices are fetched first if missing, and loadDevices then continues to loadTrips
            // for this access level.
            if (trips == null) {
                if (AppHelper.devices == null) {
                    loadDevices();
                } else {
                    loadTrips();
                }
            } else {
                showTrips(trips);
            }
        }

        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner stops at once, and the loading dialog from the load call shows
                // progress instead. With device access the devices are always fetched again here,
                // unlike onCreateView, which reuses AppHelper.devices.
                refreshLayout.setRefreshing(false);
                if(Integer.parseInt(SessionPrefs.getString("devices_access_level",context)) > 0) {
                    loadDevices();
                } else {
                    if (AppHelper.devices == null) {
                        loadDevices();
                    } else {
                        loadTrips();
                    }
                }
            }
        });

        return view;
    }

    /**
     * Fetches all devices and caches them in AppHelper.devices. It then either shows the active
     * ones (access level above zero) or goes on to loadTrips. The loading dialog stays open for
     * loadTrips, whose showLoading replaces it.
     */
    public void loadDevices() {

        if(!AppHelper.checkConnectionAlert(context))
            return;

        AppHelper.showLoading(context);

        String url = AppHelper.getBaseUrl() + "devices/";

        Map<String, String> headers = new HashMap<>();
        headers.put("device-token", AppHelper.getDeviceId(context));
        headers.put("session-token", SessionPrefs.getString("session-token", context));

        ApiClient.get(context, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(int statusCode, JSONObject responseJson, String res, String url) throws JSONException {
                ArrayList<Device> devices = new ArrayList<Device>();
                JSONArray deviceArray = new JSONArray(res);
                if(deviceArray.length() > 0) {
                    Gson gson = new Gson();
                    for(int i = 0; i < deviceArray.length(); i++) {
                        JSONObject obj = deviceArray.getJSONObject(i);
                        Device device = gson.fromJson(obj.toString(), Device.class);
                        devices.add(device);
                    }
                }

                AppHelper.devices = devices;
                // Example: level "1" filters the active devices and calls showDevices, while level
                // "0" goes on to loadTrips, which names trips from the devices just stored.
                if(Integer.parseInt(SessionPrefs.getString("devices_access_level",context)) > 0) {
                    AppHelper.filterActiveDevices();
                    showDevices();
                    AppHelper.hideLoading();
                } else {
                    loadTrips();
                }
            }

            @Override
            public void onFailure(int statusCode, JSONObject responseJson, String res, String url) {
                AppHelper.hideLoading();
            }
        }, url, headers);
    }

    /**
     * Reads AppHelper.activeDevices, so filterActiveDevices must have run first. With the default
     * minDeviceCount of 2, a user with a single active device gets their trips instead.
     */
    public void showDevices() {
        // The device list is only shown when enough active devices exist
        if(AppHelper.activeDevices.size() >= AppHelper.minDeviceCount) {
            devicesAdapter = new DeviceAdapter(context, R.layout.table_device, new ArrayList<Device>(AppHelper.activeDevices));
            tripsList.setAdapter(devicesAdapter);
            showingDevices = true;
        } else {
            // loadTrips is asynchronous, so the flag is already false before its trips arrive.
            loadTrips();
            showingDevices = false;
        }
    }

    /**
     * Replaces the trip with the same id in the static list and redisplays the list. A null trip
     * or an unknown id changes nothing, and if ids repeat the last match's index is used.
     */
    public void updateTrip(Trip trip) {

        if(trip == null)
            return;

        boolean exists = false;
        int index = 0;
        for(Trip existingTrip : trips) {
            if(existingTrip.id.equals(trip.id)) {
                exists = true;
                index = trips.indexOf(existingTrip);
            }
        }

        if(exists) {
            trips.set(index, trip);
            showTrips(trips);
        }
    }
}
