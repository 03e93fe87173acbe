/*
 * Starts the catalog server, launches MainActivity through the Screens helpers, and lets the main
 * looper settle. It then prints every visible view as an indented tree and renders the decor view
 * into a PNG. The server has to start first, so that its address can be printed and the catalog
 * fetch succeeds.
 */
package org.dorralix.beam;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.dorralix.beam.stubs.CatalogServer;
import org.dorralix.beam.ui.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as the launcher does, against the catalog server's replacement, prints the
 * visible views and writes target/screen.png. Not a test: run it with mvn -B test -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        CatalogServer.start();
        System.out.println("Catalog server: " + CatalogServer.base());
        MainActivity activity = Screens.startMain(4).get();
        // Let Picasso bring the covers.
        Screens.idle();
        View root = activity.getWindow().getDecorView();
        print(root, "");
        // Sized from the decor view after layout, so the activity must already have been measured.
        // ARGB_8888 keeps full colour for the PNG.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/screen.png")) {
            // PNG is lossless, so the quality value of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/screen.png");
    }

    private static void print(View view, String indent) {
        // isShown is false when any ancestor is hidden, so hidden views are skipped together with
        // their whole subtree.
        if (!view.isShown()) {
            return;
        }
        String id = "";
        if (view.getId() != View.NO_ID) {
            try {
                // An id with no entry in the resource table, such as a generated one, is printed
                // in hex instead.
                id = " #" + view.getResources().getResourceEntryName(view.getId());
            } catch (android.content.res.Resources.NotFoundException e) {
                id = " #0x" + Integer.toHexString(view.getId());
            }
        }
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup) {
            // Each level indents two more spaces; a view inside the root's first child prints with
            // four.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
