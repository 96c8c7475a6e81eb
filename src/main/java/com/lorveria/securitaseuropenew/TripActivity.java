/*
 * Shows one trip on a map and lets the user mark it private or business and edit its remarks.
 * onCreate reads the Trip from the intent, fills the labels through updateViews and asks for the
 * map. When the map is ready, loadMessages fetches the trip's points and hands them on the UI
 * thread to showPoints, which draws start and end markers and a route, then fits the camera.
 * setPrivate, setBusiness and saveTrip each send a PUT with the private flag and the remarks text,
 * replace trip with the reply and put back the name kept in savedName. Back press saves and, on
 * success, passes the trip to a list screen held in AppHelper and finishes.
 */
package com.lorveria.securitaseuropenew;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.loopj.android.http.RequestParams;

import com.lorveria.securitaseuropenew.model.Trip;
import com.lorveria.securitaseuropenew.model.TripPoint;
import com.lorveria.securitaseuropenew.util.ApiClient;
import com.lorveria.securitaseuropenew.util.AppHelper;
import com.lorveria.securitaseuropenew.util.SessionPrefs;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TripActivity extends FragmentActivity implements OnMapReadyCallback {

    /**
     * Set to this in onCreate and used for connectivity checks, the loading indicator and
     * preference reads.
     */
    Context context;
    /**
     * Null until onMapReady runs, so loadMessages, showPoints and drawRoute must only be reached
     * from that callback.
     */
    private GoogleMap map;
    /**
     * Starts as the intent's "device" extra and is replaced by the parsed reply of every
     * successful PUT.
     */
    Trip trip;

    private SeekBar historySeekBar;
    private TextView typeLabel;
    private TextView nameLabel;
    private TextView remarksText;
    private  Button privateButton, businessButton;
    /**
     * The name copied once in onCreate and written back onto every trip parsed from a reply, so
     * the name label keeps showing it.
     */
    private String savedName;

    /**
     * A null or empty name both show the unknown text. Only the button for the other trip type
     * stays visible: a private trip shows the business button, and a business trip shows the
     * private button.
     */
    private void updateViews(){
        if (trip.name == null)
            nameLabel.setText(R.string.txt_unknown);
        else
            if (trip.name.equals(""))
                nameLabel.setText(R.string.txt_unknown);
            else
                nameLabel.setText(trip.name);
        remarksText.setText(trip.remarks);
        if (trip.isPrivate)
        {
            privateButton.setVisibility(View.GONE);
            businessButton.setVisibility(View.VISIBLE);
            typeLabel.setText(R.string.txt_private_trip);
        }
        else{
            privateButton.setVisibility(View.VISIBLE);
            businessButton.setVisibility(View.GONE);
            typeLabel.setText(R.string.txt_this_is_a_business_trip);
        }
    }

    private void loadMessages() {

        // The map is cleared before the connectivity check, so an offline device ends up with an
        // empty map and no request.
        map.clear();
        if (!AppHelper.isConnected(context)) return;
        AppHelper.showLoading(context);
        // The id is appended after "activities/", so an id of 42 gives the base URL followed by
        // activities/42/messages.
        String apiUrl = String.format("%s%s/messages", AppHelper.getBaseUrl() + "activities/", trip.id);
        Map<String, String> headers = new HashMap<String, String>(); // Headers for the request

        headers.put("device-token", AppHelper.getDeviceId(context));
        headers.put("session-token", SessionPrefs.getString("session-token", context));

        ApiClient.get(this, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(int statusCode, JSONObject response, String rawResponse, String url) throws JSONException {
                // Only status 200 is parsed, and the body is read from rawResponse as a JSON array
                // rather than from the response object.
                if (statusCode == 200) {
                    final ArrayList<TripPoint> points = new ArrayList<>();
                    final JSONArray jsonArray = new JSONArray(rawResponse);
                    if (jsonArray.length() > 0) {
                        GsonBuilder builder = new GsonBuilder();
                        // In this SimpleDateFormat pattern, kk is the hour in the range 1 to 24,
                        // so a midnight time must arrive as 24.
                        builder.setDateFormat("yyyy-MM-dd'T'kk:mm:ss.SSS");
                        Gson gson = builder.create();

                        for (int i = 0; i < jsonArray.length(); i++) {
                            TripPoint p = gson.fromJson(jsonArray.getJSONObject(i).toString(), TripPoint.class);

                            points.add(p);
                        }
                    }
                    // Map calls have to run on the main thread, so the parsed points are posted
                    // there instead of being drawn inside the callback.
                    Runnable runnable = new Runnable() {
                        public void run()
                        {
                            showPoints(points);
                        }
                    };
                    runOnUiThread(runnable);

                }
                // Runs for every success status, including the ones that skipped parsing. It does
                // not wait for the posted runnable to finish.
                AppHelper.hideLoading();
            }

            @Override
            public void onFailure(int statusCode, JSONObject response, String rawResponse, String url) {
                AppHelper.hideLoading();
            }
        }, apiUrl, headers);
    }

    /**
     * A null or empty list leaves the map as it is. The first point gets a green marker and the
     * last a red one. With a single point, index 0 is also the last index, so both markers sit on
     * the same spot.
     */
    private void showPoints(ArrayList<TripPoint> points){
        if (points == null)
            return;
        if (points.size() == 0)
            return;

        ArrayList<Marker> pointMarks = new ArrayList<>();
        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

        // i tracks the position so it can be compared with lastIndex. With three points, index 0
        // gets the green marker, index 2 the red one, and index 1 only joins the route and the
        // bounds.
        int i = 0;
        int lastIndex = points.size() - 1;

        List<LatLng> latlngs = new ArrayList<>();
        for (TripPoint p : points) {
            LatLng latlg = new LatLng(p.latitude, p.longitude);
            latlngs.add(latlg);

            if (i == 0) {
                Marker start = map.addMarker(new MarkerOptions()
                        .position(latlg)
                        .title(AppHelper.formatTimestamp(p.time))
                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)));
                pointMarks.add(start);
            }
            if (i == lastIndex) {
                Marker end = map.addMarker(new MarkerOptions()
                        .position(latlg)
                        .title(AppHelper.formatTimestamp(p.time))
                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_RED)));
                pointMarks.add(end);
            }

            i = i + 1;

            boundsBuilder.include(latlg);
        }

        drawRoute(latlngs);

        try {
            // The bounds hold every point and are padded by 75 pixels. If the camera move throws,
            // the catch keeps the markers and route already drawn, and the failure is only logged.
            final CameraUpdate update = CameraUpdateFactory.newLatLngBounds(boundsBuilder.build(), 75);
            map.moveCamera(update);
        }
        catch (Exception ex){
            Log.d("Trip bounds", ex.getMessage());
        }
    }

    /**
     * getMapAsync later calls onMapReady on this activity. If map is already set, nothing is
     * requested.
     */
    private void initMap(){
        if (map == null){
            SupportMapFragment supportMapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            supportMapFragment.getMapAsync(this);
        }
    }

    /**
     * With true, a successful save finishes the activity; with false, it refreshes the views in
     * place. The keyboard is hidden first, even when the device is offline. Offline, nothing is
     * sent, so a back press then neither saves nor leaves.
     */
    private void saveTrip(Boolean backToDevicesList){
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(typeLabel.getWindowToken(),0);
        if (!AppHelper.isConnected(context)) return;
        AppHelper.showLoading(context);

        String apiUrl = String.format("%s%s", AppHelper.getBaseUrl() + "activities/", trip.id);
        Map<String, String> headers = new HashMap<String, String>(); // Headers for the request

        headers.put("device-token", AppHelper.getDeviceId(context));
        headers.put("session-token", SessionPrefs.getString("session-token", context));

        RequestParams params = new RequestParams();
        // Sends the flag the trip already has, so this save changes only the remarks.
        params.put("private", trip.isPrivate);
        params.put("remarks", remarksText.getText().toString());

        ApiClient.put(this, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(int statusCode, JSONObject response, String rawResponse, String url) {
                GsonBuilder builder = new GsonBuilder();
                builder.setDateFormat("yyyy-MM-dd'T'kk:mm:ss.SSS");
                Gson gson = builder.create();

                // The reply body is parsed as a Trip whatever the status code is.
                trip = gson.fromJson(rawResponse, Trip.class);
                trip.name = savedName;
                if (backToDevicesList){
                    Intent returnIntent = new Intent();
                    // The result is set before finish so the calling screen receives RESULT_OK.
                    setResult(RESULT_OK, returnIntent);
                    // The stored access level string is parsed as an integer. Together with the
                    // device count, it decides which screen gets the updated trip.
                    int accessLevel = Integer.parseInt(SessionPrefs.getString("devices_access_level", context));

                    // size > minDeviceCount - 1 means at least minDeviceCount devices. With a
                    // minimum of 2 and two active devices, a positive level goes to
                    // devicesTripActivity; anything else goes to tripsFragment.
                    if ((accessLevel > 0) && (AppHelper.activeDevices.size() > (AppHelper.minDeviceCount - 1))) {
                        AppHelper.devicesTripActivity.updateTrip(trip);
                    }
                    else
                    {
                        AppHelper.tripsFragment.updateTrip(trip);
                    }
                    AppHelper.hideLoading();

                    finish();
                } else {
                    AppHelper.hideLoading();
                    updateViews();
                }

            }

            @Override
            public void onFailure(int statusCode, JSONObject response, String rawResponse, String url) {
                AppHelper.hideLoading();
            }
        }, apiUrl, params, headers);
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the screen closes only through finish after a successful save.
        saveTrip(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip);

        typeLabel = (TextView) findViewById(R.id.lblType);
        nameLabel = (TextView) findViewById(R.id.lblName);
        remarksText = (TextView) findViewById(R.id.txtRemarks);
        privateButton = (Button) findViewById(R.id.btnPrivate);
        businessButton = (Button) findViewById(R.id.btnBusiness);

        historySeekBar = (SeekBar) findViewById(R.id.sbHistory);

        context = this;
        // The Trip arrives as a Serializable extra under the "device" key. Its name is kept right
        // away because later replies overwrite trip.
        trip = (Trip)getIntent().getSerializableExtra("device");
        savedName = trip.name;


        // Points are not loaded here: loading starts only from onMapReady, once the map exists.
        initMap();

        updateViews();
        remarksText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // When the remarks field reports IME_NULL, the keyboard is hidden and focus is
                // cleared. Clearing focus fires the focus listener below, which saves the remarks.
                if (actionId == EditorInfo.IME_NULL) {
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    remarksText.clearFocus();
                    return true;
                }
                return false;
            }
        });


        historySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        remarksText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus saves the remarks and stays on this screen.
                if (!hasFocus) {
                    saveTrip(false);
                }
            }
        });

        ApiClient.refreshSessionStart(this);
    }

    @Override
    public void onDestroy() {
        // Hides any loading indicator still shown by a request that has not answered.
        AppHelper.hideLoading();
        super.onDestroy();
    }

    /**
     * Sends private as false together with the current remarks. The reply replaces trip, and
     * updateViews then swaps the visible button. The View parameter is not read.
     */
    public void setBusiness(View v){
        if (!AppHelper.isConnected(context)) return;
        AppHelper.showLoading(context);

        String apiUrl = String.format("%s%s", AppHelper.getBaseUrl() + "activities/", trip.id);
        Map<String, String> headers = new HashMap<String, String>(); // Headers for the request

        headers.put("device-token", AppHelper.getDeviceId(context));
        headers.put("session-token", SessionPrefs.getString("session-token", context));

        RequestParams params = new RequestParams();
        // Unlike saveTrip, the flag here is fixed rather than taken from the current trip.
        params.put("private", false);
        params.put("remarks", remarksText.getText().toString());

        ApiClient.put(this, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(int statusCode, JSONObject response, String rawResponse, String url) {
                GsonBuilder builder = new GsonBuilder();
                builder.setDateFormat("yyyy-MM-dd'T'kk:mm:ss.SSS");
                Gson gson = builder.create();

                trip = gson.fromJson(rawResponse, Trip.class);
                trip.name = savedName;
                updateViews();
                AppHelper.hideLoading();
            }

            @Override
            public void onFailure(int statusCode, JSONObject response, String rawResponse, String url) {
                AppHelper.hideLoading();
            }
        }, apiUrl, params, headers);
    }

    /**
     * Mirror of setBusiness with private set to true. After the reply, only the business button is
     * shown.
     */
    public void setPrivate(View v){
        if (!AppHelper.isConnected(context)) return;
        AppHelper.showLoading(context);

        String apiUrl = String.format("%s%s", AppHelper.getBaseUrl() + "activities/", trip.id);
        Map<String, String> headers = new HashMap<String, String>(); // Headers for the request

        headers.put("device-token", AppHelper.getDeviceId(context));
        headers.put("session-token", SessionPrefs.getString("session-token", context));

        RequestParams params = new RequestParams();
        // The remarks are sent with the flag, so any unsaved edit in the field is stored at the
        // same time.
        params.put("private", true);
        params.put("remarks", remarksText.getText().toString());

        ApiClient.put(this, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(int statusCode, JSONObject response, String rawResponse, String url) {
                GsonBuilder builder = new GsonBuilder();
                builder.setDateFormat("yyyy-MM-dd'T'kk:mm:ss.SSS");
                Gson gson = builder.create();

                trip = gson.fromJson(rawResponse, Trip.class);
                trip.name = savedName;
                updateViews();
                AppHelper.hideLoading();
            }

            @Override
            public void onFailure(int statusCode, JSONObject response, String rawResponse, String url) {
                AppHelper.hideLoading();
            }
        }, apiUrl, params, headers);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map is stored before loadMessages runs, because loadMessages clears it and
        // showPoints draws on it.
        map = googleMap;
        loadMessages();
    }
    /**
     * Adds a 12-pixel polyline through the points in list order. It is geodesic, so each segment
     * follows the shortest path on the globe. Earlier lines are removed only by the map.clear in
     * loadMessages.
     */
    private void drawRoute(List<LatLng> points) {
        PolylineOptions options = new PolylineOptions()
                .addAll(points)
                .width(12)
                .color(Color.parseColor("#05b1fb"))
                .geodesic(true);

        map.addPolyline(options);

    }

}
