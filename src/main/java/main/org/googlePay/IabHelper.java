/*
 * Wraps the billing service's binder for one app. startSetup binds the service and stores the
 * binder in mService, which queryInventory, launchPurchaseFlow and consume talk through, so those
 * calls depend on setup having connected. A purchase takes two steps: launchPurchaseFlow records
 * the request code and listener, and handleActivityResult, which the activity must call with the
 * buy screen's result, clears that listener so the purchase is answered once. queryInventoryAsync
 * runs the blocking query on a new thread and posts its answer to the main looper. dispose unbinds
 * the service and drops the binder and any pending listener.
 */
package main.org.googlePay;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to the Play Store's in-app billing service (API 3) for "inapp" items: binds it, reads the
 * purchases owned, starts a purchase, checks each purchase's signature with the app's public key
 * and consumes. Results come as IabResult; a purchase whose signature does not verify is refused.
 */
public class IabHelper {
    static final String TAG = "IabHelper";
    static final int API_VERSION = 3;
    static final String ITEM_TYPE_INAPP = "inapp";

    /** The Play Store's response codes 0..8; the helper's own failures are negative. */
    public static final int RESPONSE_OK = 0;
    public static final int RESPONSE_USER_CANCELED = 1;
    public static final int RESPONSE_BILLING_UNAVAILABLE = 3;
    /**
     * Negative codes map to HELPER_NAMES at index -code - 1, so -1 reads "Remote Exception" and -4
     * reads "Billing Not Set Up"; a new helper code needs its name appended there in the same
     * order.
     */
    public static final int HELPER_REMOTE_EXCEPTION = -1;
    public static final int HELPER_BAD_RESPONSE = -2;
    public static final int HELPER_VERIFICATION_FAILED = -3;
    public static final int HELPER_NOT_SET_UP = -4;
    /**
     * Indexed by the service's response code, so the order must follow the codes; index 2 has no
     * constant here and reads "Unknown".
     */
    static final String[] RESPONSE_NAMES = { "OK", "User Canceled", "Unknown",
            "Billing Unavailable", "Item Unavailable", "Developer Error", "Error",
            "Item Already Owned", "Item Not Owned" };
    static final String[] HELPER_NAMES = { "Remote Exception", "Bad Response",
            "Purchase Signature Verification Failed", "Billing Not Set Up" };

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    Context mContext;
    String mSignatureBase64;
    boolean mDebugLog;
    /**
     * Null until onServiceConnected runs, and null again after a disconnect or dispose;
     * queryInventory and launchPurchaseFlow test for null before using it.
     */
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    /**
     * True only when bindService reported success, and dispose unbinds only then.
     */
    boolean mBound;
    /**
     * The request code and listener of the one purchase in flight. A second launchPurchaseFlow
     * before the first result arrives replaces both, so only the later listener hears a result.
     */
    int mRequestCode;
    OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        // The application context is kept, so the helper holds no reference to the activity that
        // created it.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    void logDebug(String msg) {
        if (mDebugLog) Log.d(TAG, msg);
    }

    public static String getResponseDesc(int code) {
        // Worked examples: 1 gives "1:User Canceled"; -3 reads HELPER_NAMES[2] and gives
        // "-3:Purchase Signature Verification Failed"; 9 and -5 are both out of range and give
        // "9:Unknown" and "-5:Unknown".
        if (code >= 0 && code < RESPONSE_NAMES.length) return code + ":" + RESPONSE_NAMES[code];
        if (code < 0 && -code <= HELPER_NAMES.length) return code + ":" + HELPER_NAMES[-code - 1];
        return code + ":Unknown";
    }

    /** Binds the billing service; the listener hears whether "inapp" billing is supported. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // The listener is normally told from onServiceConnected, which runs on the main thread
        // after binding, not inside startSetup; it is told inside startSetup only when binding
        // fails.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                try {
                    int response = mService.isBillingSupported(API_VERSION,
                            mContext.getPackageName(), ITEM_TYPE_INAPP);
                    // Any nonzero answer from isBillingSupported is passed through unchanged as
                    // the result's code.
                    listener.onIabSetupFinished(new IabResult(response,
                            response == RESPONSE_OK ? "Setup successful." : "Billing not supported."));
                } catch (Exception e) {
                    listener.onIabSetupFinished(new IabResult(HELPER_REMOTE_EXCEPTION, e.toString()));
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Only the binder is dropped; mBound stays true, so dispose still unbinds.
                mService = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // Binding is tried only when some service answers the intent. Otherwise mBound stays false
        // and the listener hears RESPONSE_BILLING_UNAVAILABLE at once.
        if (!mContext.getPackageManager().queryIntentServices(intent, 0).isEmpty()) {
            mBound = mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);
        }
        if (!mBound) {
            listener.onIabSetupFinished(new IabResult(RESPONSE_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
        }
    }

    /** The purchases owned; null when the service answers with an error. */
    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus)
            throws Exception {
        // Null when not set up; queryInventoryAsync turns a null inventory into
        // HELPER_BAD_RESPONSE.
        if (mService == null) return null;
        Inventory inv = new Inventory();
        String continueToken = null;
        // Pages through the owned purchases. Each reply may carry a continuation token that is
        // passed to the next getPurchases call, and a null or empty token ends the loop. An error
        // reply on any page discards the pages already read.
        do {
            Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(),
                    ITEM_TYPE_INAPP, continueToken);
            if (getResponseCode(owned) != RESPONSE_OK) return null;
            ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The data and signature lists are read in step: entry i of one belongs to entry i of
            // the other.
            for (int i = 0; i < data.size(); i++) {
                if (verifyPurchase(data.get(i), signatures.get(i))) {
                    // Purchase's constructor can throw JSONException, which leaves queryInventory
                    // as an exception; in queryInventoryAsync it becomes HELPER_REMOTE_EXCEPTION.
                    inv.addPurchase(new Purchase(data.get(i), signatures.get(i)));
                } else {
                    Log.w(TAG, "Purchase signature verification failed, not added: " + data.get(i));
                }
            }
            continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        } while (continueToken != null && continueToken.length() > 0);
        return inv;
    }

    /** Runs queryInventory off the UI thread and answers on the UI thread. */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        // Bound to the main looper, so the listener runs on the main thread whichever thread
        // called.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            public void run() {
                Inventory inv = null;
                IabResult result;
                try {
                    // Neither argument is read by queryInventory.
                    inv = queryInventory(false, null);
                    result = inv != null ? new IabResult(RESPONSE_OK, "Inventory refresh successful.")
                            : new IabResult(HELPER_BAD_RESPONSE, "Error refreshing inventory.");
                } catch (Exception e) {
                    result = new IabResult(HELPER_REMOTE_EXCEPTION, e.toString());
                }
                // Final copies are needed so the posted Runnable can capture them.
                final IabResult finalResult = result;
                final Inventory finalInv = inv;
                handler.post(new Runnable() {
                    public void run() {
                        listener.onQueryInventoryFinished(finalResult, finalInv);
                    }
                });
            }
        }).start();
    }

    /**
     * Starts the Play Store's buy screen for sku; its result must be handed to
     * handleActivityResult. A refusal is told to the listener at once.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        // Before setup has connected, the listener is told at once, with a null purchase.
        if (mService == null) {
            listener.onIabPurchaseFinished(new IabResult(HELPER_NOT_SET_UP, null), null);
            return;
        }
        try {
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(),
                    sku, ITEM_TYPE_INAPP, extraData);
            int response = getResponseCode(buyIntentBundle);
            if (response != RESPONSE_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            // The request code and listener are stored only once a buy intent exists, so a refused
            // request leaves an earlier pending purchase untouched.
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            logDebug("Launching buy intent for " + sku);
            // The buy screen's result reaches the activity's onActivityResult under requestCode,
            // and from there must be passed to handleActivityResult.
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode,
                    new Intent(), 0, 0, 0);
        } catch (Exception e) {
            // Cleared because the listener is answered here; otherwise a late result could answer
            // it a second time.
            mPurchaseListener = null;
            listener.onIabPurchaseFinished(new IabResult(HELPER_REMOTE_EXCEPTION, e.toString()), null);
        }
    }

    /** Takes the buy screen's result; false when requestCode is not the purchase's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false when the code does not match or no purchase is pending, so the activity
        // can handle the result itself. mRequestCode is 0 until a purchase has been launched.
        if (requestCode != mRequestCode || mPurchaseListener == null) return false;
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before the listener runs, so a repeated result returns false and a listener that
        // starts another purchase keeps its new registration.
        mPurchaseListener = null;
        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(HELPER_BAD_RESPONSE, "Null data in purchase result"), null);
            return true;
        }
        int response = getResponseCode(data.getExtras());
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
        if (resultCode != Activity.RESULT_OK || response != RESPONSE_OK) {
            // Example: RESULT_CANCELED with no RESPONSE_CODE extra makes getResponseCode give 0,
            // and the code becomes RESPONSE_USER_CANCELED, 1; a nonzero service code is reported
            // as it is.
            int code = response != RESPONSE_OK ? response : RESPONSE_USER_CANCELED;
            listener.onIabPurchaseFinished(new IabResult(code, "Purchase not completed"), null);
        } else if (purchaseData == null || signature == null) {
            listener.onIabPurchaseFinished(new IabResult(HELPER_BAD_RESPONSE, "No purchase data"), null);
        } else if (!verifyPurchase(purchaseData, signature)) {
            listener.onIabPurchaseFinished(new IabResult(HELPER_VERIFICATION_FAILED, null), null);
        } else {
            try {
                listener.onIabPurchaseFinished(new IabResult(RESPONSE_OK, "Success"),
                        new Purchase(purchaseData, signature));
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(HELPER_BAD_RESPONSE, e.toString()), null);
            }
        }
        return true;
    }

    /** Consumes an owned purchase so that it can be bought again. */
    public void consume(Purchase purchase) throws Exception {
        // The purchase is consumed by its token. The service's answer is only logged; a nonzero
        // code raises nothing, while a failed remote call throws to the caller.
        int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), purchase.mToken);
        Log.d(TAG, "Consuming " + purchase.getSku() + ": " + getResponseDesc(response));
    }

    /**
     * A second call only clears the fields again, because mBound is already false.
     */
    public void dispose() {
        if (mBound) mContext.unbindService(mServiceConn);
        mBound = false;
        mService = null;
        mPurchaseListener = null;
    }

    /** The Play Store leaves RESPONSE_CODE out for OK, and gives it as an int or a long. */
    static int getResponseCode(Bundle b) {
        Object o = b == null ? null : b.get("RESPONSE_CODE");
        // A missing code counts as OK. Going through Number accepts both an Integer and a Long, so
        // a Long 5 reads as 5.
        return o == null ? RESPONSE_OK : ((Number) o).intValue();
    }

    /** SHA1withRSA over the purchase JSON, with the app's X.509 public key in base 64. */
    boolean verifyPurchase(String signedData, String signature) {
        try {
            // The key is decoded on every call. Any failure, such as a malformed key, bad base 64
            // or a mismatch, ends as false.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The UTF-8 bytes of the JSON string exactly as received are verified, so the data
            // must not be reparsed or reformatted first.
            sig.update(signedData.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(TAG, "Signature not verified: " + e);
            return false;
        }
    }
}
