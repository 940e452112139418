// Stand-in for Google Play services (no Play services app here): the stand-in is always available.
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        // Always SUCCESS; the real check reports missing or outdated Play services.
        return ConnectionResult.SUCCESS;
    }
}
