package uk.co.dalnotra.reader;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import uk.co.dalnotra.reader.ui.login.LoginActivity;

/**
 * Starts the app under Robolectric: BearApplication (from the manifest) and the launcher activity, LoginActivity,
 * and writes a PNG of its screen (target/screenshots/login.png, or -Dout=...). Robolectric only runs inside its
 * JUnit runner, so main() hands this class to JUnitCore. Not matched by surefire's default includes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class RobolectricMain {

    public static void main(String[] args) {
        // Only render runs, inside Robolectric's runner, which main() cannot provide itself.
        Result r = new JUnitCore().run(Request.method(RobolectricMain.class, "render"));
        for (Failure f : r.getFailures()) {
            System.err.println(f.getTrace());
        }
        System.out.println(r.wasSuccessful() ? "RobolectricMain: OK" : "RobolectricMain: FAILED");
        // The exit status (0 or 1) lets a calling script tell success from failure.
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void render() throws Exception {
        try (ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup()) {
            shadowOf(Looper.getMainLooper()).idle(); // run the pending layout pass before drawing
            View root = c.get().getWindow().getDecorView();
            // The decor view has its size only after the layout pass. A zero width or height would
            // make createBitmap throw.
            Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bmp));
            File out = new File(System.getProperty("out", "target/screenshots/login.png"));
            // Taking the absolute path first gives a bare name such as "login.png" a parent
            // directory to create.
            out.getAbsoluteFile().getParentFile().mkdirs();
            try (FileOutputStream fos = new FileOutputStream(out)) {
                // PNG is lossless, so the quality of 100 has no effect.
                bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
            }
            System.out.println("wrote " + out.getAbsolutePath());
        }
    }
}
