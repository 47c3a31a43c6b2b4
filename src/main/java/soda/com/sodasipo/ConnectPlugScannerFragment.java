/*
 * Shows a camera preview that decodes only QR codes, plus a dialog for typing a plug's address and
 * key; either path passes a PhysicalDevice to the delegate. The camera permission is asked for in
 * onCreateView, and only a grant leads initControls to build the scanner view and call initScan,
 * while a refusal finishes the activity. mScannerView and didInitScan are shared by initControls,
 * initScan, onResume and onPause, so the scanner is set up and its camera started once per resume
 * and stopped on pause. The chosen camera id survives recreation through onSaveInstanceState and
 * can be changed with a camera selector dialog.
 */
package soda.com.sodasipo;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.core.IViewFinder;
import me.dm7.barcodescanner.core.ViewFinderView;
import me.dm7.barcodescanner.zxing.ZXingScannerView;
import me.raltalor.android.PermissionManager;

import soda.com.sodasipo.Model.PhysicalDevice;

/**
 * Gets a plug's name, address and key, either by scanning a QR code or from a manual-entry
 * dialog. Each result is passed to the delegate as a PhysicalDevice.
 */
public class ConnectPlugScannerFragment extends Fragment {
    // interfaces
    public interface CodeScannerFragmentListener {
        public void codeScannerGotResult(PhysicalDevice physicalDevice);
    }
    /**
     * May be null; both result paths check it, and a result with no delegate is not passed on.
     */
    private CodeScannerFragmentListener delegate;


    private ZXingScannerView mScannerView;
    private static final String CAMERA_ID = "CAMERA_ID";
    /**
     * -1 means no camera has been picked; it is passed unchanged to startCamera.
     */
    private int mCameraId = -1;
    /**
     * True from the moment initScan configures the scanner until onPause resets it.
     */
    private   Boolean             didInitScan = false;
    PermissionManager permissionManager;

    public void setDelegate(CodeScannerFragmentListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView = inflater.inflate(
                R.layout.fragment_code_scanner, container, false);

        // Restores the camera picked before recreation; a fresh start goes back to -1.
        if(savedInstanceState != null) {
            mCameraId = savedInstanceState.getInt(CAMERA_ID, -1);
        } else {
            mCameraId = -1;
        }
        Button camera_button = rootView.findViewById(R.id.camera_button);
        camera_button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                DialogFragment cFragment = CameraSelectorDialogFragment.newInstance(new CameraSelectorDialogFragment.CameraSelectorDialogListener() {
                    @Override
                    public void onCameraSelected(int cameraId) {
                        mCameraId = cameraId;
                        // Restarts the camera with the chosen id at once, and mCameraId keeps it
                        // for later initScan calls and for saved state.
                        mScannerView.startCamera(mCameraId);
                        mScannerView.setFlash(false);
                        mScannerView.setAutoFocus(true);
                    }
                }, mCameraId);
                cFragment.show(getActivity().getSupportFragmentManager(), "camera_selector");
            }
        });

        permissionManager = PermissionManager.newInstance(this.getActivity());
        final List<String> permissions = new ArrayList<String>();
        permissions.add(Manifest.permission.CAMERA);
        this.permissionManager.requestPermissions(permissions, new PermissionManager.PermissionManagerCallback() {
            @Override
            public void onResult(List<String> permissionsGranted, List<String> permissionsDeclined) {
                // The list holds one permission, so this holds only when the camera permission is
                // granted.
                if (permissionsGranted.equals(permissions)) {
                    // mScannerView stays null until this point, so an earlier initScan from
                    // onResume does nothing.
                    initControls(rootView);
                } else {
                    getActivity().finish();
                }
            }

            @Override
            public String reasonForPermission(String permission) {
                // The camera entry is the one that applies here, since only CAMERA is requested.
                return permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION)
                        ? getString(R.string.reason_ACCESS_COARSE_LOCATION)
                        : (permission.equals(Manifest.permission.CAMERA)
                        ? getString(R.string.reason_CAMERA)
                        : "" );
            }
        });

        Button enterManual = rootView.findViewById(R.id.button_enter_manual);
        enterManual.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                LayoutInflater inflater = getActivity().getLayoutInflater();
                // Inflated with no parent, because the dialog supplies the container through
                // setView.
                final View dialogView = inflater.inflate(R.layout.dialog_plug_manual, null);
                final EditText editTextMac = dialogView.findViewById(R.id.manual_plug_mac);
                builder.setView(dialogView)
                        // Add action buttons
                        .setPositiveButton(R.string.scan_add_plug_button_positiv, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The key field is looked up through the dialog when the button is
                                // clicked, and the address field comes from the captured
                                // dialogView; both are in the same layout.
                                EditText editTextKey = ((Dialog) dialog).findViewById(R.id.manual_plug_key);
                                String mac = editTextMac.getText().toString();
                                String key = editTextKey.getText().toString();
                                
                                // Only the address is normalised: " aa:bb " becomes "AA:BB" after
                                // upper-casing and removing spaces, and the key is kept as typed.
                                mac = mac.toUpperCase();
                                mac = mac.replace(" ", "");
                                
                                if(delegate != null) {
                                    // Manual entry gives no name, so both name fields are null,
                                    // and empty text is passed on unchecked.
                                    delegate.codeScannerGotResult(new PhysicalDevice(null, null, mac, key));
                                }
                            }
                        })
                        .setNegativeButton(R.string.scan_add_plug_button_negativ, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });

                // Build dialog
                builder.create().show();
            }
        });


        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        this.permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void initControls(final View rootView) {

        // Building the view on the UI thread keeps view changes there wherever onResult is called
        // from.
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                FrameLayout preview = rootView.findViewById(R.id.cameraPreview);
                // The anonymous subclass only replaces the viewfinder overlay with
                // CustomViewFinderView.
                mScannerView = new ZXingScannerView(getActivity()) {
                    @Override
                    protected IViewFinder createViewFinderView(Context context) {
                        return new CustomViewFinderView(context);
                    }
                };

                preview.addView(mScannerView);
                // Covers the case where onResume ran before the scanner view existed.
                initScan();
            }
        });
    }

    /**
     * Both onResume and initControls call this method. The flag ensures the formats, result
     * handler and camera start are applied once per resume, by whichever call finds mScannerView
     * already created; onPause stops the camera and clears it.
     */
    private void initScan() {
        if (mScannerView != null && !didInitScan) {
            didInitScan = true;
            ArrayList<BarcodeFormat> allFormats = new ArrayList<BarcodeFormat>();
            allFormats.add(BarcodeFormat.QR_CODE);
            mScannerView.setFormats(allFormats); // Set the scanner to use only qr codes
            mScannerView.setResultHandler(new ZXingScannerView.ResultHandler() {
                @Override
                public void handleResult(Result rawResult) {
                    // Only rejected text resumes the preview with this same handler; after an
                    // accepted code it is not resumed here.
                    if(!ConnectPlugScannerFragment.this.checkScanResult(rawResult.getText())) {
                        // Not a plug code, keep scanning
                        mScannerView.resumeCameraPreview(this);
                    }
                }
            });
            // Opens the camera stored in mCameraId, which is -1 unless one was selected or
            // restored.
            mScannerView.startCamera(mCameraId);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        initScan();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scanner view exists only after the camera permission was granted.
        if (mScannerView != null) {
            mScannerView.stopCamera();
        }
        // Resetting the flag lets the next onResume configure the scanner and start the camera
        // again.
        didInitScan = false;
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(CAMERA_ID, mCameraId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Splits on '|' or '+', and the result must have exactly four fields. Field 0 is ignored,
     * field 1 is used as both name and device name, field 2 is the address and field 3 is the
     * key. For example, "X|net|AA:BB|k" gives ["X","net","AA:BB","k"]. String.split drops trailing
     * empty fields, so "X|net|AA:BB|" yields three parts and is rejected.
     */
    private Boolean checkScanResult(String result) {
        Boolean didfindResult = false;

        // The regex matches a literal '|' or a literal '+', so mixed separators also work:
        // "X+net|AA:BB+k" splits into four fields.
        String resultArray[] = result.split("\\||\\+");

        if(resultArray.length == 4) {
            String name = resultArray[1];
            String mac = resultArray[2];
            String key = resultArray[3];
            // The code counts as found even with no delegate, so the handler still does not resume
            // the preview.
            didfindResult = true;
            if(delegate != null) {
                delegate.codeScannerGotResult(new PhysicalDevice(name, name, mac, key));
            }
        }

        return didfindResult;
    }

    private static class CustomViewFinderView extends ViewFinderView {
        CustomViewFinderView(Context context) {
            super(context);
        }

        /**
         * Drawing nothing leaves the preview with no frame or mask over it.
         */
        @Override
        public void onDraw(Canvas canvas) {
        }

        private void drawTradeMark(Canvas canvas) {

        }
    }
}
