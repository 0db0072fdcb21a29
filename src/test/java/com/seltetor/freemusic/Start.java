/*
 * Asserts nothing; it exists to produce the screenshot and the text dump. Native graphics mode is
 * what makes drawing the decor view into a Canvas produce real pixels.
 */
package com.seltetor.freemusic;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: Robolectric hosts the app. Starts the directory stand-in and points the proxy setting
 * at it, lets Robolectric create MainApplication, starts the services it asked for, launches
 * MainActivity, runs the main looper until Home has loaded, saves target/screen.png and prints the
 * texts on screen. Run by name: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start extends AppTestBase {
    @Test
    public void start() throws Exception {
        useDirectory();
        launch();
        // The screenshot is taken only after home_content_container exists, not of an empty frame.
        waitUntil(() -> activity.findViewById(R.id.home_content_container) != null);

        View root = activity.getWindow().getDecorView();
        // The bitmap has the decor view's laid-out size; for PNG the quality argument of 100 has
        // no effect, since the format is lossless.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen texts: " + texts(root));
        // Stops the directory at the end of the run.
        directory.stop();
    }
}
