// Stand-in for Google Play services' location API: the real client needs the Google Play services app,
// which no host here has. Fixes come from Android's own LocationManager (GPS provider).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import com.google.android.gms.common.api.GoogleApiClient;

public class LocationServices {
    public static final Object API = new Object();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static class FusedLocationProviderApi {
        private final Map<LocationListener, android.location.LocationListener> pedidos = new HashMap<>();

        // As the real API: a new request for the same listener takes the old one's place
        public void requestLocationUpdates(final GoogleApiClient client, LocationRequest request, final LocationListener listener) {
            final LocationManager lm = (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
            android.location.LocationListener anterior = pedidos.remove(listener);
            if (anterior != null) lm.removeUpdates(anterior);
            android.location.LocationListener pedido = new android.location.LocationListener() {
                public void onLocationChanged(Location location) {
                    // After disconnect() the updates are removed at their next fix
                    if (client.isConnected()) listener.onLocationChanged(location);
                    else {
                        lm.removeUpdates(this);
                        pedidos.remove(listener);
                    }
                }
                // Abstract before Android 11
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }
                public void onProviderEnabled(String provider) {
                }
                public void onProviderDisabled(String provider) {
                }
            };
            pedidos.put(listener, pedido);
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval, 0, pedido, Looper.getMainLooper());
        }
    }
}
