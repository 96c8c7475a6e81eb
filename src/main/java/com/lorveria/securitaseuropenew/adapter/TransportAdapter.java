/*
 * Shows transports as rows with a name and a state. The state's first letter is capitalized, and a
 * null state shows the unknown-text resource. Rows are read from a private copy of the
 * constructor's list, while the row count comes from the inherited ArrayAdapter list.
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
import com.lorveria.securitaseuropenew.model.Transport;

import java.util.ArrayList;

public class TransportAdapter extends ArrayAdapter<Transport> {
    private ArrayList<Transport> transports;

    public TransportAdapter(Context context, int textViewResourceId, ArrayList<Transport> transports) {
        super(context, textViewResourceId, transports);
        // Holds its own copy of the element references, separate from the list passed to super.
        this.transports = new ArrayList<>();
        this.transports.addAll(transports);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Log.v("ConvertView", String.valueOf(position));

        TransportHolder holder;

        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.table_transport, null);

            holder = new TransportHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.name);
            holder.stateView = (TextView) convertView.findViewById(R.id.state);
            convertView.setTag(holder);

        } else {
            holder = (TransportHolder) convertView.getTag();
        }

        // getCount is inherited, so positions come from the list given to the super constructor,
        // while the row is read from this copy.
        Transport transport = transports.get(position);
        if (transport == null)
            return convertView;

        holder.nameView.setText(transport.name);

        // Clears any text left over from a recycled row before the new state is set.
        holder.stateView.setText("");
        if(transport.state == null) {
            holder.stateView.setText(R.string.txt_unknown);
        } else if (transport.state.length() > 0) {
            String state = transport.state.substring(0, 1).toUpperCase() + transport.state.substring(1);
            holder.stateView.setText(state);
        } else {
            // Only the empty string reaches here, so the view shows nothing.
            holder.stateView.setText(transport.state);
        }

        return convertView;
    }

    private class TransportHolder {
        TextView nameView;
        TextView stateView;
    }

}
