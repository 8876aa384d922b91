// Stand-in for Google Play services' location API: the real client needs the Google Play services app,
// which no host here has. Fixes come from Android's own LocationManager (GPS provider).
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    long interval;

    // Every request is served by the GPS provider, the most accurate one
    public LocationRequest setPriority(int priority) {
        return this;
    }
    public LocationRequest setInterval(long millis) {
        interval = millis;
        return this;
    }
}
