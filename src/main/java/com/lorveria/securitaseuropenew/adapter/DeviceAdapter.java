/*
 * Shows devices as rows with name, alias and an armed icon, and filters them by a text query. The
 * adapter keeps its own list, devices, which getCount and getView read instead of the
 * ArrayAdapter's internal list. The filter searches AppHelper.devices rather than the
 * constructor's list, and publishResults swaps devices for the matches. Filter runs
 * performFiltering on a worker thread and publishResults on the UI thread.
 */
package com.lorveria.securitaseuropenew.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorveria.securitaseuropenew.R;
import com.lorveria.securitaseuropenew.model.Device;
import com.lorveria.securitaseuropenew.util.AppHelper;

import java.util.ArrayList;
import java.util.List;

public class DeviceAdapter extends ArrayAdapter<Device>  implements Filterable {
    private ArrayList<Device> devices;

    public DeviceAdapter(Context context, int textViewResourceId,
                         ArrayList<Device> devices) {
        super(context, textViewResourceId, devices);
        // Copies the element references into a new list, so later changes to the caller's list do
        // not alter what is displayed.
        this.devices = new ArrayList<Device>();
        this.devices.addAll(devices);
    }

    /**
     * Returns the list currently on screen, so index positions match the rows shown.
     */
    public ArrayList<Device> getDevices() {
        return devices;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @SuppressWarnings("unchecked")
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // When nothing matches, an empty list is shown and observers are told the data is
                // invalid.
                if (results.count == 0) {
                    devices = new ArrayList<Device>();
                    notifyDataSetInvalidated();
                } else {
                    devices = (ArrayList<Device>) results.values;
                    notifyDataSetChanged();
                }
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults filterResults = new FilterResults();
                List<Device> filteredDeviceList;
                // Filtering always starts from the shared AppHelper.devices list, so each query
                // replaces earlier results instead of narrowing them.
                List<Device> originalDeviceList = AppHelper.devices;

                // A null or empty query returns the whole shared list itself, not a copy.
                if ( constraint == null || constraint.length() == 0 ) {
                    filterResults.values = originalDeviceList;
                    filterResults.count = originalDeviceList.size();
                } else {
                    filteredDeviceList = new ArrayList<>();
                    // Both the query and the fields are lowercased, so matching ignores case.
                    String query = constraint.toString().toLowerCase();
                    boolean deviceFound;

                    for(Device device:originalDeviceList) {
                        // && binds tighter than ||, so each field is tested only when non-null;
                        // for example, query "gar" matches alias "Garage" or description "Back
                        // garden".
                        deviceFound = (device.alias != null && device.alias.toLowerCase().contains(query) || device.description != null && device.description.toLowerCase().contains(query));
                        if (deviceFound) {
                            filteredDeviceList.add(device);
                        }
                    }

                    filterResults.values = filteredDeviceList;
                    filterResults.count = filteredDeviceList.size();
                }

                return filterResults;
            }
        };
    }

    @Override
    public int getCount() {
        // The count comes from the filtered list, not from ArrayAdapter's own list.
        return devices.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Log.v("ConvertView", String.valueOf(position));

        DeviceHolder holder;

        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.table_device, null);

            holder = new DeviceHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.name);
            holder.aliasView = (TextView) convertView.findViewById(R.id.alias);
            holder.armedIcon = (ImageView) convertView.findViewById(R.id.armed_icon);
            convertView.setTag(holder);

        } else {
            holder = (DeviceHolder) convertView.getTag();
        }

        // After a filter shrinks the list, a stale position can exceed its size; null is returned
        // instead of reading past the end.
        if (position >= devices.size())
            return  null;

        Device device = devices.get(position);
        if (device == null)
            return convertView;

        holder.nameView.setText(device.name);
        holder.aliasView.setText(device.alias);
        // GONE removes the icon from layout as well as hiding it, so the row takes no space for
        // it.
        if (device.armed)
            holder.armedIcon.setVisibility(View.VISIBLE);
        else
            holder.armedIcon.setVisibility(View.GONE);

        return convertView;
    }

    private class DeviceHolder {
        TextView nameView;
        TextView aliasView;
        ImageView armedIcon;
    }

}
