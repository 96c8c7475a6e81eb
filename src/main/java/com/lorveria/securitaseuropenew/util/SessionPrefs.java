/*
 * Reads and writes session data as string and boolean entries in the private "UserData" shared
 * preferences. saveSession copies a Session's token, timing and access fields in, and clearSession
 * blanks the same keys. ApiClient and the fragments read the values back with getString.
 */
package com.lorveria.securitaseuropenew.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.lorveria.securitaseuropenew.model.Session;

public class SessionPrefs {

    /**
     * Leaves the other keys, such as username and password, in place. The empty session values
     * make ApiClient.isSessionValid return false while sessions are in use.
     */
    public static void clearSession(Context context) {
        putString("session-token", "", context);
        putString("session-start", "", context);
        putString("session-validity", "", context);
        putString("panic_button_access", "", context);
        putBoolean("trace_access", false, context);
        putString("devices_access_level", "", context);
        putString("device_activity_access_level", "", context);
        putString("transport_access_level", "", context);
    }

    /**
     * A missing key reads as "", never null.
     */
    public static String getString(String key, Context context) {
        SharedPreferences settings = context.getSharedPreferences("UserData", Context.MODE_PRIVATE);
        return settings.getString(key, "");
    }

    public static void putBoolean(String key, Boolean value, Context context) {
        if (value == null) value = false;
        SharedPreferences settings = context.getSharedPreferences("UserData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(key, value);
        // commit writes synchronously, so a read right after sees the new value.
        editor.commit();
    }

    /**
     * Null fields are stored as "" or false by putString and putBoolean.
     */
    public static void saveSession(Session session, Context context) {
        putString("session-token", session.sessionToken, context);
        putString("session-start", session.sessionStart, context);
        putString("session-validity", session.sessionValidity, context);
        putString("panic_button_access", session.panicButtonAccess, context);
        putBoolean("trace_access", session.traceAccess, context);
        putString("devices_access_level", session.devicesAccessLevel, context);
        putString("device_activity_access_level", session.deviceActivityAccessLevel, context);
        putString("transport_access_level", session.transportAccessLevel, context);
    }

    public static void putString(String key, String value, Context context) {
        if (value == null) value = "";
        SharedPreferences settings = context.getSharedPreferences("UserData", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(key, value);
        editor.commit();
    }
}
