/*
 * Lists the catalog's issues in a cursor-backed list, opens an issue's articles on a tap, and
 * handles buying an issue. onActivityCreated fetches the issues on an IO thread and saves them.
 * Success and failure both end in onCatalogLoaded, which lists from the database and asks
 * MainActivity to rebuild its menu. The two filters exclude each other, and every change queries
 * again through loadIssues, which keeps only one live query at a time. A billing result is sent to
 * the server. When the server answers with status 1, the play id is recorded in the
 * "IssuesPurchase" preferences, which the adapter reads to hide the Buy button.
 */
package org.dorralix.beam.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.CursorAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.Set;

import mx.com.relatosehistorias.android.R;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.dorralix.beam.billing.PlayBilling;
import org.dorralix.beam.provider.IssueCollection;
import org.dorralix.beam.provider.RetrofitClient;
import org.dorralix.beam.provider.service.IssueService;
import org.dorralix.beam.provider.service.MobilePurchaseService;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * The catalog on the main screen. It fetches the issues from the server into the database, lists
 * them by publication or by a set of play ids, opens an issue's articles and buys an issue.
 */
public class CatalogFragment extends ListFragment {
    /**
     * Request code sent with the billing intent that the Buy button starts.
     */
    static final int PURCHASE_REQUEST = 10001;

    private IssueCollection issueDatabase;
    private IssueAdapter adapter;
    /**
     * "" means no publication filter; setCategoryFilter resets the field to that value.
     */
    private String publicationFilter = "";
    /**
     * null means no play-id filter. The two setters never leave both filters set at once.
     */
    private Set<String> categoryFilter;
    /**
     * There is one handle per kind of work, so replacing the list query or a purchase request
     * cancels only that piece of work. onDestroy releases all three.
     */
    private Subscription catalogSubscription;
    private Subscription issuesSubscription;
    private Subscription purchaseSubscription;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        issueDatabase = new IssueCollection(getActivity().getApplicationContext());
        adapter = new IssueAdapter(getActivity());
        setListAdapter(adapter);

        // Offline, the issues and publications already in the database are listed.
        catalogSubscription = RetrofitClient.instance
                .createService(IssueService.class)
                .getIssues(getString(R.string.catalog_ids))
                .subscribeOn(Schedulers.io())
                .doOnNext(issues -> issueDatabase.saveIssues(issues))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(issues -> onCatalogLoaded(), e -> {
                    // A failed fetch still lists what is stored and still builds the menu, so the
                    // screen does not wait on the network.
                    Log.e(CatalogFragment.class.getSimpleName(), "error while fetching issues from web", e);
                    onCatalogLoaded();
                });
    }

    private void onCatalogLoaded() {
        // The list is queried before the menu is built. The cast requires the hosting activity to
        // be a MainActivity.
        loadIssues();
        ((MainActivity) getActivity()).loadMenuItems();
    }

    /** Lists the issues of one publication, or all of them for "". */
    public void setPublicationFilter(String publication) {
        publicationFilter = publication;
        // Clearing the play-id set keeps the filters exclusive, so a publication choice is never
        // also narrowed by an earlier category.
        categoryFilter = null;
        loadIssues();
    }

    /** Lists only the issues whose play_id is in the set. */
    public void setCategoryFilter(Set<String> playIds) {
        publicationFilter = "";
        categoryFilter = playIds;
        loadIssues();
    }

    private void loadIssues() {
        // The previous query is dropped first, so a slow earlier query cannot replace the cursor
        // after a newer filter's result has arrived.
        unsubscribe(issuesSubscription);
        issuesSubscription = issueDatabase
                .getIssuesObservable(publicationFilter, categoryFilter)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(cursor -> adapter.changeCursor(cursor),
                        e -> Log.e(CatalogFragment.class.getSimpleName(), "error while fetching issues from db", e));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The list shows rows in cursor order, so the tapped position maps directly to a cursor
        // row.
        Cursor cursor = adapter.getCursor();
        cursor.moveToPosition(position);
        startActivity(new Intent(getActivity(), Articles.class)
                .putExtra("nid", Long.parseLong(cursor.getString(cursor.getColumnIndex("nid"))))
                .putExtra("issue_number", cursor.getLong(cursor.getColumnIndex("issue_number")))
                .putExtra("play_id", cursor.getString(cursor.getColumnIndex("play_id"))));
    }

    private SharedPreferences purchasePrefs() {
        // The file that bindView reads to decide ownership. Its keys are play ids, and a purchase
        // is stored as the string "true".
        return getActivity().getSharedPreferences("IssuesPurchase", Context.MODE_PRIVATE);
    }

    /**
     * The billing answer for a Buy tap. A paid one is registered with the server, and the issue is
     * stored as purchased once the server has recorded it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A null intent counts as not bought, just like a result code other than RESULT_OK.
        String purchase = data == null ? null : data.getStringExtra(PlayBilling.PURCHASE_DATA);
        if (resultCode != Activity.RESULT_OK || purchase == null) {
            showMessage(R.string.issue_not_bought);
            return;
        }
        final String playId;
        try {
            // The product id inside the purchase JSON becomes the key recorded on success.
            // Malformed JSON ends the flow with the failure message.
            playId = new JSONObject(purchase).getString(PlayBilling.PRODUCT_ID);
        } catch (JSONException e) {
            showMessage(R.string.purchase_failed);
            return;
        }
        String authString = getActivity().getSharedPreferences("Settings", Context.MODE_PRIVATE)
                .getString("authString", null);
        // A second result that arrives while a registration is pending cancels the first, so only
        // the latest purchase is registered.
        unsubscribe(purchaseSubscription);
        purchaseSubscription = RetrofitClient.instance
                .createService(MobilePurchaseService.class)
                .getMobilePurchase(authString, getResources().getInteger(R.integer.app_term_id), "android",
                        RequestBody.create(MediaType.parse("application/json"), purchase))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(mobilePurchase -> {
                    // Only status 1 counts as recorded. Any other status shows the failure message
                    // and leaves the issue unbought.
                    if (mobilePurchase.getStatus() == 1) {
                        // bindView reads this value with Boolean.valueOf. loadIssues then binds
                        // the rows again, so the Buy button disappears.
                        purchasePrefs().edit().putString(playId, String.valueOf(true)).apply();
                        loadIssues();
                    } else {
                        showMessage(R.string.purchase_failed);
                    }
                }, e -> {
                    Log.e(CatalogFragment.class.getSimpleName(), "error while registering purchase", e);
                    showMessage(R.string.purchase_failed);
                });
    }

    private void showMessage(int message) {
        // Anchored to the list view, so it needs the fragment's view to exist.
        Snackbar.make(getListView(), message, Snackbar.LENGTH_LONG).show();
    }

    private static void unsubscribe(Subscription subscription) {
        // Accepts null so that callers can pass a handle that was never assigned.
        if (subscription != null && !subscription.isUnsubscribed()) {
            subscription.unsubscribe();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unsubscribe(catalogSubscription);
        unsubscribe(issuesSubscription);
        unsubscribe(purchaseSubscription);
    }

    /**
     * An inner class so that bindView can read the fragment's purchase preferences and start
     * billing from the fragment's activity.
     */
    private class IssueAdapter extends CursorAdapter {

        IssueAdapter(Context context) {
            // Starts without a cursor; loadIssues supplies one through changeCursor.
            super(context, null, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.item_issue, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            final String playId = cursor.getString(cursor.getColumnIndex("play_id"));
            ((TextView) view.findViewById(R.id.issue_title))
                    .setText(cursor.getString(cursor.getColumnIndex("title")));
            // Picasso loads the cover asynchronously and shows the progress drawable until it
            // arrives. A new request replaces any earlier one on the same recycled ImageView.
            Picasso.with(context)
                    .load(cursor.getString(cursor.getColumnIndex("cover")))
                    .placeholder(R.drawable.progress_animation)
                    .into((ImageView) view.findViewById(R.id.issue_cover));

            // Stored as the string "true" under the play id, as the rest of the app keeps it.
            boolean owned = cursor.getInt(cursor.getColumnIndex("free")) == 1
                    || Boolean.valueOf(purchasePrefs().getString(playId, "0"));
            View buy = view.findViewById(R.id.issue_buy);
            buy.setVisibility(owned ? View.GONE : View.VISIBLE);
            // Billing is started from the activity, with the row's play id as the product to buy.
            buy.setOnClickListener(v -> getActivity().startActivityForResult(
                    new Intent(getActivity(), PlayBilling.class).putExtra(PlayBilling.PRODUCT_ID, playId),
                    PURCHASE_REQUEST));
        }
    }
}
