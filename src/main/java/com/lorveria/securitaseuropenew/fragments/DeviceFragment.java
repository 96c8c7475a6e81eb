/*
 * Shows the user's devices in a searchable, pull-to-refresh list and opens a detail screen for a
 * tapped row. loadDevices fetches a JSON array from the devices endpoint, turns each element into
 * a Device with Gson and passes the list to setDevices. setDevices stores the list here and in
 * AppHelper and rebuilds the adapter on the main thread. filterDevices then reads the AppHelper
 * copy and swaps in a new adapter holding only the matching rows, so the full list and the
 * displayed list are separate objects. The list view, adapter and context are static, so
 * setDevices and updateDevice act on whichever view was created last.
 */
package com.lorveria.securitaseuropenew.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.fragment.app.Fragment;
import com.google.gson.Gson;

import com.lorveria.securitaseuropenew.DeviceActivity;
import com.lorveria.securitaseuropenew.R;
import com.lorveria.securitaseuropenew.adapter.DeviceAdapter;
import com.lorveria.securitaseuropenew.model.Device;
import com.lorveria.securitaseuropenew.util.ApiClient;
import com.lorveria.securitaseuropenew.util.AppHelper;
import com.lorveria.securitaseuropenew.util.SessionPrefs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceFragment extends Fragment {
    /**
     * Static so the static setDevices can reach it; reassigned on every onCreateView.
     */
    public static ListView deviceList;
    private EditText searchInput;
    private Button clearButton;
    /**
     * Full, unfiltered list from the last load; updateDevice edits it in place.
     */
    static ArrayList<Device> devices;
    /**
     * Rebuilt rather than updated on every change; it holds its own copy of the rows it shows, so
     * click positions index into that copy and not into devices.
     */
    private static DeviceAdapter adapter;
    /**
     * Used for the adapter, intents, prefs and requests; nothing in this class assigns it.
     */
    public static Context context;
    private SwipeRefreshLayout swipeRefresh;

    /**
     * Stores the list both here and in AppHelper, then rebuilds the adapter on the main thread,
     * since the network callback may call this from another thread. The adapter gets a copy, so
     * later edits to the stored list do not reach the screen until the next rebuild; context and
     * deviceList must be set by the time the posted task runs.
     */
    public static void setDevices(ArrayList <Device> d) {
        DeviceFragment.devices = d;
        AppHelper.devices = d;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                adapter = new DeviceAdapter(context, R.layout.table_device, new ArrayList <>(devices));
                deviceList.setAdapter(adapter);
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_device, container, false);
        deviceList = (ListView) view.findViewById(R.id.listDevices);
        deviceList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView <?> parent, View view, int position, long id) {
                // call the device activity with the data
                Device d = adapter.getDevices().get(position);
                // The row comes from the adapter's own list, so after filtering position 0 is the
                // first match, not the first device overall. Device goes in as an intent extra, so
                // it is Serializable or Parcelable.
                Intent deviceIntent = new Intent(context, DeviceActivity.class);
                deviceIntent.putExtra("device", d);
                deviceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getActivity().startActivity(deviceIntent);
            }
        });
        searchInput = (EditText) view.findViewById(R.id.inputSearch);
        clearButton = (Button) view.findViewById(R.id.clearSearch);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Emptying the field fires onTextChanged below, which re-filters to the full list
                // and restores the search icon; the keyboard is then hidden.
                searchInput.setText("");
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
            }
        });
        // Registers this instance in AppHelper, replacing any earlier one.
        AppHelper.deviceFragment = this;
        swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
        // if the devices were not fetched yet
        // get them from the server, else just populate the list
        if(AppHelper.devices == null) {
            loadDevices();
        } else {
            // The cached list is re-bound from this class's static field, without a request.
            setDevices(devices);
        }
        searchInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing only swaps the trailing icon; the list is re-filtered here just when the
                // field becomes empty, which brings back all devices. A non-empty query is applied
                // on the keyboard's search action.
                if (s == null) {
                    filterDevices();
                    searchInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.ic_menu_search, 0);
                } else if (s.length() == 0) {
                    filterDevices();
                    searchInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.ic_menu_search, 0);
                } else {
                    searchInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.ic_menu_close_clear_cancel, 0);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // filter devices on the keyboard's search action
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // The search action re-filters in every branch, whatever the text; the branches
                // differ only in the icon, a clear icon for a non-empty query.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    Editable s = searchInput.getText();
                    if (s == null) {
                        filterDevices();
                        searchInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.ic_menu_search, 0);
                    } else if (s.length() == 0) {
                        filterDevices();
                        searchInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.ic_menu_search, 0);
                    } else {
                        filterDevices();
                        searchInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.ic_menu_close_clear_cancel, 0);
                    }

                    // hide keyboard
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                    // Returning true consumes the search action; any other action returns false
                    // below and gets the default handling.
                    return true;
                }

                return false;
            }
        });

        // reload the devices on pull to refresh
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The swipe spinner is stopped at once, and loadDevices shows its own loading
                // indicator instead. Clearing the query first means the reloaded list appears
                // unfiltered.
                swipeRefresh.setRefreshing(false);
                searchInput.setText("");
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                loadDevices();
            }
        });

        deviceList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {}

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pull to refresh is allowed only while the list is at its very top: the first row
                // is visible and its top edge sits at 0. With no child views, as for an empty
                // list, enable stays false and refresh is off.
                boolean enable = false;
                if (deviceList != null && deviceList.getChildCount() > 0) {
                    // check if the first item of the list is visible
                    boolean firstItemVisible = deviceList.getFirstVisiblePosition() == 0;
                    // check if the top of the first item is visible
                    boolean topOfFirstItemVisible = deviceList.getChildAt(0).getTop() == 0;
                    // enabling or disabling the refresh layout
                    enable = firstItemVisible && topOfFirstItemVisible;
                }
                swipeRefresh.setEnabled(enable);
            }
        });
        // prevent opening keyboard when initialise activity
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        return view;
    }

    /**
     * Does nothing if AppHelper reports no connection. Otherwise shows the loading indicator and
     * sends a GET with the device and session tokens as headers.
     */
    public void loadDevices() {
        if(!AppHelper.checkConnectionAlert(context)) return;
        AppHelper.showLoading(context);
        // task to fetch devices
        String url = AppHelper.getBaseUrl() + "devices/";

        Map<String, String> headers = new HashMap<>();
        headers.put("device-token", AppHelper.getDeviceId(context));
        headers.put("session-token", SessionPrefs.getString("session-token", context));

        ApiClient.ApiCallback devicesCallback = new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(int statusCode, JSONObject response, String responseStr, String url) throws JSONException {
                ArrayList <Device> devices = new ArrayList <>();
                // The body must be a JSON array; a JSONException from parsing leaves onSuccess
                // before setDevices and hideLoading run.
                JSONArray array = new JSONArray(responseStr);
                // if there are any devices
                if (array.length() > 0) {
                    Gson gson = new Gson();
                    // cycle through the response and fill the list
                    for (int i = 0; i < array.length(); i++) {
                        // Each element is turned back into text and mapped onto Device by field
                        // name with Gson.
                        Device device = gson.fromJson(array.getJSONObject(i).toString(), Device.class);
                        devices.add(device);
                    }
                }
                // The full list is stored and shown before any access-level filtering runs.
                setDevices(devices);

                // with a positive access level, filter the devices
                int level = Integer.parseInt(SessionPrefs.getString("devices_access_level", context));
                if (level > 0) {
                    AppHelper.filterActiveDevices();
                }
                AppHelper.hideLoading();
                // setRefreshing is posted to the main looper because this callback is not assumed
                // to run there, nor the fragment to be still attached.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefresh.setRefreshing(false);
                    }
                });
            }

            @Override
            public void onFailure(int statusCode, JSONObject response, String responseStr, String url) {
                // On failure the list already shown is left as it is.
                AppHelper.hideLoading();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefresh.setRefreshing(false);
                    }
                });
            }
        };
        ApiClient.get(context, devicesCallback, url, headers);
    }

    /**
     * Case-insensitive substring match on license plate, code and name, with null fields skipped.
     * A device is added once even if several fields match; for example, "ab" matches the plate
     * "XAB-12". Until the first load succeeds there is nothing to filter.
     */
    public void filterDevices() {
        if (AppHelper.devices == null) return;
        // The query is lower-cased once so each field comparison is case-insensitive; filtering
        // reads AppHelper.devices, not this class's devices field.
        String s = searchInput.getText().toString().toLowerCase();
        ArrayList <Device> filteredList = new ArrayList <>();
        // if not empty search
        if (!s.equals("")) {
            for (Device d : AppHelper.devices) {
                boolean matches = false;
                if (d.licensePlate != null) { // check string license plate
                    matches = d.licensePlate.toLowerCase().contains(s);
                }
                if (d.code != null) { // check string code
                    matches = matches || d.code.toLowerCase().contains(s);
                }
                if (d.name != null) { // check string name
                    matches = matches || d.name.toLowerCase().contains(s);
                }
                // add to the list
                if (matches) {
                    filteredList.add(d);
                }
            }
        }
        // if no devices added show all
        // and search string is empty
        if (filteredList.size() == 0) {
            // An empty query falls through to a copy of the full list, so 12 devices and "" give
            // all 12; a query with no matches gives an empty table.
            if (s.equals("")) {
                filteredList = new ArrayList <>(AppHelper.devices);
            } else {
                // if there are no devices to display just show empty table
                filteredList = new ArrayList <>();
            }
        }
        // show the filtered list
        adapter = new DeviceAdapter(context, R.layout.table_device, new ArrayList <>(filteredList));
        // A new adapter replaces the old one, so the click handler now indexes into filteredList.
        deviceList.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        // adapter is non-null only once a list has been shown, so before the first load nothing is
        // re-filtered. Re-applying the current query picks up changes to AppHelper.devices made
        // while the fragment was in the background, then the keyboard is hidden.
        if (adapter != null) {
            Editable s = searchInput.getText();
            if (s == null) {
                filterDevices();
                searchInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.ic_menu_search, 0);
            } else if (s.length() == 0) {
                filterDevices();
                searchInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.ic_menu_search, 0);
            } else {
                filterDevices();
                searchInput.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.ic_menu_close_clear_cancel, 0);
            }
            // hide keyboard
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
        }
        Log.d("", "resume");
    }

    /**
     * Replaces the entry whose id equals device.id and rebuilds the adapter from the full list,
     * which also drops any active filter from the display. If no id matches, nothing changes; if
     * several match, index ends at the last one found. Every stored device needs a non-null id,
     * since equals is called on it.
     */
    public void updateDevice(Device device) {
        boolean done = false;
        int index = 0;
        for (Device d: devices) {
            if (d.id.equals(device.id)) {
                done = true;
                index = devices.indexOf(d);
            }
        }

        if (done) {
            devices.set(index, device);
            adapter = new DeviceAdapter(context, R.layout.table_device, new ArrayList <>(devices));
            deviceList.setAdapter(adapter);
            // AppHelper gets the same list object, so both references see the replacement.
            AppHelper.devices = devices;
        }
    }
}
