/*
 * Builds a single-choice dialog of the device's cameras, labeled front or back with a number
 * starting at 1. The chosen index is kept in cameraId as the user taps, and it is handed to the
 * listener only when OK is pressed. newInstance sets the listener and the starting index as plain
 * fields.
 */
package soda.com.sodasipo;

import android.app.Dialog;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

/**
 * Lists the device's cameras with the current one checked (-1: the first back camera) and
 * reports the chosen one on OK.
 */
public class CameraSelectorDialogFragment extends DialogFragment {

    public interface CameraSelectorDialogListener {
        void onCameraSelected(int cameraId);
    }

    private CameraSelectorDialogListener listener;
    private int cameraId;

    public static CameraSelectorDialogFragment newInstance(CameraSelectorDialogListener listener, int cameraId) {
        CameraSelectorDialogFragment fragment = new CameraSelectorDialogFragment();
        fragment.listener = listener;
        fragment.cameraId = cameraId;
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int numberOfCameras = Camera.getNumberOfCameras();
        String[] cameraNames = new String[numberOfCameras];
        for (int i = 0; i < numberOfCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);
            boolean front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
            // Labels count from 1 while ids count from 0, so camera 0 facing back is shown with
            // the number 1.
            cameraNames[i] = getString(front ? R.string.label_camera_front : R.string.label_camera_back, i + 1);
            // Only the first camera that does not face front replaces -1. If every camera faces
            // front, the id stays -1 and no item is checked.
            if (cameraId == -1 && !front) {
                cameraId = i;
            }
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.label_select_camera)
                .setSingleChoiceItems(cameraNames, cameraId, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Tapping a row only updates the field; Cancel, or dismissing the dialog,
                        // leaves the listener uncalled.
                        cameraId = which;
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onCameraSelected(cameraId);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
