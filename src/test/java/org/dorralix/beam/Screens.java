/*
 * Base class for the screen tests. Before each test it starts CatalogServer, or keeps it running,
 * and clears the database helper's singleton; after each test it sets billing back to unpaid.
 * Background work sends results to the main looper, so waitFor and idle sleep on the test thread
 * and advance that looper until the result shows. The list helpers read catalog rows by asking the
 * adapter for fresh views.
 */
package org.dorralix.beam;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import mx.com.relatosehistorias.android.R;

import org.dorralix.beam.billing.PlayBilling;
import org.dorralix.beam.provider.CatalogDatabaseHelper;
import org.dorralix.beam.stubs.CatalogServer;
import org.dorralix.beam.ui.MainActivity;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Base of the screen tests: the catalog server's replacement runs, each test gets a new database
 * and the billing stand-in as it ships; helpers wait for results from Rx's io() threads and read
 * list rows as the app binds them.
 */
public abstract class Screens {

    @Before
    public void startServer() throws Exception {
        CatalogServer.start();
        // Each test has a new application, so the helper must not keep the last test's database.
        Field instance = CatalogDatabaseHelper.class.getDeclaredField("sInstance");
        // setAccessible lets the static field be set even if it isn't public; storing null makes
        // the helper build a new instance on the new application.
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void resetBilling() {
        // The answer is static, so without this reset a paid test would make every later test in
        // the JVM answer paid.
        PlayBilling.answerPaid(false);
    }

    public static void idle() throws InterruptedException {
        // Eight rounds of 25 ms of real sleep plus 250 ms of looper time: about 200 ms of wall
        // time and 2 s of posted and delayed main-thread work.
        for (int i = 0; i < 8; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
    }

    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time, so a condition that never becomes true fails after 15 s
        // instead of hanging.
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out");
            }
            // Each round gives background threads 10 ms to post their work, then runs whatever is
            // due within the next 10 ms of looper time.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
    }

    /** Starts MainActivity as the launcher does and waits for the given number of catalog rows. */
    public static ActivityController<MainActivity> startMain(int rows) throws InterruptedException {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup().visible();
        waitFor(() -> rows(controller.get()) == rows);
        // Lets work posted after the rows appear settle, so tests start from a quiet screen.
        idle();
        return controller;
    }

    public static ListView catalogList(Activity activity) {
        // The list is looked up inside the catalog view, not across the whole activity.
        return (ListView) activity.findViewById(R.id.catalog).findViewById(android.R.id.list);
    }

    public static int rows(Activity activity) {
        ListView list = catalogList(activity);
        // While the catalog is still loading, the list or its adapter may be missing, and that
        // counts as zero rows.
        return list == null || list.getAdapter() == null ? 0 : list.getAdapter().getCount();
    }

    /** Each row of the list, bound by the app's adapter. */
    public static List<View> rows(ListView list) {
        // getView with a null convertView inflates a new row for every position, including rows
        // off screen. The views are bound but not attached, so clicking them doesn't reach the
        // ListView.
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(list.getAdapter().getView(i, null, list));
        }
        return rows;
    }

    public static List<String> texts(ListView list, int id) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(list)) {
            texts.add(((TextView) row.findViewById(id)).getText().toString());
        }
        return texts;
    }

    /** Taps the row as a user would; the row must be on screen. */
    public static void tapRow(ListView list, int position) {
        // getChildAt counts only attached children from the first visible one; for example,
        // position 5 with first visible 3 uses child 2.
        list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()),
                position, list.getItemIdAtPosition(position));
    }

    public static boolean shows(Activity activity, String text) {
        return shows(activity.getWindow().getDecorView(), text);
    }

    private static boolean shows(View view, String text) {
        // isShown() is true only when the view and all its ancestors are visible and attached, so
        // a hidden message doesn't count; the text must match exactly.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Follows the intent that the activity started last, as Android would. */
    public static <T extends Activity> T follow(Activity from, Class<T> type) {
        // Takes a started intent from the shadow's record, so that intent isn't returned again; a
        // startActivityForResult call is read instead with getNextStartedActivityForResult.
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(type, intent).setup().visible().get();
    }
}
