/*
 * Lists transports from the server in a pull-to-refresh list and opens a detail screen for a
 * tapped row. loadTransports fetches a JSON array from the transports endpoint, maps each element
 * to a Transport with Gson and hands the list to setTransports. setTransports keeps the list in a
 * static field and rebuilds the adapter on the main thread. Because the list, adapter and view are
 * static, a cached list is shown again on the next onCreateView without a new request. There is no
 * search, so the displayed rows keep the order of the static list.
 */
package com.lorveria.securitaseuropenew.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.fragment.app.Fragment;
import com.google.gson.Gson;

import com.lorveria.securitaseuropenew.R;
import com.lorveria.securitaseuropenew.TransportActivity;
import com.lorveria.securitaseuropenew.adapter.TransportAdapter;
import com.lorveria.securitaseuropenew.model.Transport;
import com.lorveria.securitaseuropenew.util.ApiClient;
import com.lorveria.securitaseuropenew.util.AppHelper;
import com.lorveria.securitaseuropenew.util.SessionPrefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransportFragment extends Fragment {
    /**
     * Static so the static setTransports can reach it; reassigned in each onCreateView.
     */
    public static ListView transportList;
    /**
     * Last loaded list; it stays null until the first successful load, and a null value is what
     * makes onCreateView fetch.
     */
    static ArrayList <Transport> transports;
    private static TransportAdapter adapter;
    public static Context context;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * Returns at once when AppHelper reports no connection; otherwise shows the loading indicator
     * and requests the list with the device and session tokens as headers.
     */
    private void loadTransports() {
        if(!AppHelper.checkConnectionAlert(context)) return;

        AppHelper.showLoading(context);
        // task to fetch transports
        String url = AppHelper.getBaseUrl() + "transports/";

        Map<String, String> headers = new HashMap<>();
        headers.put("device-token", AppHelper.getDeviceId(context));
        headers.put("session-token", SessionPrefs.getString("session-token", context));

        ApiClient.ApiCallback transportsCallback = new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(int statusCode, JSONObject response, String responseStr, String url) throws JSONException {
                ArrayList <Transport> transports = new ArrayList <>();
                // Parsing needs a JSON array body; a JSONException here leaves the callback before
                // setTransports and hideLoading run.
                JSONArray array = new JSONArray(responseStr);
                // if there are any transports
                if (array.length() > 0) {
                    Gson gson = new Gson();
                    // cycle through the response and fill the list
                    for (int i = 0; i < array.length(); i++) {
                        Transport transport = gson.fromJson(array.getJSONObject(i).toString(), Transport.class);
                        transports.add(transport);
                    }
                }
                setTransports(transports);
                AppHelper.hideLoading();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefresh.setRefreshing(false);
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, JSONObject response, String responseStr, String url) {
                // A failed request keeps the current list and only ends the progress indicators.
                AppHelper.hideLoading();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefresh.setRefreshing(false);
                    }
                });
            }
        };
        ApiClient.get(context, transportsCallback, url, headers);
    }

    /**
     * Posts the adapter rebuild to the main thread, since it may be called from the network
     * callback; the adapter gets a copy of the static list as it stands when the task runs.
     */
    public static void setTransports(ArrayList <Transport> d) {
        transports = d;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                    @Override
                                                     public void run() {
                adapter = new TransportAdapter(context, R.layout.table_transport, new ArrayList <>(transports));
                transportList.setAdapter(adapter);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_transport, container, false);
        transportList = (ListView) view.findViewById(R.id.listTransports);
        transportList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView <?> adapterView, View view, int i, long l) {
                // The position indexes straight into the static list, which has the same order as
                // the adapter's copy. The transport travels under the "device" extra key.
                Transport t = transports.get(i);
                Intent transportIntent = new Intent(context, TransportActivity.class);
                transportIntent.putExtra("device", t);
                transportIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(transportIntent);
            }
        });

        AppHelper.transportFragment = this;
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);

        // if the transports were not fetched yet
        // get them from the server, else just populate the list
        if (transports == null) {
            loadTransports();
        } else {
            setTransports(transports);
        }
        // reload the transports on pull to refresh
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner stops at once; loadTransports shows its own loading indicator.
                swipeRefresh.setRefreshing(false);
                loadTransports();
            }
        });

        return view;
    }

    /**
     * Replaces the stored transport whose id matches and redraws the list. When no id matches
     * nothing changes, and with several matches the last one found is replaced. Every stored
     * transport needs a non-null id, since equals is called on it.
     */
    public void updateTransport(Transport transport) {
        boolean done = false;
        int index = 0;
        for (Transport t : transports) {
            if (t.id.equals(transport.id)) {
                done = true;
                index = transports.indexOf(t);
            }
        }

        if (done) {
            transports.set(index, transport);
            setTransports(transports);
            adapter = new TransportAdapter(context, R.layout.table_transport, new ArrayList <>(transports));
            transportList.setAdapter(adapter);
        }
    }
}
