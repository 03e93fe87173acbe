package org.dorralix.beam.ui;

import android.os.Bundle;
import android.support.v4.b.l;
import android.support.v4.b.q;
import android.support.v4.b.u;
import android.support.v4.view.ViewPager;
import android.support.v7.app.e;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.b.a.t;

import mx.com.relatosehistorias.android.R;

import org.dorralix.beam.util.HackyViewPager;

import uk.co.senab.photoview.d;

public class ArticleGallery extends e {

    /**
     * Static so the static GalleryPageFragment can read the URL list; every page indexes into it
     * and shows its length as the total.
     */
    public static String[] imageUrls;
    public int clickedIndex;
    private GalleryPagerAdapter adapter;
    private ViewPager viewPager;

    @Override
    protected void onCreate (Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article_gallery);

        Bundle extras = getIntent().getExtras();

        // Expects hrefs as comma-separated URLs and clicked as a zero-based index string, e.g.
        // "a.jpg,b.jpg,c.jpg" and "1" give three pages opening on the second. On failure only a
        // log is written and imageUrls keeps its earlier value.
        if (extras.containsKey("bundleData")) {
            try {
                String gallery = extras.getBundle("bundleData").getString("hrefs");
                clickedIndex = Integer.parseInt(extras.getBundle("bundleData").getString("clicked"));
                imageUrls = gallery.split(",");
            } catch (Exception err) {
                Log.e("Error", err.toString());
            }
        } else {
            Log.e("bundleData", "null");
        }

        // The page count is fixed here, so imageUrls must already hold this gallery's URLs.
        adapter = new GalleryPagerAdapter(e(), imageUrls.length);
        viewPager = (HackyViewPager) findViewById(R.id.container);
        viewPager.setAdapter(adapter);
        viewPager.setCurrentItem(clickedIndex);

        ImageView btnBack = (ImageView)findViewById(R.id.back_button);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArticleGallery.this.finish();
            }
        });

    }

    public class GalleryPagerAdapter extends u {

        int pageCount;

        public GalleryPagerAdapter (
                q fm,
                int imageUrlCount
        ){
            super(fm);
            this.pageCount = imageUrlCount;
        }

        @Override
        public l a(int index) {
            return GalleryPageFragment.newInstance(index);
        }

        @Override
        public int b() {
            return this.pageCount;
        }

    }

    public static class GalleryPageFragment extends l {

        public static GalleryPageFragment newInstance(int sectionNumber) {
            GalleryPageFragment fragment = new GalleryPageFragment();
            Bundle args = new Bundle();
            // The page index is stored under section_number and read back by that key when the
            // page's view is built.
            args.putInt("section_number", sectionNumber);
            fragment.g(args);
            return fragment;
        }

        @Override
        public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View view = inflater.inflate(R.layout.item_gallery, container, false);
            final int index = g().getInt("section_number");
            TextView indexView = (TextView)view.findViewById(R.id.counter);
            // The counter is one-based: index 1 of 3 shows "2/3".
            indexView.setText((index + 1) + "/" + imageUrls.length);

            final ImageView imageView = (ImageView) view.findViewById(R.id.imgGallery);
            t.a(i()).a(imageUrls[index])
                .a(R.drawable.progress_animation)
                .a(imageView, new com.b.a.e() {
                    @Override
                    public void a() {}
                    @Override
                    public void b() {
                        t.a(GalleryPageFragment.this.i()).a(R.drawable.not_available).a(imageView);
                    }
                });

            d attacher = new d(imageView);
            attacher.k();

            return view;
        }

    }

}
