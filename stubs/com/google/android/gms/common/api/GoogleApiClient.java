// Stand-in for Play services' com.google.android.gms.common.api.GoogleApiClient: the connection
// to the Play Games service (PlayGamesService). Connecting succeeds while a player is signed in;
// otherwise it fails with SIGN_IN_REQUIRED and the sign-in screen as its resolution.
package com.google.android.gms.common.api;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.PlayGamesService;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient
{
  public interface ConnectionCallbacks
  {
    void onConnected(Bundle connectionHint);

    void onConnectionSuspended(int cause);
  }

  public interface OnConnectionFailedListener
  {
    void onConnectionFailed(ConnectionResult result);
  }

  private final Context context;
  private final List<ConnectionCallbacks> callbacks;
  private final List<OnConnectionFailedListener> failedListeners;
  private boolean connected;

  GoogleApiClient(Builder builder)
  {
    context = builder.context;
    callbacks = builder.callbacks;
    failedListeners = builder.failedListeners;
  }

  public void connect()
  {
    if (connected)
      return;
    ConnectionResult failure = null;
    if (PlayGamesService.connectionError != ConnectionResult.SUCCESS)
    {
      failure = new ConnectionResult(PlayGamesService.connectionError, null);
    }
    else if (PlayGamesService.player == null)
    {
      Intent signIn = new Intent(PlayGamesService.ACTION_SIGN_IN).setPackage(PlayGamesService.PACKAGE);
      failure = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED,
          PendingIntent.getActivity(context, 0, signIn, PendingIntent.FLAG_IMMUTABLE));
    }
    if (failure == null)
    {
      connected = true;
      for (ConnectionCallbacks callback : callbacks)
        callback.onConnected(null);
    }
    else
    {
      for (OnConnectionFailedListener listener : failedListeners)
        listener.onConnectionFailed(failure);
    }
  }

  public void disconnect()
  {
    connected = false;
  }

  public boolean isConnected()
  {
    return connected;
  }

  public boolean isConnecting()
  {
    // This is always false, because connect finishes inside the call; Play services connects in
    // the background and answers true until that ends.
    return false;
  }

  public static class Builder
  {
    final Context context;
    final List<ConnectionCallbacks> callbacks = new ArrayList<ConnectionCallbacks>();
    final List<OnConnectionFailedListener> failedListeners = new ArrayList<OnConnectionFailedListener>();

    public Builder(Context context)
    {
      this.context = context;
    }

    public Builder addConnectionCallbacks(ConnectionCallbacks callback)
    {
      callbacks.add(callback);
      return this;
    }

    public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener)
    {
      failedListeners.add(listener);
      return this;
    }

    public Builder addApi(Api api)
    {
      // The API is ignored, so every client connects the same way whatever it is built with.
      return this;
    }

    public Builder addScope(Scope scope)
    {
      return this;
    }

    public GoogleApiClient build()
    {
      return new GoogleApiClient(this);
    }
  }
}
