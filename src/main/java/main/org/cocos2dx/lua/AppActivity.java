/*
 * An Android activity for a Cocos2d-x Lua game. When it is the root of its task, it sets up
 * payment, ad, Facebook share and invite, and statistics helpers. It passes lifecycle events and
 * activity results on to those helpers. Photo results go down a separate path: the image is
 * downsampled, shrunk to about 60 KB of JPEG, and posted as a multipart form to a URL carried in
 * the result intent. The server's reply, or "-1" on failure, is handed to a Lua callback on the GL
 * thread.
 */
package main.org.cocos2dx.lua;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import bolts.AppLinks;

import com.tencent.stat.MtaSDkException;
import com.tencent.stat.StatConfig;
import com.tencent.stat.StatService;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import main.org.cocos2dx.functions.Admob;
import main.org.cocos2dx.functions.FaceBookInviteUtils;
import main.org.cocos2dx.functions.FaceBookShareUtils;
import main.org.cocos2dx.functions.Facebook;
import main.org.cocos2dx.functions.GooglePay;
import main.org.cocos2dx.functions.PickUploadImage;
import main.org.cocos2dx.functions.Unity;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;

public class AppActivity extends Cocos2dxActivity {
	final String Tag = "CockdiceAppActivity";
	GooglePay mPay;
	Admob mAd;
	Facebook mFb;
	FaceBookShareUtils mFbShare;
	FaceBookInviteUtils mFbInvite;
	Uri mTargetUrl;
	Unity mUnity;
	/**
	 * Records whether StatService started in onCreate. It stays false when this activity was not
	 * the task root.
	 */
	boolean mtaInit;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Log.i("AppActivity", "onCreate");
		super.setEnableVirtualButton(false);
		super.onCreate(savedInstanceState);
		// SDKs are only initialized when this activity is the root of its task
		if (this.isTaskRoot()) {
			mPay = new GooglePay();
			mPay.InitGooglePlay(this);
			mAd = new Admob();
			mAd.InitAdmob(this);
			mFb = new Facebook();
			mFb.InitFacebook(this);
			mFbShare = new FaceBookShareUtils();
			mFbShare.initFaceBookShareUtils(this);
			mFbInvite = new FaceBookInviteUtils();
			mFbInvite.initFaceBookInviteUtils(this);
			
			// Holds the App Link target from the launching intent, or null when there is none.
			// getInviteUrl later reports it to the game.
			mTargetUrl = AppLinks.getTargetUrlFromInboundIntent(this, getIntent());
			if (mTargetUrl != null) {
				Log.i("Activity", "App Link Target URL: " + mTargetUrl.toString());
			}

			mUnity = new Unity();
			mUnity.initialUnity(this);
			
			StatConfig.setDebugEnable(false);
			// A failure to start StatService is caught here, so the activity still finishes
			// creating. Only mtaInit records the outcome.
			try {
				StatService.startStatService(this, getStringByName("mta_appkey"),
						getStringByName("mta_ver"));
				StatService.trackCustomEvent(this, "onCreate", "");
				mtaInit = true;
				Log.i("MTA","MTA初始化成功");
			} catch (MtaSDkException e) {
				mtaInit = false;
				Log.e("MTA","MTA初始化失败"+ e);
				e.printStackTrace();
			}
		}
		
	}

	@Override
	public void onDestroy() {
		Log.i("AppActivity", "onDestroy");
		// The helpers exist only when onCreate ran as task root, so every lifecycle forward checks
		// for null first.
		if (mPay != null) {
			mPay.Destory();
		}
		if (mAd != null) {
			mAd.Destroy();
		}

		super.onDestroy();
	}

	@Override
	public void onPause() {
		if (mAd != null) {
			mAd.onPause();
		}
		super.onPause();
	}

	@Override
	public void onResume() {
		if (mAd != null) {
			mAd.onResume();
		}
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	
		// The codes are tested in order, so a code caught by an earlier branch never reaches a
		// later one. The photo switch below still runs for every request code.
		if (requestCode == Facebook.FB_REQUEST) {
			mFb.ActivityResult(requestCode, resultCode, data);
		} else if (requestCode == FaceBookShareUtils.SHARE_REQUEST_CODE) {
			mFbShare.ActivityResult(requestCode, resultCode, data);
		} else if (requestCode == GooglePay.RC_REQUEST) {
			mPay.ActivityResult(requestCode, resultCode, data);
		} else if (requestCode == FaceBookInviteUtils.INVITE_REQUEST_CODE) {
			mFbInvite.ActivityResult(requestCode, resultCode, data);
			Log.e("other_requestCode", "onActivityResult: "+requestCode );
		}
		
		// Both photo request codes come from HeadPhotoEditActivity, and both send the result
		// intent to uploadPic.
		switch (requestCode) {
		case HeadPhotoEditActivity.PHOTO_REQUEST_TAKEPHOTO: {
			if (resultCode == RESULT_OK) {
				// The upload is deferred 200 ms on a Timer thread, which also keeps network I/O
				// off the UI thread. Camera and gallery results take the same path.
				TimerTask tt = new TimerTask() {
					public void run() {
						uploadPic(data);
					}
				};
				Timer time = new Timer();
				time.schedule(tt, 200);
			}
		}
			break;

		case HeadPhotoEditActivity.PHOTO_REQUEST_GALLERY: {
			if (resultCode == RESULT_OK) {
				TimerTask tt = new TimerTask() {
					public void run() {
						uploadPic(data);
					}
				};
				Timer time = new Timer();
				time.schedule(tt, 200);
			}
		}
			break;

		}

	}
	public String getInviteUrl() {
		
		// "-1" means no App Link target, the same string uploadPic sends to Lua on failure.
		String url = "-1";
		if (mTargetUrl != null) {
			url = mTargetUrl.toString();
		}
		Log.i("invite:", url);
		return url;

	}
	
	/**
	 * Looks up a string resource by name at run time. If no such string exists, getIdentifier
	 * returns 0 and getString throws Resources.NotFoundException.
	 */
	public String getStringByName(String key) {
		Log.i("ACTIVITY", getPackageName());
		int resId = this.getResources().getIdentifier(key, "string",
				getPackageName());
		return this.getResources().getString(resId);
	}

	/**
	 * Runs on a Timer thread. The intent must carry the image URI and the extras strUploadUrl,
	 * mUid, mType and mLuaFunctionId. Each path that has a URI calls the Lua function exactly
	 * once, then releases it.
	 */
	private void uploadPic(Intent data) {
		Uri uri = data.getData();
		Bundle bundle = data.getExtras();
		 String strUploadUrl = bundle.getString("strUploadUrl");
		 int mUid = bundle.getInt("mUid");
		 int mType = bundle.getInt("mType");
		 final int mLuaFunctionId = bundle
		 .getInt("mLuaFunctionId");

		// With no URI, nothing is uploaded and the Lua callback is never called or released.
		if (uri != null) {
			Bitmap photo;
			try {
				photo = getBitmapFormUri(this, uri);
			} catch (Exception e) {
				e.printStackTrace();
				photo = null;
			}
			// An image that cannot be read or decoded is answered as a failed upload.
			if (photo == null) {
				((Cocos2dxActivity) GameBase.g_activity)
						.runOnGLThread(new Runnable() {
							@Override
							public void run() {
								Cocos2dxLuaJavaBridge
										.callLuaFunctionWithString(
												mLuaFunctionId, "-1");
								Cocos2dxLuaJavaBridge
										.releaseLuaFunction(mLuaFunctionId);
							}
						});
				return;
			}

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// Quality 100 re-encodes the bitmap that compressImage already shrank. The bytes are
			// then copied into b, and len equals b.length.
			photo.compress(Bitmap.CompressFormat.JPEG, 100, baos);
			byte[] b = baos.toByteArray();
			int len = baos.size();

			Log.e("lua UploadImage", "final url =" + strUploadUrl);

			// Each form part begins with "--", the boundary and CRLF; a blank line separates a
			// part's headers from its value. The final boundary line also ends with "--".
			String end = "\r\n";
			String twoHyphens = "--";
			String boundary = "******";
			HttpURLConnection httpURLConnection = null;
			try {
				PickUploadImage.isUploading = true;

				URL url = new URL(strUploadUrl);
				httpURLConnection = (HttpURLConnection) url
						.openConnection();
				httpURLConnection.setConnectTimeout(30000);
				httpURLConnection.setReadTimeout(30000);
				httpURLConnection.setDoInput(true);
				httpURLConnection.setDoOutput(true);
				httpURLConnection.setUseCaches(false);
				httpURLConnection.setRequestMethod("POST");
				httpURLConnection.setRequestProperty("Connection", "Keep-Alive");
				httpURLConnection.setRequestProperty("Charset", "UTF-8");
				httpURLConnection.setRequestProperty("Content-Type",
						"multipart/form-data;boundary=" + boundary);

				DataOutputStream dos = new DataOutputStream(
						httpURLConnection.getOutputStream());
				dos.writeBytes(twoHyphens + boundary + end);

				// The user id and type are sent as plain text fields named mid and type.
				dos.writeBytes("Content-Disposition: form-data; name=\"mid\""
						+ end + end + mUid + end);

				dos.writeBytes(twoHyphens + boundary + end);
				dos.writeBytes("Content-Disposition: form-data; name=\"type\""
						+ end + end + mType + end);

				dos.writeBytes(twoHyphens + boundary + end);
				// The image part is named icon, and its file name is the user id with a .jpg
				// suffix, for example 42.jpg.
				dos.writeBytes("Content-Disposition: form-data; name=\"icon\"; filename=\""
						+ mUid + ".jpg\"" + end);

				dos.writeBytes("Content-Type: image/jpeg" + "\r\n");
				dos.writeBytes(end);
				dos.write(b, 0, len);
				dos.writeBytes(end);

				dos.writeBytes(twoHyphens + boundary + twoHyphens + end);
				dos.flush();

				// The status code is only logged. For error statuses, HttpURLConnection's
				// getInputStream throws, so the catch block reports "-1" instead of a body.
				final int res = httpURLConnection.getResponseCode();
				BufferedInputStream bis = new BufferedInputStream(
						httpURLConnection.getInputStream());
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				byte[] arr = new byte[1024];

				int lenbis;
				// Reads the whole reply into memory in 1 KB chunks until end of stream, then
				// decodes it as UTF-8.
				while ((lenbis = bis.read(arr)) != -1) {
					bos.write(arr, 0, lenbis);
					bos.flush();
				}
				bos.close();

				final String result = bos.toString("utf-8");

				Log.i("lua UploadImage", "result = " + result + " ret = "
						+ res);

				// The upload flag is cleared before Lua is told, so the callback already sees no
				// upload in progress.
				PickUploadImage.isUploading = false;
				dos.close();
				bis.close();

				((Cocos2dxActivity) GameBase.g_activity)
						.runOnGLThread(new Runnable() {
							@Override
							public void run() {

								Cocos2dxLuaJavaBridge
										.callLuaFunctionWithString(
												mLuaFunctionId, result);
								Cocos2dxLuaJavaBridge
										.releaseLuaFunction(mLuaFunctionId);
							}
						});

				// The pixel data is no longer needed once the JPEG bytes are in b.
				photo.recycle();
				return;

			} catch (Exception e) {
				// Clearing the flag here as well keeps it from staying true after a failed upload.
				PickUploadImage.isUploading = false;
				// Closes the connection's socket and streams, which the error left open.
				if (httpURLConnection != null) {
					httpURLConnection.disconnect();
				}

				photo.recycle();

				e.printStackTrace();

				((Cocos2dxActivity) GameBase.g_activity)
						.runOnGLThread(new Runnable() {
							@Override
							public void run() {
								// lua 上传图片异常
								Cocos2dxLuaJavaBridge
										.callLuaFunctionWithString(
												mLuaFunctionId, "-1");
								Cocos2dxLuaJavaBridge
										.releaseLuaFunction(mLuaFunctionId);
							}
						});
			}

		}
	}

	/**
	 * Decodes in two passes, which is why the URI is opened twice: first only the size, then the
	 * pixels at a reduced sample size. Returns null when the size cannot be read.
	 */
	private Bitmap getBitmapFormUri(Activity ac, Uri uri)
			throws FileNotFoundException, IOException {
		InputStream input = ac.getContentResolver().openInputStream(uri);

		BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
		onlyBoundsOptions.inJustDecodeBounds = true;
		onlyBoundsOptions.inDither = true;
		onlyBoundsOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
		BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
		input.close();
		int originalWidth = onlyBoundsOptions.outWidth;
		int originalHeight = onlyBoundsOptions.outHeight;

		// When inJustDecodeBounds is set and the stream cannot be decoded, outWidth and outHeight
		// are -1.
		if ((originalWidth == -1) || (originalHeight == -1))
			return null;

		float ww = 480f;
		float hh = 800f;

		// The image is scaled against 480 px for landscape and 800 px for portrait. For example,
		// 2000x1500 gives (int)(2000/480) = 4, and 1080x1920 gives (int)(1920/800) = 2. Square
		// images keep 1.
		int be = 1;
		if ((originalWidth > originalHeight) && (originalWidth > ww)) {
			be = (int) (originalWidth / ww);
		} else if ((originalWidth < originalHeight) && (originalHeight > hh)) {
			be = (int) (originalHeight / hh);
		}
		if (be <= 0)
			be = 1;

		BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();

		// The decoder rounds inSampleSize down to a power of two, so a factor of 3 decodes at half
		// size.
		bitmapOptions.inSampleSize = be;
		bitmapOptions.inDither = true;
		bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
		input = ac.getContentResolver().openInputStream(uri);
		Bitmap bm = BitmapFactory.decodeStream(input, null, bitmapOptions);

		input.close();

		return compressImage(bm);
	}

	/**
	 * Re-encodes as JPEG until the data is at most 60 KB or quality 0 has been tried, then decodes
	 * it back to a Bitmap. The first pass uses quality 80; later passes use 60, 50, 40 and so on.
	 */
	private Bitmap compressImage(Bitmap image) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.JPEG, 80, baos);
		int options = 60;
		// Integer division means the loop stops once the data is under 62464 bytes (61 KB). After
		// quality 0 is tried, options becomes -10, which also ends the loop.
		while (baos.toByteArray().length / 1024 > 60 && options >= 0) {
			baos.reset();
			image.compress(Bitmap.CompressFormat.JPEG, options, baos);
			options -= 10;
		}

		ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
		return BitmapFactory.decodeStream(isBm, null, null);
	}

	static {
		// Loads the native engine library when the class is first used, before any activity
		// instance is created.
		System.loadLibrary("cocos2dlua");
	}
}
