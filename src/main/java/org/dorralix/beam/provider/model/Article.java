/*
 * Holds one article parsed by Gson from JSON, with every field kept as a String and each getter
 * and setter simply reading or writing its field. @SerializedName maps snake_case JSON keys onto
 * the camelCase fields, and unannotated fields use keys equal to their own names. The keys match
 * the columns of the article table built by CatalogDatabaseHelper, although that table declares
 * several of them as numbers or booleans and also has an issue_nid column that this class does not
 * carry, so any conversion between the two is left to the caller.
 */
package org.dorralix.beam.provider.model;

import com.google.gson.annotations.SerializedName;

public final class Article {

    /**
     * Kept as text here, while the article table declares ad as BOOLEAN.
     */
    private String ad;
    private String author;

    /**
     * The JSON key equals the article column author_html, so JSON keys and column names line up
     * one to one.
     */
    @SerializedName("author_html")
    private String authorHtml;

    @SerializedName("author_index_html")
    private String authorIndexHtml;

    /**
     * The colour arrives as a raw string, and no parsing happens in this class.
     */
    @SerializedName("background_color")
    private String backgroundColor;

    /**
     * A separate colour under background_index_color, stored in its own column next to
     * background_color.
     */
    @SerializedName("background_index_color")
    private String backgroundIndexColor;

    private String category;

    @SerializedName("category_html")
    private String categoryHtml;
    /**
     * Text here, while the article table declares free as BOOLEAN; Issue instead holds its free
     * flag as a Long.
     */
    private String free;
    private String image;
    /**
     * Text here, while the article table declares nid as INTEGER.
     */
    private String nid;

    /**
     * Read from page_end; the article table declares it as FLOAT.
     */
    @SerializedName("page_end")
    private String pageEnd;

    /**
     * Read from page_start; like pageEnd, it is a string here and FLOAT in the table.
     */
    @SerializedName("page_start")
    private String pageStart;
    /**
     * Kept as one string, which matches the single TEXT column paragraphs.
     */
    private String paragraphs;

    @SerializedName("subtitle_html")
    private String subtitleHtml;

    @SerializedName("subtitle_index_html")
    private String subtitleIndexHtml;
    private String title;

    @SerializedName("title_html")
    private String titleHtml;

    /**
     * Like the other *_index_html keys, it is held separately from its non-index counterpart.
     */
    @SerializedName("title_index_html")
    private String titleIndexHtml;

    public final String getAd() {
        return this.ad;
    }

    public final void setAd(String ad) {
        this.ad = ad;
    }

    public final String getAuthor() {
        return this.author;
    }

    public final void setAuthor(String author) {
        this.author = author;
    }

    public final String getAuthorHtml() {
        return this.authorHtml;
    }

    public final void setAuthorHtml(String authorHtml) {
        this.authorHtml = authorHtml;
    }

    public final String getAuthorIndexHtml() {
        return this.authorIndexHtml;
    }

    public final void setAuthorIndexHtml(String authorIndexHtml) {
        this.authorIndexHtml = authorIndexHtml;
    }

    public final String getBackgroundColor() {
        return this.backgroundColor;
    }

    public final void setBackgroundColor(String backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public final String getBackgroundIndexColor() {
        return this.backgroundIndexColor;
    }

    public final void setBackgroundIndexColor(String backgroundIndexColor) {
        this.backgroundIndexColor = backgroundIndexColor;
    }

    public final String getCategory() {
        return this.category;
    }

    public final void setCategory(String category) {
        this.category = category;
    }

    public final String getCategoryHtml() {
        return this.categoryHtml;
    }

    public final void setCategoryHtml(String categoryHtml) {
        this.categoryHtml = categoryHtml;
    }

    public final String getFree() {
        return this.free;
    }

    public final void setFree(String free) {
        this.free = free;
    }

    public final String getImage() {
        return this.image;
    }

    public final void setImage(String image) {
        this.image = image;
    }

    public final String getNid() {
        return this.nid;
    }

    public final void setNid(String nid) {
        this.nid = nid;
    }

    public final String getPageEnd() {
        return this.pageEnd;
    }

    public final void setPageEnd(String pageEnd) {
        this.pageEnd = pageEnd;
    }

    public final String getPageStart() {
        return this.pageStart;
    }

    public final void setPageStart(String pageStart) {
        this.pageStart = pageStart;
    }

    public final String getParagraphs() {
        return this.paragraphs;
    }

    public final void setParagraphs(String paragraphs) {
        this.paragraphs = paragraphs;
    }

    public final String getSubtitleHtml() {
        return this.subtitleHtml;
    }

    public final void setSubtitleHtml(String subtitleHtml) {
        this.subtitleHtml = subtitleHtml;
    }

    public final String getSubtitleIndexHtml() {
        return this.subtitleIndexHtml;
    }

    public final void setSubtitleIndexHtml(String subtitleIndexHtml) {
        this.subtitleIndexHtml = subtitleIndexHtml;
    }

    public final String getTitle() {
        return this.title;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final String getTitleHtml() {
        return this.titleHtml;
    }

    public final void setTitleHtml(String titleHtml) {
        this.titleHtml = titleHtml;
    }

    public final String getTitleIndexHtml() {
        return this.titleIndexHtml;
    }

    public final void setTitleIndexHtml(String titleIndexHtml) {
        this.titleIndexHtml = titleIndexHtml;
    }


}
