/*
 * Lets the player pick a new avatar source when Lua asks. If an upload is already marked as in
 * progress, Lua gets "2" at once; otherwise a dialog offers camera, gallery or cancel. Camera and
 * gallery both open HeadPhotoEditActivity with the upload URL, uid, type and Lua function id in
 * the extras. The two paths differ only in the action code and the request code.
 */
package main.org.cocos2dx.functions;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import main.org.cocos2dx.lua.GameBase;
import main.org.cocos2dx.lua.HeadPhotoEditActivity;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class PickUploadImage {
	/**
	 * Built once when the class loads; indices 0, 1 and 2 are the values of which handled in the
	 * switch, so reordering this array means changing the cases too.
	 */
	static final String[] arrayAction = { GameBase.getResourceString("Camera"),//拍照
			GameBase.getResourceString("Local"),//相册
			GameBase.getResourceString("Cancel") };//取消

	/**
	 * Only read in this class; while it is true, pickImage answers Lua with "2" without showing
	 * any dialog.
	 */
	public static boolean isUploading = false;
	
	public static void pickImage(final String url,
								 final int uid,
								 final int type,
								 final int luaFunctionId){
		if (isUploading) {
			 ((Cocos2dxActivity) GameBase.g_activity).runOnGLThread(new Runnable() {
				@Override
				public void run() {
					Cocos2dxLuaJavaBridge.callLuaFunctionWithString(luaFunctionId, "2");
					Cocos2dxLuaJavaBridge.releaseLuaFunction(luaFunctionId);
				}
			});				
		}else{
			new AlertDialog.Builder(GameBase.getContext())
			.setTitle(GameBase.getResourceString("ChoosePic"))//选取头像 
			.setItems(arrayAction, new DialogInterface.OnClickListener() {// 添加列表
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:// 照相
						dialog.dismiss();
						Intent intent = new Intent(GameBase.getContext(),HeadPhotoEditActivity.class);
						Bundle bundle = new Bundle();

			       		bundle.putString("uploadUrl", url);
			       		bundle.putInt("luaFunctionId", luaFunctionId);
			       		bundle.putInt("uid", uid);
			       		bundle.putInt("type", type);
			       		// Action 2 marks the camera path; the gallery path sends 1.
			       		bundle.putInt("action", 2);

			        	intent.putExtras(bundle);
						// The request code differs per source, so the code that handles
						// onActivityResult can tell camera from gallery.
						GameBase.g_activity.startActivityForResult(intent, HeadPhotoEditActivity.PHOTO_REQUEST_TAKEPHOTO);
						
						break;
					case 1:// 相册
						dialog.dismiss();
						Intent intent2 = new Intent(GameBase.getContext(),HeadPhotoEditActivity.class);
						Bundle bundle2 = new Bundle();

			       		bundle2.putString("uploadUrl", url);
			       		bundle2.putInt("luaFunctionId", luaFunctionId);
			       		bundle2.putInt("uid", uid);
			       		bundle2.putInt("type", type);
			       		bundle2.putInt("action", 1);
			     
			        	intent2.putExtras(bundle2);
						GameBase.g_activity.startActivityForResult(intent2, HeadPhotoEditActivity.PHOTO_REQUEST_GALLERY);
						break;
					case 2: 
						// Cancelling only closes the dialog; the Lua function is neither called
						// nor released here.
						dialog.dismiss();
						break;						
					}
				}
			}).show();//显示			
		}
	}

}
