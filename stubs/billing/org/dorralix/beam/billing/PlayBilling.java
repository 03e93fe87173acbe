// Stand-in: Google Play's billing can't run here; this answers unpaid unless a test says otherwise.
package org.dorralix.beam.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Google Play's billing, which can't run here. Started for a result with the
 * product id in PRODUCT_ID, it answers at once: unpaid (RESULT_CANCELED) as it ships. Only a
 * test's own call to answerPaid(true) makes it answer RESULT_OK with the purchase in PURCHASE_DATA.
 */
public class PlayBilling extends Activity {
    public static final String PRODUCT_ID = "productId";
    public static final String PURCHASE_DATA = "INAPP_PURCHASE_DATA";

    private static boolean paid = false;

    public static void answerPaid(boolean answer) {
        paid = answer;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String productId = getIntent().getStringExtra(PRODUCT_ID);
        if (paid) {
            try {
                JSONObject purchase = new JSONObject()
                        .put(PRODUCT_ID, productId)
                        .put("purchaseToken", "token-" + productId + "-" + System.currentTimeMillis());
                setResult(RESULT_OK, new Intent().putExtra(PURCHASE_DATA, purchase.toString()));
            } catch (JSONException e) {
                setResult(RESULT_CANCELED);
            }
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
