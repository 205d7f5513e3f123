/*
 * Launches the screen, prints its bar title, the texts of each row, the track title, the times and
 * whether play or pause shows, then draws the whole window into a PNG file. Native graphics mode
 * makes the drawing produce real pixels.
 */
package com.torrotor.music;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as the launcher does (mvn -q test -Dtest=StartExample), prints what the
 * playlist screen shows and writes a picture of it to target/start-example.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartExample {

    @Test
    public void start() throws Exception {
        // visible() attaches the window, so the decor view has a laid-out size to draw.
        Audio545580 screen = Host.launch().visible().get();
        Host.settle();
        System.out.println("Bar title:    " + screen.getTitle());
        RecyclerView list = screen.findViewById(R.id.recycler);
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("Row " + (i + 1) + ":        " + texts(list.getChildAt(i)));
        }
        System.out.println("Track title:  " + text(screen, R.id.track_title));
        System.out.println("Times:        " + text(screen, R.id.time_current) + " / " + text(screen, R.id.time_total));
        // Reports play when the play view is visible and pause otherwise.
        System.out.println("Shows:        " + (screen.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "play" : "pause"));

        View root = screen.getWindow().getDecorView();
        // Sized by the decor view; under the w360dp-h640dp-mdpi qualifiers one dp is one pixel.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/start-example.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture:      " + png.getAbsolutePath());
    }

    private static String text(Audio545580 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String texts(View view) {
        // Depth-first: a TextView gives its text, a ViewGroup joins its children's non-empty texts
        // with a bar, and any other view gives an empty string; a group holding an empty text and
        // Noon Tone gives just Noon Tone.
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = texts(((ViewGroup) view).getChildAt(i));
                if (text.length() > 0) all.append(all.length() > 0 ? " | " : "").append(text);
            }
        }
        return all.toString();
    }
}
