/*
 * Holds one catalog issue parsed by Gson, with snake_case JSON keys mapped to the fields through
 * @SerializedName. IssueCollection.saveIssues copies every field except appleId into the issue
 * table, binding each String with bindString and each Long with bindLong. Numeric fields are Long
 * wrappers, so a key missing from the JSON leaves the field null, and a null in any copied field
 * makes saveIssues throw and roll back its inserts. Getters and setters only read and write the
 * fields.
 */
package org.dorralix.beam.provider.model;

import com.google.gson.annotations.SerializedName;

public final class Issue {
    /**
     * Not written by saveIssues, and the issue table has no column for it.
     */
    @SerializedName("apple_id")
    private String appleId;
    private String cover;

    @SerializedName("cover_hd")
    private String coverHd;

    @SerializedName("cover_medium")
    private String coverMedium;
    /**
     * Saved into the INTEGER column free through bindLong, which unboxes it, so it must be
     * non-null.
     */
    private Long free;

    /**
     * Saved into the INTEGER column issue_number.
     */
    @SerializedName("issue_number")
    private Long issueNumber;
    /**
     * Stored as text; getIssuesByNidCursor matches it against a Long, and markPurchasedIssues
     * binds nids as strings.
     */
    private String nid;

    /**
     * Used as the shared preferences key by markPurchasedIssues and as the filter for availIDs in
     * getIssuesCursor.
     */
    @SerializedName("play_id")
    private String playId;
    /**
     * getIssuesPublicationCursor groups on this value, and getIssuesCursor filters on it.
     */
    private String publication;

    /**
     * getIssuesCursor orders rows by this value, newest first.
     */
    @SerializedName("publication_date")
    private Long publicationDate;

    @SerializedName("publication_end_date")
    private Long publicationEndDate;

    @SerializedName("publication_label")
    private String publicationLabel;
    private String subtitle;
    private String title;
    private String volume;

    public final String getAppleId() {
        return this.appleId;
    }

    public final void setAppleId(String appleId) {
        this.appleId = appleId;
    }

    public final String getCover() {
        return this.cover;
    }

    public final void setCover(String cover) {
        this.cover = cover;
    }

    public final String getCoverHd() {
        return this.coverHd;
    }

    public final void setCoverHd(String coverHd) {
        this.coverHd = coverHd;
    }

    public final String getCoverMedium() {
        return this.coverMedium;
    }

    public final void setCoverMedium(String coverMedium) {
        this.coverMedium = coverMedium;
    }

    public final Long getFree() {
        return this.free;
    }

    public final void setFree(Long free) {
        this.free = free;
    }

    public final Long getIssueNumber() {
        return this.issueNumber;
    }

    public final void setIssueNumber(Long issueNumber) {
        this.issueNumber = issueNumber;
    }

    public final String getNid() {
        return this.nid;
    }

    public final void setNid(String nid) {
        this.nid = nid;
    }

    public final String getPlayId() {
        return this.playId;
    }

    public final void setPlayId(String playId) {
        this.playId = playId;
    }

    public final String getPublication() {
        return this.publication;
    }

    public final void setPublication(String publication) {
        this.publication = publication;
    }

    public final Long getPublicationDate() {
        return this.publicationDate;
    }

    public final void setPublicationDate(Long publicationDate) {
        this.publicationDate = publicationDate;
    }

    public final Long getPublicationEndDate() {
        return this.publicationEndDate;
    }

    public final void setPublicationEndDate(Long publicationEndDate) {
        this.publicationEndDate = publicationEndDate;
    }

    public final String getPublicationLabel() {
        return this.publicationLabel;
    }

    public final void setPublicationLabel(String publicationLabel) {
        this.publicationLabel = publicationLabel;
    }

    public final String getSubtitle() {
        return this.subtitle;
    }

    public final void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public final String getTitle() {
        return this.title;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final String getVolume() {
        return this.volume;
    }

    public final void setVolume(String volume) {
        this.volume = volume;
    }

}
