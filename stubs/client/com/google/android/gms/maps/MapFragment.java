// Stand-in for Google Play services (no map renderer here): MapFragment, a platform Fragment whose map
// draws nothing but keeps what the app puts on it (see GoogleMap).
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class MapFragment extends Fragment {
    private GoogleMap map;

    public MapFragment() {
    }

    /** Never null: the map exists as soon as the fragment does. */
    public GoogleMap getMap() {
        // Created on first call; the real getMap() gives null until the fragment's map is ready.
        if (map == null) {
            map = new GoogleMap();
        }
        return map;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }
}
