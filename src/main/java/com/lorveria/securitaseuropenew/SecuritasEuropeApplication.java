/*
 * Process-wide entry point that sets up crash reporting, opens the login screen at startup and
 * handles logout. logout notifies the server, clears the stored session and restarts at
 * LoginActivity with the back stack cleared. It reaches the home screen through
 * AppHelper.homeActivity and the network layer through appContext.
 */
package com.lorveria.securitaseuropenew;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.lorveria.securitaseuropenew.util.ApiClient;
import com.lorveria.securitaseuropenew.util.AppHelper;
import com.lorveria.securitaseuropenew.util.SessionPrefs;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ACRA settings: a crash shows the crash_toast_text toast and builds a report with version,
 * device, custom data, stack trace and logcat fields.
 */
@ReportsCrashes(
        mode = ReportingInteractionMode.TOAST,
        resToastText = R.string.crash_toast_text,
        formUri = "https://collector.tracepot.com/YOUR_APP_ID",
        customReportContent = { ReportField.APP_VERSION_CODE, ReportField.APP_VERSION_NAME, ReportField.ANDROID_VERSION, ReportField.PHONE_MODEL, ReportField.CUSTOM_DATA, ReportField.STACK_TRACE, ReportField.LOGCAT },
        mailTo = "support@vendor.example"
)
public class SecuritasEuropeApplication extends Application {

    // Application context used for the logout request and its session token lookup; it is set in
    // onCreate.
    public static Context appContext;

    static {
        new Handler();
    }

    public static void hookOnStart() {
    }
    public static void hookBeforeLogin() throws ExecutionException, InterruptedException {
    }
    public static void hookAfterLogout() {
    }
    public static void logout(Context context, boolean isExpired) {
        // Until HomeActivity has registered itself here there is no signed-in screen to leave, so
        // the call is ignored.
        if(AppHelper.homeActivity == null) {
            return;
        }
        hookOnStart();
        AppHelper.useSessions = false;
        // Sent before clearSession because the request reads the session token from SessionPrefs.
        sendLogoutRequest();
        SessionPrefs.clearSession(AppHelper.homeActivity);
        Intent intent = new Intent(AppHelper.homeActivity, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Combined with NEW_TASK, CLEAR_TASK removes every activity in the task, so LoginActivity
        // becomes the only one. NO_HISTORY drops it from the stack once the user leaves it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        if(isExpired) {
            // LoginActivity.onCreate shows this extra in a dialog.
            intent.putExtra("message", context.getString(R.string.txt_session_expired));
        }
        context.startActivity(intent);
    }

    private static void sendLogoutRequest() {
        // With no connection the request is skipped, but logout still goes on to clear the local
        // session.
        if(!AppHelper.checkConnectionAlert(AppHelper.homeActivity)) {
            return;
        }
        String url = AppHelper.getBaseUrl() + "logout/";

        Map<String, String> headers = new HashMap<String, String>();

        headers.put("device-token", AppHelper.getDeviceId(AppHelper.homeActivity));
        headers.put("session-token", SessionPrefs.getString("session-token", SecuritasEuropeApplication.appContext));
        ApiClient.post(SecuritasEuropeApplication.appContext,
                new ApiClient.ApiCallback() {
                    public void onSuccess(int statusCode, JSONObject responseJson, String response, String url) throws JSONException {
                        JSONArray jsonArray = new JSONArray(response);
                    }
                    public void onFailure(int statusCode, JSONObject responseJson, String response, String url) {
                    }
                },
                url,
                null,
                headers);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Initialized here, before onCreate, so that crashes during startup can also be reported.
        ACRA.init(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Intent intent = new Intent(this, LoginActivity.class);
        // This flag is required when an activity is started from an application context rather
        // than from an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        SecuritasEuropeApplication.appContext = getApplicationContext();
    }
}
