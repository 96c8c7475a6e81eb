/*
 * Shows one device's recorded positions on a map for a chosen time window, and lets the user
 * change that window or disarm the device. onCreate reads the Device from the launching intent,
 * fills the header, asks for the map asynchronously, sets a default window around the device's
 * last update and calls loadMessages. loadMessages fetches the messages for [startTime, stopTime]
 * and passes the parsed Location list to showLocations on the UI thread. The map and the response
 * can arrive in either order, so showLocations keeps the list in pendingLocations until onMapReady
 * draws it. setDefaultTimeRange, the picker dialogs and loadMessages share the two bounds, and a
 * bound of 0 means unset and stops any load.
 */
package com.lorveria.securitaseuropenew;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.FragmentActivity;

import com.loopj.android.http.RequestParams;

import com.lorveria.securitaseuropenew.util.ApiClient;
import com.lorveria.securitaseuropenew.util.AppHelper;
import com.lorveria.securitaseuropenew.util.SessionPrefs;
import com.lorveria.securitaseuropenew.model.Device;
import com.lorveria.securitaseuropenew.model.Location;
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
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnMapReadyCallback so initMap can pass the activity itself to getMapAsync; until that
 * callback fires, the map field stays null.
 */
public class DeviceLocationsActivity extends FragmentActivity implements OnMapReadyCallback {
    /**
     * Set from the intent in onCreate and replaced by the server's copy after unarming;
     * onBackPressed hands it back to AppHelper.deviceActivity.
     */
    private Device device;

    /**
     * Null until onMapReady; showLocations checks it before any drawing.
     */
    private GoogleMap map;

    private TextView deviceNameLabel;
    private Button armButton;
    private Button unarmButton;

    private Context context;

    /**
     * Window bounds in epoch milliseconds; 0 means not chosen, and loadMessages does nothing while
     * either bound is 0.
     */
    long startTime;
    long stopTime;
    /**
     * Labels showing each bound as dd-MM-yyyy HH:mm; they are set together with startTime and
     * stopTime.
     */
    private Button startTimeButton;
    private Button stopTimeButton;
    /**
     * Locations that arrived before the map was ready; onMapReady draws them.
     */
    private ArrayList<Location> pendingLocations;

    /**
     * Adds one 12-pixel geodesic polyline through the points in list order; it needs a non-null
     * map, which showLocations ensures before calling it.
     */
    private void drawRoute(List<LatLng> route) {
        PolylineOptions options = new PolylineOptions();
        options.addAll(route);
        options.width(12);
        options.color(Color.parseColor("#05b1fb"));
        options.geodesic(true);
        map.addPolyline(options);
    }

    /**
     * Returns without a request when there is no connection or a bound is unset; otherwise it
     * shows the loading indicator, which each callback hides again.
     */
    private void loadMessages() {
        if (!AppHelper.checkConnectionAlert(context)) {
            return;
        }

        if(startTime == 0 || stopTime == 0) {
            return;
        }

        AppHelper.showLoading(context);

        String activitiesUrl = AppHelper.getBaseUrl() + "devices/";

        // The path is base + "devices/" + id + "/messages", with both bounds sent as ISO
        // timestamps and a count of 500.
        String url = String.format("%s%s/messages?start=%s&stop=%s&count=500",
                activitiesUrl,
                device.id,
                AppHelper.formatIsoTimestamp(startTime),
                AppHelper.formatIsoTimestamp(stopTime));

        // Both tokens go in headers: the device id from AppHelper and the stored session token.
        Map<String, String> headers = new HashMap<>();
        headers.put("device-token", AppHelper.getDeviceId(context));
        headers.put("session-token", SessionPrefs.getString("session-token", context));

        ApiClient.get(context, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(int statusCode, JSONObject responseJson, String result, String url) throws JSONException {
                final ArrayList<Location> locations = new ArrayList<>();
                // The body must be a top-level JSON array; each element is turned back into a
                // string and mapped onto Location by Gson.
                JSONArray array = new JSONArray(result);

                GsonBuilder builder = new GsonBuilder();
                // Date fields are parsed with hour-of-day 1 to 24 ("kk"), milliseconds and no time
                // zone part.
                builder.setDateFormat("yyyy-MM-dd'T'kk:mm:ss.SSS");
                Gson gson = builder.create();

                // An empty array leaves the list empty, so showLocations clears the map and draws
                // nothing.
                if(array.length() > 0) {
                    for(int i = 0; i < array.length(); i++) {
                        JSONObject obj = array.getJSONObject(i);
                        Location location = gson.fromJson(obj.toString(), Location.class);
                        locations.add(location);
                    }
                }

                // Map calls must run on the main thread, so drawing is posted with runOnUiThread;
                // the loading indicator is hidden only after the route is drawn.
                DeviceLocationsActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showLocations(locations);
                        AppHelper.hideLoading();
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, JSONObject responseJson, String result, String url) {
                // On failure only the indicator is hidden; whatever route is already on the map
                // stays.
                AppHelper.hideLoading();
            }
        }, url, headers);
    }

    /**
     * The default window ends one minute after device.lastUpdate (or now, if lastUpdate is null)
     * and starts one hour before it. With lastUpdate 10:30 the window is 09:30 to 10:31.
     */
    private void setDefaultTimeRange() {
        String lastUpdate = device.lastUpdate;
        Date stopDate;

        if(lastUpdate != null) {
            // When lastUpdate is set, the window is anchored on that time instead of the phone's
            // clock.
            stopDate = AppHelper.parseIsoDate(lastUpdate);
        } else {
            stopDate = new Date();
        }

        Calendar startCalendar = Calendar.getInstance();
        startCalendar.setTime(stopDate);
        startCalendar.add(Calendar.HOUR, -1);  // minus 1 hour

        Calendar stopCalendar = Calendar.getInstance();
        stopCalendar.setTime(stopDate);
        stopCalendar.add(Calendar.MINUTE, 1);  // add 1 minute

        startTime = startCalendar.getTime().getTime();
        // The stored millis and the button label come from the same Calendar, so they always show
        // the same moment.
        startTimeButton.setText(DateFormat.format("dd-MM-yyyy HH:mm", startCalendar));

        stopTime = stopCalendar.getTime().getTime();
        stopTimeButton.setText(DateFormat.format("dd-MM-yyyy HH:mm", stopCalendar));
    }

    /**
     * Clears the previous window from the map, then draws the route, a start marker and an end
     * marker, and fits the camera to the route. Null or empty input draws nothing, and so does a
     * list of 5000 or more, which only shows a warning. Before the map is ready the list is kept.
     */
    private void showLocations(ArrayList<Location> locations) {
        int index = 0;

        // A response can arrive before getMapAsync completes; the list is kept so onMapReady can
        // draw it later.
        if(this.map == null) {
            pendingLocations = locations;
            return;
        }
        // The map is cleared before the null and empty checks, so even a null list removes the
        // previous route and markers.
        this.map.clear();

        if(locations == null) {
            return;
        }

        if(locations.size() == 0) {
            return;
        }

        int size = locations.size();

        // Past the limit, nothing is drawn and the map stays cleared; the dialog's OK button only
        // closes it.
        if(size >= 5000) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage(getString(R.string.txt_warning_over_limit))
                    .setCancelable(false)
                    .setPositiveButton(R.string.txt_ok, new DialogInterface.OnClickListener() {
                        public void onClick(final DialogInterface dialog, final int id) {
                        }
                    });

            final AlertDialog alert = builder.create();
            alert.show();
            return;
        }

        List<Marker> markers = new ArrayList<>();

        // start point marker
        MarkerOptions markerOptions = new MarkerOptions();
        // This marker sits at the device's own stored coordinates, not at a point from the list,
        // and its info window is opened at once.
        markerOptions.position(new LatLng(device.latitude, device.longitude));
        markerOptions.title(getString(R.string.txt_current_location));
        Marker startPointMarker = this.map.addMarker(markerOptions);

        LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();

        startPointMarker.showInfoWindow();

        // iteration through whole trip
        List<LatLng> points = new ArrayList<LatLng>();

        // One pass builds the polyline points and the camera bounds, and adds a marker for the
        // first and last entries. With a single location, both markers land on the same position.
        for (Location p : locations) {
            LatLng position = new LatLng(p.latitude, p.longitude);
            points.add(position);

            // start point
            if (index == 0) {
                markerOptions = new MarkerOptions();
                markerOptions.position(position);

                markerOptions.title(AppHelper.formatTimestamp(p.timestamp));
                // Hue 120 gives a green pin for the first location in the window.
                markerOptions.icon(BitmapDescriptorFactory.defaultMarker(120));

                markers.add(this.map.addMarker(markerOptions));
            }

            // end point
            if (index == size - 1) {
                // set marker
                markerOptions = new MarkerOptions();
                markerOptions.position(position);

                markerOptions.title(AppHelper.formatTimestamp(p.timestamp));
                // Hue 0 gives a red pin for the last location in the window.
                markerOptions.icon(BitmapDescriptorFactory.defaultMarker(0));

                markers.add(this.map.addMarker(markerOptions));
            }

            index += 1;

            // The bounds hold only route points; the current-location marker may fall outside the
            // fitted view.
            boundsBuilder.include(position);
        }

        drawRoute(points);

        // At least one point was included, since empty lists returned earlier, so the builder has
        // something to build from.
        LatLngBounds bounds = boundsBuilder.build();

        int padding = 75;

        // The camera moves at once, with no animation, to fit all route points with 75 pixels of
        // padding on each side.
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
        this.map.moveCamera(cu);
    }

    /**
     * Only asks for the map while none is held; the fragment with id map must be a
     * SupportMapFragment, and onMapReady receives the result.
     */
    private void initMap() {

        SupportMapFragment mf;
        if (this.map == null) {
            mf = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
            mf.getMapAsync(this);
        }
    }

    /**
     * Opens a date-and-time dialog for one bound. It starts from the current bound, or now if the
     * bound is 0. Changing the date writes startTime or stopTime straight away, and cancelling the
     * dialog puts both bounds back.
     */
    private void showTimePicker(boolean isStartTime) {
        // Snapshot of both bounds taken before the dialog can change them; the cancel listener
        // restores these values.
        final long shownStartTime = startTime;
        final long shownStopTime = stopTime;

        View dialogView = View.inflate(this, R.layout.numberpicker_dialog, null);
        DatePicker datePicker = (DatePicker) dialogView.findViewById(R.id.date_picker);
        TimePicker timePicker = (TimePicker) dialogView.findViewById(R.id.time_picker);

        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();

        // Pickers start at the chosen bound, or at the phone's current time when that bound is 0.
        if(isStartTime) {
            // SET TIME
            Calendar c = GregorianCalendar.getInstance();
            if(startTime != 0) {
                c.setTimeInMillis(startTime);
            } else {
                c.setTimeInMillis(System.currentTimeMillis());
            }
            timePicker.setCurrentMinute(c.get(Calendar.MINUTE));
            timePicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));

            // Each date change rebuilds startTime from the new date and the time picker's current
            // hour and minute, and stores it before Set is pressed.
            DatePicker.OnDateChangedListener dateListener = new DatePicker.OnDateChangedListener() {
                @Override
                public void onDateChanged(DatePicker view, int year, int month, int day) {
                    Log.d("Date", "Year=" + year + " Month=" + (month + 1) + " day=" + day);
                    TimePicker timepicker = (TimePicker) dialogView.findViewById(R.id.time_picker);
                    Calendar selectedCal = new GregorianCalendar(view.getYear(), view.getMonth(), view.getDayOfMonth(), timepicker.getCurrentHour(), timepicker.getCurrentMinute());
                    startTime = selectedCal.getTimeInMillis();
                }
            };
            // init sets the starting date and attaches the listener in one call, so setting the
            // initial date does not count as a change.
            datePicker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), dateListener);

            Log.d("Date", "Hour=" + c.HOUR_OF_DAY + " Minute=" + c.MINUTE);
        } else {
            // SET TIME
            Calendar c = GregorianCalendar.getInstance();
            if(stopTime != 0) {
                c.setTimeInMillis(stopTime);
            } else {
                c.setTimeInMillis(System.currentTimeMillis());
            }
            timePicker.setCurrentMinute(c.get(Calendar.MINUTE));
            timePicker.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));

            // Same as the start branch, but a date change writes stopTime.
            DatePicker.OnDateChangedListener dateListener = new DatePicker.OnDateChangedListener() {
                @Override
                public void onDateChanged(DatePicker view, int year, int month, int day) {
                    Log.d("Date", "Year=" + year + " Month=" + (month + 1) + " day=" + day);
                    TimePicker timepicker = (TimePicker) dialogView.findViewById(R.id.time_picker);
                    Calendar selectedCal = new GregorianCalendar(view.getYear(), view.getMonth(), view.getDayOfMonth(), timepicker.getCurrentHour(), timepicker.getCurrentMinute());
                    stopTime = selectedCal.getTimeInMillis();
                }
            };
            datePicker.init(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), dateListener);

            Log.d("Date", "Hour=" + c.HOUR_OF_DAY + " Minute=" + c.MINUTE);
        }

        // Pulls the chosen time back when it passes a reference time on the limiting day. Times
        // are compared as hour * 100 + minute. 9:05 gives 905, 10:30 gives 1030, and
        // 0:00 gives 0.
        timePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                Log.d("Time", "Hour=" + hourOfDay + " Minute=" + minute);

                int nHours = hourOfDay * 100 + minute;

                if(isStartTime) {
                    // For the start bound with a stop already chosen, the reference is stopTime's
                    // hour and minute.
                    if(stopTime != 0) {
                        // Only startTime's date is used here, to test whether it falls on the same
                        // day as the picker's maximum.
                        Calendar startDateCal = GregorianCalendar.getInstance();
                        startDateCal.setTimeInMillis(startTime);

                        Calendar currentDateCal = GregorianCalendar.getInstance();
                        currentDateCal.setTimeInMillis(stopTime);

                        int nCurrentHours = currentDateCal.get(Calendar.HOUR_OF_DAY) * 100 + currentDateCal.get(Calendar.MINUTE);

                        Calendar dateCal = GregorianCalendar.getInstance();
                        // In this branch the date picker's maximum was set to stopTime below, so
                        // dateCal holds the stop moment.
                        dateCal.setTimeInMillis(datePicker.getMaxDate());

                        // Example: stop at 10:30 gives 1030. Choosing 11:00 (1100) on that same
                        // day moves the picker back to 10:30. Choosing 11:00 on an earlier day is
                        // left alone.
                        if(nHours > nCurrentHours) {
                            if(startDateCal.get(Calendar.YEAR) == dateCal.get(Calendar.YEAR) && startDateCal.get(Calendar.DAY_OF_YEAR) == dateCal.get(Calendar.DAY_OF_YEAR)) {
                                Log.d("SELECTED", "Hour=" + hourOfDay + " Minute=" + minute);

                                view.setCurrentMinute(dateCal.get(Calendar.MINUTE));
                                view.setCurrentHour(dateCal.get(Calendar.HOUR_OF_DAY));
                            }
                        }
                    } else {
                        // With no stop chosen, the reference is lastUpdate plus one minute, while
                        // the time the picker is moved back to is the picker's maximum, which is
                        // lastUpdate itself.
                        Date currentDate = AppHelper.parseIsoDate(device.lastUpdate);

                        Calendar currentDateCal = GregorianCalendar.getInstance();
                        currentDateCal.setTime(currentDate);
                        currentDateCal.add(Calendar.MINUTE, 1);

                        Calendar startDateCal = GregorianCalendar.getInstance();
                        startDateCal.setTimeInMillis(startTime);

                        int nCurrentHours = currentDateCal.get(Calendar.HOUR_OF_DAY) * 100 + currentDateCal.get(Calendar.MINUTE);

                        Calendar dateCal = GregorianCalendar.getInstance();
                        dateCal.setTimeInMillis(datePicker.getMaxDate());

                        // Example: lastUpdate 10:30 gives a reference of 1031. Choosing 10:45
                        // (1045) on lastUpdate's day moves the picker to 10:30.
                        if(nHours > nCurrentHours) {
                            if(startDateCal.get(Calendar.YEAR) == dateCal.get(Calendar.YEAR) && startDateCal.get(Calendar.DAY_OF_YEAR) == dateCal.get(Calendar.DAY_OF_YEAR)) {
                                Log.d("SELECTED", "Hour=" + hourOfDay + " Minute=" + minute);

                                view.setCurrentMinute(dateCal.get(Calendar.MINUTE));
                                view.setCurrentHour(dateCal.get(Calendar.HOUR_OF_DAY));
                            }
                        }
                    }
                } else  {
                    // keep the stop time from passing the device's last update time on that day
                    if(startTime != 0) {
                        // Compares stopTime's date with that of lastUpdate plus one
                        // minute. When they match, the time snaps to that moment.
                        Calendar stopDateCal = GregorianCalendar.getInstance();
                        stopDateCal.setTimeInMillis(stopTime);

                        // lastUpdate is parsed again on every time change rather than cached.
                        Date currentDate = AppHelper.parseIsoDate(device.lastUpdate);

                        // get max time
                        Calendar currentDateCal = GregorianCalendar.getInstance();
                        currentDateCal.setTime(currentDate);
                        currentDateCal.add(Calendar.MINUTE, 1);

                        int nCurrentHours = currentDateCal.get(Calendar.HOUR_OF_DAY) * 100 + currentDateCal.get(Calendar.MINUTE);

                        // Example: lastUpdate 10:30 gives 10:31 and 1031. Choosing 11:00 (1100)
                        // while stopTime is on that day snaps the picker to 10:31.
                        if(nHours > nCurrentHours) {
                            if(stopDateCal.get(Calendar.YEAR) == currentDateCal.get(Calendar.YEAR) && stopDateCal.get(Calendar.DAY_OF_YEAR) == currentDateCal.get(Calendar.DAY_OF_YEAR)) {
                                // Update stop time walker position
                                Log.d("SELECTED", "Hour=" + hourOfDay + " Minute=" + minute);

                                view.setCurrentMinute(currentDateCal.get(Calendar.MINUTE));
                                view.setCurrentHour(currentDateCal.get(Calendar.HOUR_OF_DAY));
                            }
                        }
                    }
                }
            }
        });

        // Set builds the bound from both pickers, updates its label, reloads the route and then
        // dismisses; dismissing does not trigger the cancel listener, so the new bound stays.
        dialogView.findViewById(R.id.btnSet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePicker datePicker = (DatePicker) dialogView.findViewById(R.id.date_picker);
                TimePicker timePicker = (TimePicker) dialogView.findViewById(R.id.time_picker);

                // This constructor leaves seconds and milliseconds at zero, so bounds set here are
                // whole minutes.
                Calendar dateSelected = new GregorianCalendar(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(), timePicker.getCurrentHour(), timePicker.getCurrentMinute());

                if(isStartTime) {
                    startTime = dateSelected.getTimeInMillis();
                    startTimeButton.setText(DateFormat.format("dd-MM-yyyy HH:mm", dateSelected));
                } else {
                    stopTime = dateSelected.getTimeInMillis();
                    stopTimeButton.setText(DateFormat.format("dd-MM-yyyy HH:mm", dateSelected));
                }

                loadMessages();

                Log.d("Time Selector", "Hour=" + timePicker.getCurrentHour() + " Minute=" + timePicker.getCurrentMinute());
                alertDialog.dismiss();
            }
        });
        // cancel rather than dismiss, so the cancel listener runs and rolls the bounds back.
        dialogView.findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.cancel();
            }
        });
        // Restores both bounds, because the date listeners may already have written one; this also
        // runs when the dialog is cancelled with the back key.
        alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                startTime = shownStartTime;
                stopTime = shownStopTime;
            }
        });

        if(isStartTime) {
            alertDialog.setTitle(getString(R.string.txt_dialog_startfilter));
        } else {
            alertDialog.setTitle(getString(R.string.txt_dialog_stopfilter));
        }

        // SET MAX AND MIN DATE
        if(isStartTime) {
            if(stopTime != 0) {
                datePicker.setMaxDate(stopTime);
            } else {
                Date currentDate = AppHelper.parseIsoDate(device.lastUpdate);

                datePicker.setMaxDate(currentDate.getTime());
            }
        } else  {
            // SET MIN AND MAX DATE

            if(startTime != 0) {
                // If applying either limit throws, the catch puts the pickers back at startTime
                // and attaches a new stop-date listener; any limit applied before the throw stays
                // in place.
                try {
                    datePicker.setMinDate(startTime);

                    Date currentDate = AppHelper.parseIsoDate(device.lastUpdate);
                    Calendar currentDateCal = GregorianCalendar.getInstance();
                    currentDateCal.setTime(currentDate);
                    currentDateCal.add(Calendar.MINUTE, 1);

                    datePicker.setMaxDate(currentDateCal.getTime().getTime());
                } catch (Exception e) {
                    Calendar calendar = GregorianCalendar.getInstance();
                    calendar.setTimeInMillis(startTime);

                    // SET TIME
                    timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
                    timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));

                    DatePicker.OnDateChangedListener dateListener = new DatePicker.OnDateChangedListener() {
                        @Override
                        public void onDateChanged(DatePicker view, int year, int month, int day) {
                            Log.d("Date", "Year=" + year + " Month=" + (month + 1) + " day=" + day);
                            TimePicker timepicker = (TimePicker) dialogView.findViewById(R.id.time_picker);
                            Calendar selectedCal = new GregorianCalendar(view.getYear(), view.getMonth(), view.getDayOfMonth(), timepicker.getCurrentHour(), timepicker.getCurrentMinute());
                            stopTime = selectedCal.getTimeInMillis();
                        }
                    };
                    datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), dateListener);
                }
            } else {
                // With no start bound, the stop picker has only an upper limit, lastUpdate itself,
                // without the extra minute.
                datePicker.setMaxDate(AppHelper.parseIsoDate(device.lastUpdate).getTime());
            }
        }

        // The view is attached just before show, after every picker value, listener and limit is
        // in place.
        alertDialog.setView(dialogView);
        alertDialog.show();
    }

    /**
     * Can be called from any thread: the field is set at once, while the view updates are posted
     * to the UI thread.
     */
    public void showDevice(Device d) {
        this.device = d;

        // A final local copy, so the posted Runnable shows this device even if the field is
        // replaced before it runs.
        final Device device = d;

        DeviceLocationsActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                deviceNameLabel.setText(device.name);

                // Exactly one of the two buttons is visible: Arm when the device is disarmed,
                // Unarm when it is armed.
                if(!device.armed) {
                    armButton.setVisibility(View.VISIBLE);
                    unarmButton.setVisibility(View.GONE);
                } else {
                    armButton.setVisibility(View.GONE);
                    unarmButton.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Arming happens in DeviceArmActivity, which gets the current device as a serializable extra.
     */
    public void armDevice(View v) {
        final Intent intent = new Intent(this, DeviceArmActivity.class);
        intent.putExtra("device", device);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * The View parameter matches the signature Android needs for click handlers declared in a
     * layout.
     */
    public void startTimeFilter(View v) {
        showTimePicker(true);
    }

    public void stopTimeFilter(View v) {
        showTimePicker(false);
    }

    /**
     * Clears the map and returns to the default window around lastUpdate, then reloads; the old
     * route goes even if loading is then skipped.
     */
    public void clearFilter(View v) {
        map.clear();
        setDefaultTimeRange();
        loadMessages();
    }

    @Override
    public void onMapReady(GoogleMap map) {
        // Stores the map first, so the showLocations call below draws instead of storing the list
        // again.
        this.map = map;
        if(pendingLocations != null) {
            showLocations(pendingLocations);
        }
    }

    /**
     * Sends a PUT to the device's URL with armed set to false; on success the response replaces
     * the device and refreshes the arm buttons.
     */
    public void unarmDevice(View v) {
        if (!AppHelper.checkConnectionAlert(context)) {
            return;
        }

        AppHelper.showLoading(context);

        String url = String.format("%s%s", AppHelper.getBaseUrl() + "devices/", device.id);

        Map<String, String> headers = new HashMap<>();
        headers.put("device-token", AppHelper.getDeviceId(context));
        headers.put("session-token", SessionPrefs.getString("session-token", context));

        RequestParams payload = new RequestParams();
        payload.put("armed", Boolean.FALSE);

        ApiClient.put(this, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(int statusCode, JSONObject responseJson, String result, String url) {
                // Uses the same date format as loadMessages, so the Device's date fields parse the
                // same way.
                GsonBuilder builder = new GsonBuilder();
                builder.setDateFormat("yyyy-MM-dd'T'kk:mm:ss.SSS");
                Gson gson = builder.create();

                // The response body becomes the new device, so later arm requests and
                // onBackPressed use the server's state.
                device = gson.fromJson(result, Device.class);

                showDevice(device);

                AppHelper.hideLoading();
            }

            @Override
            public void onFailure(int statusCode, JSONObject response, String rawResponse, String url) {
                AppHelper.hideLoading();
            }
        }, url, payload, headers);

    }

    @Override
    public void onBackPressed() {
        // Returns RESULT_OK with an empty intent, and pushes the current device straight to the
        // registered device screen so its arm state is up to date.
        Intent intent = new Intent();
        setResult(RESULT_OK, intent);

        AppHelper.deviceActivity.showDevice(device);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Remove title bar
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Comes after requestWindowFeature, because window features must be requested before
        // content is added.
        setContentView(R.layout.activity_device_locations);

        // The caller must supply a Serializable Device under the key "device"; every later request
        // uses its id.
        device = (Device) getIntent().getSerializableExtra("device");
        context = this;

        armButton = (Button) findViewById(R.id.btnArm);
        unarmButton = (Button) findViewById(R.id.btnUnarm);
        deviceNameLabel = (TextView) findViewById(R.id.lblDeviceName);

        startTimeButton = (Button) findViewById(R.id.btnStartTime);
        stopTimeButton = (Button) findViewById(R.id.btnStopTime);

        // Registers this instance in static AppHelper state, where other screens can reach it.
        AppHelper.deviceLocationsActivity = this;

        showDevice(device);

        // The map request runs asynchronously, while the default window and the first load run at
        // once; if the response comes first, showLocations keeps it pending.
        initMap();
        setDefaultTimeRange();
        loadMessages();

        ApiClient.refreshSessionStart(this);
    }

}
