/*
 * Inflates the settings layout and registers the fragment with AppHelper so other code can reach
 * the live instance; it has no other behaviour.
 */
package com.lorveria.securitaseuropenew.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.lorveria.securitaseuropenew.R;
import com.lorveria.securitaseuropenew.util.AppHelper;

public class SettingsFragment extends Fragment {
    /**
     * Public and static; this class never assigns or reads it.
     */
    @SuppressLint("StaticFieldLeak")
    public static Context context;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        // Registers this instance in AppHelper, replacing any instance already there.
        AppHelper.settingsFragment = this;

        return view;
    }
}
