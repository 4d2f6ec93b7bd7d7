/*
 * Starts the app online through Device, prints the title, each track row, whether play or pause is
 * showing and the current track title, then draws the window into a PNG file. It asserts nothing
 * and only reports what it finds.
 */
package com.prirovex.laguperpisahansekolah;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the app as a device would (see Device), prints what its screen shows and saves a picture of
 * it as target/Audio458324.png. Run: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {
    @Test
    public void start() throws Exception {
        Device d = Device.start();
        // The result is ignored: after 5 s it prints whatever rows exist, possibly none.
        d.await(() -> !d.rows().isEmpty(), 5000);
        Audio458324 a = d.activity;
        System.out.println("Title: " + a.getTitle());
        List<View> rows = d.rows();
        for (int i = 0; i < rows.size(); i++) {
            System.out.println("Track " + (i + 1) + ": " + AppStartTest.text(rows.get(i)).trim().replace('\n', ' '));
        }
        // The play button is visible while nothing plays, so otherwise it reports pause.
        boolean playShows = a.findViewById(R.id.play).getVisibility() == View.VISIBLE;
        System.out.println("Button: " + (playShows ? "play" : "pause"));
        System.out.println("Track title: " + ((TextView) a.findViewById(R.id.track_title)).getText());

        View screen = a.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; NATIVE graphics mode makes the drawing
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/Audio458324.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getAbsolutePath());
    }
}
