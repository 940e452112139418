// Stand-in for Google Play services (no Play services app here): the fused location provider, which hands
// the listener the device's location as android.location.LocationManager knows it (GPS and network providers):
// the newest last known location at once (from the main looper), then the providers' updates,
// while the client stays connected.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.List;

public class FusedLocationProviderApi {
    private static final String[] PROVIDERS = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};

    FusedLocationProviderApi() {
    }

    public void requestLocationUpdates(final GoogleApiClient client, LocationRequest request,
                                       final LocationListener listener) {
        final LocationManager manager =
                (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        List<String> known = manager.getAllProviders();
        Location last = null;
        android.location.LocationListener forward = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (client.isConnected()) {
                    listener.onLocationChanged(location);
                } else {
                    manager.removeUpdates(this);
                }
            }
        };
        for (String provider : PROVIDERS) {
            if (!known.contains(provider)) {
                continue;
            }
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (last == null || location.getTime() > last.getTime())) {
                last = location;
            }
            // Updates come straight from each LocationManager provider with no minimum distance;
            // the real fused provider picks and merges its sources itself.
            manager.requestLocationUpdates(provider, request.getInterval(), 0f, forward, Looper.getMainLooper());
        }
        if (last != null) {
            final Location first = last;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (client.isConnected()) {
                        listener.onLocationChanged(first);
                    }
                }
            });
        }
    }
}
