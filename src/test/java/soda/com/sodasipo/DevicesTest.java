package soda.com.sodasipo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static soda.com.sodasipo.PlugTestSupport.waitUntil;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DevicesTest {

    /** Only the linked devices, each with its type's name and icon. */
    @Test
    public void listShowsLinkedDevicesWithTypeNameAndIcon() throws Exception {
        DevicesActivity devices = open();

        assertEquals(Arrays.asList("Living room", "Bathroom", "Front door"), column(devices, R.id.textView_title));
        assertEquals(Arrays.asList("Temperature sensor", "Climate sensor", "Door contact"),
                column(devices, R.id.textView_deviceTypeDisplayName));
        int[] icons = {R.drawable.device_temperature, R.drawable.device_climate, R.drawable.device_door};
        for (int i = 0; i < icons.length; i++) {
            ImageView icon = rows(devices).get(i).findViewById(R.id.imageView_icon);
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
    }

    /** Rename through the dialog and delete after the confirm; the list is the plug's answer. */
    @Test
    public void renameAndDeleteShowThePlugsAnswer() throws Exception {
        final DevicesActivity devices = open();

        rows(devices).get(1).findViewById(R.id.button_rename).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        FrameLayout custom = dialog.findViewById(android.support.v7.appcompat.R.id.custom);
        ((EditText) custom.getChildAt(0)).setText("Shower");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> column(devices, R.id.textView_title).contains("Shower"), 5);
        assertEquals(Arrays.asList("Living room", "Shower", "Front door"), column(devices, R.id.textView_title));

        rows(devices).get(2).findViewById(R.id.button_delete).performClick();
        assertEquals(3, column(devices, R.id.textView_title).size());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> column(devices, R.id.textView_title).size() == 2, 5);
        assertEquals(Arrays.asList("Living room", "Shower"), column(devices, R.id.textView_title));
    }

    private static DevicesActivity open() throws Exception {
        PlugActivity plug = PlugTestSupport.openPlugMenu();
        final DevicesActivity devices = PlugTestSupport.openFromMenu(plug, R.string.devices_activity_title);
        waitUntil(() -> devices.adapter.getItemCount() > 0, 5);
        return devices;
    }

    private static List<View> rows(DevicesActivity devices) {
        PlugTestSupport.layout(devices);
        RecyclerView list = devices.findViewById(R.id.recyclerView);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    private static List<String> column(DevicesActivity devices, int id) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(devices)) {
            texts.add(((TextView) row.findViewById(id)).getText().toString());
        }
        return texts;
    }
}
