/*
 * Click handler holding a LogFragment; each click opens that fragment's end-index picker, as set
 * on the end button.
 */
package soda.com.sodasipo;

import android.view.View;

class PickEndClickListener implements View.OnClickListener {

    final LogFragment fragment;
    PickEndClickListener(LogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        fragment.pickEnd();
    }
}
