/*
 * Wraps the async HTTP client for GET, POST and PUT calls to the portal API. Each call first
 * checks the stored session; when it has expired, it logs out instead of sending. Otherwise it
 * moves the session start to now, so validity runs from the latest request. It then adds basic
 * auth from the stored username and password plus the caller's headers, and passes the response to
 * an ApiCallback. The three request methods differ only in the HTTP verb and whether params are
 * sent.
 */
package com.lorveria.securitaseuropenew.util;

import android.content.Context;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import com.lorveria.securitaseuropenew.SecuritasEuropeApplication;

import cz.msebera.android.httpclient.Header;

import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {
    /**
     * Callbacks get the status, the body parsed as a JSONObject when possible, the raw body and
     * the URL. responseJson is null whenever the body isn't a JSON object, such as a JSON array,
     * so list endpoints parse res instead. A JSONException thrown from onSuccess is caught and
     * printed by the wrapper.
     */
    public static interface ApiCallback {
        public void onSuccess(int statusCode, JSONObject responseJson, String res, String url) throws JSONException;
        public void onFailure(int statusCode, JSONObject responseJson, String res, String url);
    }

    /**
     * Returns true when sessions are off, and false when the validity, token or start value is
     * empty. Otherwise it compares start plus validity against now. Example: a start of
     * 10:00:00.000 with validity "3600" gives 11:00:00.000, so the session holds until just before
     * then.
     */
    public static boolean isSessionValid(Context context) {
        if(!AppHelper.useSessions)
            return true;

        if (SessionPrefs.getString("session-validity", context).equals(""))
            return false;

        if (SessionPrefs.getString("session-token", context).equals(""))
            return false;

        if (SessionPrefs.getString("session-start", context).equals(""))
            return false;

        // formatIsoTimestamp writes session-start in the default zone from currentUtcDate, which
        // carries the UTC clock reading. parseIsoDate reads it back in that same zone, so both
        // sides of the comparison use the same clock.
        Date startTimestamp = AppHelper.parseIsoDate(SessionPrefs.getString("session-start", context));

        // Session validity is stored in seconds
        int sessionLength = Integer.parseInt(SessionPrefs.getString("session-validity", context));
        // Multiplying by 1000L keeps the product a long; in int arithmetic, a validity above
        // 2,147,483 seconds would overflow.
        Date validTimestamp = new Date(startTimestamp.getTime() + sessionLength * 1000L);

        Date now = AppHelper.currentUtcDate();

        return validTimestamp.after(now);
    }

    /**
     * Sends a GET with the given headers and reports the result through callback. When the session
     * has expired, the callback is never called and the app logs out.
     */
    public static void get(final Context context, final ApiCallback callback, String url, Map<String, String> headers) {

        if(!isSessionValid(context)) {
            SecuritasEuropeApplication.logout(context, true);
            return;
        }

        // Each accepted request restarts the validity window, which makes it a sliding timeout.
        if(AppHelper.useSessions)
            SessionPrefs.putString("session-start", AppHelper.formatIsoTimestamp(AppHelper.currentUtcDate().getTime()), context);

        // The arguments are the library's fix-no-response flag, then the HTTP and HTTPS ports. A
        // new client per call means headers and credentials never carry over between requests.
        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);

        client.setBasicAuth(SessionPrefs.getString("username", context), SessionPrefs.getString("password", context));

        if(headers != null) {
            for(Map.Entry<String, String> header : headers.entrySet()) {
                client.addHeader(header.getKey(), header.getValue());
            }
        }

        // onRetry and onStart are empty, so retries and starts are not reported to the caller.
        client.get(url, new AsyncHttpResponseHandler() {
            @Override
            public void onRetry(int bytesWritten) {

            }

            @Override
            public void onStart() {}

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    // new String on a null body throws, which sends control to the outer catch;
                    // the bytes are decoded with the platform default charset.
                    String response = new String(responseBody);
                    Log.d("status", statusCode + ": " + url + " -- " + response);

                    JSONObject json = null;
                    // A body that isn't a JSON object leaves json null, while the raw string still
                    // reaches the callback.
                    try {
                        json = new JSONObject(response);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {
                        callback.onSuccess(statusCode, json, response, url);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (Exception ex) {
                    // Only a missing body fails before the callback, so the callback runs once
                    if (responseBody == null) try {
                        callback.onSuccess(statusCode, null, null, url);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                try {
                    String response = new String(responseBody);
                    Log.d("status", statusCode + ": " + url + " -- " + response);

                    JSONObject json = null;
                    try {
                        json = new JSONObject(response);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    callback.onFailure(statusCode, json, response, url);
                } catch (Exception ex) {
                    if (responseBody == null)
                        callback.onFailure(statusCode, null, null, url);
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Same flow as get, but params are sent as the request body; params may be null.
     */
    public static void post(final Context context, final ApiCallback callback, String url, RequestParams params, Map<String, String> headers) {

        if(!isSessionValid(context)) {
            SecuritasEuropeApplication.logout(context, true);
            return;
        }

        if(AppHelper.useSessions)
            SessionPrefs.putString("session-start", AppHelper.formatIsoTimestamp(AppHelper.currentUtcDate().getTime()), context);

        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);

        client.setBasicAuth(SessionPrefs.getString("username", context), SessionPrefs.getString("password", context));

        if(headers != null) {
            for(Map.Entry<String, String> header : headers.entrySet()) {
                client.addHeader(header.getKey(), header.getValue());
            }
        }

        // A repeatable entity can be sent again if the client retries the request.
        if(params!=null)
            params.setHttpEntityIsRepeatable(true);

        client.post(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onRetry(int bytesWritten) {

            }

            @Override
            public void onStart() {}

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String response = new String(responseBody);
                    Log.d("status", statusCode + ": " + url + " -- " + response);

                    JSONObject json = null;
                    try {
                        json = new JSONObject(response);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {
                        callback.onSuccess(statusCode, json, response, url);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (Exception ex) {
                    if (responseBody == null) try {
                        callback.onSuccess(statusCode, null, null, url);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                try {
                    String response = new String(responseBody);
                    Log.d("status", statusCode + ": " + url + " -- " + response);

                    JSONObject json = null;
                    try {
                        json = new JSONObject(response);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    callback.onFailure(statusCode, json, response, url);
                } catch (Exception ex) {
                    if (responseBody == null)
                        callback.onFailure(statusCode, null, null, url);
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Same flow as post, using PUT.
     */
    public static void put(final Context context, final ApiCallback callback, String url, RequestParams params, Map<String, String> headers) {

        if(!isSessionValid(context)) {
            SecuritasEuropeApplication.logout(context, true);
            return;
        }

        if(AppHelper.useSessions)
            SessionPrefs.putString("session-start", AppHelper.formatIsoTimestamp(AppHelper.currentUtcDate().getTime()), context);

        AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);

        client.setBasicAuth(SessionPrefs.getString("username", context), SessionPrefs.getString("password", context));

        if(headers != null) {
            for(Map.Entry<String, String> header : headers.entrySet()) {
                client.addHeader(header.getKey(), header.getValue());
            }
        }

        if(params!=null)
            params.setHttpEntityIsRepeatable(true);

        client.put(url, params, new AsyncHttpResponseHandler() {
            @Override
            public void onRetry(int bytesWritten) {

            }

            @Override
            public void onStart() {}

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    String response = new String(responseBody);
                    Log.d("status", statusCode + ": " + url + " -- " + response);

                    JSONObject json = null;
                    try {
                        json = new JSONObject(response);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    try {
                        callback.onSuccess(statusCode, json, response, url);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } catch (Exception ex) {
                    if (responseBody == null) try {
                        callback.onSuccess(statusCode, null, null, url);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    ex.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                try {
                    String response = new String(responseBody);
                    Log.d("status", statusCode + ": " + url + " -- " + response);

                    JSONObject json = null;
                    try {
                        json = new JSONObject(response);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    callback.onFailure(statusCode, json, response, url);
                } catch (Exception ex) {
                    if (responseBody == null)
                        callback.onFailure(statusCode, null, null, url);
                    ex.printStackTrace();
                }
            }
        });
    }

    /**
     * Restarts the validity window without sending a request, as each request method does. Unlike
     * them, it writes even when useSessions is false.
     */
    public static void refreshSessionStart(Context context) {
        SessionPrefs.putString("session-start", AppHelper.formatIsoTimestamp(AppHelper.currentUtcDate().getTime()), context);
    }

}
