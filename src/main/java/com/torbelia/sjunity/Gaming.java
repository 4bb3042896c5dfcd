/*
 * Connects a Unity game to Google Play Games services and reports each result to the game as an
 * integer error code plus an optional JSON body, through Callback objects named in the JSON string
 * given to init. A sign-in load runs in three stages (connect the client, fetch achievements,
 * fetch leaderboards); loadNext works out which stage is missing, and each stage calls back into
 * it until the combined state can be emitted. Public requests, client connection callbacks and
 * Play Games result callbacks are posted onto one single-thread executor, so the shared flags and
 * cached JSON are changed in a fixed order; only dialogs and intents move onto the UI thread. init
 * must run before any other call, because it creates the queue, the callbacks and the client.
 * Platform codes are translated into this class's own GAMING_ERRORS, achievement and score-order
 * numbers.
 */
package com.torbelia.sjunity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.plus.Plus;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Module that deals with player data such as integration with
//  Google Play Games.
public class Gaming implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Pairs a GAMING_ERRORS code with an optional body, so getLocalPlayer can hand both to a
     * Callback in one return value.
     */
    public class Response<T> {

        private int error;
        private T body;

        public int getCode() {
            return error;
        }

        public T getBody() {
            return body;
        }

        public Response(int error, T body) {
            this.error = error;
            this.body = body;
        }

    }

    private static final String TAG = "Unity";

    /**
     * Every postResponse and onResponse call in this class takes one of these codes as its first
     * argument; 0 means success, and the game side must use the same numbering.
     */
    private static final int GAMING_ERRORS_NONE = 0;
    private static final int GAMING_ERRORS_INTERNAL_ERROR = 1;
    private static final int GAMING_ERRORS_PENDING_ACTION = 2;
    private static final int GAMING_ERRORS_USER_CANCELLED = 3;
    private static final int GAMING_ERRORS_NOT_LOGGED_IN = 4;
    private static final int GAMING_ERRORS_NETWORK_ERROR = 5;
    private static final int GAMING_ERRORS_NOT_FOUND = 6;
    private static final int GAMING_ERRORS_OUT_OF_DATE = 7;
    private static final int GAMING_ERRORS_CACHED = 8;

    /**
     * Written into achievement JSON by toGamingAchievementType and toGamingAchievementState;
     * unknown platform values fall back to the first value of each group.
     */
    private static final int GAMING_ACHIEVEMENT_TYPE_STANDARD = 0;
    private static final int GAMING_ACHIEVEMENT_TYPE_INCREMENTAL = 1;
    private static final int GAMING_ACHIEVEMENT_STATE_HIDDEN = 0;
    private static final int GAMING_ACHIEVEMENT_STATE_REVEALED = 1;
    private static final int GAMING_ACHIEVEMENT_STATE_UNLOCKED = 2;

    /**
     * Written as "order" in leaderboard JSON; any platform order other than smaller-is-better
     * becomes 0.
     */
    private static final int GAMING_SCORE_ORDERS_LARGER_IS_BETTER = 0;
    private static final int GAMING_SCORE_ORDERS_SMALLER_IS_BETTER = 1;

    /**
     * Used to show error dialogs and platform UI; building the client and sending the resolution
     * intent use UnityPlayer.currentActivity instead.
     */
    GameActivity activity;
    GoogleApiClient client;
    Callback onAchievementsUpdatedCallback;
    Callback onLeaderboardsUpdatedCallback;
    
    /**
     * Created in init as a single-thread executor, so queued tasks run one after another and the
     * flags below are read and written without locks.
     */
    Executor queue;
    Callback onLoadedCallback;
    Callback onLocalPlayerUpdatedCallback;
    /**
     * Load lifecycle flags; while isLoaded is true, a later onConnected posts a bare success
     * instead of running the stages again.
     */
    boolean isLoading;
    boolean isLoaded;
    /**
     * Null means that stage of the load still has to run; loadNext checks them in order, and
     * loadFailed and logout set both back to null.
     */
    JSONArray loadAchievementsJson;
    JSONArray loadLeaderboardsJson;
    /**
     * Set to true only by login(true); it decides whether a connection failure is shown to the
     * user for resolution or simply ends the load.
     */
    boolean isUserInitiatedConnection;
    /**
     * The failure currently being resolved or shown; while it is non-null, further failures are
     * ignored, and onConnectionErrorDialogFinished checks it so that it acts only once per
     * failure.
     */
    ConnectionResult connectionError;

    /**
     * Drop repeated update requests while one fetch is in flight; each flag is cleared in the
     * responder before the result is posted.
     */
    private boolean isUpdatingAchievements = false;
    boolean isUpdatingLeaderboards = false;

    public Gaming(GameActivity activity) {
        this.activity = activity;
    }

    // Initializes this instance. All calls to it should happen after this.
    public void init(String callbacksRaw) {

        // The queue is created before the client so that tasks from connection callbacks always
        // have somewhere to run.
        queue = Executors.newSingleThreadExecutor();

        // Parse callbacks.
        JSONObject callbacksJson;
        // A missing key makes getString throw at that point, so any callbacks after it in this
        // order stay unassigned; the exception is only logged, and init still builds the client.
        try {
            callbacksJson = new JSONObject(callbacksRaw);
            onLoadedCallback = new Callback(callbacksJson.getString("onLoaded"));
            onLocalPlayerUpdatedCallback = new Callback(callbacksJson.getString("onLocalPlayerUpdated"));
            onAchievementsUpdatedCallback = new Callback(callbacksJson.getString("onAchievementsUpdated"));
            onLeaderboardsUpdatedCallback = new Callback(callbacksJson.getString("onLeaderboardsUpdated"));
        } catch (JSONException ex) {
            Log.e(TAG, "Gaming failed to parse callbacks object: " + ex.getMessage());
        }

        // The client requests both the Plus login scope and the Games scope; it is only built
        // here, and connecting starts later through connectClient or onActivityResult.
        client = new GoogleApiClient.Builder(UnityPlayer.currentActivity)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .addApi(Plus.API).addScope(Plus.SCOPE_PLUS_LOGIN)
            .addApi(Games.API).addScope(Games.SCOPE_GAMES)
            .build();

    }

    // Unset all relevant members and emit the given error.
    private void loadFailed(int gamingError) {
        // Every load field is reset, so a later login reruns each stage whose data is null; the
        // failure is posted to onLoadedCallback with no body.
        Log.e(TAG, "Gaming load failed with gaming error " + gamingError + ".");
        isLoading = false;
        isLoaded = false;
        isUserInitiatedConnection = false;
        connectionError = null;
        loadAchievementsJson = null;
        loadLeaderboardsJson = null;
        onLoadedCallback.postResponse(gamingError, null);
    }

    // Load to the next step.
    private void loadNext() {

        // The checks follow the order of the stages, and each stage finishes asynchronously by
        // calling loadNext again, so one call advances at most one stage. For example, right after
        // onConnected both arrays are null, so loadAchievements runs; its responder stores the
        // array and calls loadNext, which starts loadLeaderboards; the third call reaches the
        // final branch.
        if (!client.isConnected()) {
            connectClient();
        }
        else if (loadAchievementsJson == null) {
            loadAchievements();
        }
        else if (loadLeaderboardsJson == null) {
            loadLeaderboards();
        }
        else {

            // Both flags are set before the result is emitted, so a reconnect after this point
            // posts a plain success and does not reload.
            isLoading = false;
            isLoaded = true;

            JSONObject stateJson = new JSONObject();
            try {
                // getLocalPlayer is synchronous; when it returns a null body, org.json's put
                // stores no "localPlayer" key.
                stateJson.put("localPlayer", getLocalPlayer().getBody());
                stateJson.put("achievements", loadAchievementsJson);
                stateJson.put("leaderboards", loadLeaderboardsJson);
            }
            catch (JSONException ex) {
                Log.e(TAG, "Gaming failed to emit state: " + ex.getMessage());
            }

            // Even if one of the puts above threw, the partly filled state is still posted with
            // the success code.
            onLoadedCallback.postResponse(GAMING_ERRORS_NONE, stateJson);

        }

    }

    // Tries to sign into the game client.
    private void connectClient() {
        // This avoids a second connect while one is under way; the pending attempt ends in
        // onConnected or onConnectionFailed, and both of those carry the load on.
        if (!client.isConnecting()) {
            Log.i(TAG, "Gaming logging in.");
            client.connect();
        }
    }

    /**
     * Called by the client when a connection succeeds; the work is queued so it runs in order with
     * the other tasks.
     */
    public void onConnected(Bundle connectionHint) {
        queue.execute(new Runnable() {
            public void run() {
                Log.i(TAG, "Gaming connected.");
                if (isLoaded) {
                    onLoadedCallback.postResponse(GAMING_ERRORS_NONE, null);
                }
                else {
                    loadNext();
                }
            }
        });
    }

    public void onConnectionSuspended(final int responseCode) {
        queue.execute(new Runnable() {
            public void run() {
                Log.e(TAG, "Gaming connection suspended (" + responseCode + "), waiting for reconnect.");
                // Marks the load as in progress again and tells the game that a later result will
                // follow.
                isLoading = true; // Assume that we will try to reconnect.
                onLoadedCallback.postResponse(GAMING_ERRORS_PENDING_ACTION, null);
            }
        });
    }

    /**
     * There are three outcomes: if the user started the sign-in and the failure has a resolution,
     * the resolution UI is launched; if the user started it and there is no resolution, an error
     * dialog is shown; a background sign-in just fails the load with a mapped code.
     */
    public void onConnectionFailed(final ConnectionResult err) {

        queue.execute(new Runnable() {
            public void run() {

                // Only handle this if no connection error is already being handled.
                if (connectionError == null) {

                    // Resolve.
                    if (err.hasResolution() && isUserInitiatedConnection) {

                        Log.i(TAG, "Gaming resolving connection error.");
                        // Stored before the intent starts, so failures reported while the
                        // resolution UI is open are ignored until onActivityResult or the dialog
                        // handler clears this field.
                        connectionError = err;
                        final Activity gameActivity = UnityPlayer.currentActivity;
                        // startIntentSenderForResult runs on the UI thread, and its outcome is
                        // handled when onActivityResult receives the resolution request code.
                        gameActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    gameActivity.startIntentSenderForResult(err.getResolution().getIntentSender(), GameActivity.GAMING_CONNECTION_ERROR_RESOLUTION_REQUEST_CODE, null, 0, 0, 0);
                                }
                                catch (IntentSender.SendIntentException ex) {
                                    Log.e(TAG, "Gaming failed to send resolution intent: " + ex.getMessage());
                                    // If the resolution intent cannot be sent, a fresh connect
                                    // attempt is made instead.
                                    client.connect();
                                }
                            }
                        });
                    }
                    // Show the error
                    else if (isUserInitiatedConnection) {
                        // When the failure has no resolution, the platform error dialog is shown;
                        // closing it ends the load as user-cancelled.
                        connectionError = err;
                        showConnectionErrorDialog(err.getErrorCode());
                    }
                    // Just don't worry about it. This must have been a normal sign-in attempt.
                    else {
                        // A background sign-in started by login(false) shows no UI; the failure is
                        // mapped and reported at once.
                        loadFailed(connectionResultToGamingError(err));
                    }

                }

            }
        });

    }

    /**
     * Requests are told apart by their GameActivity request codes; only the successful-resolution
     * path is queued, and the other branches run on the calling thread.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == GameActivity.GAMING_CONNECTION_ERROR_RESOLUTION_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // After a successful resolution, the error is cleared and the client either
                // connects, or, if it is already connecting or connected, the load continues from
                // the stage it had reached.
                queue.execute(new Runnable() {
                    public void run() {
                        connectionError = null;
                        if (!client.isConnected() && !client.isConnecting()) {
                            Log.i(TAG, "Gaming attempting connection, because error resolution was a success.");
                            client.connect();
                        }
                        else {
                            Log.i(TAG, "Gaming not attempting connection, because the client is currently connecting/connected.");
                            loadNext();
                        }
                    }
                });
            }
            else {
                Log.i(TAG, "Gaming error resolution was not successful.");
                // Any result other than OK, including the user backing out, shows the error dialog
                // for the stored code; closing that dialog ends the load as cancelled.
                showConnectionErrorDialog(connectionError.getErrorCode());
            }
        }

        if (requestCode == GameActivity.GAMING_CONNECTION_ERROR_DIALOG_REQUEST_CODE) {
            Log.i(TAG, "Error dialog finished showing.");
        }

        if (requestCode == GameActivity.GAMING_CONNECTION_GENERIC_UI_REQUEST_CODE) {
            Log.i(TAG, "Gaming UI finished (" + Integer.toString(resultCode) + ").");
            // We look for this result code because we can do a Play Games logout from
            // inside the Play Games UI.
            if (resultCode == 10001) {
                Log.i(TAG, "Gaming user logged out from platform ui.");
                // logout queues its own task, which disconnects and clears the loaded state.
                logout();
            }
        }

    }

    /**
     * Builds the Play services error dialog for the given code on the UI thread; the close
     * handlers then return the work to the queue.
     */
    private void showConnectionErrorDialog(final int errorCode) {
        Log.i(TAG, "Showing connection error for code " + errorCode + ".");
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(errorCode, activity, GameActivity.GAMING_CONNECTION_ERROR_DIALOG_REQUEST_CODE);
                // A code with no dialog, such as a sign-in error, ends the load as if it closed.
                if (dialog == null) {
                    onConnectionErrorDialogFinished();
                    return;
                }
                // Cancel and dismiss both route to the same handler, so any way of closing the
                // dialog ends the load as user-cancelled, once.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        onConnectionErrorDialogFinished();
                    }
                });
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        onConnectionErrorDialogFinished();
                    }
                });
                dialog.show();
            }
        });
    }

    /**
     * Can be reached twice for one dialog (cancel and then dismiss) or once with no dialog at all;
     * queuing it makes the check and the clearing of connectionError happen in order.
     */
    private void onConnectionErrorDialogFinished() {

        queue.execute(new Runnable() {
            public void run() {

                // A cancel is followed by a dismiss; the error is already cleared by then.
                if (connectionError == null) {
                    return;
                }

                connectionError = null;

                // Closing the error dialog ends the load as cancelled by the user.
                loadFailed(GAMING_ERRORS_USER_CANCELLED);

                isUserInitiatedConnection = false;

            }
            });

    }

    /**
     * isUserInitiated true lets a failed sign-in be resolved through UI; false only tries a
     * sign-in without any UI.
     */
    public void login(final boolean isUserInitiated) {

        queue.execute(new Runnable() {
            public void run() {

                if (isLoading || isLoaded) {
                    // The warning does not stop the call; the load starts again from whichever
                    // stage loadNext finds missing.
                    Log.w(TAG, "Gaming cannot load while it is not unloaded.");
                }

                isLoading = true;

                // Pending is posted first, and the final result of the load arrives later through
                // the same callback.
                onLoadedCallback.postResponse(GAMING_ERRORS_PENDING_ACTION, null);

                // A false argument leaves any earlier true value unchanged.
                if (isUserInitiated) {
                    isUserInitiatedConnection = true;
                }

                loadNext();

            }
        });

    }

    public void logout() {

        queue.execute(new Runnable() {
            public void run() {

                // Nothing is done when the client is neither connected nor connecting, apart from
                // a warning.
                if (client.isConnected() || client.isConnecting()) {

                    Log.i(TAG, "Gaming logging out.");

                    // Sign-out and disconnect are wrapped separately, so a failed sign-out still
                    // leads to a disconnect.
                    try {
                        Games.signOut(client);
                    }
                    catch (Exception ex) {
                        Log.e(TAG, "Gaming error logging out: " + ex);
                    }

                    try {
                        client.disconnect();
                    }
                    catch (Exception ex) {
                        Log.e(TAG, "Gaming error disconnecting client: " + ex);
                    }

                    // The next login loads again, for whichever player signs in then.
                    isLoaded = false;
                    loadAchievementsJson = null;
                    loadLeaderboardsJson = null;

                    // The game is told that it is signed out; a later login starts again from the
                    // connect stage.
                    onLoadedCallback.postResponse(GAMING_ERRORS_NOT_LOGGED_IN, null);

                }
                else {
                    Log.w(TAG, "Gaming attempt to logout while not connected.");
                }

            }
        });

    }

    // Gets info on the local player.
    private Response<JSONObject> getLocalPlayer() {

        // Runs synchronously on the caller's thread and is only called from queued tasks. It
        // returns NOT_LOGGED_IN when the client is disconnected and NETWORK_ERROR when the
        // platform returns no player.
        if (!client.isConnected()) {
            return new Response<>(GAMING_ERRORS_NOT_LOGGED_IN, null);
        }
        else {

            Player player = Games.Players.getCurrentPlayer(client);

            if (player == null) {
                Log.e(TAG, "Gaming failed to retrieve local player.");
                return new Response<>(GAMING_ERRORS_NETWORK_ERROR, null);
            }

            Log.i(TAG, "Gaming retrieved player info for local player " + player.getPlayerId() + ".");

            // If a put throws, the partly filled object is still returned with the success code.
            JSONObject playerData = new JSONObject();
            try {
                playerData.put("playerId", player.getPlayerId());
                playerData.put("displayName", player.getDisplayName());
                playerData.put("title", player.getTitle());
            }
            catch (JSONException ex) {
                Log.e(TAG, "Gaming failed to convert player to JSON: " + ex.getMessage());
            }

            return new Response<>(GAMING_ERRORS_NONE, playerData);

        }

    }

    // Updates info on the local player.
    public void updateLocalPlayer() {

        queue.execute(new Runnable() {
            public void run() {

                // When the client is disconnected, nothing is posted to
                // onLocalPlayerUpdatedCallback; the problem is only logged.
                if (!client.isConnected()) {
                    Log.e(TAG, "Gaming cannot get local player while Google Play client is not connected.");
                }
                else {
                    Response<JSONObject> response = getLocalPlayer();
                    onLocalPlayerUpdatedCallback.postResponse(response.getCode(), response.getBody());
                }

            }
        });

    }

    // Opens the achievements UI.
    public void showAchievementsUi() {

        queue.execute(new Runnable() {
            public void run() {

                if (!client.isConnected()) {
                    Log.e(TAG, "Gaming failed to show achievements UI, because the user is not logged in.");
                }
                else {

                    // The UI is opened with the generic request code, so a sign-out made inside it
                    // reaches onActivityResult and triggers logout.
                    final Intent intent = Games.Achievements.getAchievementsIntent(client);

                    if (intent == null) {
                        Log.e(TAG, "Gaming failed to get achievements intent.");
                    }
                    else {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                activity.startActivityForResult(intent, GameActivity.GAMING_CONNECTION_GENERIC_UI_REQUEST_CODE);
                            }
                        });
                    }

                }

            }
        });

    }

    /**
     * The responder is called synchronously when the client is disconnected, and otherwise later
     * from a queued task; every caller already runs on the queue, so both paths stay on the same
     * thread.
     */
    private void getAchievements(final Responder<JSONArray> responder) {

        if (!client.isConnected()) {
            responder.onResponse(GAMING_ERRORS_NOT_LOGGED_IN, null);
        }
        else {

            Log.i(TAG, "Gaming loading achievements.");

            // Passing false as forceReload lets the platform answer from its cached data.
            PendingResult<Achievements.LoadAchievementsResult> promise = Games.Achievements.load(client, false);
            promise.setResultCallback(new ResultCallback<Achievements.LoadAchievementsResult>() {
                @Override
                public void onResult(final Achievements.LoadAchievementsResult loadResult) {
                    // The result callback moves back onto the queue, so the responder changes
                    // shared state in the same order as every other task.
                    queue.execute(new Runnable() {
                        public void run() {
                            try {

                                Status status = loadResult.getStatus();
                                if (!status.isSuccess()) {
                                    responder.onResponse(statusToGamingError(status), null);
                                    return;
                                }

                                AchievementBuffer buffer = loadResult.getAchievements();

                                JSONArray achievementsJson = new JSONArray();
                                for (int i = 0; i < buffer.getCount(); i++) {
                                    Achievement achievement = buffer.get(i);
                                    achievementsJson.put(achievementToJson(achievement));
                                }

                                responder.onResponse(GAMING_ERRORS_NONE, achievementsJson);

                            }
                            finally {
                                // Releasing in finally frees the result on every path, including
                                // the early return on failure; the fields have already been copied
                                // into JSON by then.
                                loadResult.release();
                            }
                        }
                    });
                }
            });

        }

    }

    // Loads info on the local player's achievements.
    private void loadAchievements() {

        // Second stage of the load. A successful result stores a non-null array, which may be
        // empty, so loadNext moves on; any error ends the whole load.
        getAchievements(new Responder<JSONArray>() {
            public void onResponse(int gamingError, JSONArray achievementsJson) {
                if (gamingError == GAMING_ERRORS_NONE) {
                    loadAchievementsJson = achievementsJson;
                    loadNext();
                }
                else {
                    loadFailed(gamingError);
                }
            }
        });

    }

    // Updates info on the local player's achievements.
    public void updateAchievements() {

        // Works whether or not a load is running and reports to onAchievementsUpdatedCallback. A
        // call made while a fetch is pending is dropped rather than queued, so both callers
        // receive the one result.
        queue.execute(new Runnable() {
            public void run() {
                if (!isUpdatingAchievements) {
                    isUpdatingAchievements = true;
                    getAchievements(new Responder<JSONArray>() {
                        public void onResponse(int gamingError, JSONArray achievementsJson) {
                            isUpdatingAchievements = false;
                            onAchievementsUpdatedCallback.postResponse(gamingError, achievementsJson);
                        }
                    });
                }
            }
        });

    }

    // Unlocks an achievement.
    public void unlockAchievement(final String platformId) {

        queue.execute(new Runnable() {
            public void run() {

                if (!client.isConnected()) {
                    Log.e(TAG, "Gaming failed to unlock achievement because the client is not connected.");
                }
                else {
                    // The PendingResult is not observed, so the game gets no report of success or
                    // failure; incrementAchievement and setAchievement behave the same way.
                    Games.Achievements.unlock(client, platformId);
                }

            }
        });

    }

    // Increments an achievement's unlock progress.
    public void incrementAchievement(final String platformId, final int incrementBy) {

        queue.execute(new Runnable() {
            public void run() {

                if (!client.isConnected()) {
                    Log.e(TAG, "Gaming failed to increment achievement because the client is not connected.");
                }
                else {
                    // Adds incrementBy steps to the current progress, whereas setAchievement sets
                    // an absolute step count.
                    Games.Achievements.increment(client, platformId, incrementBy);
                }

            }
        });

    }

    // Sets an achievement's unlock progress.
    public void setAchievement(final String platformId, final int progress) {

        queue.execute(new Runnable() {
            public void run() {

                if (!client.isConnected()) {
                    Log.e(TAG, "Gaming failed to set achievement because the client is not connected.");
                }
                else {
                    Games.Achievements.setSteps(client, platformId, progress);
                }

            }
        });

    }

    // Shows the platform leaderboards ui.
    public void showLeaderboardsUi() {
        // Passing null selects the screen that lists all leaderboards.
        showLeaderboardUi(null);
    }

    // Shows the platform ui for one leaderboard, or for all of them when platformId is null.
    public void showLeaderboardUi(final String platformId) {

        queue.execute(new Runnable() {
            public void run() {

                if (!client.isConnected()) {
                    Log.e(TAG, "Gaming failed to show leaderboards UI, because the user is not logged in.");
                }
                else {

                    final Intent intent;
                    // Any exception from looking up the intent is logged and ends the task without
                    // opening any UI.
                    try {
                        if (platformId == null) {
                            intent = Games.Leaderboards.getAllLeaderboardsIntent(client);
                        } else {
                            intent = Games.Leaderboards.getLeaderboardIntent(client, platformId);
                        }
                    }
                    catch (Exception ex) {
                        Log.e(TAG, "Gaming failed to get leaderboards intent: " + ex.getMessage());
                        return;
                    }

                    if (intent == null) {
                        Log.e(TAG, "Gaming got null leaderboards intent.");
                    }
                    else {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                activity.startActivityForResult(intent, GameActivity.GAMING_CONNECTION_GENERIC_UI_REQUEST_CODE);
                            }
                        });
                    }

                }

            }
        });

    }

    /**
     * Follows the same rules as getAchievements: the responder is called synchronously when
     * disconnected, the result callback moves back onto the queue, and the result is released in
     * finally.
     */
    private void getLeaderboards(final Responder<JSONArray> responder) {

        if (!client.isConnected()) {
            responder.onResponse(GAMING_ERRORS_NOT_LOGGED_IN, null);
        }
        else {

            // The metadata includes each leaderboard's variants, which carry the local player's
            // rank and score used for the standings.
            PendingResult<Leaderboards.LeaderboardMetadataResult> promise = Games.Leaderboards.loadLeaderboardMetadata(client, false);
            promise.setResultCallback(new ResultCallback<Leaderboards.LeaderboardMetadataResult>() {
                @Override
                public void onResult(final Leaderboards.LeaderboardMetadataResult leaderboardsResult) {
                    queue.execute(new Runnable() {
                        public void run() {
                            try {

                                Status status = leaderboardsResult.getStatus();
                                if (status.isSuccess()) {

                                    LeaderboardBuffer buffer = leaderboardsResult.getLeaderboards();

                                    JSONArray leaderboardsJson = new JSONArray();
                                    for (int i = 0; i < buffer.getCount(); i++) {
                                        Leaderboard leaderboard = buffer.get(i);
                                        leaderboardsJson.put(leaderboardToJson(leaderboard));
                                    }

                                    Log.i(TAG, "Gaming got info on " + leaderboardsJson.length() + " leaderboards.");
                                    responder.onResponse(GAMING_ERRORS_NONE, leaderboardsJson);

                                }
                                else {
                                    Log.e(TAG, "Gaming failed to load leaderboards (" + status.getStatusCode() + ").");
                                    responder.onResponse(statusToGamingError(status), null);
                                }

                            }
                            finally {
                                leaderboardsResult.release();
                            }
                        }
                    });
                }
            });

        }

    }

    // Loads info on the local player's leaderboards.
    private void loadLeaderboards() {

        // Third and last stage of the load; on success loadNext finds both arrays set and emits
        // the combined state.
        getLeaderboards(new Responder<JSONArray>() {
            public void onResponse(int gamingError, JSONArray leaderboardsJson) {
                if (gamingError == GAMING_ERRORS_NONE) {
                    loadLeaderboardsJson = leaderboardsJson;
                    loadNext();
                }
                else {
                    loadFailed(gamingError);
                }
            }
        });

    }

    // Updates info on the local player's leaderboards.
    public void updateLeaderboards() {

        // Uses the same drop-while-pending rule as updateAchievements, with its own flag, so an
        // achievement update and a leaderboard update can be in flight at the same time.
        queue.execute(new Runnable() {
            public void run() {
                if (!isUpdatingLeaderboards) {
                    isUpdatingLeaderboards = true;
                    getLeaderboards(new Responder<JSONArray>() {
                        public void onResponse(int gamingError, JSONArray leaderboardsJson) {
                            isUpdatingLeaderboards = false;
                            onLeaderboardsUpdatedCallback.postResponse(gamingError, leaderboardsJson);
                        }
                    });
                }
            }
        });

    }

    // Posts a score.
    public void postScore(final String platformId, final long score, final String platformTag) {

        queue.execute(new Runnable() {
            public void run() {

                if (!client.isConnected()) {
                    Log.e(TAG, "Gaming failed to post score because the client is not connected.");
                }
                else {
                    // platformTag is passed through as the score tag, and no result is reported
                    // back to the game.
                    Games.Leaderboards.submitScore(client, platformId, score, platformTag);
                }

            }
        });

    }

    /**
     * Standard achievements get currentValue 0 or 1 and targetValue 1, so the game can treat both
     * types as progress. For example, an unlocked standard achievement gives 1/1, and an
     * incremental one at 3 of 10 steps gives 3/10. iconUri is always the unlocked image URL,
     * whatever the state.
     */
    private static JSONObject achievementToJson(Achievement achievement) {

        JSONObject res = new JSONObject();

        try {
            res.put("platformId", achievement.getAchievementId());
            res.put("achievementType", toGamingAchievementType(achievement.getType()));
            res.put("name", achievement.getName());
            res.put("description", achievement.getDescription());
            res.put("iconUri", achievement.getUnlockedImageUrl());
            res.put("state", toGamingAchievementState(achievement.getState()));
            if (achievement.getType() == Achievement.TYPE_INCREMENTAL) {
                res.put("currentValue", achievement.getCurrentSteps());
                res.put("targetValue", achievement.getTotalSteps());
            }
            else {
                res.put("currentValue", achievement.getState() != Achievement.STATE_UNLOCKED ? 0 : 1);
                res.put("targetValue", 1);
            }
        }
        catch (JSONException ex) {
            Log.e(TAG, "Gaming failed to serialize achievement: " + ex.getMessage());
        }

        return res;

    }

    /**
     * Each variant with a known time span and collection becomes one standing; the others are
     * skipped. For example, a daily social variant gives timeScope 2 and playerScope 1. A
     * JSONException is swallowed, and whatever was filled so far is returned.
     */
    private static JSONObject leaderboardToJson(Leaderboard leaderboard) {

        JSONObject leaderboardJson = new JSONObject();
        try {

            leaderboardJson.put("platformId", leaderboard.getLeaderboardId());
            leaderboardJson.put("name", leaderboard.getDisplayName());
            leaderboardJson.put("order", scoreOrderToGamingScoreOrder(leaderboard.getScoreOrder()));
            leaderboardJson.put("iconUri", leaderboard.getIconImageUri());

            JSONArray standingsJson = new JSONArray();
            ArrayList<LeaderboardVariant> variants = leaderboard.getVariants();
            for (int i = 0; i < variants.size(); i++) {

                LeaderboardVariant variant = variants.get(i);
                int timeScope = timeSpanToGamingTimeScope(variant.getTimeSpan());
                int playerScope = collectionToGamingPlayerScope(variant.getCollection());

                if (timeScope == -1 || playerScope == -1) {
                    continue;
                }

                JSONObject standingJson = new JSONObject();
                standingJson.put("timeScope", timeScope);
                standingJson.put("playerScope", playerScope);
                standingJson.put("rank", variant.getPlayerRank());
                standingJson.put("score", variant.getRawPlayerScore());
                standingJson.put("scoreTag", variant.getPlayerScoreTag());
                standingsJson.put(standingJson);

            }
            leaderboardJson.put("standings", standingsJson);

        }
        catch (JSONException ignored) {
        }

        return leaderboardJson;

    }

    // Maps a leaderboard variant time span to a gaming time scope, or -1 if unknown.
    private static int timeSpanToGamingTimeScope(int timeSpan) {
        // These scope numbers are literals rather than named constants; the game must read
        // all-time as 0, weekly as 1 and daily as 2.
        switch (timeSpan) {
            case LeaderboardVariant.TIME_SPAN_DAILY: return 2;
            case LeaderboardVariant.TIME_SPAN_WEEKLY: return 1;
            case LeaderboardVariant.TIME_SPAN_ALL_TIME: return 0;
            default: return -1;
        }
    }

    // Maps a leaderboard variant collection to a gaming player scope, or -1 if unknown.
    private static int collectionToGamingPlayerScope(int collection) {
        // Public is 0 and social is 1; any other collection makes leaderboardToJson skip the
        // variant.
        switch (collection) {
            case LeaderboardVariant.COLLECTION_PUBLIC: return 0;
            case LeaderboardVariant.COLLECTION_SOCIAL: return 1;
            default: return -1;
        }
    }

    // Converts a connection result to a gaming error code.
    private static int connectionResultToGamingError(ConnectionResult err) {

        // Cases are ConnectionResult error codes.
        switch (err.getErrorCode()) {

            case ConnectionResult.SUCCESS:
                return GAMING_ERRORS_NONE;

            case 1:
            case 2:
            case 3:
            case 9:
            case 11:
            case 16:
                return GAMING_ERRORS_OUT_OF_DATE;

            case ConnectionResult.SIGN_IN_REQUIRED:
                return GAMING_ERRORS_NOT_LOGGED_IN;

            case 5:
            case 7:
            case 14:
                return GAMING_ERRORS_NETWORK_ERROR;

            case 13:
                return GAMING_ERRORS_USER_CANCELLED;

            default:
                return GAMING_ERRORS_INTERNAL_ERROR;

        }

    }

    // Converts a status to a gaming error code.
    private static int statusToGamingError(Status status) {

        // Cases are Play Games status codes.
        switch (status.getStatusCode()) {

            case 0:
            case 3003:
                return GAMING_ERRORS_NONE;

            case 2:
            case 4:
                return GAMING_ERRORS_NETWORK_ERROR;

            case 3:
            case 5:
                return GAMING_ERRORS_CACHED;

            case 7:
                return GAMING_ERRORS_OUT_OF_DATE;

            case 3001:
            case 3002:
                return GAMING_ERRORS_NOT_FOUND;

            default:
                return GAMING_ERRORS_INTERNAL_ERROR;

        }

    }

    // Converts an achievement type to a gaming achievement type.
    private static int toGamingAchievementType(int achievementType) {

        // default is grouped with the standard case, so an unknown type is reported as standard.
        switch (achievementType) {

            case Achievement.TYPE_STANDARD:
            default:
                return GAMING_ACHIEVEMENT_TYPE_STANDARD;

            case Achievement.TYPE_INCREMENTAL:
                return GAMING_ACHIEVEMENT_TYPE_INCREMENTAL;

        }

    }

    // Converts an achievement state to a gaming achievement state.
    private static int toGamingAchievementState(int achievementState) {

        // default is grouped with hidden, so an unknown state is reported as hidden.
        switch (achievementState) {

            case Achievement.STATE_HIDDEN:
            default:
                return GAMING_ACHIEVEMENT_STATE_HIDDEN;

            case Achievement.STATE_REVEALED:
                return GAMING_ACHIEVEMENT_STATE_REVEALED;

            case Achievement.STATE_UNLOCKED:
                return GAMING_ACHIEVEMENT_STATE_UNLOCKED;

        }

    }

    // Converts a leaderboard score order to a gaming score order.
    private static int scoreOrderToGamingScoreOrder(int scoreOrder) {

        // Every value other than smaller-is-better, including unknown ones, is reported as
        // larger-is-better.
        switch (scoreOrder) {

            case Leaderboard.SCORE_ORDER_SMALLER_IS_BETTER:
                return GAMING_SCORE_ORDERS_SMALLER_IS_BETTER;

            default:
                return GAMING_SCORE_ORDERS_LARGER_IS_BETTER;

        }

    }

    /**
     * Result callback for getAchievements and getLeaderboards; the response is null whenever
     * gamingError is not GAMING_ERRORS_NONE.
     */
    public abstract class Responder<T> {
        public abstract void onResponse(int gamingError, T response);
    }

}
