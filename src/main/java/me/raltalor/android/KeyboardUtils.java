/*
 * Watches the activity's content view on each layout pass and tells a listener whether the soft
 * keyboard appears open. Each addKeyboardToggleListener call builds an instance that registers
 * itself on the view tree and is held in a static list. removeAllKeyboardToggleListeners
 * unregisters every held instance and empties the list, so the instances and their views stay
 * referenced until then.
 */
package me.raltalor.android;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.List;

/**
 * Reports the soft keyboard as visible while the visible part of the window is more than 200dp
 * shorter than the window. Listeners are called on every layout pass.
 */
public class KeyboardUtils implements ViewTreeObserver.OnGlobalLayoutListener {

    public interface SoftKeyboardToggleListener {
        void onToggleSoftKeyboard(boolean isVisible);
    }

    private static final List<KeyboardUtils> instances = new ArrayList<>();

    private final View rootView;
    private final SoftKeyboardToggleListener listener;

    private KeyboardUtils(Activity activity, SoftKeyboardToggleListener listener) {
        this.rootView = activity.findViewById(android.R.id.content);
        this.listener = listener;
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @Override
    public void onGlobalLayout() {
        Rect visible = new Rect();
        rootView.getWindowVisibleDisplayFrame(visible);
        // These are the pixels of the window hidden below the visible frame, and dividing by
        // density turns them into dp. For example, 820 px at density 3 is about 273 dp, which is
        // over 200, so the keyboard is reported as visible.
        int hidden = rootView.getRootView().getHeight() - visible.height();
        listener.onToggleSoftKeyboard(hidden / rootView.getResources().getDisplayMetrics().density > 200);
    }

    public static void addKeyboardToggleListener(Activity activity, SoftKeyboardToggleListener listener) {
        instances.add(new KeyboardUtils(activity, listener));
    }

    public static void removeAllKeyboardToggleListeners() {
        for (KeyboardUtils instance : instances) {
            instance.rootView.getViewTreeObserver().removeOnGlobalLayoutListener(instance);
        }
        instances.clear();
    }
}
