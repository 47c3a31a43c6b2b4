/*
 * Helpers for an AppCompatActivity: showing a fragment in a container (by class or by instance),
 * installing a toolbar as the action bar with back navigation, and starting another activity. The
 * fragment helpers tag each fragment with its class name. A fragment added by instance can
 * therefore later be found by the class-based overload instead of being created again.
 */
package me.raltalor.android;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import java.lang.reflect.Constructor;

import soda.com.sodasipo.R;

public class ActivityExtension {

    /**
     * Looks for a fragment tagged with the class name first and returns it untouched if one
     * exists. Otherwise it builds one through the class's public no-argument constructor and
     * replaces the container's content with it. Any failure, such as a missing public constructor
     * or a class that is not a Fragment, returns null. commit() only schedules the transaction, so
     * the returned fragment may not be attached yet.
     */
    public static Fragment presentFragment(AppCompatActivity activity, int containerId, Class<?> c, Boolean animations) {
        Fragment ret;
        try {
            FragmentManager fm = activity.getSupportFragmentManager();
            ret = fm.findFragmentByTag(c.getName());
            if (ret != null) {
            }
            else {
                FragmentTransaction ft = fm.beginTransaction();
                if (animations) {
                    ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                }
                Constructor<?> ctor = c.getConstructor();
                ret = (Fragment) ctor.newInstance();
                ft.replace(containerId, ret, c.getName());
                ft.commit();
            }
        } catch (Exception e) {
            ret =  null;
        }
        return ret;
    }

    public static Fragment presentFragment(AppCompatActivity activity, int containerId, Class c) {
        return presentFragment(activity, containerId, c, false);
    }


    /**
     * A null fragment skips the transaction entirely and null is returned; otherwise the same
     * fragment instance comes back.
     */
    public static Fragment presentFragment(AppCompatActivity activity, int containerId, Fragment fragment, Boolean animations) {
        Fragment ret;
        try {
            FragmentManager fm = activity.getSupportFragmentManager();
            if (fragment != null) {
                FragmentTransaction ft = fm.beginTransaction();
                if (animations) {
                    ft.setCustomAnimations(R.anim.enter, R.anim.exit, R.anim.pop_enter, R.anim.pop_exit);
                }
                // Tagging with the runtime class name lets the class-based presentFragment find
                // and reuse this instance later.
                ft.replace(containerId, fragment, fragment.getClass().getName());
                ft.commit();
            }
            ret = fragment;
        } catch (Exception e) {
            ret =  null;
        }
        return ret;
    }

    public static Fragment presentFragment(AppCompatActivity activity, int containerId, Fragment fragment) {
        return presentFragment(activity, containerId, fragment, false);
    }

    /**
     * Set up a toolbar with a custom id as the activty toolbar.
     * @param activity   the activity whose toolbar needs to be changed.
     * @param toolbarId  the `id` of what is to be the new toolbar.
     */
    public static void setCustomToolbar(final AppCompatActivity activity, int toolbarId){
        Toolbar toolbar = activity.findViewById(toolbarId);
        activity.setSupportActionBar(toolbar);
        activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The navigation click forwards to onBackPressed, so the up arrow behaves exactly like the
        // back button.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.onBackPressed();
            }
        });
    }

    /**
     * Switch the view to another activity
     * @param sourceActivity The activity from which we will switch
     * @param c Destination activity, passed as BlaActivity.class
     */
    public static void presentActivity(AppCompatActivity sourceActivity, Class c) {
        Intent intent = new Intent(sourceActivity, c);
        sourceActivity.startActivity(intent);
    }
}
