/*
 * Shares a link or a photo to Facebook for Lua callers. initFaceBookShareUtils only stores the
 * activity. Each shareFaceBook call stores the Lua id in a static field, builds a new callback
 * manager and share dialog registered under SHARE_REQUEST_CODE, then dispatches by type to
 * shareLink or sharePhoto. One shared facebookCallback answers Lua on the GL thread with
 * "SUCCESS", "USER CANCEL" or the error text, then releases the id. AppActivity feeds dialog
 * results back through ActivityResult.
 */
package main.org.cocos2dx.functions;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;

import main.org.cocos2dx.lua.AppActivity;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class FaceBookShareUtils {
    static final String TAG = "facebook";
    /**
     * This is the request code the dialog is registered with in shareFaceBook.
     */
    public static final int SHARE_REQUEST_CODE = 10010;


    AppActivity mApp;
    static int mLuaFunctionId;
    CallbackManager mCallbackManager;


    private ShareDialog shareDialog;
    private ShareLinkContent.Builder shareLinkContentBuilder;

    /**
     * Every dialog reuses this one callback object. It reads the static mLuaFunctionId when it
     * answers, so it always answers the most recent shareFaceBook call.
     */
    private FacebookCallback facebookCallback= new FacebookCallback() {
        @Override
        public void onSuccess(Object o) {

            Log.i("FBSHARE","OPEN SUCCESS");
            mApp.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(mLuaFunctionId, "SUCCESS");
                    Cocos2dxLuaJavaBridge.releaseLuaFunction(mLuaFunctionId);
                }});
        }

        @Override
        public void onCancel() {
            Log.i("FBSHARE","onCancel");
            mApp.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(mLuaFunctionId, "USER CANCEL");
                    Cocos2dxLuaJavaBridge.releaseLuaFunction(mLuaFunctionId);
                }});
        }

        @Override
        public void onError(final FacebookException error) {
            mApp.runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    // The error text is sent as-is. Lua can tell it apart only because it is
                    // neither "SUCCESS" nor "USER CANCEL".
                    Cocos2dxLuaJavaBridge.callLuaFunctionWithString(mLuaFunctionId, error.toString());
                    Cocos2dxLuaJavaBridge.releaseLuaFunction(mLuaFunctionId);
                }});
        }
    };
    public void initFaceBookShareUtils(AppActivity ctx)
    {
        mApp=ctx;
    }

    /**
     * mCallbackManager is null until the first shareFaceBook call, and each call replaces it. Only
     * the latest dialog's results reach the callback.
     */
    public void ActivityResult(int requestCode, int resultCode, Intent data){
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Depends on shareDialog created in shareFaceBook; if the dialog cannot show, Lua gets the
     * error.
     */
    public void shareLink(String path){
        if(ShareDialog.canShow(ShareLinkContent.class)){
            ShareLinkContent linkContent=new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(path))
                    .build();
            shareDialog.show(linkContent);
        }else{
            // Calling onError directly sends this message to Lua on the GL thread and releases the
            // id, just as a dialog error would.
            facebookCallback.onError(new FacebookException("The share dialog cannot show a link"));
        }
    }

    /**
     * The path goes through Uri.parse and toString before decodeFile, e.g. "/sdcard/shot.png"
     * comes back unchanged and is decoded as a file path.
     */
    public void sharePhoto(String path){
        BitmapFactory.Options options=new BitmapFactory.Options();
        Uri uri = Uri.parse(path);
        Bitmap image= BitmapFactory.decodeFile(uri.toString(),options);

        SharePhoto photo=new SharePhoto.Builder().setBitmap(image).build();
        SharePhotoContent content=new SharePhotoContent.Builder().addPhoto(photo).build();
        if(ShareDialog.canShow(SharePhotoContent.class)){
            shareDialog.show(content);
        }else{
            facebookCallback.onError(new FacebookException("The share dialog cannot show a photo"));
        }
    }

    public void shareFaceBook(String path,int type,int luaFunctionId)
    {
        mLuaFunctionId = luaFunctionId;

        // The manager and dialog are rebuilt on every call, so ActivityResult must not run before
        // the first share.
        mCallbackManager = CallbackManager.Factory.create();
        shareDialog = new ShareDialog(mApp);
        shareDialog.registerCallback(mCallbackManager,facebookCallback, SHARE_REQUEST_CODE);

        // Any type other than 1 or 2 shows nothing, and the stored id is never answered or
        // released.
        if(type==1){
            shareLink(path);
        }else if(type==2){
            sharePhoto(path);
        }
    }

}
