/*
 * Full-screen image gallery activity that reads a comma-separated URL list and a starting index
 * from the launching intent's "bundleData" bundle and pages through the images with a ViewPager.
 * The URLs are kept in a static array. The adapter builds each page fragment from its index alone,
 * and the fragment reads the shared array to show a counter and load its image with Picasso. On a
 * load error the page falls back to a not-available drawable, and PhotoView adds zoom. The array
 * must be filled in onCreate before any page is created.
 */
package org.dorralix.beam.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import mx.com.relatosehistorias.android.R;

import org.dorralix.beam.util.HackyViewPager;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ArticleGallery extends AppCompatActivity {

    /**
     * This is static so the static page fragments can read it, and each onCreate replaces it for
     * every gallery at once.
     */
    public static String[] imageUrls;
    /**
     * Zero-based page that is shown first.
     */
    public int clickedIndex;
    private GalleryPagerAdapter adapter;
    private ViewPager viewPager;

    @Override
    protected void onCreate (Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article_gallery);

        Bundle extras = getIntent().getExtras();

        // Expects hrefs as comma-separated URLs and clicked as a zero-based index string, e.g.
        // "a.jpg,b.jpg,c.jpg" and "1" give three pages opening on the second. On failure a log is
        // written: without hrefs the gallery is empty, without a valid index it opens on the first.
        imageUrls = new String[0];
        if (extras.containsKey("bundleData")) {
            try {
                String gallery = extras.getBundle("bundleData").getString("hrefs");
                // The split happens at every comma, so "a.jpg,b.jpg," gives two entries, because
                // String.split drops trailing empty strings.
                imageUrls = gallery.split(",");
                clickedIndex = Integer.parseInt(extras.getBundle("bundleData").getString("clicked"));
            } catch (Exception err) {
                Log.e("Error", err.toString());
            }
        } else {
            Log.e("bundleData", "null");
        }

        // The page count is fixed here, from this gallery's URLs.
        adapter = new GalleryPagerAdapter(getSupportFragmentManager(), imageUrls.length);
        // The layout's container must be a HackyViewPager, or this cast throws.
        viewPager = (HackyViewPager) findViewById(R.id.container);
        viewPager.setAdapter(adapter);
        // The item is set after the adapter, so the index refers to its pages.
        viewPager.setCurrentItem(clickedIndex);

        ImageView btnBack = (ImageView)findViewById(R.id.back_button);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArticleGallery.this.finish();
            }
        });

    }

    /**
     * FragmentStatePagerAdapter destroys off-screen fragments while keeping their saved state, and
     * rebuilds them through getItem.
     */
    public class GalleryPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * The count is fixed at construction, so later changes to imageUrls are not reflected
         * here.
         */
        int pageCount;

        public GalleryPagerAdapter (
                FragmentManager fm,
                int imageUrlCount
        ){
            super(fm);
            this.pageCount = imageUrlCount;
        }

        @Override
        public Fragment getItem(int index) {
            // Only the index is passed, and the page looks up its URL in the static array.
            return GalleryPageFragment.newInstance(index);
        }

        @Override
        public int getCount() {
            return this.pageCount;
        }

    }

    /**
     * The class is static so the framework can recreate it through its no-argument constructor,
     * which is why its data comes from arguments and the static array.
     */
    public static class GalleryPageFragment extends Fragment {

        public static GalleryPageFragment newInstance(int sectionNumber) {
            GalleryPageFragment fragment = new GalleryPageFragment();
            Bundle args = new Bundle();
            // Arguments survive fragment recreation, unlike fields set on the instance.
            args.putInt("section_number", sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View view = inflater.inflate(R.layout.item_gallery, container, false);
            final int index = getArguments().getInt("section_number");
            TextView indexView = (TextView)view.findViewById(R.id.counter);
            // The counter is one-based: index 1 of three URLs shows "2/3".
            indexView.setText((index + 1) + "/" + imageUrls.length);

            final ImageView imageView = (ImageView) view.findViewById(R.id.imgGallery);
            // The animated placeholder shows while the image loads.
            Picasso.with(getActivity()).load(imageUrls[index])
                .placeholder(R.drawable.progress_animation)
                .into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {}
                    @Override
                    public void onError() {
                        // A failed load replaces the image with the not-available drawable, and a
                        // successful load needs no further action.
                        Picasso.with(GalleryPageFragment.this.getActivity()).load(R.drawable.not_available).into(imageView);
                    }
                });

            // The attacher adds pinch zoom and panning to the image view, and update() refreshes
            // it for the drawable currently set.
            PhotoViewAttacher attacher = new PhotoViewAttacher(imageView);
            attacher.update();

            return view;
        }

    }

}
