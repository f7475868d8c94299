// Stand-in for Google Play services' PendingResult: a result still being produced; setting the
// callback gets it delivered on the main thread.
package com.google.android.gms.common.api;

public abstract class PendingResult<R> {

    public abstract void setResultCallback(ResultCallback<? super R> callback);
}
