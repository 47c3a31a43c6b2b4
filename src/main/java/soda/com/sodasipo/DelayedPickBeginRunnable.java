/*
 * Waits 500 milliseconds on a new Handler, then runs PickBeginRunnable to open the begin picker of
 * the listener's fragment.
 */
package soda.com.sodasipo;

import android.os.Handler;

class DelayedPickBeginRunnable implements Runnable {

    final PickEndClickListener listener;

    DelayedPickBeginRunnable(PickEndClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        new Handler().postDelayed(
                new PickBeginRunnable(this)
                , 500);
    }
}
