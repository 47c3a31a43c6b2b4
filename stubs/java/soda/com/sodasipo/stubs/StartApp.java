package soda.com.sodasipo.stubs;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import soda.com.sodasipo.MainActivity;
import soda.com.sodasipo.PlugActivity;
import soda.com.sodasipo.PlugTestSupport;

/**
 * Stand-in for the phone: starts the app's launcher under Robolectric with the stand-in plug
 * (FakeSipoPlug) in range, prints the texts the screen shows and saves it as target/start/*.png.
 * With -Dstart.pair=true it then adds the stand-in by its MAC and key and shows the plug menu.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        System.out.println("Stand-in plug in range: MAC " + FakeSipoPlug.MAC + ", key " + FakeSipoPlug.KEY);
        if (Boolean.getBoolean("start.pair")) {
            PlugActivity plug = PlugTestSupport.openPlugMenu();
            show(plug, "plug-menu");
        } else {
            PlugTestSupport.installPlug();
            show(Robolectric.setupActivity(MainActivity.class), "launcher");
        }
    }

    private static void show(Activity activity, String name) throws Exception {
        PlugTestSupport.layout(activity);
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + name);
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start/" + name + ".png");
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
