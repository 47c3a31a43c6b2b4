/*
 * When run, reaches through the delayed runnable's listener to its LogFragment and opens the
 * begin-index picker.
 */
package soda.com.sodasipo;

class PickBeginRunnable implements Runnable {

    final DelayedPickBeginRunnable delayed;

    PickBeginRunnable(DelayedPickBeginRunnable delayed) {
        this.delayed = delayed;
    }

    @Override
    public void run() {
        delayed.listener.fragment.pickBegin();
    }
}
