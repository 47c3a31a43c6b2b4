/*
 * Small view helpers: a two-button dialog that routes to YesNoDialogCallbacks, hiding a TextView
 * that has no text, and setting a view's margins in place.
 */
package me.raltalor.android;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import soda.com.sodasipo.R;

public class ViewExtension {

    public interface YesNoDialogCallbacks {
        void onYes();
        void onNo();
    }

    /**
     * Dismissing the dialog without pressing a button, for example with back, calls neither
     * callback; callbacks must not be null once a button is pressed.
     */
    public static void showYesNoDialog(Context context, String title, String message, final YesNoDialogCallbacks callbacks) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callbacks.onYes();
                    }
                })
                .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        callbacks.onNo();
                    }
                })
                .show();
    }

    public static void removeTextViewWhenEmpty(TextView textView) {
        // Only hides the view: a TextView that gets text later stays GONE until its visibility is
        // set again elsewhere.
        if (textView.getText().length() == 0) {
            textView.setVisibility(View.GONE);
        }
    }

    /**
     * The view must sit in a parent whose layout params carry margins.
     */
    public static void setMargins(View view, int left, int top, int right, int bottom) {
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.setMargins(left, top, right, bottom);
        // The params object is changed in place, so a layout pass is requested for the new margins
        // to show. A parent without margin params makes the cast throw ClassCastException.
        view.requestLayout();
    }
}
