/*
 * Bridges callers to platform work that must run elsewhere: each method packs its arguments into a
 * Bundle under fixed string keys, tags a Message with a numeric what code and posts it to the
 * shared static GameBase.handler. That handler must be set before any method here runs, and the
 * work happens on the handler's looper thread, not the caller's. Methods that take a luaFunctionId
 * forward it so the receiver can report a result back. Only getMac and getSystemInfo answer
 * directly.
 */
package main.org.cocos2dx.lua;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import main.org.cocos2dx.functions.GetMacFunction;

public class LuaCall {

	/**
	 * Code 1; the receiver must read the same keys (luaFunctionId, url, uid, type) for this code,
	 * so renaming a key here breaks the pairing silently.
	 */
	public static void pickImage(String url, int uid, int type, int luaFunctionId) {
		Log.i("lua LuaCall", "pickImage");
		Bundle bData = new Bundle();
		bData.putInt("luaFunctionId", luaFunctionId);
		bData.putString("url", url);
		bData.putInt("uid", uid);
		bData.putInt("type", type);
		Message msg = new Message();
		msg.what = 1;
		msg.setData(bData);
		GameBase.handler.sendMessage(msg);
	}

	/**
	 * Code 2 is posted with no Bundle, so the receiver gets an empty data set for this code.
	 */
	public static void vibrate(int time) {
		Log.i("lua LuaCall", "vibrate");
		Message msg = new Message();
		msg.what = 2;
		GameBase.handler.sendMessage(msg);
	}

	/**
	 * Runs synchronously on the caller's thread and returns GetMacFunction's value directly,
	 * unlike the queued methods.
	 */
	public static String getMac() {
		return GetMacFunction.getMac();
	}

	public static String getSystemInfo() {
		return GetMacFunction.getSystemInfo();
	}

	/**
	 * Code 3; order_id and payload go through unchanged, and luaFunctionId lets the purchase
	 * outcome be reported back later.
	 */
	public static void buyGoods(String order_id, String payload, int luaFunctionId) {
		Log.i("lua LuaCall", "buyGas");
		Message msg = new Message();
		msg.what = 3;
		Bundle bundle = new Bundle();
		bundle.putInt("luaFunctionId", luaFunctionId);

		bundle.putString("order_id", order_id);
		bundle.putString("payload", payload);
		msg.setData(bundle);
		GameBase.handler.sendMessage(msg);
	}

	/**
	 * Code 21 carries only the sku and no callback id, so no result flows back through this path.
	 */
	public static void consumeSku(String sku) {
		Log.i("lua LuaCall", "consumeSku");
		Message msg = new Message();
		msg.what = 21;
		Bundle bundle = new Bundle();
		bundle.putString("sku", sku);
		msg.setData(bundle);
		GameBase.handler.sendMessage(msg);
	}

	/**
	 * Code 22 carries only the callback id; unlike consumeSku, no sku is named.
	 */
	public static void consumeAllSku(int luaFunctionId) {
		Message msg = new Message();
		msg.what =22;
		Bundle bundle = new Bundle();
		bundle.putInt("luaFunctionId", luaFunctionId);
		msg.setData(bundle);
		GameBase.handler.sendMessage(msg);
	}

	/**
	 * Code 4 and lookUnity's code 23 share the same payload shape, so the what value alone decides
	 * which ad path runs.
	 */
	public static void lookAdmob(int luaFunctionId) {
		Message msg = new Message();
		msg.what = 4;
		Bundle bundle = new Bundle();
		bundle.putInt("luaFunctionId", luaFunctionId);
		msg.setData(bundle);
		GameBase.handler.sendMessage(msg);
	}

	public static void lookUnity(int luaFunctionId) {
		Message msg = new Message();
		msg.what = 23;
		Bundle bundle = new Bundle();
		bundle.putInt("luaFunctionId", luaFunctionId);
		msg.setData(bundle);
		GameBase.handler.sendMessage(msg);
	}

	public static void facebookLogin(int luaFunctionId) {
		Message msg = new Message();
		msg.what = 5;
		Bundle bundle = new Bundle();
		bundle.putInt("luaFunctionId", luaFunctionId);
		msg.setData(bundle);
		GameBase.handler.sendMessage(msg);
	}

	/**
	 * Code 6 has no payload and no callback id.
	 */
	public static void facebookLogout() {
		Message msg = new Message();
		msg.what = 6;
		GameBase.handler.sendMessage(msg);
	}

	public static void getUUid(int luaFunctionId) {
		Log.i("lua LuaCall", "getUUid");
		Message msg = new Message();
		Bundle data = new Bundle();
		data.putInt("luaFunctionId", luaFunctionId);
		msg.setData(data);
		msg.what = 7;
		GameBase.handler.sendMessage(msg);
	}

	/**
	 * All messages go to one handler with no delay and are handled in send order. Calling this
	 * (code 17) before savePassword or getPassword therefore gets the paths handled first.
	 */
	public static void initPasswordPath(String path1, String path2, String file1, String file2) {
		Log.i("lua LuaCall", "initPasswordPath");
		Message msg = new Message();
		Bundle data = new Bundle();
		data.putString("path1", path1);
		data.putString("path2", path2);
		data.putString("file1", file1);
		data.putString("file2", file2);
		msg.setData(data);
		msg.what = 17;
		GameBase.handler.sendMessage(msg);
	}

	/**
	 * Code 9; the password travels in the Bundle under the key pwd.
	 */
	public static void savePassword(String pwd) {
		Log.i("lua LuaCall", "savePassword");
		Message msg = new Message();
		Bundle data = new Bundle();
		data.putString("pwd", pwd);
		msg.setData(data);
		msg.what = 9;
		GameBase.handler.sendMessage(msg);
	}

	/**
	 * Code 8; the value arrives later through luaFunctionId, not as a return value.
	 */
	public static void getPassword(int luaFunctionId) {
		Log.i("lua LuaCall", "getPassword");
		Message msg = new Message();
		Bundle data = new Bundle();
		data.putInt("luaFunctionId", luaFunctionId);
		msg.setData(data);
		msg.what = 8;
		GameBase.handler.sendMessage(msg);
	}

	/**
	 * 上报自定义统计事件
	 * 
	 * @param eventString
	 * @param status
	 */
	public static void reportCustomEvent(String eventString, String status) {
		// Code 10; both strings go through unchanged under eventString and status.
		Log.i("lua LuaCall", "reportCustomEvent");
		Message msg = new Message();
		Bundle data = new Bundle();
		data.putString("eventString", eventString);
		data.putString("status", status);
		msg.setData(data);
		msg.what = 10;
		GameBase.handler.sendMessage(msg);

	}

	/**
	 * 上报统计用的userid
	 * 
	 * @param userId
	 */
	public static void reportUserId(String userId) {
		Log.i("lua LuaCall", "reportUserId");
		Message msg = new Message();
		Bundle data = new Bundle();
		data.putString("userId", userId);
		msg.setData(data);
		msg.what = 11;
		GameBase.handler.sendMessage(msg);

	}

	/**
	 * 获取MTA 用户id
	 * */
	public static void getMTAMid(int luaFunctionId) {
		// Code 12; the id is reported back through luaFunctionId.
		Log.i("lua LuaCall", "getMTAMid");
		Message msg = new Message();
		Bundle data = new Bundle();
		data.putInt("luaFunctionId", luaFunctionId);
		msg.setData(data);
		msg.what = 12;
		GameBase.handler.sendMessage(msg);
	}

	/**
	 * 下载图片到指定路径
	 * */
	public static void downLoadImage(String url, String path, int luaFunctionId) {
		// Code 13; url is the source, path is the destination, and completion is reported through
		// luaFunctionId.
		Log.i("lua LuaCall", "downLoadImage");
		Message msg = new Message();
		Bundle data = new Bundle();
		data.putString("url", url);
		data.putString("path", path);
		data.putInt("luaFunctionId", luaFunctionId);
		msg.setData(data);
		msg.what = 13;
		GameBase.handler.sendMessage(msg);
	}

	/**
	 * 进入url界面
	 * */
	public static void goToWeb(String url) {
		// goToWeb (14) and goToBrowser (16) both send only the key url, so the what code alone
		// tells them apart.
		Message msg = new Message();
		Bundle data = new Bundle();
		data.putString("url", url);
		msg.setData(data);
		msg.what = 14;
		GameBase.handler.sendMessage(msg);
	}

	/**
	 * Code 15 has no payload.
	 */
	public static void goToGooglePlay() {
		Message msg = new Message();
		msg.what = 15;
		GameBase.handler.sendMessage(msg);
	}

	public static void goToBrowser(String url) {
		Message msg = new Message();
		Bundle data = new Bundle();
		data.putString("url", url);
		msg.setData(data);
		msg.what = 16;
		GameBase.handler.sendMessage(msg);
	}
	
	/**
	 * 分享到facebook
	 * @param path
	 * @param type
	 * @param luaFunctionId
	 */
	public static void shareFaceBook(String path ,int  type ,int luaFunctionId  ) {
		// Code 19; type is forwarded as given.
		Message msg = new Message();
		Bundle data = new Bundle();
		data.putString("path", path);
		data.putInt("type", type);
		data.putInt("luaFunctionId", luaFunctionId);
		msg.setData(data);
		msg.what = 19;
		GameBase.handler.sendMessage(msg);
	}

	/**
	 * open sms with content
	 * @param sms
	 * @param content
	 */
	public static void goToSms(String sms, String content) {
		// Code 20; sms and content are separate keys.
		Log.i("lua LuaCall", "goToSms");
		Message msg = new Message();
		Bundle data = new Bundle();
		data.putString("sms", sms);
		data.putString("content", content);
		msg.setData(data);
		msg.what = 20;
		GameBase.handler.sendMessage(msg);
	}

	/* 邀请分享 */
	public static void inviteFriends(String userToken, int luaFunctionId)
	{
		// Code 24 carries the token and the callback id.
		Message msg = new Message();
		Bundle data = new Bundle();

		data.putString("userToken", userToken);

		data.putInt("luaFunctionId", luaFunctionId);

		msg.setData(data);

		msg.what = 24;

		GameBase.handler.sendMessage(msg);
	}


	public static void inviteCheck(int luaFunctionId)
	{
		// Logs at error level, unlike the info-level logs elsewhere, then posts code 26 with only
		// the callback id.
		Log.e("invite:", "inviteCheck");
		Message msg = new Message();
		Bundle data = new Bundle();

		data.putInt("luaFunctionId", luaFunctionId);

		msg.setData(data);

		msg.what = 26;

		GameBase.handler.sendMessage(msg);
	}



	/**
	 * Code 25 sends the text under the key message, with no callback id.
	 */
	public static void shareToFriend(String message){
		Message msg = new Message();
		Bundle data = new Bundle();
		data.putString("message", message);
		msg.setData(data);
		msg.what = 25;
		GameBase.handler.sendMessage(msg);
	}
}
