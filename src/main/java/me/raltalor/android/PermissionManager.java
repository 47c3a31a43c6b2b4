/*
 * Checks a list of runtime permissions, shows one combined rationale dialog when any permission
 * needs one, requests the missing permissions, and reports granted and declined lists to a
 * callback. requestPermissions stores the list and the callback in fields that
 * onRequestPermissionsResult reads later, so the host activity must pass its permission results to
 * this manager for the callback to run. After a result from the system is handled, the callback is
 * dropped.
 */
package me.raltalor.android;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PermissionManager {

    public interface PermissionManagerCallback {
        void onResult(List<String> permissionsGranted, List<String> permissionsDeclined);
        String reasonForPermission(String permission);
    }

    // Each manager asks with a request code of its own, so it answers only its own request.
    private static int nextRequestCode = 0x4D00;

    private final Activity activity;
    /**
     * Taken from the static counter at construction and masked to 16 bits, so the first manager
     * gets 0x4D00 and the next one gets 0x4D01.
     */
    private final int requestCode = nextRequestCode++ & 0xffff;
    /**
     * Holds the full list from the last requestPermissions call; the result is reported for all of
     * it, not only for the permissions that were asked.
     */
    private List<String> permissions;
    private PermissionManagerCallback callback;

    private PermissionManager(Activity activity) {
        this.activity = activity;
    }

    public static PermissionManager newInstance(Activity activity) {
        return new PermissionManager(activity);
    }

    /**
     * Answers at once when all permissions are granted. Otherwise the reasons of the permissions
     * that need a rationale are shown first, then the missing ones are requested.
     */
    public void requestPermissions(List<String> permissions, PermissionManagerCallback callback) {
        this.permissions = permissions;
        this.callback = callback;
        final List<String> missing = new ArrayList<>();
        String reasons = "";
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    // Joins the reasons with line breaks, and trim drops the leading break on the
                    // first reason, so reasons A and B become A, a line break, then B. A blank
                    // reason leaves the text unchanged.
                    reasons = (reasons + "\n" + callback.reasonForPermission(permission)).trim();
                }
            }
        }
        if (missing.isEmpty()) {
            // Passes a copy, so the callback cannot change the stored list through its result.
            callback.onResult(new ArrayList<>(permissions), new ArrayList<String>());
        } else if (reasons.isEmpty()) {
            // With no reason text to show, the system request comes at once.
            ask(missing);
        } else {
            // The dialog is not cancelable, so the only way out is OK, which always leads to the
            // request.
            new AlertDialog.Builder(activity)
                    .setMessage(reasons)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            ask(missing);
                        }
                    })
                    .show();
        }
    }

    private void ask(List<String> missing) {
        ActivityCompat.requestPermissions(activity, missing.toArray(new String[missing.size()]), requestCode);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Ignores answers that carry another manager's code, and answers that arrive while no
        // callback is waiting.
        if (requestCode != this.requestCode || callback == null) {
            return;
        }
        List<String> answered = Arrays.asList(permissions);
        List<String> granted = new ArrayList<>();
        List<String> declined = new ArrayList<>();
        // Each stored permission is looked up in the answer by name, so the order of the answer
        // does not matter.
        for (String permission : this.permissions) {
            int i = answered.indexOf(permission);
            // Permissions not in the answer were granted before the request.
            boolean isGranted = i >= 0 ? grantResults[i] == PackageManager.PERMISSION_GRANTED
                    : ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
            (isGranted ? granted : declined).add(permission);
        }
        PermissionManagerCallback c = callback;
        // The field is cleared before the call, so a repeated delivery is ignored. A callback that
        // calls requestPermissions again keeps the new callback it sets.
        callback = null;
        c.onResult(granted, declined);
    }
}
