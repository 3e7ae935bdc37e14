package main.org.googlePay;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase as the Play Store reports it: its JSON (productId, purchaseToken, ...) and
 * the signature over that JSON.
 */
public class Purchase {
    String mOriginalJson;
    String mSku;
    String mToken;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        mOriginalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mSku = o.optString("productId");
        mToken = o.optString("purchaseToken");
    }

    public String getSku() {
        return mSku;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    @Override
    public String toString() {
        return "Purchase: " + mOriginalJson;
    }
}
