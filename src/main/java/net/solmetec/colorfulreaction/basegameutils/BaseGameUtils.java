package net.solmetec.colorfulreaction.basegameutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.IntentSender;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Helpers for the Play Games sign-in flow: resolving a failed connection and telling the player
 * when sign-in did not work.
 */
public class BaseGameUtils {

    /**
     * Starts the result's resolution for requestCode and returns true while it is in progress.
     * If it can't be started, the client connects again for a new result; with no resolution the
     * error text is shown. Both return false.
     */
    public static boolean resolveConnectionFailure(Activity activity, GoogleApiClient client, ConnectionResult result, int requestCode, String errorText) {
        if (result.hasResolution()) {
            try {
                result.startResolutionForResult(activity, requestCode);
                return true;
            } catch (IntentSender.SendIntentException e) {
                client.connect();
                return false;
            }
        }

        showAlert(activity, errorText);
        return false;
    }

    /**
     * Shows the error string for a sign-in result that was not RESULT_OK.
     */
    public static void showActivityResultError(Activity activity, int requestCode, int resultCode, int errorDescription) {
        showAlert(activity, activity.getString(errorDescription));
    }

    private static void showAlert(Activity activity, String message) {
        new AlertDialog.Builder(activity).setMessage(message).setNeutralButton(android.R.string.ok, null).show();
    }
}
