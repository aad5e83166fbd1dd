package com.galnovel.android.store.sctc;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galnovel.android.store.sctc.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start (README): with the server stand-in running and the server-address setting pointing
 * at it (AppTestBase), launches the launcher activity as Android does on a first start, follows the
 * activities it starts, prints the one in front and the texts on its screen, and saves the screen as
 * target/start-screen.png. Not a test: its name keeps it out of the suite.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {

    @Test
    public void start() throws IOException {
        // Unlike startApp, this sets neither the first-time flag nor the app version before
        // launching.
        Activity front = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each activity the one in front starts is followed in turn, until the one in front starts
        // nothing more.
        while (shadowOf(front).peekNextStartedActivity() != null) {
            front = AccountTest.next(front);
        }
        await(() -> true); // runs what the screen has queued on the main thread
        System.out.println("Activity in front: " + front.getClass().getName());
        View screen = front.getWindow().getDecorView();
        printTexts(screen);
        // The window's size comes from Robolectric's layout; NATIVE graphics mode makes draw
        // produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved as " + png.getPath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }

    private static void printTexts(View view) {
        // Hidden and empty text views are skipped, so only what a user can read is printed.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        // Goes depth-first in child order; a view that is not a group ends the loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
