/*
 * Stand-in for com.google.android.gms.maps.SupportMapFragment of Google Maps, which works only through Google Play
 * services: the fragment of the map dialog (R.layout.dialog_mapview). Its view is a plain, empty view; it holds one
 * GoogleMap stand-in, which it hands to each getMapAsync caller at once.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        callback.onMapReady(map);
    }
}
