/*
 * Shows trips as rows pairing a formatted timestamp with a description. Rows are read from a
 * private copy of the constructor's list. A null or empty field falls back to the unknown-text
 * resource.
 */
package com.lorveria.securitaseuropenew.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lorveria.securitaseuropenew.R;
import com.lorveria.securitaseuropenew.model.Trip;
import com.lorveria.securitaseuropenew.util.AppHelper;

import java.util.ArrayList;

public class TripAdapter extends ArrayAdapter<Trip> {
    private ArrayList<Trip> trips;

    public TripAdapter(Context context, int textViewResourceId, ArrayList<Trip> trips) {
        super(context, textViewResourceId, trips);
        // Copies the element references, so changes to the caller's list do not reach the rows.
        this.trips = new ArrayList<>();
        this.trips.addAll(trips);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Log.v("ConvertView", String.valueOf(position));

        TripHolder holder;

        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.table_trip, null);

            holder = new TripHolder();
            holder.typeView = (TextView) convertView.findViewById(R.id.type);
            holder.descriptionView = (TextView) convertView.findViewById(R.id.description);
            convertView.setTag(holder);

        } else {
            holder = (TripHolder) convertView.getTag();
        }

        // Positions come from the inherited count of the super list, while the row is read from
        // this copy.
        Trip trip = trips.get(position);
        if (trip == null)
            return convertView;

        // A null and an empty description both show the same unknown text.
        if (trip.description == null) {
            holder.descriptionView.setText(R.string.txt_unknown);
        } else if (trip.description.equals("")) {
            holder.descriptionView.setText(R.string.txt_unknown);
        }else {
            holder.descriptionView.setText(trip.description);
        }

        // The timestamp goes into the view named type, and a missing or empty value shows unknown
        // text.
        if (trip.timestamp == null) {
            holder.typeView.setText(R.string.txt_unknown);
        } else if (trip.timestamp.equals("")) {
            holder.typeView.setText(R.string.txt_unknown);
        }else {
            // AppHelper.formatTimestamp receives only non-null, non-empty strings.
            holder.typeView.setText(AppHelper.formatTimestamp(trip.timestamp));
        }

        return convertView;
    }

    private class TripHolder {
        TextView typeView;
        TextView descriptionView;
    }

}
