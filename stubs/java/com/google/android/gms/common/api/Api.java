// Stand-in for Google Play services' Api: an API added to a GoogleApiClient (nothing to bind to
// here).
package com.google.android.gms.common.api;

public final class Api {
}
