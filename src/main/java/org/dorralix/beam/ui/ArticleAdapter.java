/*
 * Binds rows of an article cursor to list items. newView inflates a row, caches its child views in
 * a ViewHolder tag and refreshes the purchased flag from the "IssuesPurchase" preferences, and
 * bindView fills those views from the row's columns. Column values arrive as HTML: heading tags
 * are rewritten to span or div, inline color styles become font tags, and the result goes through
 * Html.fromHtml. Rows whose category HTML contains "PUBLICIDAD" are shown as ads with their text
 * views hidden. Other rows get an image, title, subtitle, author and a free or preview badge,
 * which purchased hides. Fonts are chosen by family names found in the HTML and loaded from the
 * fonts asset folder.
 */
package org.dorralix.beam.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import mx.com.relatosehistorias.android.R;

public class ArticleAdapter extends CursorAdapter {
    private final Context context;
    /**
     * Shared by every row. The constructor sets it, each newView call overwrites it, and bindView
     * reads it to hide or show the free/preview badge.
     */
    public Boolean purchased = false;
    /**
     * Key looked up in the "IssuesPurchase" preference file on each newView call; the stored
     * string becomes purchased through Boolean.valueOf.
     */
    public String purchaseKey;


    /**
     * Holds a row's child views so bindView does not search the hierarchy again. One is created
     * per inflated row in newView and stored as that row's tag.
     */
    public static class ViewHolder {
        public ImageView image;
        public TextView category;
        public TextView author;
        public TextView title;
        public TextView subtitle;
        public TextView issueType;
        public ImageView issueIcon;

        public ViewHolder(View view) {
            image = (ImageView) view.findViewById(R.id.imagen_articulo);
            title   = (TextView)  view.findViewById(R.id.titulo_articulo);
            subtitle = (TextView) view.findViewById(R.id.subtitulo_articulo);
            author = (TextView) view.findViewById(R.id.autor_articulo);
            category = (TextView) view.findViewById(R.id.categoria_articulo);
            issueType = (TextView) view.findViewById(R.id.issue_type);
            issueIcon = (ImageView) view.findViewById(R.id.issue_icon);
        }


    }

    public  ArticleAdapter(Context context, Cursor cursor, int flags, Boolean purchased, String purchaseKey) {
        super(context, cursor, flags);
        this.context = context;
        this.purchased = purchased;
        this.purchaseKey = purchaseKey;
    }

    public Typeface loadFont(Context context, String file) {
        String path = "fonts/"+ file;
        Typeface tf = null;
        AssetManager am = context.getResources().getAssets();

        try {
            // Opening the stream first checks that the asset exists; a missing file throws
            // IOException here, so tf stays null and createFromAsset is never reached.
            InputStream inputStream = am.open(path);
            if (inputStream != null) {

                // The probe stream is closed at once because createFromAsset opens the asset again
                // by path.
                inputStream.close();
                tf = Typeface.createFromAsset(context.getAssets(), path);
            }
        }
        catch (IOException e) {
            // Oops file doesn't exist or Android can't open it
        }

        return tf;
    }

    /**
     * Renames opening and closing tags, drops every newline and trims the result. For example,
     * replaceTagName("<h1 class=\"x\">Hi</h1>\n", "h1", "span") gives "<span
     * class=\"x\">Hi</span>". Both names go into replaceAll as regex text, and the opening pattern
     * also matches longer tag names that share the prefix.
     */
    public String replaceTagName(String html, String oldValue, String newValue) {
        html = html.replaceAll("<" + oldValue, "<" + newValue);
        html = html.replaceAll("</" + oldValue, "</" + newValue);
        html = html.replaceAll("\n", "");
        return html.trim();
    }

    public ArrayList<String> extractColors(String html){
        ArrayList<String> colors = new ArrayList<String>();
        // Two hex colors are needed. Each "(#([A-Fa-f0-9]+))" adds an outer group with the hash
        // and an inner group without it, so groupCount is 4; for "color:#ff0000 ...
        // background:#000000" the list is ["#ff0000", "ff0000", "#000000", "000000"].
        Pattern hexValues = Pattern.compile(".*?" + "(#([A-Fa-f0-9]+))" + ".*?"+ "(#([A-Fa-f0-9]+))",
                Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        Matcher m = hexValues.matcher(html);
        // Only the first match is used; with fewer than two hex values there is no match, and the
        // method returns null rather than an empty list.
        if (m.find()) {
            for (int i = 1; i <= m.groupCount(); i++) {
                colors.add(m.group(i));
            }
        } else {
            colors = null;
        }
        return colors;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        // The holder tag is set in newView, which creates every row view this adapter binds.
        ViewHolder viewHolder = (ViewHolder) view.getTag();
        // fully qualified url of image
        String uri = cursor.getString(cursor.getColumnIndex("image"));

        String title = cursor.getString(cursor.getColumnIndex("title_index_html"));
        String subtitle = cursor.getString(cursor.getColumnIndex("subtitle_index_html"));
        String author = cursor.getString(cursor.getColumnIndex("author_index_html"));
        String category = cursor.getString(cursor.getColumnIndex("category_html"));
        String background = cursor.getString(cursor.getColumnIndex("background_index_color"));

        // An empty background column falls back to white. Any other value must be a color string
        // that Color.parseColor accepts, or it throws.
        view.setBackgroundColor(Color.parseColor(background.isEmpty()? "#ffffff": background));

        ViewGroup parent = (ViewGroup) viewHolder.category.getParent();

        // Only a parent whose class is exactly RelativeLayout counts as the ad banner layout;
        // because the classes are compared with equals, a subclass does not count.
        boolean isAdBanner = parent.getClass().equals(RelativeLayout.class);

        boolean isPublicidad = category.contains("PUBLICIDAD");
        // Indexes 0 and 2 are the first and second colors with their hashes. The first colors the
        // category text and the second colors its background.
        List<String> colorsValues = extractColors(category);
        if (colorsValues != null) {
            String categoryColor = colorsValues.get(0);
            String backgroundCategoryColor = colorsValues.get(2);
            viewHolder.category.setTextColor(Color.parseColor(categoryColor));
            viewHolder.category.setBackgroundColor(Color.parseColor(backgroundCategoryColor));
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            viewHolder.category.setText(Html.fromHtml(category, Html.FROM_HTML_MODE_LEGACY));
        } else {
            viewHolder.category.setText(Html.fromHtml(category));
        }


        if (isPublicidad) {
            if (isAdBanner) {
                // Ad banner rows get a fixed parent height of 60 (layout params are in pixels) and
                // show the ad image, with an animated drawable while it loads.
                parent.getLayoutParams().height = 60;
                viewHolder.image.setVisibility(View.VISIBLE);
                Picasso.with(context) // Context
                        .load(uri) // URL of image
                        .placeholder(R.drawable.progress_animation) // Place holder
                        .into(viewHolder.image); // Target ImageView
            } else {
                viewHolder.image.setVisibility(View.GONE);
            }
            // Ads show only the category and possibly the image, so every text and badge view is
            // hidden.
            viewHolder.title.setVisibility(View.GONE);
            viewHolder.subtitle.setVisibility(View.GONE);
            viewHolder.author.setVisibility(View.GONE);
            viewHolder.issueType.setVisibility(View.GONE);
            viewHolder.issueIcon.setVisibility( View.GONE);

        } else {

            // Row views are recycled, so a banner parent shrunk to 60 for an earlier ad row is set
            // back to wrap its content here.
            if (isAdBanner) {
                parent.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            } else {
                viewHolder.image.setVisibility(View.VISIBLE);
            }

            // load external image
            Picasso.with(context).load(uri).into(viewHolder.image);

            // Visibility is restored for the same recycling reason, since an ad row may have
            // hidden these views.
            viewHolder.title.setVisibility(View.VISIBLE);
            viewHolder.subtitle.setVisibility(View.VISIBLE);
            viewHolder.author.setVisibility(View.VISIBLE);

            // insert title
            String newTitle = title;
            newTitle = replaceTagName(newTitle, "h1", "span");
            newTitle = replaceTagName(newTitle, "h2", "span");
            // Inline color styles become font tags, which Html.fromHtml renders, and semicolons
            // are dropped so the color value ends at the quote. For example, <span
            // style="color:#336699;">A</span> becomes <span ><font color="#336699">A</span>.
            newTitle = newTitle.replace("style=\"color:", "><font color=\"");
            newTitle = newTitle.replace(";", "");

            // Any "color:" still present, such as one later in a style attribute, becomes a font
            // tag too, with the attribute closed first. For example, style="font-size:12px;
            // color:#fff" turns into style="font-size:12px "><font color="#fff".
            newTitle = newTitle.replace("color:", "\"><font color=\"");
            newTitle = newTitle.replace(";", "");

            Typeface titleFont = null;
            Typeface subtitleFont = null;

            // Each pair maps a font family name to its asset file; the family name found anywhere
            // in the HTML selects that file.
            String[][] fontsArray = {
                    {"Source Sans Pro", "SourceSansPro-Regular.otf"},
                    {"Kepler Std","KeplerStd-Regular.otf"},
                    {"Celeste OT", "CelesteOT.otf"}
            };
            int i, len = fontsArray.length;
            // The loop does not stop at a match, so a later pair wins: a title naming both Source
            // Sans Pro and Celeste OT gets CelesteOT.otf. The subtitle is searched in its raw
            // HTML, and with no match the font stays null.
            for (i=0; i<len; i++ ) {
                String[] fontPair = fontsArray[i];
                if ((newTitle.indexOf(fontPair[0]))>=0) {
                    titleFont = loadFont(context, fontPair[1]);
                }

                if ((subtitle.indexOf(fontPair[0]))>=0) {
                    subtitleFont = loadFont(context, fontPair[1]);
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                viewHolder.title.setText(Html.fromHtml(newTitle, Html.FROM_HTML_MODE_LEGACY));
            } else {
                viewHolder.title.setText(Html.fromHtml(newTitle));
            }
            viewHolder.title.setTypeface(titleFont);

            // validate if subtitle is empty
            if (subtitle != "" && subtitle.length() != 0) {
                // A non-empty subtitle restores WRAP_CONTENT because a recycled view may have been
                // collapsed to height 0 by an earlier row.
                viewHolder.subtitle.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

                String newSubtitle = subtitle;
                newSubtitle = replaceTagName(newSubtitle, "h2", "span");
                newSubtitle = replaceTagName(newSubtitle, "h1", "span");
                // Unlike the title, a closing span tag is inserted before the font tag; semicolons
                // are then dropped as for the title.
                newSubtitle = newSubtitle.replace("style=\"color:", "></span><font color=\"");
                newSubtitle = newSubtitle.replace(";", "");

                newSubtitle = newSubtitle.replace("color:", "\"><font color=\"");
                newSubtitle = newSubtitle.replace(";", "");


                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // On API 24 and later the subtitle uses compact mode, which separates block
                    // elements with one line break, while title and author use legacy mode with
                    // two.
                    viewHolder.subtitle.setText(Html.fromHtml(newSubtitle, Html.FROM_HTML_MODE_COMPACT));
                } else {
                    viewHolder.subtitle.setText(Html.fromHtml(newSubtitle));
                }
                viewHolder.subtitle.setTypeface(subtitleFont);



            } else { // if no subtitle
                // Height 0 removes the subtitle's space while the view stays VISIBLE.
                viewHolder.subtitle.getLayoutParams().height = 0;
            }

            if (author != "" && author.length() != 0) {
                viewHolder.author.setVisibility(View.VISIBLE);

                String newAuthor = author;
                // h4 becomes an inline span and h6 becomes a div, so converted h6 content starts
                // on its own line.
                newAuthor = replaceTagName(newAuthor, "h4", "span");
                newAuthor = replaceTagName(newAuthor, "h6", "div");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    viewHolder.author.setText(Html.fromHtml(newAuthor, Html.FROM_HTML_MODE_LEGACY));
                } else {
                    viewHolder.author.setText(Html.fromHtml(newAuthor));
                }

            } else {
                // INVISIBLE keeps the author's space in the layout, unlike the empty subtitle,
                // which collapses.
                viewHolder.author.setVisibility(View.INVISIBLE);
            }

            // check whether is preview or free
            int isFree = cursor.getInt(cursor.getColumnIndex("free"));

            // The free column is read as an int: 1 picks the free label and icon, and any other
            // value picks the preview ones.
            viewHolder.issueType.setText(isFree == 1 ? R.string.free_article : R.string.preview);

            Picasso.with(context)
                    .load(isFree == 1 ? R.drawable.icon_free_article : R.drawable.icon_preview)
                    .into(viewHolder.issueIcon);

            // purchased was last refreshed in newView and applies to all rows alike, so the badge
            // disappears on every row once it is true.
            if (purchased) {
                viewHolder.issueType.setVisibility(View.GONE); // hide the text
                viewHolder.issueIcon.setVisibility(View.GONE); // hide the icon
            } else {
                viewHolder.issueType.setVisibility(View.VISIBLE); // visible
                viewHolder.issueIcon.setVisibility(View.VISIBLE); // visible
            }


        }
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // retrieve a layout in order to inflated a image of each article
        View view = LayoutInflater.from(context).inflate(R.layout.article_item, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        view.setTag(viewHolder);

        // Reads the same preference file that MainActivity lists for my issues and clears on log
        // out. Only the string "true", in any case, gives true, so the default "0" or a missing
        // key gives false.
        SharedPreferences prefs = this.context.getSharedPreferences("IssuesPurchase", Context.MODE_PRIVATE);

        this.purchased = Boolean.valueOf(prefs.getString(purchaseKey, "0"));
        return view;
    }
}
