// Stand-in for Play services' com.google.android.gms.common.api.Api: one API that a
// GoogleApiClient is built with.
package com.google.android.gms.common.api;

public class Api
{
}
