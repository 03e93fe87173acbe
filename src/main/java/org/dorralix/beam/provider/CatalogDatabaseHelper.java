/*
 * Creates and versions the local SQLite catalog database, which holds an issue table and an
 * article table, and hands out one lazily built helper shared by every caller. Any version change,
 * up or down, drops both tables and recreates them empty, so stored rows never survive a version
 * change.
 */
package org.dorralix.beam.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CatalogDatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "Catalog.db";
    /**
     * Raising this number makes the next open run onUpgrade, which wipes and rebuilds both tables.
     */
    private static final int DATABASE_VERSION = 2;
    private static CatalogDatabaseHelper sInstance;

    private CatalogDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Synchronized so concurrent first calls build only one helper; it keeps the application
     * context so the static field does not hold on to whatever Context was passed in.
     */
    public static synchronized CatalogDatabaseHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new CatalogDatabaseHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // _id is an INTEGER PRIMARY KEY, so SQLite assigns it on insert; the other columns are the
        // ones IssueCollection.saveIssues fills.
        db.execSQL("CREATE TABLE issue (_id INTEGER PRIMARY KEY,play_id TEXT,title TEXT,subtitle TEXT,cover TEXT,cover_medium TEXT,cover_hd TEXT,nid TEXT,volume TEXT,issue_number INTEGER,publication TEXT,publication_label TEXT,publication_date INTEGER,publication_end_date INTEGER,free INTEGER )");
        db.execSQL("CREATE TABLE article (_id INTEGER PRIMARY KEY,title TEXT,title_html TEXT,subtitle_html TEXT,author TEXT,author_html TEXT,page_start FLOAT,page_end FLOAT,free BOOLEAN,ad BOOLEAN,image TEXT,nid INTEGER,background_color TEXT,category TEXT,category_html TEXT,title_index_html TEXT,subtitle_index_html TEXT,author_index_html TEXT,background_index_color TEXT,paragraphs TEXT,issue_nid INTEGER )");
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // SQLiteOpenHelper's default onDowngrade throws, so routing a downgrade to onUpgrade
        // rebuilds the tables instead.
        onUpgrade(db, oldVersion, newVersion);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // IF EXISTS keeps the drop from failing when a table is absent.
        db.execSQL("DROP TABLE IF EXISTS issue");
        db.execSQL("DROP TABLE IF EXISTS article");
        onCreate(db);
    }
}
