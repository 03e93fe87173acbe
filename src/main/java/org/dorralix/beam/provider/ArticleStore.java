/*
 * Reads and writes rows of the SQLite article table through the shared CatalogDatabaseHelper
 * instance, one issue at a time. insertArticles deletes the rows for the issue held in
 * Articles.issueNid, then inserts the given list inside one transaction using a single reused
 * compiled statement. The two cursor getters select index or detail columns, ordered by
 * page_start. The observe methods wrap those getters in deferred Observables, so each query runs
 * only when subscribed.
 */
package org.dorralix.beam.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.List;

import org.dorralix.beam.provider.model.Article;
import org.dorralix.beam.ui.Articles;

import rx.Observable;
import rx.functions.Func0;

public class ArticleStore {
  private final Context context;

  public ArticleStore(Context context) {
    this.context = context;
  }

  /**
   * Returns null only when the whole article table is empty, because the count covers every issue.
   * A table holding rows only for other issues yields an open cursor with zero rows, which the
   * caller must close.
   */
  public Cursor getArticlesCursor(long nid) {
    Cursor cursor = null;
    Log.d("VALUES", "IssueNumber: " + Articles.issueNumber + " ArticleNid: " + Articles.issueNid);
    String query = "SELECT _id, title_index_html, subtitle_index_html, author_index_html, free, image, nid, category_html, category, issue_nid, background_index_color" 
		+" FROM article WHERE issue_nid="+nid+" ORDER BY page_start ASC";
    Log.d("getArticlesCursor", query);
    SQLiteDatabase db = CatalogDatabaseHelper.getInstance(context).getReadableDatabase();
    if (0 != DatabaseUtils.queryNumEntries(db, "article")) {
      Log.d("ArticleCollection","get all article data: " + query);
      return db.rawQuery(query, null);
    }
    return cursor;
  }
  
  // Reads the articles of the currently selected issue; the argument is not used in the query.
  public Cursor getArticleDetailCursor(Long issueNid) {
	    Cursor cursor = null;
	    String query = "SELECT _id, title, title_html, subtitle_html, author_html, background_color, "
	   		+ "paragraphs, free, ad, category, author FROM article WHERE issue_nid="+Articles.issueNid+" ORDER BY page_start ASC";
	    SQLiteDatabase db = CatalogDatabaseHelper.getInstance(context).getReadableDatabase();
	    if (0 != DatabaseUtils.queryNumEntries(db, "article")) {
	      Log.d("ArticleCollection","get all article detail data: " + query);
	      return db.rawQuery(query, null);
	    }
	    return cursor;
	  }
  
  
  public void insertArticles(List<Article> articles, Long issue_nid) {
  	
    SQLiteDatabase db = CatalogDatabaseHelper.getInstance(context).getWritableDatabase();
    // This delete uses Articles.issueNid, while the inserted rows carry the issue_nid argument. It
    // runs before the transaction opens, so a rollback below does not restore the deleted rows.
    db.execSQL("DELETE FROM article WHERE issue_nid="+Articles.issueNid);
    db.beginTransactionNonExclusive();
    SQLiteStatement stmt = db.compileStatement("INSERT INTO article" 
        + " (title, title_html, subtitle_html, author, author_html, page_start, page_end, free, ad, image, nid, background_color, category, category_html, title_index_html, subtitle_index_html, author_index_html, background_index_color, paragraphs, issue_nid) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
    // The list size is read once, so the loop inserts exactly the rows present on entry.
    int i, limit = articles.size();
    Article article;
    try {
    for (i = 0; i < limit; i++) {
      article = articles.get(i);
      stmt.bindString(1, article.getTitle());
      stmt.bindString(2, article.getTitleHtml());
      stmt.bindString(3, article.getSubtitleHtml());
      stmt.bindString(4, article.getAuthor());
      stmt.bindString(5, article.getAuthorHtml());
      // Page and flag fields arrive as strings. A free value of "1" binds 1, while "abc" throws
      // NumberFormatException. The exception skips setTransactionSuccessful, so endTransaction in
      // the finally block rolls back every row already inserted in this call.
      stmt.bindDouble(6, Double.parseDouble(article.getPageStart()));
      stmt.bindDouble(7, Double.parseDouble(article.getPageEnd()));
      stmt.bindLong(8, Long.parseLong(article.getFree()));
      stmt.bindLong(9, Long.parseLong(article.getAd()));
      stmt.bindString(10, article.getImage());
      stmt.bindString(11, article.getNid());
      stmt.bindString(12, article.getBackgroundColor());
      stmt.bindString(13, article.getCategory());
      stmt.bindString(14, article.getCategoryHtml());
      stmt.bindString(15, article.getTitleIndexHtml());
      stmt.bindString(16, article.getSubtitleIndexHtml());
      stmt.bindString(17, article.getAuthorIndexHtml());
      stmt.bindString(18, article.getBackgroundIndexColor());
      stmt.bindString(19, article.getParagraphs());
      // issue_nid is unboxed here, so a null argument throws NullPointerException and triggers the
      // same rollback.
      stmt.bindLong(20, issue_nid);
      stmt.executeInsert();
      // Resets all twenty bound slots before the next article reuses the statement.
      stmt.clearBindings();
    }
    // Without this mark, endTransaction rolls the inserts back instead of committing them.
    db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
      stmt.close();
    }
  }

  public Observable<Cursor> observeArticlesCursor(final long issueNid) {
    // Deferring delays the database read until subscription, and each new subscriber triggers a
    // fresh query.
    return Observable.defer(new Func0<Observable<Cursor>>() {
      public Observable<Cursor> cursor() {
        // Emits whatever the getter returns, including null when the table is empty.
        return Observable.just(getArticlesCursor(issueNid));
      }

      @Override
      public Observable<Cursor> call() {
        return cursor();
      }
    });
  }

  /**
   * Works like observeArticlesCursor but wraps the detail query, which filters on
   * Articles.issueNid rather than issueNid.
   */
  public Observable<Cursor> observeArticleDetailCursor(final Long issueNid) {
    return Observable.defer(new Func0<Observable<Cursor>>() {
      public Observable<Cursor> cursor() {
        return Observable.just(getArticleDetailCursor(issueNid));
      }

      @Override
      public Observable<Cursor> call() {
        return cursor();
      }
    });
  }

}
