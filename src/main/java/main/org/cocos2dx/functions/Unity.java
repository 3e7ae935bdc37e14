/*
 * Shows rewarded video ads when Lua asks for them. The constructor reads the game id from
 * resources, and initialUnity registers one listener and initializes the ads SDK unless it is
 * already initialized. showUnityAds either shows the fixed placement or answers Lua with "-1" at
 * once if the ad is not ready. The listener answers when the ad finishes: "0" for a completed view
 * and "-1" for any other finish state, each on the GL thread and followed by release of the Lua
 * function. Errors of the not-initialized or initialize-failed kinds trigger another initialize
 * attempt.
 */
package main.org.cocos2dx.functions;

import android.util.Log;

import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

import main.org.cocos2dx.lua.AppActivity;
import main.org.cocos2dx.lua.GameBase;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class Unity {

	AppActivity mApp;
	UnityAdsListener mUnityAdsListener;
	final String placementId = "rewardedVideo";
	String UNITY_ID;

    static final String TAG = "unity";

    /**
     * Static, so only one ad request is pending at a time; each showUnityAds call replaces the id.
     */
    static int mLuaFunctionId;

    public Unity(){
    	UNITY_ID = GameBase.getResourceString("UNITY_ID");
    }

	/**
	 * 初始化广告SDK
	 * @param ctx
	 */
	public void initialUnity(AppActivity ctx){
		mApp = ctx;

		mUnityAdsListener = new UnityAdsListener();
		// Setting the listener here also covers an SDK that is already initialized, because
		// initialize below is skipped in that case.
		UnityAds.setListener(mUnityAdsListener);

		if (!UnityAds.isInitialized()) {
			UnityAds.initialize(mApp, UNITY_ID, mUnityAdsListener);
	     }
	}
	
	public void showUnityAds(int luaFunctionId) {
		 mLuaFunctionId = luaFunctionId;

	      // Only this one placement is checked and shown; when it is not ready, Lua gets "-1"
	      // without waiting.
	      if (UnityAds.isReady(placementId)) {
	    	  UnityAds.show(mApp,placementId);
	      }else{
	    	  mApp.runOnGLThread(new Runnable() {
					@Override
					public void run() {
						Cocos2dxLuaJavaBridge.callLuaFunctionWithString(mLuaFunctionId, "-1");
						Cocos2dxLuaJavaBridge.releaseLuaFunction(mLuaFunctionId);
					}
				});	
	      }     
	}
	
	///UnityAd广告接口回调实现
	private class UnityAdsListener implements IUnityAdsListener {

	    @Override
	    public void onUnityAdsReady(final String placementId) {
	    	Log.i(TAG, "onUnityAdsReady");
	    }

	    @Override
	    public void onUnityAdsStart(String placementId) {
	    	Log.i(TAG, "onUnityAdsReady");
	    	
	    }

	    @Override
	    public void onUnityAdsFinish(String placementId, UnityAds.FinishState result) {
	    	switch(result) {
	          // Only a fully watched ad counts as success and sends "0".
	          case COMPLETED:
	        	  mApp.runOnGLThread(new Runnable() {
						@Override
						public void run() {
							Cocos2dxLuaJavaBridge.callLuaFunctionWithString(mLuaFunctionId, "0");
							Cocos2dxLuaJavaBridge.releaseLuaFunction(mLuaFunctionId);
						}
					});	
	        	  
	            break;
	          default:
	        	  mApp.runOnGLThread(new Runnable() {
						@Override
						public void run() {
							Cocos2dxLuaJavaBridge.callLuaFunctionWithString(mLuaFunctionId, "-1");
							Cocos2dxLuaJavaBridge.releaseLuaFunction(mLuaFunctionId);
						}
					});	
	    	}
	    }

	    @Override
	    public void onUnityAdsError(final UnityAds.UnityAdsError error, String message) {
	    	switch(error) {
	    	case NOT_INITIALIZED:
	    	case INITIALIZE_FAILED:
	    		// Retries initialization with the same id and listener; other error types are only
	    		// logged.
	    		if (!UnityAds.isInitialized()) {
	    			UnityAds.initialize(mApp, UNITY_ID, mUnityAdsListener);
	    		}
	    		break;
	    	default:
	    		break;
	    	}
	    	Log.i(TAG, message + " " + error);
	    }

	}
}
