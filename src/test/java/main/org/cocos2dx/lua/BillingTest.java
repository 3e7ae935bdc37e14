/*
 * Drives purchases through LuaCall against a PlayStoreBillingService subclass. When paid is false
 * it behaves as its base class; when paid is true it hands out a buy intent and reports PURCHASE
 * as owned, with a signature that does not verify. The tests count getPurchases calls and read
 * what each Lua id receives.
 */
package main.org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.PlayStoreBillingService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;

/** Purchases, against the Play Store stand-in, unpaid unless a test sets it to paid. */
public class BillingTest extends GameTestBase {
    static final String PURCHASE = "{\"productId\":\"gold\",\"purchaseToken\":\"t1\"}";
    /**
     * Counts getPurchases calls, including the one made while the game launches.
     */
    int purchaseQueries;
    boolean paid;

    /** The stand-in, set to paid here: a buy screen opens, and the purchase is owned. */
    @Override
    IBinder billingService() {
        return new PlayStoreBillingService() {
            @Override
            public Bundle getBuyIntent(int version, String pkg, String sku, String type, String payload) {
                // Unpaid requests keep the base class's reply, which the first test shows refused
                // as "User Canceled".
                if (!paid) return super.getBuyIntent(version, pkg, sku, type, payload);
                Bundle buy = new Bundle();
                buy.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(),
                        0, new Intent("buy"), PendingIntent.FLAG_IMMUTABLE));
                return buy;
            }

            @Override
            public Bundle getPurchases(int version, String pkg, String type, String token) {
                purchaseQueries++;
                Bundle owned = super.getPurchases(version, pkg, type, token);
                if (paid) {
                    // The three lists are extended in step, because IabHelper reads the data and
                    // signature lists by the same index.
                    owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").add("gold");
                    owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST").add(PURCHASE);
                    owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").add("c2lnbmF0dXJl");
                }
                return owned;
            }
        };
    }

    @Test
    public void unpaidBuyAnswersTheFailure() throws Exception {
        LuaCall.buyGoods("gold", "order-1", 1);
        idle();
        // The expected text carries launchPurchaseFlow's message together with getResponseDesc(1).
        assertEquals("Unable to buy item (response: 1:User Canceled)", answer(1));
    }

    @Test
    public void ownedPurchasesAreReadAtStartAndNoneIsOwned() throws Exception {
        // Launching the game queried the owned purchases exactly once.
        assertEquals(1, purchaseQueries);
        LuaCall.consumeAllSku(2);
        idle();
        assertEquals("{}", answer(2));
    }

    @Test
    public void consumeReadsTheOwnedPurchasesAgain() {
        LuaCall.consumeSku("gold");
        idle();
        // Each consumeSku reads the owned purchases again, so the count rises from the launch's 1
        // to 2.
        assertEquals(2, purchaseQueries);
    }

    @Test
    public void purchaseWhoseSignatureDoesNotVerifyIsRefusedAndNotOwned() throws Exception {
        paid = true;
        LuaCall.buyGoods("gold", "order-2", 3);
        idle();
        IntentSenderRequest buyScreen = shadowOf(game).getLastIntentSenderRequest();
        // The buy screen was started with this request code, which is reused below to deliver its
        // result.
        assertEquals(10001, buyScreen.requestCode);
        Intent result = new Intent().putExtra("RESPONSE_CODE", 0)
                .putExtra("INAPP_PURCHASE_DATA", PURCHASE).putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
        game.onActivityResult(10001, Activity.RESULT_OK, result);
        // The replaceAll strips everything up to the last colon, so "-3:Purchase Signature
        // Verification Failed" leaves only the name.
        assertEquals("Purchase Signature Verification Failed", answer(3).replaceAll(".*:", ""));
        LuaCall.consumeSku("gold");
        LuaCall.consumeAllSku(4);
        idle();
        // The purchase is still not owned, because queryInventory drops purchases whose signature
        // does not verify.
        assertEquals("{}", answer(4));
    }
}
