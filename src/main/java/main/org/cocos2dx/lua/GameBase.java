/*
 * Dispatches requests from the Lua side to Android features through the static handler. The
 * message's what code picks one method, which unpacks the message Bundle and then either acts
 * directly (vibration, intents, analytics, password files) or hands off to a helper inherited from
 * the parent activity (mPay, mAd, mUnity, mFb, mFbShare, mFbInvite). Methods that answer Lua post
 * onto the GL thread with runOnGLThread, call the Lua function with a string, and then release its
 * id. When the needed helper is null, the id is released without a call. The handler and
 * g_activity exist only once onCreate has run, and each new instance replaces both.
 */
package main.org.cocos2dx.lua;

import android.app.Activity;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;

import com.tencent.stat.StatConfig;
import com.tencent.stat.StatService;

import java.util.Properties;

import main.org.cocos2dx.functions.FileDownload;
import main.org.cocos2dx.functions.PickUploadImage;
import main.org.cocos2dx.functions.UUidFunction;

import org.cocos2dx.lib.Cocos2dxActivity;

public class GameBase extends main.org.cocos2dx.lua.AppActivity {
    /**
     * Created in onCreate with the no-argument Handler constructor, so it is bound to the looper
     * of the thread running onCreate (the main thread), and every message below is handled there.
     * It stays null until the first onCreate.
     */
    public static Handler handler;
    /**
     * Set before super.onCreate, so anything reached from the parent's onCreate already sees it.
     * Static code such as getResourceString, and the background download and upload threads, reach
     * the activity through it.
     */
    public static Activity g_activity = null;

    /**
     * These are the what codes the handler switches on. A sender must use these values; any other
     * code falls through the switch and is ignored.
     */
    public  static final int HANDLER_SHOWPICKHEADIMAGE = 1;
    public  static final int HANDLER_VIBRATE = 2;
    public  static final int HANDLER_BUYGOODS = 3;
    public  static final int HANDLER_LOOKADMOB = 4;
    public  static final int HANDLER_FACEBOOK_LOGIN = 5;
    public  static final int HANDLER_FACEBOOK_LOGOUT = 6;
    public  static final int HANDLER_GET_UUID = 7;
    public  static final int HANDLER_GET_PASSWORD = 8;
    public  static final int HANDLER_SET_PASSWORD = 9;
    public  static final int HANDLER_REPORT_CUSTOMEVENT = 10;
    public  static final int HANDLER_REPORT_USERID = 11;
    public  static final int HANDLER_GET_MTA_MID = 12;
    public  static final int HANDLER_DOWNLOAD_IMAGE = 13;
    public  static final int HANDLER_GO_TO_WEB = 14;
    public  static final int HANDLER_GO_TO_GOOGLEPLAY = 15;
    public  static final int HANDLER_GO_TO_BROWSER = 16;
    public  static final int HANDLER_INIT_PASSWORD_PATH = 17;
    public static final int HANDLER_LOAD_ADMOB = 18;
    public static final int HANDLER_SHARE_FACEBOOK = 19;
    public static final int HANDLER_GOTO_SMS = 20;
    public static final int HANDLER_CONSUMESKU = 21;
    public static final int HANDLER_CONSUMEALLSKU = 22;
    public static final int HANDLER_LOOKUNITY = 23;
    public static final int HANDLER_INVITE_FRIENDS = 24;
    public static final int HANDLER_SHARE_TO_FRIENDS = 25;
    public static final int HANDLER_INVITE_CHECK = 26;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        g_activity = this;
        super.onCreate(savedInstanceState);
        handler = new Handler() {
            public void handleMessage(Message msg) {
                Log.v("lua handleMessage", msg.toString());
                switch (msg.what){
                    case HANDLER_SHOWPICKHEADIMAGE: {
                        pickUploadImage(msg);
                        break;
                    }
                    case HANDLER_VIBRATE: {
                        vibrate();
                        break;
                    }
                    case HANDLER_BUYGOODS: {
                        buyGoods(msg);
                        break;
                    }
                    case HANDLER_LOOKADMOB: {
                        LookAdmob(msg);
                        break;
                    }
                    case HANDLER_FACEBOOK_LOGIN: {
                        FacebookLogin(msg);
                        break;
                    }
                    case HANDLER_FACEBOOK_LOGOUT: {
                        FacebookLogout();
                        break;
                    }
                    case HANDLER_GET_UUID: {
                        getUUid(msg);
                        break;
                    }
                    case HANDLER_GET_PASSWORD: {
                        getPassword(msg);
                        break;
                    }
                    case HANDLER_SET_PASSWORD: {
                        setPassword(msg);
                        break;
                    }
                    case HANDLER_REPORT_CUSTOMEVENT:{
                        reportCustomEvent(msg);
                        break;
                    }
                    case HANDLER_REPORT_USERID:{
                        reportUserId(msg);
                        break;
                    }
                    case HANDLER_GET_MTA_MID:{
                        getMTAMid(msg);
                        break;
                    }
                    case HANDLER_DOWNLOAD_IMAGE:{
                        downLoadImage(msg);
                        break;
                    }
                    case HANDLER_GO_TO_WEB:{
                        goToWeb(msg);
                        break;
                    }
                    case HANDLER_GO_TO_GOOGLEPLAY:{
                        goToGooglePlay();
                        break;
                    }
                    case HANDLER_GO_TO_BROWSER:{
                        goToBrowser(msg);
                        break;
                    }
                    case HANDLER_INIT_PASSWORD_PATH:{
                        initPasswordPath(msg);
                        break;
                    }
                    case HANDLER_LOAD_ADMOB:{
                        LoadAdmob(msg);
                        break;
                    }
                    case HANDLER_SHARE_FACEBOOK:{
                        shareFaceBook(msg);
                        break;
                    }
                    case HANDLER_GOTO_SMS:{
                        goToSms(msg);
                        break;
                    }
                    case HANDLER_CONSUMESKU:{
                        consumeSku(msg);
                        break;
                    }
                    case HANDLER_CONSUMEALLSKU:{
                        consumeAllSku(msg);
                        break;
                    }
                    case HANDLER_LOOKUNITY:{
                        LookUnity(msg);
                        break;
                    }
                    case HANDLER_INVITE_FRIENDS:{
                        inviteFriends(msg);
                        break;
                    }
                    case HANDLER_SHARE_TO_FRIENDS:{
                        shareToFriends(msg);
                        break;
                    }
                    case HANDLER_INVITE_CHECK:{
                        inviteCheck(msg);
                        break;
                    }
                }

            }
        };

    }

    /**
     * Reads the callback id, upload url, uid and type, with Bundle.getInt giving 0 for a missing
     * key. It passes all of them, callback id included, to PickUploadImage, and this method itself
     * neither calls nor releases the id.
     */
    private void pickUploadImage(Message msg){
        Bundle bData = msg.getData();
        int luaFunctionId = bData.getInt("luaFunctionId");
        String url = bData.getString("url");
        int uid = bData.getInt("uid");
        int type = bData.getInt("type");
        PickUploadImage.pickImage(url, uid, type, luaFunctionId);
    }

    private void vibrate(){
        Vibrator vibrator=(Vibrator)getSystemService(Service.VIBRATOR_SERVICE);
        // With repeat index -1 the pattern plays once: 100 + 400 + 100 + 400 = 1000 ms in all,
        // which gives two 400 ms buzzes.
        long [] pattern = {100,400,100,400};   // 停止 开启 停止 开启
        vibrator.vibrate(pattern,-1);
    }

    /**
     * Starts a purchase for order_id with payload through mPay, which receives the callback id.
     * With no payment helper the id is only released, so Lua's callback is never invoked.
     */
    public void buyGoods(Message msg){
        Bundle bData = msg.getData();
        int luaFunctionId = bData.getInt("luaFunctionId");
        String order_id = bData.getString("order_id");
        String payload = bData.getString("payload");
        if(mPay!=null){
            mPay.BuyGoods(order_id, payload, luaFunctionId);
        }else{
            org.cocos2dx.lib.Cocos2dxLuaJavaBridge.releaseLuaFunction(luaFunctionId);
        }
    }

    /**
     * Consumes one sku. There is no callback, so when mPay is null the request is dropped without
     * a reply.
     */
    private void consumeSku(Message msg){
        Bundle bData = msg.getData();
        String sku  = bData.getString("sku");
        if(mPay!=null){
            mPay.consumeSku(sku);
        }
    }

    /**
     * Follows the same shape as buyGoods: mPay receives the callback id, or else the id is
     * released unanswered.
     */
    private void consumeAllSku(Message msg){
        Bundle bData = msg.getData();
        final int luaFunctionId = bData.getInt("luaFunctionId");
        if(mPay!=null){
            mPay.consumeAllSku(luaFunctionId);
        }else{
            org.cocos2dx.lib.Cocos2dxLuaJavaBridge.releaseLuaFunction(luaFunctionId);
        }
    }

    /**
     * Shows a rewarded video through mAd, passing the callback id. LookUnity and FacebookLogin
     * below follow the same rule of releasing the id unanswered when their helper is null.
     */
    public void LookAdmob(Message msg){
        Bundle bData = msg.getData();
        final int luaFunctionId = bData.getInt("luaFunctionId");
        if(mAd!=null){
            mAd.showRewardedVideo(luaFunctionId);
        }else{
            org.cocos2dx.lib.Cocos2dxLuaJavaBridge.releaseLuaFunction(luaFunctionId);
        }
    }

    public void LookUnity(Message msg){
        Bundle bData = msg.getData();
        final int luaFunctionId = bData.getInt("luaFunctionId");
        if(mUnity!=null){
            mUnity.showUnityAds(luaFunctionId);
        }else{
            org.cocos2dx.lib.Cocos2dxLuaJavaBridge.releaseLuaFunction(luaFunctionId);
        }
    }

    /**
     * Only preloads a rewarded video. It carries no callback id, so nothing needs releasing when
     * mAd is null.
     */
    public void LoadAdmob(Message msg){
        if(mAd!=null){
            mAd.loadRewardedVideoAd();
        }
    }

    public void FacebookLogin(Message msg){
        Bundle bData = msg.getData();
        final int luaFunctionId = bData.getInt("luaFunctionId");
        if(mFb!=null){
            mFb.Login(luaFunctionId);
        }else{
            org.cocos2dx.lib.Cocos2dxLuaJavaBridge.releaseLuaFunction(luaFunctionId);
        }
    }

    public void FacebookLogout(){
        if(mFb!=null){
            mFb.Logout();
        }
    }

    /**
     * Reads the id on the UI thread, then calls Lua with it and releases the function on the GL
     * thread. The release comes after the call so that the function still exists when it is
     * called.
     */
    private void getUUid(Message msg){
        Bundle bData = msg.getData();
        final int luaFunctionId = bData.getInt("luaFunctionId");
        final String uuid = UUidFunction.getUUid();
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                org.cocos2dx.lib.Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaFunctionId, uuid);
                org.cocos2dx.lib.Cocos2dxLuaJavaBridge.releaseLuaFunction(luaFunctionId);
            }
        });
    }

    /**
     * Hands the path1, path2, file1 and file2 strings to UUidFunction. Any exception is printed
     * and otherwise ignored, and there is no reply to Lua.
     */
    private void initPasswordPath(Message msg){
        Bundle bData = msg.getData();
        String path1 = bData.getString("path1");
        String path2 = bData.getString("path2");
        String file1 = bData.getString("file1");
        String file2 = bData.getString("file2");
        try {
            UUidFunction.initFile(path1, path2, file1, file2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the stored password through UUidFunction and replies the same way getUUid does. If the
     * read throws, only the stack trace is printed and no reply is posted.
     */
    private void getPassword(Message msg){
        Bundle bData = msg.getData();
        final int luaFunctionId = bData.getInt("luaFunctionId");
        try {
            final String pwd = UUidFunction.getPasswordWidthSdcard();
            runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    org.cocos2dx.lib.Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaFunctionId, pwd);
                    org.cocos2dx.lib.Cocos2dxLuaJavaBridge.releaseLuaFunction(luaFunctionId);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes pwd through UUidFunction. Exceptions are printed, and there is no callback.
     */
    private void setPassword(Message msg){
        Bundle bData = msg.getData();
        String pwd = bData.getString("pwd");
        try {
            UUidFunction.savePasswordToSdCard(pwd);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing until the parent's mtaInit flag is set. An empty status reports a plain custom
     * event; otherwise the event carries one property, so status "win" sends eventString with
     * {name=win}.
     */
    private void reportCustomEvent(Message msg){
        Bundle bData = msg.getData();
        String eventString = bData.getString("eventString");
        String status = bData.getString("status");
        if(mtaInit){
            if(status.equals("")){
                StatService.trackCustomEvent(this, eventString);
            }else{
                Properties prop = new Properties();
                prop.setProperty("name", status);
                StatService.trackCustomKVEvent(this, eventString, prop);
            }
        }
    }

    /**
     * Sets the analytics user id. Unlike reportCustomEvent, it does not check mtaInit first.
     */
    private void reportUserId(Message msg){
        Bundle bData = msg.getData();
        String userId = bData.getString("userId");
        StatConfig.setCustomUserId(this, userId);
    }

    /**
     * Fetches the analytics device id on the UI thread and replies the same way getUUid does.
     * Exceptions are printed, with no reply.
     */
    private void getMTAMid(Message msg){
        Bundle bData = msg.getData();
        final int luaFunctionId = bData.getInt("luaFunctionId");
        try {
            final String mid = StatConfig.getMid(this);
            runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    org.cocos2dx.lib.Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaFunctionId, mid);
                    org.cocos2dx.lib.Cocos2dxLuaJavaBridge.releaseLuaFunction(luaFunctionId);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads url to path on a new thread, off the UI thread that handles messages. Lua receives
     * "1" when urlDownloadToFile returns true and "-1" when it returns false; if it throws, only
     * the stack trace is printed. The reply goes through g_activity, which must be a
     * Cocos2dxActivity for the cast to succeed.
     */
    private void downLoadImage(Message msg){
        Bundle bData = msg.getData();
        final int luaFunctionId = bData.getInt("luaFunctionId");
        final String url = bData.getString("url");
        final String path = bData.getString("path");
        final FileDownload downloader = new FileDownload(this);
        new Thread(new Runnable(){
            @Override
            public void run() {
                try {
                    boolean bRet = downloader.urlDownloadToFile(GameBase.getContext(), url, path);
                    if(bRet){
                        ((Cocos2dxActivity)GameBase.g_activity).runOnGLThread(new Runnable() {
                            @Override
                            public void run() {

                                org.cocos2dx.lib.Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaFunctionId, "1");
                                org.cocos2dx.lib.Cocos2dxLuaJavaBridge.releaseLuaFunction(luaFunctionId);
                            }
                        });
                    }else {
                        ((Cocos2dxActivity)GameBase.g_activity).runOnGLThread(new Runnable() {
                            @Override
                            public void run() {

                                org.cocos2dx.lib.Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaFunctionId, "-1");
                                org.cocos2dx.lib.Cocos2dxLuaJavaBridge.releaseLuaFunction(luaFunctionId);
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void goToGooglePlay(){
        String packageName = getPackageName();
        Intent i = new Intent("android.intent.action.VIEW");
        i.setData(Uri.parse("market://details?id="+packageName));
        startActivity(i);
    }

    /**
     * Lets the system choose which app views the url.
     */
    private void goToWeb(Message msg){
        Bundle bData = msg.getData();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(bData.getString("url")));
        startActivity(intent);
    }

    private void goToBrowser(Message msg){
        Bundle bData = msg.getData();
        String url = bData.getString("url");
        Intent intent = new  Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri content_url = Uri.parse(url);
        intent.setData(content_url);
        // Pins one explicit browser component. If it is not installed, the url opens in whatever
        // app views it.
        intent.setClassName("com.android.browser","com.android.browser.BrowserActivity");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            intent.setComponent(null);
            startActivity(intent);
        }
    }

    /**
     * Looks up a string resource by name in this package through g_activity, so it needs onCreate
     * to have run. A key with no such resource gives id 0, and getString then throws
     * Resources.NotFoundException.
     */
    public static String getResourceString(String key){
        Log.i("ACTIVITY",g_activity.getPackageName());
        int id = g_activity.getResources().getIdentifier(key, "string",g_activity.getPackageName());
        return g_activity.getResources().getString(id);
    }

    /**
     * Passes the share path, type and callback id to mFbShare, or releases the id unanswered when
     * mFbShare is null.
     */
    private  void shareFaceBook(Message msg){
        Bundle bData = msg.getData();
        String path = bData.getString("path");
        int type = bData.getInt("type");
        int luaFunctionId  = bData.getInt("luaFunctionId");
        if(mFbShare!=null){
            mFbShare.shareFaceBook(path, type, luaFunctionId);
        }else{
            org.cocos2dx.lib.Cocos2dxLuaJavaBridge.releaseLuaFunction(luaFunctionId);
        }
    }

    /**
     * Opens the messaging app addressed to the sms number, with content prefilled through the
     * sms_body extra. Nothing is sent by this code.
     */
    private void goToSms(Message msg){
        Bundle bData = msg.getData();
        String sms = bData.getString("sms");
        String content = bData.getString("content");
        Intent mmsIntent1 = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:"+sms));
        mmsIntent1.putExtra("sms_body", content);
        startActivity(mmsIntent1);
    }

    /**
     * Passes the user token and callback id to mFbInvite, or releases the id unanswered when
     * mFbInvite is null.
     */
    private void inviteFriends(Message msg){
        Bundle bData = msg.getData();
        String userToken = bData.getString("userToken");
        int luaFunctionId  = bData.getInt("luaFunctionId");
        if(mFbInvite!=null){
            mFbInvite.inviteFriends(userToken, luaFunctionId);
        }else{
            org.cocos2dx.lib.Cocos2dxLuaJavaBridge.releaseLuaFunction(luaFunctionId);
        }
    }

    /**
     * Shares message as plain text with a fixed subject, through the system chooser titled "Share
     * To:".
     */
    private void shareToFriends(Message msg){
        Bundle bData = msg.getData();
        String message = bData.getString("message");
        Intent share_intent = new Intent();
        share_intent.setAction(Intent.ACTION_SEND);//action : 动作
        share_intent.setType("text/plain");//type : 类型，分享的是文本形式  文本
        share_intent.putExtra(Intent.EXTRA_SUBJECT, "Share Game");  /**extra : 额外的数据**/
        share_intent.putExtra(Intent.EXTRA_TEXT, message);
        share_intent = Intent.createChooser(share_intent, "Share To:");
        startActivity(share_intent);
    }
    /**
     * Reads the url from the parent's getInviteUrl on the UI thread and returns it to Lua on the
     * GL thread, releasing the id after the call.
     */
    private void inviteCheck(Message msg){
        Bundle bData = msg.getData();
        final int luaFunctionId = bData.getInt("luaFunctionId");
        final String url = getInviteUrl();
        runOnGLThread(new Runnable() {
            @Override
            public void run() {
                Log.e("invite", "lua call:"+url);
                org.cocos2dx.lib.Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaFunctionId, url);
                org.cocos2dx.lib.Cocos2dxLuaJavaBridge.releaseLuaFunction(luaFunctionId);
            }
        });
    }
}
