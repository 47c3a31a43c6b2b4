/*
 * Reads a device description from a QR code with the camera, or from a manual entry dialog, and
 * hands the resulting PhysicalDevice to a delegate. On view creation it asks for the camera
 * permission. Once that is granted, a ZBarScannerView is put into cam_container and started, and
 * onResume and onPause restart and stop it, guarded by didInitScan. Scanned text goes through
 * checkScanResult, which also notifies the delegate; the manual dialog builds the device straight
 * from its two fields. The host activity has to forward onRequestPermissionsResult here so the
 * permission manager can finish its request.
 */
package soda.com.sodasipo;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import me.dm7.barcodescanner.core.CameraPreview;
import me.dm7.barcodescanner.zbar.BarcodeFormat;
import me.dm7.barcodescanner.zbar.Result;
import me.dm7.barcodescanner.zbar.ZBarScannerView;
import me.raltalor.android.PermissionManager;

import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;
import net.sourceforge.zbar.SymbolSet;

import soda.com.sodasipo.Model.PhysicalDevice;

public class CodeScannerFragment extends Fragment {

    public interface CodeScannerFragmentListener {
        void codeScannerGotResult(PhysicalDevice physicalDevice);
    }

    private Camera mCamera;
    private CameraPreview mPreview;
    private Handler autoFocusHandler;
    private ZBarScannerView mScannerView;
    /**
     * previewing and barcodeScanned record scan state; accepting a code clears previewing, which
     * also ends the auto-focus loop.
     */
    private boolean barcodeScanned = false;
    private boolean previewing = true;
    private CodeScannerFragmentListener delegate;
    /**
     * True while the scanner view's camera is running for the current resume; onPause resets it.
     */
    private Boolean didInitScan = false;

    private ImageScanner scanner;

    public CodeScannerFragmentListener getDelegate() {
        return delegate;
    }
    PermissionManager permissionManager;

    public void setDelegate(CodeScannerFragmentListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_code_scanner_zbar, container, false);

        permissionManager = PermissionManager.newInstance(getActivity());
        final List<String> permissions = new ArrayList<String>();
        permissions.add(Manifest.permission.CAMERA);
        // Only CAMERA is requested here; any permission other than location or camera gets an
        // empty reason string.
        permissionManager.requestPermissions(permissions, new PermissionManager.PermissionManagerCallback() {
            @Override
            public String reasonForPermission(String permission) {
                if (permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                    return getString(R.string.permission_request_location);
                } else if (permission.equals(Manifest.permission.CAMERA)) {
                    return getString(R.string.permission_request_camera_without_bluetooth);
                }
                return "";
            }

            @Override
            public void onResult(List<String> permissionsGranted, List<String> permissionsNotGranted) {
                // List.equals compares elements in order, so with this single-item request it
                // holds only when CAMERA was granted; otherwise the host activity is finished.
                if (permissionsGranted.equals(permissions)) {
                    initControls(rootView);
                } else {
                    getActivity().finish();
                }
            }
        });

        Button enterManual = rootView.findViewById(R.id.button0);

        enterManual.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                LayoutInflater inflater = getActivity().getLayoutInflater();

                final View dialogView = inflater.inflate(R.layout.dialog_code_scanner_manual, null);
                final EditText editTextMac = dialogView.findViewById(R.id.editText_manual_mac);

                // Add action buttons
                builder.setView(dialogView)
                        .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // The key field is found through the dialog, while the MAC field
                                // comes from the captured dialogView; both belong to the same
                                // inflated layout.
                                EditText editTextKey = ((Dialog) dialog).findViewById(R.id.editText_manual_key);
                                String mac = editTextMac.getText().toString();
                                String key = editTextKey.getText().toString();

                                // Normalises the typed MAC, e.g. "aa bb:cc" becomes "AABB:CC". The
                                // key is passed exactly as typed, and both name fields are null.
                                mac = mac.toUpperCase().replace(" ", "");

                                if (delegate != null) {
                                    delegate.codeScannerGotResult(new PhysicalDevice(null, null, mac, key));
                                }
                            }
                        })
                        .setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                builder.create().show();
            }
        });

        return rootView;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // permissionManager is assigned in onCreateView, so this relies on the view having been
        // created before results arrive.
        permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void initControls(final View rootView) {
        // Runs on the UI thread because it adds a view. mScannerView must exist before initScan,
        // which returns early while it is null.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                FrameLayout preview = rootView.findViewById(R.id.cam_container);

                mScannerView = new ZBarScannerView(getContext());    // Programmatically initialize the scanner view
                preview.addView(mScannerView);       // Add the scanner view to the preview container
                initScan();
            }
        });
    }

    private void initScan() {
        // Called from both initControls and onResume, and the flag makes the camera start only
        // once per resume; onPause stops it and clears the flag. Before permission is granted
        // mScannerView is null, so onResume does nothing here.
        if (mScannerView == null || didInitScan) {
            return;
        } else {
            didInitScan = true;
        }

        List<BarcodeFormat> formats = new ArrayList<>();
        formats.add(BarcodeFormat.QRCODE);
        mScannerView.setFormats(formats);

        // A valid result leaves the preview paused, so scanning stops after the first accepted
        // code. Anything else resumes the preview to wait for another code.
        mScannerView.setResultHandler(new ZBarScannerView.ResultHandler() {
            @Override
            public void handleResult(Result result) {
                if (checkScanResult(result.getContents()) == true) {
                    previewing = false;
                    barcodeScanned = true;
                } else {
                    mScannerView.resumeCameraPreview(this);
                }
            }
        });

        mScannerView.startCamera();
    }

    @Override
    public void onResume() {
        super.onResume();
        initScan();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mScannerView != null) {
            mScannerView.stopCamera();
        }
        // Clearing the flag lets the next onResume start the camera again.
        didInitScan = false;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseCamera();              // release the camera immediately
    }

    /**
     * Opens camera 0 through the legacy Camera API and returns null when it cannot be opened.
     */
    public static Camera getCameraInstance() {
        Camera c = null;
        try {
            c = Camera.open(0); // attempt to get a Camera instance
        } catch (Exception e) {
            // Camera is not available (in use or does not exist)
        }
        return c; // returns null if camera is unavailable
    }

    private void releaseCamera() {
        if (mCamera != null) {
            previewing = false;
            // The preview callback is removed before release so no further frames reach previewCb.
            mCamera.setPreviewCallback(null);
            mCamera.release();        // release the camera for other applications
            mCamera = null;
        }
        if (mScannerView != null) {
            mScannerView.stopCamera();
        }
    }

    /**
     * Works with autoFocusCB as a loop: an autoFocus finishes, the callback posts this runnable
     * one second later, and it starts another autoFocus, until previewing turns false.
     */
    private Runnable doAutoFocus = new Runnable() {
        public void run() {
            if (previewing) {
                mCamera.autoFocus(autoFocusCB);
            }
        }
    };

    /**
     * Wraps each raw preview frame as a Y800 image of the current preview size and scans it.
     * Because of the break, only the first decoded symbol is checked; an accepted one stops the
     * preview and detaches this callback.
     */
    Camera.PreviewCallback previewCb = new Camera.PreviewCallback() {
        public void onPreviewFrame(byte[] data, Camera camera) {
            Camera.Parameters parameters = camera.getParameters();
            Camera.Size size = parameters.getPreviewSize();

            Image barcode = new Image(size.width, size.height, "Y800");
            barcode.setData(data);

            int result = scanner.scanImage(barcode);

            if (result != 0) {
                SymbolSet syms = scanner.getResults();
                for (Symbol sym : syms) {
                    Log.i("<<<<<<Asset Code>>>>> ", "<<<<Bar Code>>> scanned");
                    String scanResult = sym.getData().trim();

                    if (checkScanResult(scanResult) == true) {
                        mCamera.setPreviewCallback(null);
                        mCamera.stopPreview();
                        previewing = false;
                        barcodeScanned = true;
                    }
                    break;
                }
            }
        }
    };

    // Mimic continuous auto-focusing
    Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
        public void onAutoFocus(boolean success, Camera camera) {
            autoFocusHandler.postDelayed(doAutoFocus, 1000);
        }
    };

    /**
     * Accepts text with exactly four '|'-separated fields and ignores the first. It passes the
     * second field as both name arguments, with the MAC and key, to the delegate, then returns
     * true. For "x|Plug|AA:BB|k1" the name is "Plug", the MAC "AA:BB" and the key "k1".
     * "x|Plug|AA:BB|" yields only three parts, because split drops trailing empty strings, so it
     * is rejected.
     */
    private Boolean checkScanResult(String result) {
        Boolean ret = false;

        String[] results = result.split("\\|");
        if (results.length == 4) {
            String name = results[1];
            String mac = results[2];
            String key = results[3];

            if (delegate != null) {
                delegate.codeScannerGotResult(new PhysicalDevice(name, name, mac, key));
            }

            ret = true;
        }
        return ret;
    }
}
