// Stand-in for Google Play services' location API: the real client needs the Google Play services app,
// which no host here has. Fixes come from Android's own LocationManager (GPS provider).
package com.google.android.gms.common;

public class ConnectionResult {
}
