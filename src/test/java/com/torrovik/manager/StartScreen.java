/*
 * Runs the app's launcher activity under Robolectric against the shared test server and records
 * what it shows. start() starts the server, builds StartActivity and waits until the login form is
 * visible. When the graphics mode property is NATIVE it draws the window into a PNG; otherwise it
 * prints the visible view tree through print().
 */
package com.torrovik.manager;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;

/**
 * The README's start command (not one of the tests): runs the app from its launcher under Robolectric
 * against the API server stand-in, then writes target/start-screen.png where Robolectric's native
 * graphics run, else prints the view tree.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreen {
    @Test
    public void start() throws Exception {
        // Starting the server first sets the host system properties before the activity makes any
        // request.
        System.out.println("API stand-in at http://127.0.0.1:" + TestServer.start().port());
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        // The form becomes visible only after the app's start-up work runs, which Wait.until
        // drives by idling the main looper for up to 15 seconds.
        Wait.until(() -> activity.findViewById(R.id.login_form).getVisibility() == View.VISIBLE);
        View root = activity.getWindow().getDecorView();
        // Drawing to a bitmap needs Robolectric's native graphics, so every other mode falls back
        // to the text dump.
        if ("NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
            // A decor view that is not attached to a window has no size, so it is measured and
            // laid out as a 1080 by 1920 pixel portrait screen before drawing.
            root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1080, 1920);
            Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Wrote target/start-screen.png");
        } else {
            print(root, "");
        }
    }

    /**
     * Prints one line per visible view: class name, resource entry name and quoted text, with
     * children indented two more spaces. A view that is not VISIBLE returns early, so its whole
     * subtree is left out.
     */
    private static void print(View view, String indent) {
        String id = "";
        try {
            // An id of 0 or below means the view has no id. A positive id with no resource entry
            // throws, and the name is then left empty.
            if (view.getId() > 0) id = " #" + view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException e) {
            // an id with no name
        }
        String text = view instanceof android.widget.TextView ? " \"" + ((android.widget.TextView) view).getText() + "\"" : "";
        if (view.getVisibility() != View.VISIBLE) return;
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i), indent + "  ");
        }
    }
}
