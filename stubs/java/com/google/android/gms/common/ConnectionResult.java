// Stand-in for Google Play services' ConnectionResult: the outcome handed to
// OnConnectionFailedListener (the stand-in GoogleApiClient never fails, so it is never made there).
package com.google.android.gms.common;

public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public boolean isSuccess() {
        return errorCode == SUCCESS;
    }
}
