/*
 * Base activity that binds to PlugService on creation, listens for its connection broadcasts, and
 * drops both on destroy. Once the bound service initializes, control passes to the subclass
 * through serviceIsActive; if initialization fails the activity finishes. A static count of
 * resumed instances, shared by every subclass, lets onPause disconnect the plug only when none of
 * these activities is in the foreground after a short delay and keep-alive is off. It also has
 * progress bar show and hide helpers that find the bar lazily and change it on the UI thread.
 */
package soda.com.sodasipo;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;

import me.zhanghai.android.materialprogressbar.MaterialProgressBar;

/**
 * Base class for activities that communicate with PlugService
 */
public abstract class PlugServiceActivity extends AppCompatActivity {

    private static final String TAG = PlugServiceActivity.class.getSimpleName();
    /**
     * Static and shared by all subclasses; while true, the delayed pause check never disconnects.
     */
    private static boolean isKeepAlive = false;
    /**
     * Raised in onResume and lowered in onPause of any subclass; zero means none is in the
     * foreground.
     */
    private static int resumedInstances = 0;
    /**
     * Null until the service connects and again after disconnect or destroy; fragments read it
     * directly, so they must check for null.
     */
    protected PlugService mBluetoothLeService;
    MaterialProgressBar progressBar = null;
    private final ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mBluetoothLeService = ((PlugService.LocalBinder) service).getService();
            // If the service cannot initialize, the activity is finished and the service not used.
            if (!mBluetoothLeService.initialize()) {
                finish();
                return;
            }
            serviceIsActive();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mBluetoothLeService = null;
        }
    };
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // These connection states are received but need no action here; only a disconnect by
            // the plug finishes the activity.
            if ((PlugService.ACTION_GATT_CONNECTED.equals(action))
                    || PlugService.ACTION_GATT_DISCONNECTED.equals(action)
                    || PlugService.ACTION_GATT_LOGIN_SUCCESS.equals(action)
                    || PlugService.ACTION_GATT_LOGIN_FAILED.equals(action)) {
            } else if (PlugService.ACTION_GATT_DISCONNECTED_BY_SIPO.equals(action)) {
                finish();
            }
        }
    };

    private Handler pauseHandler = new Handler();

    abstract void serviceIsActive();

    /**
     * Caches the bar once found; if the layout has no view of that type the field stays null, the
     * lookup is repeated on the next call, and show and hide do nothing.
     */
    private void initProgressBar() {
        if (progressBar == null) {
            View view = findViewById(R.id.progressBar);
            if (view instanceof MaterialProgressBar) {
                progressBar = (MaterialProgressBar) view;
            }
        }
    }

    public void showProgress() {
        initProgressBar();
        if (progressBar != null) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setShowTrack(true);
                    progressBar.setUseIntrinsicPadding(true);
                    progressBar.setVisibility(View.VISIBLE);
                }
            });
        }

    }

    public void hideProgress() {
        initProgressBar();
        if (progressBar != null) {
            this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                }

            });
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // BIND_AUTO_CREATE creates the service if needed; both the binding and the receiver
        // registered here are released in onDestroy.
        Intent gattServiceIntent = new Intent(this, PlugService.class);
        bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
    }

    /**
     * Lists every action the receiver is given, including the four it ignores.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(PlugService.ACTION_GATT_CONNECTED);
        intentFilter.addAction(PlugService.ACTION_GATT_DISCONNECTED);
        intentFilter.addAction(PlugService.ACTION_GATT_LOGIN_SUCCESS);
        intentFilter.addAction(PlugService.ACTION_GATT_LOGIN_FAILED);
        intentFilter.addAction(PlugService.ACTION_GATT_DISCONNECTED_BY_SIPO);
        return intentFilter;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Close connection
        unbindService(mServiceConnection);

        // unregister Reciever
        unregisterReceiver(mGattUpdateReceiver);

        mBluetoothLeService = null;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button finishes this activity, and the call still falls through to the
        // superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation behaves like pressing back.
        onBackPressed();
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Must pair with the decrement in onPause so the count returns to zero when all of these
        // activities are paused.
        PlugServiceActivity.incResumedInstances();
    }

    /**
     * Static, so the setting applies to every activity of this family until it is changed again.
     */
    public static void setKeepConnectionAlive(boolean keepAlive) {
        isKeepAlive = keepAlive;
    }


    @Override
    protected void onPause() {
        super.onPause();
        PlugServiceActivity.decResumedInstances();

        // The 1000 ms delay lets the next activity's onResume raise the count first. For example,
        // A pauses (1 becomes 0) and B resumes (0 becomes 1). When the check runs the count is 1,
        // so nothing disconnects. It disconnects only if the count is still 0 and keep-alive is
        // off.
        // Taken now: onDestroy clears mBluetoothLeService before the check runs on a finish.
        final PlugService service = mBluetoothLeService;
        pauseHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (PlugServiceActivity.getResumedInstances() == 0) {
                    if (service != null && !isKeepAlive) {
                        service.announceAndDisconnect();
                    }
                }
            }
        }, 1000);
    }

    /*
     * Return the number of resumed instances
     */
    public static int getResumedInstances() {
        return resumedInstances;
    }

    /*
     * Increment the number of resumed instances
     */
    public static void incResumedInstances() {
        ++resumedInstances;
    }

    /*
     * Decrement the number of resumed instances
     */
    public static void decResumedInstances() {
        --resumedInstances;
    }
}
