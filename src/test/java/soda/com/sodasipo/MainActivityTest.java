/*
 * Robolectric tests of the launcher screen. Robolectric.setupActivity runs create, start and
 * resume, and each test then reads views or the intent the activity's shadow recorded. One test
 * checks the empty list and where the add button leads; the other only checks that two screens
 * open.
 */
package soda.com.sodasipo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** A first start shows an empty list and the add action opens ConnectDeviceActivity. */
    @Test
    public void firstStartListsNoPlugAndOffersToAddOne() {
        // Called before any activity is built, so each activity starts with this setup in place.
        PlugTestSupport.installPlug();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        assertEquals(0, ((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textView_empty).getVisibility());
        activity.findViewById(R.id.button_add).performClick();
        // getNextStartedActivity pops the intent that the click recorded; Robolectric does not
        // start the target, so only its class name is compared.
        assertEquals(ConnectDeviceActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /** The screens nothing starts open without error. */
    @Test
    public void unstartedScreensOpen() {
        PlugTestSupport.installPlug();
        Robolectric.setupActivity(MakeConditionActivity.class);
        Robolectric.setupActivity(DialogActivity.class);
    }
}
