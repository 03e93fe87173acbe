/*
 * Holds a user's active subscription ids as Long values and their issue entries as strings; Gson
 * can fill it from JSON keys equal to the field names.
 */
package org.dorralix.beam.provider.model;

import java.util.List;

/**
 * The model of a user's active subscriptions and issues.
 */
public final class BeamCommerce {
    private List<Long> activeSubscriptions;
    private List<String> issues;

    public final List<Long> getActiveSubscriptions() {
        return this.activeSubscriptions;
    }

    public final List<String> getIssues() {
        return this.issues;
    }


    public final void setActiveSubscriptions(List<Long> activeSubscriptions) {
        this.activeSubscriptions = activeSubscriptions;
    }

    public final void setIssues(List<String> issues) {
        this.issues = issues;
    }
}
