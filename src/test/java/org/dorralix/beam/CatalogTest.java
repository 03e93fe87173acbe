/*
 * Checks the main screen against the catalog server: the full list and menu, the publication and
 * purchased filters, the two external links, the drawer, the highlighted entry after recreation,
 * rollback of a failed issue save, and a second start with the server stopped. ALL holds the four
 * titles in the order the list shows them, and later tests pick titles from it by index.
 */
package org.dorralix.beam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.ListView;

import java.time.Duration;
import java.util.Arrays;

import mx.com.relatosehistorias.android.R;

import org.dorralix.beam.provider.CatalogDatabaseHelper;
import org.dorralix.beam.provider.IssueCollection;
import org.dorralix.beam.provider.model.Issue;
import org.dorralix.beam.stubs.CatalogServer;
import org.dorralix.beam.ui.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class CatalogTest extends Screens {
    /**
     * Assertions compare whole lists, so any change in sort order fails them.
     */
    private static final String[] ALL = {"Historias: Edicion especial", "Relatos 2: Voces del faro",
            "Historias 1: La ciudad antigua", "Relatos 1: Cuentos del puerto"};

    @Test
    public void mainScreenShowsEveryIssueAndBothPublications() throws Exception {
        MainActivity main = startMain(4).get();
        assertTrue(main.findViewById(R.id.toolbar).isShown());
        assertEquals(View.VISIBLE, main.findViewById(R.id.txt_my_issues).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.all_issues).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.txt_log_in).getVisibility());
        assertEquals(Arrays.asList(ALL), texts(catalogList(main), R.id.issue_title));
        ListView menu = (ListView) main.findViewById(R.id.nav_list_menu_items);
        assertEquals(Arrays.asList("Historias", "Relatos"), texts(menu, R.id.txt_item_menu));
    }

    @Test
    public void publicationListsOnlyItsIssuesAndAllListsAllAgain() throws Exception {
        MainActivity main = startMain(4).get();
        // Menu row 1 is the second publication, whose issues are ALL[1] and ALL[3].
        tapRow((ListView) main.findViewById(R.id.nav_list_menu_items), 1);
        waitFor(() -> rows(main) == 2);
        assertEquals(Arrays.asList(ALL[1], ALL[3]), texts(catalogList(main), R.id.issue_title));

        main.findViewById(R.id.all_issues).performClick();
        // The all-issues entry clears the filter and brings back all four rows.
        waitFor(() -> rows(main) == 4);
    }

    @Test
    public void myIssuesListsOnlyPurchasedIssues() throws Exception {
        MainActivity main = startMain(4).get();
        main.findViewById(R.id.txt_my_issues).performClick();
        idle();
        // With nothing bought, the empty message shows, yet the list still holds four rows.
        assertTrue(shows(main, main.getString(R.string.action_no_issues)));
        assertEquals(4, rows(main));

        main.getSharedPreferences("IssuesPurchase", Context.MODE_PRIVATE).edit()
                .putString("historias_001", "true").commit();
        main.findViewById(R.id.txt_my_issues).performClick();
        waitFor(() -> rows(main) == 1);
        // historias_001 is the play id of the issue listed as ALL[2].
        assertEquals(Arrays.asList(ALL[2]), texts(catalogList(main), R.id.issue_title));
    }

    @Test
    public void privacyEntryAndStoreActionOpenTheirUrls() throws Exception {
        MainActivity main = startMain(4).get();
        main.findViewById(R.id.txt_privacy_policy).performClick();
        Intent privacy = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, privacy.getAction());
        assertEquals(main.getString(R.string.beam_privacy_url), privacy.getDataString());

        // The selection goes straight to onOptionsItemSelected with a fake menu item rather than
        // through an inflated menu.
        assertTrue(main.onOptionsItemSelected(new RoboMenuItem(R.id.action_raices_store)));
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(main.getString(R.string.digital_magazine_store), store.getDataString());
    }

    @Test
    public void navigationItemClosesTheDrawer() throws Exception {
        MainActivity main = startMain(4).get();
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.START, false);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        main.onNavigationItemSelected(new RoboMenuItem(R.id.all_issues));
        // The drawer slides shut as frames are drawn.
        View root = main.getWindow().getDecorView();
        // The drawer animates only as frames are drawn. Up to 40 steps of 50 ms, two seconds in
        // all, are allowed for it to close.
        Canvas canvas = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 40 && drawer.isDrawerOpen(Gravity.START); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            root.draw(canvas);
        }
        assertFalse(drawer.isDrawerOpen(Gravity.START));
    }

    @Test
    public void highlightedEntrySurvivesRecreation() throws Exception {
        ActivityController<MainActivity> controller = startMain(4);
        controller.get().findViewById(R.id.txt_my_issues).performClick();
        // recreate passes through saved instance state, so the pressed colour has to be restored
        // from that state.
        controller.recreate();
        MainActivity main = controller.get();
        int pressed = ContextCompat.getColor(main, R.color.pressed_color);
        assertEquals(pressed, ((ColorDrawable) main.findViewById(R.id.txt_my_issues).getBackground()).getColor());
        assertEquals(ContextCompat.getColor(main, R.color.default_color),
                ((ColorDrawable) main.findViewById(R.id.all_issues).getBackground()).getColor());
    }

    @Test
    public void issueThatFailsToStoreLeavesNoTransactionOpen() {
        Context context = RuntimeEnvironment.getApplication();
        assertThrows(IllegalArgumentException.class,
                () -> new IssueCollection(context).saveIssues(Arrays.asList(new Issue())));
        assertFalse(CatalogDatabaseHelper.getInstance(context).getWritableDatabase().inTransaction());
    }

    @Test
    public void secondStartWithoutServerListsStoredCatalog() throws Exception {
        // A first full start and shutdown fills the database from the server.
        startMain(4).pause().stop().destroy();
        CatalogServer.stop();
        try {
            MainActivity main = startMain(4).get();
            assertEquals(Arrays.asList(ALL), texts(catalogList(main), R.id.issue_title));
            // Both publications come back from the database as well.
            assertEquals(2, ((ListView) main.findViewById(R.id.nav_list_menu_items)).getAdapter().getCount());
        } finally {
            // Restarted in finally so that later tests still find the server, even when an
            // assertion here fails.
            CatalogServer.start();
        }
    }
}
