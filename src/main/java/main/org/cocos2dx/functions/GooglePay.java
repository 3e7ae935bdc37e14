/*
 * Wraps an in-app billing helper for purchases requested from Lua. InitGooglePlay creates the
 * helper with a public key read from resources and starts setup; on success it queries the
 * inventory asynchronously into mInventory. BuyGoods launches a purchase flow whose result arrives
 * only after the host activity forwards onActivityResult to ActivityResult. That call feeds the
 * helper, which then calls mPurchaseFinishedListener, and the listener hands the purchase JSON or
 * the failure message to Lua on the GL thread. consumeSku and consumeAllSku work on the inventory,
 * and Destory disposes the helper; the listeners check for a null helper, so callbacks that arrive
 * after disposal do nothing.
 */
package main.org.cocos2dx.functions;

import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.List;

import main.org.cocos2dx.lua.AppActivity;
import main.org.cocos2dx.lua.GameBase;
import main.org.googlePay.IabHelper;
import main.org.googlePay.IabResult;
import main.org.googlePay.Inventory;
import main.org.googlePay.Purchase;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;

public class GooglePay {

	AppActivity mApp;
	/**
	 * Read from the preference key "tank" in InitGooglePlay; it is 2 when nothing was stored.
	 */
	int mTank;

	/**
	 * Static Lua function id, set by BuyGoods and answered either by mPurchaseFinishedListener or
	 * by the launch-failure path; a second purchase started before the first finishes replaces it.
	 */
	static int mLuaFunctionId;

	// Debug tag, for logging
	static final String TAG = "Buy";

	/**
	 * Runs only after setup succeeds; a successful query caches the inventory that consumeAllSku
	 * reads, while a failed one leaves mInventory as it was, null if never loaded.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
											 Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");

			// Have we been disposed of in the meantime? If so, quit.
			if (mHelper == null) return;

			// Is it a failure?
			if (result.isFailure()) {
				return;
			}

			Log.d(TAG, "Query inventory was successful.");

			mInventory = inventory;

			Log.d(TAG, "Initial inventory query finished; enabling main UI.");
		}
	};

	IabHelper mHelper;
	Inventory mInventory;

	public static final int RC_REQUEST = 10001;

	public void InitGooglePlay(AppActivity ctx){
		mApp = ctx;
		
		Log.i("google", base64EncodedPublicKey);
		SharedPreferences prefs = mApp.getPreferences(mApp.MODE_PRIVATE);
		mTank = prefs.getInt("tank", 2);
		Log.d(TAG, "Loaded data: tank = " + String.valueOf(mTank));
		Log.d(TAG, "Creating IAB helper.");
		// base64EncodedPublicKey is a field initializer, so it already holds the resource value
		// when this method runs, even though it is declared further down.
		mHelper = new IabHelper(mApp, base64EncodedPublicKey);
		mHelper.enableDebugLogging(false);

		Log.d(TAG, "Starting setup.");
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");

				if (!result.isSuccess()) {
					return;
				}

				// Destory may have run while setup was still pending.
				if (mHelper == null) return;

				Log.d(TAG, "Setup successful. Querying inventory.");
				mHelper.queryInventoryAsync(mGotInventoryListener);
			}
		});
	}
	
	public void ActivityResult(int requestCode, int resultCode, Intent data){
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		// Without this forwarding the helper never completes the flow, and
		// mPurchaseFinishedListener is never called.
		if (mHelper != null) mHelper.handleActivityResult(requestCode, resultCode, data);
	}
	
	public void Destory(){
		Log.d("Google helper dispose", "Destroying helper.");
		if (mHelper != null) {
			mHelper.dispose();
			// Nulling the field is what every listener's null check relies on to ignore late
			// callbacks.
			mHelper = null;
		}
	}

	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

			// if we were disposed of in the meantime, quit.
			if (mHelper == null) return;

			if (result.isSuccess()) {
				Log.d(TAG, "Consumption successful. Provisioning.");
			}

			Log.d(TAG, "End consumption flow.");
		}
	};

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

			if (mHelper == null) return;

			if (result.isSuccess()) {

				if(purchase != null){
					mApp.runOnGLThread(new Runnable() {
						@Override
						public void run() {
							// On success Lua receives the purchase's original JSON string.
							Cocos2dxLuaJavaBridge.callLuaFunctionWithString(mLuaFunctionId, purchase.getOriginalJson());
							Cocos2dxLuaJavaBridge.releaseLuaFunction(mLuaFunctionId);
						}
					});
					
				}
			}
			else {
				mApp.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						// On failure Lua receives the result message, a plain string rather than
						// JSON.
						Cocos2dxLuaJavaBridge.callLuaFunctionWithString(mLuaFunctionId, result.getMessage());
						Cocos2dxLuaJavaBridge.releaseLuaFunction(mLuaFunctionId);
					}
				});	
			}
		}
	};

	String base64EncodedPublicKey = GameBase.getResourceString("KEY_PUBLIC");
	
	public void BuyGoods(String order_id, String payload, int luaFunctionId){
		
		mLuaFunctionId = luaFunctionId;
		
		Log.d(TAG, "Buy gas button clicked.");

		// We will be notified of completion via mPurchaseFinishedListener
		try {
				// order_id is passed as the item to buy and payload as the developer payload;
				// RC_REQUEST is the request code the activity result will carry back.
				mHelper.launchPurchaseFlow(mApp, order_id, RC_REQUEST, 
										mPurchaseFinishedListener, payload);	
		}
		catch (final Exception e) {
			// The purchase flow did not start (for example the helper was disposed), so no result
			// will come: Lua gets the failure now.
			mApp.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					Cocos2dxLuaJavaBridge.callLuaFunctionWithString(mLuaFunctionId, e.toString());
					Cocos2dxLuaJavaBridge.releaseLuaFunction(mLuaFunctionId);
				}
			});
		}
	}
	
	public void consumeSku(String sku){
		Log.e(TAG, "ready to consume sku:"+sku);
		if (mHelper == null) return;
		
		try {
			// Queries the inventory synchronously, without item details, instead of using the
			// cache; the fresh inventory also replaces the cached one.
			mInventory = mHelper.queryInventory(false, null);
			
			if(mInventory != null){
				// Nothing is consumed if the item is not owned, and any exception is only logged,
				// so the caller gets no result in either case.
				if(mInventory.hasPurchase(sku)){
					Log.e(TAG, "i consume sku:" + sku);
					mHelper.consume(mInventory.getPurchase(sku));	
				}
			}
			
		} catch (Exception e) {
			Log.e(TAG, String.valueOf(e.getMessage()));
		}
	}
	
	public void consumeAllSku(final int luaFunctionId){
		final JSONObject json = new JSONObject();;
		try {
			// Reads the cached inventory; if it was never loaded, the NullPointerException lands
			// in the catch below and Lua gets an empty string.
			List<Purchase> purchaseList = mInventory.getAllPurchases();
			
			Purchase purchase;
			for(int j = 0; j < purchaseList.size(); j++){
				purchase = purchaseList.get(j);
				
				if(purchase != null){
					// The result maps each item id to its purchase's original JSON, for example
					// {"sku_a":"{...}"}; put overwrites, so a repeated id keeps only the last
					// purchase.
					json.put(purchase.getSku(), purchase.getOriginalJson());
				}
			}
			mApp.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaFunctionId, json.toString());
					Cocos2dxLuaJavaBridge.releaseLuaFunction(luaFunctionId);
				}
			});
			Log.e(TAG, json.toString());
		} catch (Exception e) {
			mApp.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaFunctionId, "");
					Cocos2dxLuaJavaBridge.releaseLuaFunction(luaFunctionId);
				}
			});	
		}
	}
}
