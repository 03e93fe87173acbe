/*
 * Reads and replaces the cached list of issues in the issue table, always reaching the database
 * through CatalogDatabaseHelper's shared instance. saveIssues deletes every row and then inserts
 * the given list inside a transaction. The cursor queries read that table back, and
 * getIssuesPublicationCursor and getIssuesCursor return null instead of a cursor when it is empty.
 * The Observable methods wrap those queries in defer so that each one runs at subscription time.
 * markPurchasedIssues maps nids to play ids and records them in the "IssuesPurchase" shared
 * preferences; callers own and must close every cursor returned here.
 */
package org.dorralix.beam.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.dorralix.beam.provider.model.Issue;

import rx.Observable;

public class IssueCollection {
    /**
     * Used on every call to reach the shared helper and the shared preferences.
     */
    private final Context context;

    public IssueCollection(Context context) {
        this.context = context;
    }

    /**
     * Returns one row per distinct publication; for bare columns SQLite takes _id from one row of
     * each group.
     */
    public Cursor getIssuesPublicationCursor() {
        SQLiteDatabase db = CatalogDatabaseHelper.getInstance(context).getReadableDatabase();
        Cursor cursor = null;
        // The row count is checked first, so an empty table yields null rather than an empty
        // cursor, and callers must handle null.
        long numRows = DatabaseUtils.queryNumEntries(db, "issue");
        if (0 != numRows) {
            String selectQuery = " SELECT DISTINCT _id, publication FROM issue GROUP BY publication";

            Log.d("IssueCollection", "get all data getIssuesPublicationCursor: " + selectQuery);
            cursor = db.rawQuery(selectQuery, null);
        }
        return cursor;
    }

    /**
     * The nid is written into the SQL as text: nid 42 gives "WHERE nid=42", and because the nid
     * column is TEXT, SQLite compares it as '42'; a null nid gives "nid=null", which matches no
     * row.
     */
    public Cursor getIssuesByNidCursor(Long nid) {
        String selectQuery = "SELECT _id, title, cover, cover_hd, issue_number, volume, "
                + "publication_date, publication_end_date, publication FROM issue"
                + " WHERE nid=" + String.valueOf(nid);
        SQLiteDatabase db = CatalogDatabaseHelper.getInstance(context).getReadableDatabase();
        long numRows = DatabaseUtils.queryNumEntries(db, "issue");
        // Unlike getIssuesCursor, an empty table only prints a stack trace here, and the query
        // still runs and returns an empty cursor.
        if (0 == numRows) {
            try {
                throw new IOException("Empty database");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Log.d("IssueCollection", "get all article detail data: " + selectQuery);
        return db.rawQuery(selectQuery, null);
    }

    /**
     * "WHERE 1" lets each optional filter be appended with AND. For example, publId "P" with
     * availIDs {a, b} gives "WHERE 1 AND publication=? AND play_id IN (?,?)" with args [P, a, b],
     * so args must be added in the same order as the clauses. A null or empty value skips its
     * filter.
     */
    public Cursor getIssuesCursor(String publId, Collection<String> availIDs) {
        String selectQuery = "SELECT _id, cover, title, issue_number, nid, publication_label, "
                + "publication_date, play_id, publication, free FROM issue WHERE 1";
        List<String> args = new ArrayList<>();
        if (null != publId && !publId.isEmpty()) {
            selectQuery += " AND publication=?";
            args.add(publId);
        }
        if (null != availIDs && !availIDs.isEmpty()) {
            selectQuery += " AND play_id IN " + toPlaceholderList(availIDs.size());
            args.addAll(availIDs);
        }
        // Passes null rather than an empty array when neither filter applied.
        String[] selectionArgs = args.isEmpty() ? null : args.toArray(new String[0]);
        selectQuery += " ORDER BY publication_date DESC";
        SQLiteDatabase db = CatalogDatabaseHelper.getInstance(context).getReadableDatabase();
        long numRows = DatabaseUtils.queryNumEntries(db, "issue");
        // The query is built before this check, but an empty table still returns null and never
        // reaches rawQuery.
        if (0 == numRows) {
            return null;
        }
        Log.d("IssueCollection", "get all data: " + selectQuery);
        return db.rawQuery(selectQuery, selectionArgs);
    }

    public void saveIssues(List<Issue> catalogIssues) {
        SQLiteDatabase db = CatalogDatabaseHelper.getInstance(context).getWritableDatabase();
        db.execSQL("DELETE FROM issue");
        // Groups all inserts so they commit together; endTransaction rolls them back unless
        // setTransactionSuccessful was reached.
        db.beginTransactionNonExclusive();

        // Compiled once and reused for each issue; placeholders 1 to 14 follow the column order
        // listed here, and the binds below must use the same indices.
        SQLiteStatement insertQuery = db.compileStatement("INSERT INTO issue ("
                + "play_id, "
                + "issue_number, "
                + "publication, "
                + "publication_label, "
                + "publication_date, "
                + "publication_end_date, "
                + "title, "
                + "subtitle, "
                + "cover, "
                + "cover_medium, "
                + "cover_hd, "
                + "nid, "
                + "volume, "
                + "free)"
                + " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?)");

        int numberInserts = catalogIssues.size();
        try {
        for (int i = 0; i < numberInserts; i++) {
            Issue catIssue = catalogIssues.get(i);
            // bindString rejects null and bindLong unboxes a Long, so a null field throws here,
            // and the finally block rolls back the inserts.
            insertQuery.bindString(1, catIssue.getPlayId());
            insertQuery.bindLong(2, catIssue.getIssueNumber());
            insertQuery.bindString(3, catIssue.getPublication());
            insertQuery.bindString(4, catIssue.getPublicationLabel());
            insertQuery.bindLong(5, catIssue.getPublicationDate());
            insertQuery.bindLong(6, catIssue.getPublicationEndDate());
            insertQuery.bindString(7, catIssue.getTitle());
            insertQuery.bindString(8, catIssue.getSubtitle());
            insertQuery.bindString(9, catIssue.getCover());
            insertQuery.bindString(10, catIssue.getCoverMedium());
            insertQuery.bindString(11, catIssue.getCoverHd());
            insertQuery.bindString(12, catIssue.getNid());
            insertQuery.bindString(13, catIssue.getVolume());
            insertQuery.bindLong(14, catIssue.getFree());
            insertQuery.executeInsert();
            // Resets all 14 parameters before the next issue is bound.
            insertQuery.clearBindings();
        }

        // Reached only after every insert succeeded.
        db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            // The statement is closed after the transaction ends, on both success and failure.
            insertQuery.close();
        }
    }

    /**
     * Defers the publications query and emits its cursor
     *
     * @return rx.Observable<android.database.Cursor>
     */
    public Observable<Cursor> getIssuesPublicationObservable() {
        // defer runs the query on each subscription, not when the Observable is built; an empty
        // table emits a null item.
        return Observable.defer(() -> Observable.just(getIssuesPublicationCursor()));
    }

    /**
     * Defers the query of the issues with the given nid and emits its cursor
     *
     * @return rx.Observable<android.database.Cursor>
     */
    public Observable<Cursor> getIssuesByNidObservable(Long nid) {
        return Observable.defer(() -> Observable.just(getIssuesByNidCursor(nid)));
    }

    /**
     * Defers the issues query and emits its cursor
     *
     * @return rx.Observable<android.database.Cursor>
     */
    public Observable<Cursor> getIssuesObservable(String publId, Collection<String> availIDs) {
        // Each subscription runs a fresh query and emits a new cursor, which the subscriber must
        // close.
        return Observable.defer(() -> Observable.just(getIssuesCursor(publId, availIDs)));
    }

    /**
     * Stores the play ids of the issues with the given nids in shared preferences as purchased.
     *
     * @param relatedNids nids of the purchased issues
     */
    public void markPurchasedIssues(List<String> relatedNids) {
        // An empty list returns before the database or the preferences are touched.
        if (0 == relatedNids.size()) return;
        // One placeholder per nid, for example three nids give "IN (?,?,?)", and the nids are
        // bound as strings.
        String selectQuery = "SELECT play_id"
                + " FROM issue"
                + " WHERE nid"
                + " IN " + toPlaceholderList(relatedNids.size());

        Log.d("IssueCollection", "get issue playID: " + selectQuery);
        SQLiteDatabase db = CatalogDatabaseHelper.getInstance(context).getReadableDatabase();
        Cursor cursor = db.rawQuery(selectQuery, relatedNids.toArray(new String[0]));

        SharedPreferences sp =
                context.getSharedPreferences("IssuesPurchase", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        // Earlier entries stay; logging out is what clears them.
        if (cursor.moveToFirst()) {
            // moveToFirst guards the empty result; the loop stops once moveToNext moves past the
            // last row.
            do {
                String pid = cursor.getString(cursor.getColumnIndex("play_id"));
                // A play id that is already stored keeps its value; a new one is stored as the
                // string "true".
                if (!sp.contains(pid)) {
                    editor.putString(pid, String.valueOf(true));
                }
                cursor.moveToNext();
            } while (!cursor.isAfterLast());
        }
        if (!cursor.isClosed()) {
            cursor.close();
        }
        // apply updates the preferences in memory at once and writes them to disk in the
        // background.
        editor.apply();
    }

    /**
     * Joins the values into a parenthesized, double-quoted SQL list, or returns an empty string.
     */
    public static String toSqlList(Collection<String> values) {
        // For ["a", "b\"c"] this returns ("a","b""c"): each element is wrapped in double quotes,
        // an inner quote is doubled, a null element becomes the text null, and an empty collection
        // gives "".
        final Iterator<String> iter = values.iterator();
        if (!iter.hasNext()) return "";
        StringBuilder sb = new StringBuilder();
        sb.append("(\"");
        // The loop exits only through the return after the last element.
        for (; ; ) {
            sb.append(String.valueOf(iter.next()).replace("\"", "\"\""));
            if (!iter.hasNext()) {
                return sb.append("\")").toString();
            }
            sb.append('\"').append(',').append('\"');
        }
    }

    /**
     * Count 3 gives "(?,?,?)" and count 0 gives "()".
     */
    private static String toPlaceholderList(int count) {
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < count; i++) {
            if (i > 0) sb.append(',');
            sb.append('?');
        }
        return sb.append(')').toString();
    }
}
