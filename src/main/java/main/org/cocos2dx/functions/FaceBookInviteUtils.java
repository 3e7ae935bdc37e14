/*
 * Sends Facebook game requests for Lua callers. initFaceBookInviteUtils creates the callback
 * manager and dialog and registers the result callback. inviteFriends parses a JSON array of
 * recipient ids, stores the Lua id and shows the dialog. The result comes back only when
 * AppActivity forwards activity results through ActivityResult into the callback manager. On
 * success Lua receives a JSON object on the GL thread; cancel, error and JSON failures release the
 * id without calling it.
 */
package main.org.cocos2dx.functions;

import android.content.Intent;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.widget.GameRequestDialog;

import java.util.ArrayList;
import java.util.List;

import main.org.cocos2dx.lua.AppActivity;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FaceBookInviteUtils {
    static final String TAG = "facebook";
    /**
     * The request code the game request dialog starts with; AppActivity hands its results here.
     */
    public static final int INVITE_REQUEST_CODE = 64210;


    AppActivity mApp;
    /**
     * Holds the single pending callback. inviteFriends sets it, and whichever registered callback
     * fires releases it.
     */
    int mLuaFunctionId;
    CallbackManager mCallbackManager;
    GameRequestDialog mRequestDialog;

    public void initFaceBookInviteUtils(AppActivity ctx)
    {
        mApp=ctx;
        mCallbackManager = CallbackManager.Factory.create();
        mRequestDialog = new GameRequestDialog(mApp);

        mRequestDialog.registerCallback(mCallbackManager, new FacebookCallback<GameRequestDialog.Result>() {
            @Override
            public void onSuccess(final GameRequestDialog.Result result) {
                try {
                    // For example, request id "r1" with recipients "a" and "b" produces
                    // {"result_id":"r1","invite_list":["a","b"]}.
                    final JSONObject invite = new JSONObject();
                    String result_id=result.getRequestId();
                    invite.put("result_id",result_id);

                    final JSONArray jsUser = new JSONArray();
                    List<String> user = result.getRequestRecipients();
                    for(int i=0;i<user.size();i++)
                    {
                        jsUser.put(user.get(i));
                    }
                    invite.put("invite_list",jsUser);
                    Log.e(TAG,result_id+" onSuccess:"+jsUser.toString());

                    mApp.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            Cocos2dxLuaJavaBridge.callLuaFunctionWithString(mLuaFunctionId, invite.toString());
                            Cocos2dxLuaJavaBridge.releaseLuaFunction(mLuaFunctionId);
                        }
                    });
                } catch (Exception error) {
                    // The id is released without a call, so Lua gets no reply. Unlike success,
                    // this release runs directly on the callback's thread.
                    Cocos2dxLuaJavaBridge.releaseLuaFunction(mLuaFunctionId);
                    Log.e(TAG,"json error"+error.toString());
                }
            }

            @Override
            public void onCancel() {
                // Cancelling releases the id without an answer, so Lua receives nothing in this
                // case.
                Cocos2dxLuaJavaBridge.releaseLuaFunction(mLuaFunctionId);
            }

            @Override
            public void onError(FacebookException error) {
                Cocos2dxLuaJavaBridge.releaseLuaFunction(mLuaFunctionId);
                Log.e(TAG,"onError:"+error.toString());
            }
        });
    }

    /**
     * userToken must be a JSON array of strings, e.g. ["111","222"] gives the recipients 111 and
     * 222. Malformed input releases the id and no dialog is shown.
     */
    public void inviteFriends(String userToken,int luaFunctionId)
    {
        mLuaFunctionId=luaFunctionId;
        try
        {
            List<String> recipients = new ArrayList<String>();
            JSONArray json = new JSONArray(userToken);
            for(int i=0;i<json.length();i++)
            {
                recipients.add(json.getString(i));
            }

            GameRequestContent content = new GameRequestContent.Builder()
                    .setMessage("Come Play With Me, Become The Richer")
                    .setRecipients(recipients)
                    .build();
            // The outcome does not arrive here. It arrives later through ActivityResult and the
            // registered callback.
            mRequestDialog.show(content);
        }
        catch (JSONException e)
        {
            Cocos2dxLuaJavaBridge.releaseLuaFunction(mLuaFunctionId);
            Log.e(TAG,"inviteFriends: json error"+e.toString());
        }
    }
    /**
     * mCallbackManager is null until initFaceBookInviteUtils runs, so this must not be called
     * before it.
     */
    public void ActivityResult(int requestCode, int resultCode, Intent data){
        mCallbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
