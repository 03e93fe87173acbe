package org.dorralix.beam.provider.model;

/**
 * The model of a mobile purchase response holding its status.
 */
public final class MobilePurchase {
    /**
     * The status is a primitive int, so it stays 0 when the response omits it.
     */
    private int status;

    public final int getStatus() {
        return this.status;
    }

    public final void setStatus(int status) {
        this.status = status;
    }

}
