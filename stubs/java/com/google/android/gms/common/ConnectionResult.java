// Stand-in for Google Play services' ConnectionResult: the type handed to
// OnConnectionFailedListener (the stand-in GoogleApiClient never fails, so none is ever made).
package com.google.android.gms.common;

public final class ConnectionResult {
}
