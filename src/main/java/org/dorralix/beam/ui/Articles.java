/*
 * Shows one issue's articles as a list and, on a tap, shows that article's formatted text in a
 * detail pane on the same screen. onCreate first lists the articles already stored. It then
 * fetches the issue's articles from the server on an IO thread, stores them, and lists again from
 * the database on the main thread. showArticle(int) reads the detail rows in list order and hands
 * the tapped row to showArticle(Cursor), which builds the text and swaps the panes; onBackPressed
 * swaps them back. Every subscription goes into one CompositeSubscription, which onDestroy
 * releases.
 */
package org.dorralix.beam.ui;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import mx.com.relatosehistorias.android.R;

import org.dorralix.beam.provider.ArticleStore;
import org.dorralix.beam.provider.IssueCollection;
import org.dorralix.beam.provider.RetrofitClient;
import org.dorralix.beam.provider.service.ArticleService;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;
import rx.subscriptions.CompositeSubscription;

/**
 * The articles of one issue. Lists the stored ones, fetches the issue's articles from the server
 * into the database and lists them again. Tapping an article shows its text, and tapping an image
 * in that text opens the gallery.
 */
public class Articles extends AppCompatActivity {
    /** The selected issue, which ArticleStore reads. */
    public static long issueNid;
    /**
     * Public and static like issueNid, so it outlives this instance. It is set from the
     * "issue_number" extra and is 0 when that extra is absent.
     */
    public static long issueNumber;

    /**
     * Holds every subscription this activity starts, including a new one for each loadArticles
     * call and each tap, so onDestroy can stop them all at once.
     */
    private final CompositeSubscription subscriptions = new CompositeSubscription();
    private ArticleStore articleStore;
    private ArticleAdapter adapter;
    private ListView articleList;
    /**
     * Pane that holds articleText. Once an article has been shown, only one of this pane and
     * articleList is visible, and onBackPressed checks this pane's visibility to choose what Back
     * does.
     */
    private View detailView;
    private TextView articleText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_articles);

        // loadArticles and showArticle query by this static field, so it must be set before either
        // of them runs. A missing extra gives 0.
        issueNid = getIntent().getLongExtra("nid", 0);
        issueNumber = getIntent().getLongExtra("issue_number", 0);
        // The lambdas below capture this local copy. A later write to the static field by another
        // Articles instance therefore cannot change which issue is fetched and stored here.
        final long nid = issueNid;
        articleStore = new ArticleStore(getApplicationContext());
        adapter = new ArticleAdapter(this, null, 0, false, getIntent().getStringExtra("play_id"));
        articleList = (ListView) findViewById(R.id.article_list);
        articleList.setAdapter(adapter);
        // Only the position is passed on, because showArticle relies on the detail query returning
        // rows in the same order as the list.
        articleList.setOnItemClickListener((parent, view, position, id) -> showArticle(position));
        detailView = findViewById(R.id.article_detail);
        articleText = (TextView) findViewById(R.id.article_text);
        // Without LinkMovementMethod, the ClickableSpans added in showArticle(Cursor) would never
        // receive taps.
        articleText.setMovementMethod(LinkMovementMethod.getInstance());

        // The issue row is read by nid only to show its title. An empty cursor leaves the title as
        // the layout has it.
        subscriptions.add(new IssueCollection(getApplicationContext())
                .getIssuesByNidObservable(nid)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(cursor -> {
                    if (cursor.moveToFirst()) {
                        ((TextView) findViewById(R.id.issue_title))
                                .setText(cursor.getString(cursor.getColumnIndex("title")));
                    }
                    // Closed here because no adapter takes ownership of this cursor, unlike the
                    // article cursors.
                    cursor.close();
                }, e -> Log.e(Articles.class.getSimpleName(), "error while fetching the issue from db", e)));

        // The stored articles are listed at once; offline they are all there is.
        loadArticles();
        // Null when no login has been stored. The value is passed to the service unchanged.
        String authString = getSharedPreferences("Settings", MODE_PRIVATE).getString("authString", null);
        String uuid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        // doOnNext runs on the IO thread before observeOn, so the articles are written to the
        // database before loadArticles queries again on the main thread. The response is never
        // bound directly. A network error is only logged, and the stored list stays on screen.
        subscriptions.add(RetrofitClient.instance
                .createService(ArticleService.class)
                .getArticles(nid, authString, uuid)
                .subscribeOn(Schedulers.io())
                .doOnNext(articles -> articleStore.insertArticles(articles, nid))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(articles -> loadArticles(),
                        e -> Log.e(Articles.class.getSimpleName(), "error while fetching articles from web", e)));
    }

    /**
     * Each call adds a new subscription. CursorAdapter.changeCursor closes the previous cursor, so
     * the list always shows the latest query.
     */
    private void loadArticles() {
        subscriptions.add(articleStore.observeArticlesCursor(issueNid)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(cursor -> adapter.changeCursor(cursor),
                        e -> Log.e(Articles.class.getSimpleName(), "error while fetching articles from db", e)));
    }

    /** The detail rows come in the list's page order, so the same position is the same article. */
    private void showArticle(final int position) {
        // Every tap queries the detail rows of the whole issue and then picks one by list
        // position; for example, a tap on row 2 shows detail row 2.
        subscriptions.add(articleStore.observeArticleDetailCursor(issueNid)
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(cursor -> {
                    // A null cursor, or a position past its end, shows nothing and leaves the list
                    // in place.
                    if (cursor != null && cursor.moveToPosition(position)) {
                        showArticle(cursor);
                    }
                    // The cursor is closed here in every case, so showArticle(Cursor) must not
                    // keep any reference to it.
                    if (cursor != null) {
                        cursor.close();
                    }
                }, e -> Log.e(Articles.class.getSimpleName(), "error while fetching the article from db", e)));
    }

    private void showArticle(Cursor cursor) {
        // The columns are joined in this order, so the text reads title, subtitle, author and then
        // the paragraphs.
        String html = cursor.getString(cursor.getColumnIndex("title_html"))
                + cursor.getString(cursor.getColumnIndex("subtitle_html"))
                + cursor.getString(cursor.getColumnIndex("author_html"))
                + cursor.getString(cursor.getColumnIndex("paragraphs"));
        // Copied into a builder so that clickable spans can be added over the images.
        SpannableStringBuilder text = new SpannableStringBuilder(Html.fromHtml(html));

        // Each image opens the gallery of all the article's images, on itself.
        final ImageSpan[] images = text.getSpans(0, text.length(), ImageSpan.class);
        // Filled in the same loop that creates the listeners. A listener joins the array only when
        // it is tapped, and by then every source is in it.
        final String[] hrefs = new String[images.length];
        for (int i = 0; i < images.length; i++) {
            hrefs[i] = images[i].getSource();
            // The image's index in the array that getSpans returned, sent as a string; tapping the
            // second image sends "1".
            final String clicked = String.valueOf(i);
            // The clickable span covers exactly the image's range, so a tap on the picture reaches
            // onClick.
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Bundle bundleData = new Bundle();
                    // The gallery receives all of the article's images as one comma-joined string
                    // plus the tapped index, for example "a.png,b.png" and "1".
                    bundleData.putString("hrefs", TextUtils.join(",", hrefs));
                    bundleData.putString("clicked", clicked);
                    startActivity(new Intent(Articles.this, ArticleGallery.class).putExtra("bundleData", bundleData));
                }
            }, text.getSpanStart(images[i]), text.getSpanEnd(images[i]), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        articleText.setText(text);

        // An empty value falls back to white. Any other value must be a form that Color.parseColor
        // accepts, such as #fdf6e3.
        String background = cursor.getString(cursor.getColumnIndex("background_color"));
        detailView.setBackgroundColor(background.isEmpty() ? Color.WHITE : Color.parseColor(background));
        // The panes swap in place instead of opening a new screen, which is why Back is handled in
        // onBackPressed.
        articleList.setVisibility(View.GONE);
        detailView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // While an article is open, Back returns to the list instead of leaving the activity.
        if (detailView.getVisibility() == View.VISIBLE) {
            detailView.setVisibility(View.GONE);
            articleList.setVisibility(View.VISIBLE);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the title query, the server fetch and any list or detail query still running, so
        // none of them touches the views of a destroyed activity.
        subscriptions.unsubscribe();
    }
}
