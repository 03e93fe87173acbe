/*
 * Drives the article screens from the catalog onward: row fonts, badges and backgrounds, the
 * detail text and Back, the gallery including a failing image, the gallery's handling of
 * incomplete extras, and rollback when storing an article fails. Most tests go through
 * openRelatos2, which taps catalog row 1 and waits for three article rows. They therefore depend
 * on the data the catalog server serves and on its order.
 */
package org.dorralix.beam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import mx.com.relatosehistorias.android.R;

import org.dorralix.beam.provider.ArticleStore;
import org.dorralix.beam.provider.CatalogDatabaseHelper;
import org.dorralix.beam.provider.model.Article;
import org.dorralix.beam.stubs.CatalogServer;
import org.dorralix.beam.ui.ArticleGallery;
import org.dorralix.beam.ui.Articles;
import org.dorralix.beam.ui.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyTypeface;

@RunWith(RobolectricTestRunner.class)
public class ArticlesTest extends Screens {

    /** Opens "Relatos 2" from the catalog, as a user taps it, and waits for its articles. */
    static Articles openRelatos2() throws InterruptedException {
        Articles articles = follow(tapIssue(1), Articles.class);
        ListView list = (ListView) articles.findViewById(R.id.article_list);
        // The test waits for the count rather than checking it once, because the server fetch
        // fills the list again after the stored rows.
        waitFor(() -> list.getAdapter().getCount() == 3);
        idle();
        return articles;
    }

    static MainActivity tapIssue(int position) throws InterruptedException {
        // Row 1 is the second catalog row, which is ALL[1] in CatalogTest's order.
        MainActivity main = startMain(4).get();
        tapRow(catalogList(main), position);
        return main;
    }

    private static String font(TextView view) {
        Typeface typeface = view.getTypeface();
        // Robolectric's legacy typeface shadow records the asset path each typeface was created
        // from, so fonts are compared by that path.
        return ((ShadowLegacyTypeface) Shadow.extract(typeface)).getFontDescription().getFamilyName();
    }

    private static int background(View view) {
        // Expects a plain ColorDrawable; any other background fails the cast.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    @Test
    public void issueListsItsArticlesInPageOrderWithAdBadgesAndFonts() throws Exception {
        Articles articles = openRelatos2();
        assertEquals("Relatos 2: Voces del faro", ((TextView) articles.findViewById(R.id.issue_title)).getText().toString());
        List<View> rows = rows((ListView) articles.findViewById(R.id.article_list));

        View faro = rows.get(0);
        assertEquals("El faro", ((TextView) faro.findViewById(R.id.titulo_articulo)).getText().toString());
        assertEquals("fonts/KeplerStd-Regular.otf", font((TextView) faro.findViewById(R.id.titulo_articulo)));
        assertEquals("fonts/SourceSansPro-Regular.otf", font((TextView) faro.findViewById(R.id.subtitulo_articulo)));
        assertEquals("Free", ((TextView) faro.findViewById(R.id.issue_type)).getText().toString());
        assertEquals(View.VISIBLE, faro.findViewById(R.id.issue_icon).getVisibility());
        assertEquals(Color.parseColor("#fef9e7"), background(faro));

        View ad = rows.get(1);
        assertEquals("PUBLICIDAD", ((TextView) ad.findViewById(R.id.categoria_articulo)).getText().toString());
        // The ad row hides its title and type and shows its image instead.
        assertEquals(View.GONE, ad.findViewById(R.id.titulo_articulo).getVisibility());
        assertEquals(View.GONE, ad.findViewById(R.id.issue_type).getVisibility());
        assertEquals(View.VISIBLE, ad.findViewById(R.id.imagen_articulo).getVisibility());

        View tormenta = rows.get(2);
        assertEquals("La tormenta", ((TextView) tormenta.findViewById(R.id.titulo_articulo)).getText().toString());
        assertEquals("fonts/CelesteOT.otf", font((TextView) tormenta.findViewById(R.id.titulo_articulo)));
        assertEquals("Preview", ((TextView) tormenta.findViewById(R.id.issue_type)).getText().toString());
        assertEquals("CRONICA", ((TextView) tormenta.findViewById(R.id.categoria_articulo)).getText().toString());
        // The subtitle collapses to height 0, while the author is INVISIBLE rather than GONE, so
        // the author's space is kept.
        assertEquals(0, tormenta.findViewById(R.id.subtitulo_articulo).getLayoutParams().height);
        assertEquals(View.INVISIBLE, tormenta.findViewById(R.id.autor_articulo).getVisibility());
        assertEquals(Color.WHITE, background(tormenta));
    }

    @Test
    public void tappingAnArticleShowsItsTextAndBackReturnsToTheList() throws Exception {
        Articles articles = openRelatos2();
        ListView list = (ListView) articles.findViewById(R.id.article_list);
        View detail = articles.findViewById(R.id.article_detail);
        tapRow(list, 0);
        // The detail loads off the main thread, so the test waits for it to show instead of
        // asserting at once.
        waitFor(detail::isShown);
        String text = ((TextView) articles.findViewById(R.id.article_text)).getText().toString();
        // Each part comes from its own column, in the order title, subtitle, author and paragraph
        // text.
        for (String part : Arrays.asList("El faro", "Noches de guardia", "Luis Mar", "El farero subia cada noche.")) {
            assertTrue(part, text.contains(part));
        }
        // The detail pane's colour differs from the same article's row colour, so both are
        // checked.
        assertEquals(Color.parseColor("#fdf6e3"), background(detail));

        articles.onBackPressed();
        assertTrue(list.isShown());
        assertEquals(View.GONE, detail.getVisibility());
    }

    @Test
    public void imagesOfAnArticleOpenTheGalleryOnTheTappedOne() throws Exception {
        Articles articles = openRelatos2();
        tapRow((ListView) articles.findViewById(R.id.article_list), 0);
        waitFor(() -> articles.findViewById(R.id.article_detail).isShown());
        TextView text = (TextView) articles.findViewById(R.id.article_text);
        Spanned spanned = (Spanned) text.getText();
        ClickableSpan[] images = spanned.getSpans(0, spanned.length(), ClickableSpan.class);
        // getSpans promises no order, so the spans are sorted by start offset to follow reading
        // order; index 1 is then the middle image.
        Arrays.sort(images, Comparator.comparingInt(spanned::getSpanStart));
        assertEquals(3, images.length);
        // Calls the second image's listener directly instead of simulating a touch.
        images[1].onClick(text);

        ArticleGallery gallery = follow(articles, ArticleGallery.class);
        assertEquals(CatalogServer.base() + "/images/cover-2.png", ArticleGallery.imageUrls[1]);
        ViewPager pager = (ViewPager) gallery.findViewById(R.id.container);
        assertEquals(1, pager.getCurrentItem());
        // The counter is one-based, so page index 1 reads "2/3".
        assertEquals("2/3", ((TextView) page(pager, 1).findViewById(R.id.counter)).getText().toString());

        // The third image is answered with 404.
        pager.setCurrentItem(2);
        // The page is expected to end on the not_available drawable once its load fails.
        ImageView failing = (ImageView) page(pager, 2).findViewById(R.id.imgGallery);
        waitFor(() -> failing.getDrawable() instanceof BitmapDrawable
                && shadowOf(((BitmapDrawable) failing.getDrawable()).getBitmap()).getCreatedFromResId() == R.drawable.not_available);

        gallery.findViewById(R.id.back_button).performClick();
        // Back finishes only the gallery and leaves the article open beneath it.
        assertTrue(gallery.isFinishing());
        assertTrue(articles.findViewById(R.id.article_detail).isShown());
    }

    @Test
    public void galleryShowsItsOwnImagesWithoutAValidIndex() {
        // A value left from an earlier gallery, which a new intent must replace.
        ArticleGallery.imageUrls = new String[] {"earlier.png"};
        Bundle data = new Bundle();
        data.putString("hrefs", "a.png,b.png");
        // No "clicked" extra is given, so the gallery is expected to open on page 0.
        ArticleGallery gallery = Robolectric.buildActivity(ArticleGallery.class,
                new Intent().putExtra("bundleData", data)).setup().get();
        assertEquals(Arrays.asList("a.png", "b.png"), Arrays.asList(ArticleGallery.imageUrls));
        assertEquals(0, ((ViewPager) gallery.findViewById(R.id.container)).getCurrentItem());

        ArticleGallery.imageUrls = null;
        // A bundle without hrefs is expected to produce an empty array, not null and not the
        // earlier value.
        Robolectric.buildActivity(ArticleGallery.class, new Intent().putExtra("bundleData", new Bundle())).setup();
        assertEquals(0, ArticleGallery.imageUrls.length);
    }

    @Test
    public void articleThatFailsToStoreLeavesNoTransactionOpen() {
        Context context = RuntimeEnvironment.getApplication();
        assertThrows(RuntimeException.class,
                () -> new ArticleStore(context).insertArticles(Arrays.asList(new Article()), 102L));
        assertFalse(CatalogDatabaseHelper.getInstance(context).getWritableDatabase().inTransaction());
    }

    private static View page(ViewPager pager, int index) {
        // instantiateItem returns the fragment already held for that position, or creates it, so
        // the fragment's view can be read.
        return ((Fragment) ((FragmentStatePagerAdapter) pager.getAdapter()).instantiateItem(pager, index)).getView();
    }
}
