/*
 * Hosts the catalog fragment inside a navigation drawer whose entries filter it: all issues, my
 * issues, a list of publications from the issue database, a privacy link and a log in/out item.
 * Drawer handlers record the chosen view id in selectedMenuId, highlight it through
 * highlightMenuItem and pass a filter to the fragment; the id is saved and restored with the
 * instance state. My issues uses the keys of the "IssuesPurchase" preferences as its filter, and
 * log out clears those keys along with the credentials in "Settings". Log in starts LoginActivity
 * with request code 1.
 */
package org.dorralix.beam.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Set;

import mx.com.relatosehistorias.android.R;

import org.dorralix.beam.provider.IssueCollection;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class MainActivity
        extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener
        , AdapterView.OnItemClickListener
{
    private DrawerLayout drawerLayout;
    private ListView menuList;
    private IssueCollection issueDatabase;
    private MenuAdapter menuAdapter;
    private TextView myIssuesView;
    private TextView allIssuesView;
    private TextView privacyView;
    private TextView loginView;
    /**
     * Belongs to this instance only: it starts false, a successful login result sets it, and log
     * out clears it.
     */
    private boolean loggedIn = false;
    String storeUrl;

    SharedPreferences purchasePrefs;

    /**
     * Static, so the last chosen filter is shared by every instance and kept across activity
     * recreation within the process.
     */
    public static String categoryFilter = "";

    /**
     * Static like categoryFilter; onSaveInstanceState also writes it to the saved state under
     * "iMenu".
     */
    public static int selectedMenuId = R.id.all_issues;

    private void disableMenuKey(){
        // Disable menu button, to show overflow menu disabled menu button
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            // Reflection reaches the private static sHasPermanentMenuKey field. Any exception,
            // such as a missing field, is printed and leaves the setting unchanged.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if(menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only closes the drawer; drawer entries are handled by the click methods of this class.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
        return true;
    }

    /**
     * Resets the list selector and both text entries to the default color, then marks only the
     * entry matching id. For example, R.id.txt_my_issues colors my issues and leaves all issues at
     * default; any other id, such as the privacy or log in view, leaves everything at default.
     */
    public void highlightMenuItem(int id){
        menuList.setSelector(R.color.default_color);
        myIssuesView.setBackgroundColor(ContextCompat.getColor(MainActivity.this, R.color.default_color));
        allIssuesView.setBackgroundColor(ContextCompat.getColor(MainActivity.this, R.color.default_color));

        switch (id){
            case R.id.all_issues:
                allIssuesView.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.pressed_color));
                break;
            case R.id.txt_my_issues:
                myIssuesView.setBackgroundColor(ContextCompat.getColor(getBaseContext(), R.color.pressed_color));
                break;
            case R.id.nav_list_menu_items:
                menuList.setSelector(R.color.pressed_color);
                break;
        }
    }

    public void itemMenuSelected(View view){
        highlightMenuItem(view.getId());
    }

    public void showMyIssues(){
        // categoryFilter gets the my issues label text, while the fragment receives the set of
        // purchased keys.
        categoryFilter = this.getString(R.string.my_issues_text);
        purchasePrefs = getSharedPreferences("IssuesPurchase", MODE_PRIVATE);

        Map<String,?> prefsMap = purchasePrefs.getAll();

        // Every key in "IssuesPurchase" stands for a purchased issue. With none stored, a snackbar
        // says so and the fragment's filter is left unchanged.
        if (prefsMap.size() > 0){
            // Obtains a SET of PREFERENCE_NAME used for purchased issues
            Set<String> purchasedIssuesSet;
            purchasedIssuesSet = prefsMap.keySet();

            CatalogFragment fragment = (CatalogFragment) getSupportFragmentManager().findFragmentById(R.id.catalog);
            fragment.setCategoryFilter(purchasedIssuesSet);
        } else {
            Snackbar.make(menuList, R.string.action_no_issues, Snackbar.LENGTH_LONG)
                    .setAction("Action", null).show();
        }
    }

    public void loadMenuItems(){

        // Database reads run on the computation scheduler and results arrive on the main thread,
        // where the adapter may be changed. Each emitted cursor replaces the previous one, which
        // changeCursor closes.
        cursorSubscription = issueDatabase
                .getIssuesPublicationObservable()
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<Cursor>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.e(MainActivity.class.getSimpleName(), "error while fetching issues from db", e);

                    }

                    @Override
                    public void onNext(Cursor publicationCursor) {
                        // A null cursor leaves the current list in place and shows a failure
                        // snackbar.
                        if (publicationCursor == null) {
                            Log.d(MainActivity.class.getSimpleName(), "Error loading data");
                            Snackbar.make(menuList, R.string.action_refresh_menu_failed, Snackbar.LENGTH_LONG)
                                    .setAction("Action", null).show();
                        } else {
                            // category menu adapter loads and updates data.
                            menuAdapter.changeCursor(publicationCursor);
                        }
                    }
                });
    }


    // category menu adapter
    private class MenuAdapter extends CursorAdapter {

        MenuAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return LayoutInflater.from(context).inflate(R.layout.item_menu, parent, false);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            // Each row shows the publication column of its cursor row.
            int column_index = cursor.getColumnIndex("publication");
            TextView txtView = (TextView) view.findViewById(R.id.txt_item_menu);
            txtView.setText(cursor.getString(column_index));
        }
    }

    /**
     * Handler for the my issues entry. It stores the entry's id so a recreated activity highlights
     * it again, then closes the drawer and applies the filter.
     */
    public void myIssuesClick(View view){
        selectedMenuId = view.getId();
        itemMenuSelected(view);
        drawerLayout.closeDrawer(Gravity.START);
        showMyIssues();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data){

        // PURCHASE_REQUEST belongs to the catalog fragment and is forwarded to it. Code 1 is the
        // login started in onLogClick.
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.catalog);

        // Other request codes are not forwarded, and a missing fragment is skipped.
        if (f != null && requestCode == CatalogFragment.PURCHASE_REQUEST){
            f.onActivityResult(requestCode, resultCode, data);
        }

        // loginView is assigned in onCreate, so it is set even when this result reaches an instance
        // recreated while LoginActivity was open.
        if (requestCode == 1 && resultCode == RESULT_OK){
            // beam commerce succeeded
            loggedIn = true;
            loginView.setText(R.string.log_out_text);
        }
    }

    /**
     * Passes an empty filter string to setPublicationFilter, the same value log out uses to
     * refresh the catalog.
     */
    public void onAllClick(){
        categoryFilter = "";
        CatalogFragment fragment = (CatalogFragment) getSupportFragmentManager().findFragmentById(R.id.catalog);
        fragment.setPublicationFilter(categoryFilter);
    }

    /**
     * Click handler form of onAllClick, with the same record, highlight and close-drawer steps as
     * myIssuesClick.
     */
    public void onAllClick(View view){
        selectedMenuId = view.getId();
        itemMenuSelected(view);
        drawerLayout.closeDrawer(Gravity.START);
        onAllClick();
    }

    /**
     * Set by loadMenuItems and cancelled in onDestroy.
     */
    Subscription cursorSubscription;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        disableMenuKey();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle =
                new ActionBarDrawerToggle(
                        this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        // The toggle keeps the toolbar's drawer icon in step with the drawer's open state.
        drawerLayout.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        issueDatabase = new IssueCollection(getApplicationContext());
        menuList = (ListView) findViewById(R.id.nav_list_menu_items);
        myIssuesView = (TextView) findViewById(R.id.txt_my_issues);
        allIssuesView = (TextView) findViewById(R.id.all_issues);
        // All issues starts highlighted, matching the default selectedMenuId.
        allIssuesView.setBackgroundColor(ContextCompat.getColor(MainActivity.this, R.color.pressed_color));
        // Starts with no cursor; loadMenuItems supplies one.
        menuAdapter = new MenuAdapter(this, null, 0);
        menuList.setAdapter(menuAdapter);
        menuList.setOnItemClickListener(this);

        // Declared final so the click listener below can read it.
        final String privacyUrl = getApplicationContext().getString(R.string.beam_privacy_url);
        storeUrl = getApplicationContext().getString(R.string.digital_magazine_store);
        privacyView = (TextView) findViewById(R.id.txt_privacy_policy);
        privacyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                itemMenuSelected(v);
                drawerLayout.closeDrawer(Gravity.START);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(privacyUrl));
                startActivity(intent);
            }
        });

        // Hide the log in button
        loginView = (TextView) findViewById(R.id.txt_log_in);
        loginView.setVisibility(View.GONE);

        // instance of flurry SDK
        new FlurryAgent.Builder()
                .withLogEnabled(true)
                .build(this, "YOUR_FLURRY_API_KEY");
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_main_actions, menu);
        menu.findItem(R.id.action_raices_store).setVisible(false);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (cursorSubscription != null && !cursorSubscription.isUnsubscribed()){
            cursorSubscription.unsubscribe();
        }
        // Passing null makes the adapter close the cursor it still holds.
        menuAdapter.changeCursor(null);

        // Ends the "Issue_Read" timed event; onRestart also ends it when the activity comes back.
        FlurryAgent.endTimedEvent("Issue_Read");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        switch (item.getItemId()) {
            case R.id.action_raices_store:
                Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(storeUrl));
                startActivity(browserIntent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        FlurryAgent.endTimedEvent("Issue_Read");
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (savedInstanceState != null) {
            // Only the highlight is restored from "iMenu"; selectedMenuId itself is static and
            // keeps its value within the process.
            highlightMenuItem(savedInstanceState.getInt("iMenu"));
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("iMenu", selectedMenuId);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The clicked row's parent is the publication list, so its id R.id.nav_list_menu_items
        // takes the list-selector branch of highlightMenuItem.
        itemMenuSelected((View) view.getParent());

        selectedMenuId = ((View) view.getParent()).getId();
        // from category adapter gets specific item clicked.
        Cursor cursor = (Cursor) parent.getItemAtPosition(position);

        // obtain category clicked
        categoryFilter = cursor.getString(1);

        // categoryFilter holds column index 1 of the clicked cursor row and goes to the fragment
        // as the publication filter.
        CatalogFragment fragment = (CatalogFragment) getSupportFragmentManager().findFragmentById(R.id.catalog);
        fragment.setPublicationFilter(categoryFilter);
        // hide drawer
        drawerLayout.closeDrawers();
    }

    public void onLogClick(View view){
        itemMenuSelected(view);
        // The clicked view replaces loginView so the text changes below reach it.
        loginView = (TextView) view;
        // When logged in, the stored email and auth header are removed, all purchase keys are
        // cleared and the catalog filter is reset. After that, ArticleAdapter reads purchased as
        // false when it creates rows.
        if (loggedIn){
            drawerLayout.closeDrawer(Gravity.START);
            loggedIn = false;


            // clear email and authString from preferences
            SharedPreferences.Editor editor = getSharedPreferences("Settings", MODE_PRIVATE).edit();
            editor.remove("email");
            editor.remove("authString");
            editor.apply();

            // clear existing purchases
            purchasePrefs = getSharedPreferences("IssuesPurchase", MODE_PRIVATE);
            purchasePrefs.edit().clear().apply();

            // refresh button text
            loginView.setText(R.string.log_in_text);
            // refresh catalog
            CatalogFragment fragment = (CatalogFragment) getSupportFragmentManager().findFragmentById(R.id.catalog);
            fragment.setPublicationFilter("");

        } else {
            // Request code 1 is matched in onActivityResult, which switches this item to log out
            // on RESULT_OK.
            drawerLayout.closeDrawer(Gravity.START);
            // use an intent to start login/signIn activity
            startActivityForResult(new Intent(getApplicationContext(), LoginActivity.class), 1);
        }
    }
}
