// Stand-in for Play services' com.google.android.gms.common.api.Scope: one OAuth scope that
// sign-in asks the user for.
package com.google.android.gms.common.api;

public class Scope
{
  final String uri;

  public Scope(String uri)
  {
    this.uri = uri;
  }
}
