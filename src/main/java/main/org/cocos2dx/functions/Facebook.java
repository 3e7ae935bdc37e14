/*
 * Bridges Facebook login to Lua. InitFacebook initializes the SDK and registers one login
 * callback, and Login starts a fresh login and records which Lua function should receive the
 * answer. The host activity must pass its activity results to ActivityResult so that the callback
 * manager can fire. Each outcome goes to Lua on the GL thread, after which the Lua function is
 * released: a JSON object with the user id and token, "User Cancel", or the error text. The Lua
 * function id is one static field, so only one login is expected in flight; a new Login replaces
 * the id of the previous one.
 */
package main.org.cocos2dx.functions;

import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.Arrays;

import main.org.cocos2dx.lua.AppActivity;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class Facebook {

	AppActivity mApp;
	CallbackManager mCallbackManager;
	static final String TAG = "facebook";

	public static final int FB_REQUEST = 0xface;
	static int mLuaFunctionId;

	public void InitFacebook(AppActivity ctx){
		mApp = ctx;
		FacebookSdk.sdkInitialize(mApp.getApplicationContext());
		// This same manager must receive results through ActivityResult, or none of the callbacks
		// registered below ever run.
		mCallbackManager= CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(mCallbackManager,
				new FacebookCallback<LoginResult>() {
					@Override
					public void onSuccess(LoginResult loginResult) {
						getUserInfo(loginResult.getAccessToken());
					}

					@Override
					public void onCancel() {
						// Lua is called on the GL thread rather than the SDK's callback thread,
						// and the function is released right after because no later reply uses it.
						mApp.runOnGLThread(new Runnable() {
							@Override
							public void run() {
								Cocos2dxLuaJavaBridge.callLuaFunctionWithString(mLuaFunctionId, "User Cancel");
								Cocos2dxLuaJavaBridge.releaseLuaFunction(mLuaFunctionId);
							}
						});					}

					@Override
					public void onError(final FacebookException error) {
						mApp.runOnGLThread(new Runnable() {
							@Override
							public void run() {
								Cocos2dxLuaJavaBridge.callLuaFunctionWithString(mLuaFunctionId, error.toString());
								Cocos2dxLuaJavaBridge.releaseLuaFunction(mLuaFunctionId);
							}
						});
					}
				});
	}

	/**
	 * Builds {"fb_id": user id, "fb_token": token string} and sends it to Lua; if building the
	 * JSON throws, Lua gets "-1" instead.
	 */
	private void getUserInfo(AccessToken accessToken){
		JSONObject jo = new JSONObject();
		try {
			jo.put("fb_id",accessToken.getUserId());
			jo.put("fb_token", accessToken.getToken());
			final String userJson =  jo.toString();
			mApp.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					Cocos2dxLuaJavaBridge.callLuaFunctionWithString(mLuaFunctionId, userJson);
					Cocos2dxLuaJavaBridge.releaseLuaFunction(mLuaFunctionId);
				}
			});
		} catch (JSONException e) {
			mApp.runOnGLThread(new Runnable() {
				@Override
				public void run() {
					Cocos2dxLuaJavaBridge.callLuaFunctionWithString(mLuaFunctionId, "-1");
					Cocos2dxLuaJavaBridge.releaseLuaFunction(mLuaFunctionId);
				}
			});
		}
	}
	
	public void Login(int luaFunctionId){
		mLuaFunctionId = luaFunctionId;
		// Logging out first drops any existing session, so the login flow runs again rather than
		// reusing the old one.
		LoginManager.getInstance().logOut();
		LoginManager.getInstance().logInWithReadPermissions(mApp, Arrays.asList("public_profile", "user_friends"));
	}

	public void Logout(){
		LoginManager.getInstance().logOut();
	}
	
	public void ActivityResult(int requestCode, int resultCode, Intent data){
		mCallbackManager.onActivityResult(requestCode, resultCode, data);
	}
}
