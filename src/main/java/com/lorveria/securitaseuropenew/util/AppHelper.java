/*
 * Holds app-wide static state and helpers: references to live screens, the cached and active
 * device lists, the shared loading dialog, a one-at-a-time no-internet alert and date helpers.
 * Session timing relies on three of these helpers together. currentUtcDate yields a Date whose
 * default-zone fields show the UTC clock, formatIsoTimestamp writes it, and parseIsoDate reads it
 * back.
 */
package com.lorveria.securitaseuropenew.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.Log;

import com.lorveria.securitaseuropenew.DeviceActivity;
import com.lorveria.securitaseuropenew.DeviceLocationsActivity;
import com.lorveria.securitaseuropenew.DevicesTripActivity;
import com.lorveria.securitaseuropenew.HomeActivity;
import com.lorveria.securitaseuropenew.R;
import com.lorveria.securitaseuropenew.fragments.DeviceFragment;
import com.lorveria.securitaseuropenew.fragments.SettingsFragment;
import com.lorveria.securitaseuropenew.fragments.TransportFragment;
import com.lorveria.securitaseuropenew.fragments.TripsFragment;
import com.lorveria.securitaseuropenew.model.Device;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class AppHelper {
    /**
     * Screens register themselves here so other code can call them; each stays referenced until it
     * is overwritten.
     */
    public static TripsFragment tripsFragment;
    public static TransportFragment transportFragment;
    public static SettingsFragment settingsFragment;
    public static DeviceActivity deviceActivity;
    public static DeviceLocationsActivity deviceLocationsActivity;
    public static HomeActivity homeActivity;
    public static DeviceFragment deviceFragment;
    public static DevicesTripActivity devicesTripActivity;
    /**
     * All devices from the last devices request; activeDevices is the subset with active set,
     * rebuilt by filterActiveDevices.
     */
    public static ArrayList<Device> devices;
    public static ArrayList<Device> activeDevices;

    /**
     * When false, ApiClient treats every session as valid and leaves session-start unchanged in
     * its request methods.
     */
    public static boolean useSessions = true;

    /**
     * Formats now in UTC, then parses that text in the default zone, so the result's local fields
     * read as UTC time and its milliseconds are dropped. Example: at 12:00:00.500 UTC on a UTC+2
     * device, the returned Date is 12:00:00 local time, which is 10:00 UTC.
     */
    public static Date currentUtcDate() {
        return parseUtcDate(currentUtcString());
    }

    public static String currentUtcString() {
        SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        outputFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        Date parsed = new Date();
        return outputFormat.format(parsed);
    }

    /**
     * Parses in the default zone and returns null if the text doesn't match the layout.
     */
    public static Date parseUtcDate(String dateString) {
        String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
        SimpleDateFormat outputFormat = new SimpleDateFormat(DATE_FORMAT);

        Date parsed = null;
        try {
            parsed = outputFormat.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return parsed;
    }

    public static String getBaseUrl() {
        return System.getProperty("portal.url", "https://www.tracker-portal.example/external-api/");
    }

    private static ProgressDialog loadingDialog;

    /**
     * showDevices needs at least this many active devices before it lists them instead of trips.
     */
    public static int minDeviceCount = 2;

    /**
     * Set while the no-internet alert is on screen. OK or cancel clears it, so the next offline
     * check can show the alert again.
     */
    private static boolean noInternetShown;

    /**
     * Returns whether a network is connected; a null context returns false with no alert.
     */
    public static boolean checkConnectionAlert(Context context) {
        if(context == null)
            return false;

        boolean conn = isConnected(context);
        if(!conn) {
            // Show the alert only once until it is dismissed
            if(!noInternetShown) {
                noInternetShown = true;
                new AlertDialog.Builder(context)
                        .setTitle(R.string.txt_no_internet_title)
                        .setMessage(R.string.txt_no_internet_body)
                        .setPositiveButton(R.string.txt_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                noInternetShown = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                noInternetShown = false;
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
        }

        return conn;
    }

    public static String formatDate(Date date) {
        return DateFormat.format("dd-MM-yyy HH:mm", date).toString();
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static String getDeviceModel(){
        return Build.MODEL;
    }

    /**
     * Always leaves a new list, empty when devices is null, so readers of activeDevices never see
     * entries from an earlier filter.
     */
    public static void filterActiveDevices() {
        activeDevices = new ArrayList<Device>();
        if(devices == null)
            return;

        for(Device d : devices) {
            if(d.active)
                activeDevices.add(d);
        }
    }

    /**
     * Dismiss errors, such as a dialog whose window is gone, are logged and ignored, and the
     * reference is kept.
     */
    public static void hideLoading(){
        if(loadingDialog == null)
            return;

        try {
            loadingDialog.dismiss();
        } catch (Exception ex) {
            Log.d("Helper", "hideLoading - Couldn't hide");
        }
    }

    public static boolean isConnected(Context context) {
        if(context == null)
            return false;

        ConnectivityManager  connectMgr = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectMgr.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    /**
     * Formats in the default zone with milliseconds and no zone suffix, the same layout that
     * parseIsoDate reads.
     */
    public static String formatIsoTimestamp(long millis) {

        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(millis);

        return df.format(cal.getTime());
    }

    public static String formatTimestamp(String timestamp) {
        return AppHelper.formatDate(AppHelper.parseIsoDate(timestamp));
    }

    /**
     * Keeps a single loading dialog: any previous one is dismissed before a new non-cancelable one
     * is shown. Failures are only logged.
     */
    public static void showLoading(Context context) {
        try {
            if (loadingDialog != null)
                hideLoading();
        } catch (Exception ex) {
            Log.d("Helper", "showLoading - Couldn't hide");
        }

        try {
            loadingDialog = new ProgressDialog(context);
            loadingDialog.setMessage(context.getString(R.string.txt_loading));
            loadingDialog.setCancelable(false);
            loadingDialog.show();
        } catch (Exception ex) {
            Log.d("Helper", "showLoading - Couldn't show");
        }
    }

    /**
     * kk is the 1–24 hour field. Parsing uses the default zone, and the result is null when the
     * text can't be parsed.
     */
    public static Date parseIsoDate(String dateString) {
        String DATE_FORMAT = "yyyy-MM-dd'T'kk:mm:ss.SSS";
        SimpleDateFormat outputFormat = new SimpleDateFormat(DATE_FORMAT);

        Date parsed = null;
        try {
            parsed = outputFormat.parse(dateString);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return parsed;
    }

}
