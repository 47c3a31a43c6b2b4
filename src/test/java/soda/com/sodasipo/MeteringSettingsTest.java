/*
 * Robolectric tests of the metering and settings screens reached from the plug menu, run against
 * the FakeSipoPlug held by PlugTestSupport. Time moves only when idleFor advances the main looper,
 * so refresh ticks, the plug's clock and delays are all set by the test. Results are read from
 * views, from the fake plug's fields, from the snackbar text in the window's decor view, and from
 * a private static flag read by reflection.
 */
package soda.com.sodasipo;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static soda.com.sodasipo.PlugTestSupport.waitUntil;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import soda.com.sodasipo.Model.Time;
import soda.com.sodasipo.stubs.FakeSipoPlug;

@RunWith(RobolectricTestRunner.class)
public class MeteringSettingsTest {

    /** Power and energy follow the relais, every second while shown (also after a brief pause), not after leaving. */
    @Test
    public void meteringRefreshesEverySecondWhileShown() throws Exception {
        // The metering screen is built from the intent its menu row recorded. It is built through
        // a controller so the test can later pause, resume and destroy it.
        PlugActivity menu = PlugTestSupport.openPlugMenu();
        PlugTestSupport.tapMenuRow(menu, R.string.metering_activity_title);
        ActivityController<MeteringActivity> metering =
                Robolectric.buildActivity(MeteringActivity.class, shadowOf(menu).getNextStartedActivity()).setup();
        final TextView power = metering.get().findViewById(R.id.textView_metering_power_value);
        TextView energy = metering.get().findViewById(R.id.textView_metering_energy_value);
        // The first reading is waited for until the power text is no longer empty, instead of
        // idling a fixed time.
        waitUntil(() -> power.length() > 0, 5);
        assertEquals("0 W", power.getText().toString());
        assertEquals("0 Wh in 0 minutes", energy.getText().toString());

        // The relais is switched on through the menu, which is still open. One second of looper
        // time is then enough for a refresh to show the 60 W reading.
        PlugTestSupport.tapMenuRow(menu, R.string.plug_menu_on);
        idleFor(1000);
        assertEquals("60 W", power.getText().toString());
        // 500 ms plus the 600 ms pause crosses a one-second tick. The test expects refreshing to
        // carry on after resume rather than stop for good.
        idleFor(500);
        metering.pause();   // a brief interruption, over one tick
        idleFor(600);
        metering.resume();
        // A further minute at 60 W is 60 W × 1/60 h = 1 Wh, so the energy line reads 1 Wh in 1
        // minutes.
        idleFor(60000);
        assertEquals("1 Wh in 1 minutes", energy.getText().toString());

        // After the screen is destroyed, switching off and idling three seconds must leave the
        // last reading, 60 W, in place, so no refresh may reach the destroyed views.
        metering.pause().stop().destroy();
        PlugTestSupport.tapMenuRow(menu, R.string.plug_menu_off);
        idleFor(3000);
        assertEquals("60 W", power.getText().toString());
    }

    /** What the plug reports is shown; mode, alarm duration and clock reach the plug. */
    @Test
    public void settingsShowThePlugAndSendChanges() throws Exception {
        PlugActivity menu = PlugTestSupport.openPlugMenu();
        FakeSipoPlug plug = PlugTestSupport.plug;
        idleFor(3600000);   // the plug's clock now runs an hour ahead of the phone
        // The screen is opened after the hour has passed, so its clock text shows the plug's
        // advanced time.
        final SettingsActivity settings = PlugTestSupport.openFromMenu(menu, R.string.settings_activity_title);
        waitUntil(() -> settings.editText_alarm_duration.length() > 0, 5);
        // The expected values are the fake plug's defaults, in the order of the views listed
        // below.
        assertEquals(Arrays.asList("SIPO", "1.4.2", "1.0", "SAM0012345", "SODA", "30"), Arrays.asList(
                text(settings.textView_name), text(settings.textView_firmware_version), text(settings.textView_hardware_version),
                text(settings.textView_serial_number), text(settings.textView_branding), text(settings.editText_alarm_duration)));

        RadioGroup mode = settings.radioGroup_mode;
        // Modes are clicked in the order 1, 2, 0, ending with 0. idleFor(0) runs the posted work,
        // so both the plug and the checked radio button must show each mode.
        for (int i : new int[]{1, 2, 0}) {
            settings.findViewById(SettingsActivity.MODE_BUTTONS[i]).performClick();
            idleFor(0);
            assertEquals(i, plug.mode);
            assertEquals(SettingsActivity.MODE_BUTTONS[i], mode.getCheckedRadioButtonId());
        }

        EditText duration = settings.editText_alarm_duration;
        duration.setText("45");
        settings.findViewById(R.id.button_set_alarm_duration).performClick();
        idleFor(0);
        assertEquals(45, plug.alarmDuration);
        assertEquals("45", text(duration));
        // An empty field shows the not_a_number snackbar and leaves the plug's duration at 45.
        duration.setText("");
        settings.findViewById(R.id.button_set_alarm_duration).performClick();
        idleFor(0);
        assertEquals(settings.getString(R.string.not_a_number), snackbar(settings));
        assertEquals(45, plug.alarmDuration);

        // Phone time is taken before and after the click, so the shown clock must match one of the
        // two readings whichever second the click falls in. It must also differ from the
        // hour-ahead text read before.
        Time phone = new Time();
        String ahead = text(settings.textView_clock);
        settings.findViewById(R.id.button_set_clock).performClick();
        idleFor(0);
        assertTrue(Arrays.asList(phone.toStringFull(), new Time().toStringFull()).contains(text(settings.textView_clock)));
        assertFalse(ahead.equals(text(settings.textView_clock)));
    }

    /** Factory reset only after the confirm; a picked firmware file arrives whole, then the done message. */
    @Test
    public void factoryResetAndFirmwareFromAPickedFile() throws Exception {
        PlugActivity menu = PlugTestSupport.openPlugMenu();
        FakeSipoPlug plug = PlugTestSupport.plug;
        // A name and one rule are planted so the reset has something visible to clear.
        plug.name = "Kitchen";
        plug.rules.put(1, "01:00:4:x");
        final SettingsActivity settings = PlugTestSupport.openFromMenu(menu, R.string.settings_activity_title);
        waitUntil(() -> text(settings.textView_name).equals("Kitchen"), 5);

        // The reset button only opens a confirmation, so the rule is still there until the
        // positive button is pressed.
        settings.findViewById(R.id.button_factory_reset).performClick();
        idleFor(0);
        assertEquals(1, plug.rules.size());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After confirming, the name returns to the default SIPO and the rule list is empty.
        waitUntil(() -> text(settings.textView_name).equals("SIPO"), 5);
        assertTrue(plug.rules.isEmpty());

        settings.findViewById(R.id.button_firmware_update).performClick();
        // The firmware button starts a GET_CONTENT picker for a result, which Robolectric records
        // instead of showing.
        ShadowActivity.IntentForResult chooser = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.intent.getAction());
        // The private isKeepAlive flag is true while the picker is out, and delivering the result
        // must clear it.
        assertTrue(keepAlive());
        // Using 300 bytes from a fixed seed, written to the app's files directory, gives
        // repeatable content that the fake plug must receive byte for byte.
        byte[] firmware = new byte[300];
        new Random(3).nextBytes(firmware);
        File file = new File(settings.getFilesDir(), "picked.bin");
        Files.write(file.toPath(), firmware);
        // The file's Uri comes back as the picker's data.
        shadowOf(settings).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertFalse(keepAlive());
        waitUntil(() -> snackbar(settings) != null, 10);

        assertEquals(settings.getString(R.string.settings_firmware_update_done), snackbar(settings));
        assertArrayEquals(firmware, plug.firmware.toByteArray());
        // The progress dialog ends at 300, the number of bytes in the file.
        assertEquals(300, ((ProgressDialog) ShadowDialog.getLatestDialog()).getProgress());
    }

    /**
     * Advances the main looper's clock by millis and runs every task that falls due. With zero it
     * runs only what is already due.
     */
    private static void idleFor(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    /**
     * Returns null while no snackbar has appeared; the firmware test waits on that.
     */
    private static String snackbar(Activity activity) {
        TextView text = activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : text(text);
    }

    /**
     * Reads PlugServiceActivity's private isKeepAlive by reflection. A null target works because
     * the field is static.
     */
    private static boolean keepAlive() throws Exception {
        Field field = PlugServiceActivity.class.getDeclaredField("isKeepAlive");
        field.setAccessible(true);
        return (Boolean) field.get(null);
    }
}
