package org.dorralix.beam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ListView;

import java.util.Arrays;

import mx.com.relatosehistorias.android.R;

import org.dorralix.beam.billing.PlayBilling;
import org.dorralix.beam.ui.Articles;
import org.dorralix.beam.ui.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest extends Screens {
    /**
     * Catalog row index of the issue bought here. Its purchase key is relatos_002, and "My issues"
     * later lists it as "Relatos 2".
     */
    private static final int RELATOS_2 = 1;

    /** Taps Buy on a catalog row and hands the billing stand-in's answer back to MainActivity. */
    private static void buy(MainActivity main, int position) {
        // getChildAt only reaches rows attached on screen; startMain leaves the list scrolled to
        // the top, so index 1 is a visible row.
        catalogList(main).getChildAt(position).findViewById(R.id.issue_buy).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(10001, request.requestCode);
        // Building PlayBilling runs its onCreate, which sets a result and finishes at once, so the
        // result can be read straight after setup().
        PlayBilling billing = Robolectric.buildActivity(PlayBilling.class, request.intent).setup().get();
        shadowOf(main).receiveResult(request.intent, shadowOf(billing).getResultCode(), shadowOf(billing).getResultIntent());
    }

    private static SharedPreferences purchases(Activity activity) {
        return activity.getSharedPreferences("IssuesPurchase", Context.MODE_PRIVATE);
    }

    @Test
    public void unpaidAnswerTellsTheIssueWasNotBought() throws Exception {
        MainActivity main = startMain(4).get();
        buy(main, RELATOS_2);
        waitFor(() -> shows(main, main.getString(R.string.issue_not_bought)));
        // An unpaid answer stores nothing and leaves the Buy button in place.
        assertTrue(purchases(main).getAll().isEmpty());
        assertEquals(View.VISIBLE, rows(catalogList(main)).get(RELATOS_2).findViewById(R.id.issue_buy).getVisibility());
    }

    @Test
    public void paidAnswerRegistersAndStoresThePurchase() throws Exception {
        // Set before MainActivity starts, and put back to unpaid by Screens.resetBilling after
        // each test.
        PlayBilling.answerPaid(true);
        MainActivity main = startMain(4).get();
        buy(main, RELATOS_2);
        // The mark is stored only after the server registers the purchase, and the button hides
        // after that, so the test waits for each in turn.
        waitFor(() -> "true".equals(purchases(main).getString("relatos_002", null)));
        waitFor(() -> rows(catalogList(main)).get(RELATOS_2).findViewById(R.id.issue_buy).getVisibility() == View.GONE);

        main.findViewById(R.id.txt_my_issues).performClick();
        waitFor(() -> rows(main) == 1);
        assertEquals(Arrays.asList("Relatos 2: Voces del faro"), texts(catalogList(main), R.id.issue_title));

        // Lets the filtered list lay out its rows, because tapRow needs an attached child view.
        idle();
        tapRow(catalogList(main), 0);
        Articles articles = follow(main, Articles.class);
        ListView list = (ListView) articles.findViewById(R.id.article_list);
        waitFor(() -> list.getAdapter().getCount() == 3);
        // Every article row of a bought issue hides its type and icon views.
        for (View row : rows(list)) {
            assertEquals(View.GONE, row.findViewById(R.id.issue_type).getVisibility());
            assertEquals(View.GONE, row.findViewById(R.id.issue_icon).getVisibility());
        }
    }

    @Test
    public void productTheServerDoesNotKnowIsRefused() throws Exception {
        MainActivity main = startMain(4).get();
        // The server's answer has status 0 for a product id that is the play_id of no issue under
        // the term, and the app must show purchase_failed.
        main.onActivityResult(10001, Activity.RESULT_OK,
                new Intent().putExtra(PlayBilling.PURCHASE_DATA, "{\"productId\":\"unknown_issue\"}"));
        waitFor(() -> shows(main, main.getString(R.string.purchase_failed)));
        assertTrue(purchases(main).getAll().isEmpty());
    }
}
