/*
 * Lets the player pick a gallery image or take a photo, then either uploads it or returns it to
 * the caller. onCreate reads the extras uploadUrl, luaFunctionId, uid, type and action, then opens
 * the gallery for action 1, or the camera writing to tempFile for action 2. When type is 0, the
 * chosen image goes to the crop activity, and the cropped bitmap is posted as multipart form data
 * on a new thread, with the server reply going to the Lua callback. For any other type, the image
 * Uri and the upload values are handed back with setResult and the activity finishes.
 */
package main.org.cocos2dx.lua;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import main.org.cocos2dx.functions.PickUploadImage;

import org.cocos2dx.lib.Cocos2dxActivity;

public class HeadPhotoEditActivity extends Activity {

    /**
     * These are the request codes that onActivityResult switches on; any other code just finishes
     * the activity.
     */
    public static final int PHOTO_REQUEST_TAKEPHOTO = 1001;

    public static final int PHOTO_REQUEST_GALLERY = 1002;

    public static final int PHOTO_REQUEST_CUT = 1003;

    /**
     * Static, so it is shared by all instances. Each onCreate overwrites it and the two fields
     * below from the launching extras, and the GL-thread reply runnables read it when they run.
     */
    private static int mLuaFunctionId = 0;

    private static int mUid = 0;

    private static int mType = 0;

    /**
     * Keeps the gallery result so that the timer task can read its Uri after onActivityResult has
     * returned.
     */
    private Intent intent = null;

    /**
     * The POST target for setPicToView, copied from the uploadUrl extra.
     */
    private String strUploadUrl = "";

    /**
     * Named when the instance is constructed, to the second, in the external storage root, as
     * IMG_yyyyMMdd_HHmmss.jpg. An instance recreated while the camera is open takes the saved name.
     */
    File tempFile = new File(Environment.getExternalStorageDirectory(),
            getPhotoFileName());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        // The launching intent must carry extras; otherwise getExtras returns null and this line
        // throws.
        strUploadUrl = bundle.getString("uploadUrl");
        mLuaFunctionId = bundle.getInt("luaFunctionId");
        mUid = bundle.getInt("uid");
        mType = bundle.getInt("type");
        // Recreated while the gallery or camera is open: its result comes to this instance.
        if (savedInstanceState != null) {
            // Restores the camera output path, since a new instance would otherwise compute a
            // different time-based name.
            tempFile = new File(savedInstanceState.getString("tempFile"));
            // Returning here keeps a recreated instance from opening a second picker or camera.
            return;
        }
        // Any action other than 1 or 2 starts nothing and leaves the activity waiting.
        int action = bundle.getInt("action");
        if(action == 1){
            Intent intent = new Intent(Intent.ACTION_PICK, null);

            intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    "image/*");

            startActivityForResult(intent, PHOTO_REQUEST_GALLERY);
        }else if(action == 2){
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // The camera writes the full image to tempFile instead of returning it. This is why
            // the camera result below reads tempFile and does not check data.
            intent.putExtra(MediaStore.EXTRA_OUTPUT,
                    Uri.fromFile(tempFile));

            startActivityForResult(intent, PHOTO_REQUEST_TAKEPHOTO);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("tempFile", tempFile.getPath());
    }

    /**
     * The quoted 'IMG' is a literal, so the name is IMG_, eight date digits, an underscore, six
     * time digits and .jpg. Two calls in the same second give the same name.
     */
    private String getPhotoFileName() {
        Date date = new Date(System.currentTimeMillis());

        SimpleDateFormat dateFormat = new SimpleDateFormat(
                "'IMG'_yyyyMMdd_HHmmss");

        return dateFormat.format(date) + ".jpg";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {

        switch (requestCode) {

            case PHOTO_REQUEST_TAKEPHOTO:// 当选择拍照时调用

                // Type 0 crops the photo to 120 by 120; any other type returns tempFile's Uri to
                // the caller.
                if (resultCode == RESULT_OK) {
                    if(mType == 0){
                        // The crop starts 200 ms later on the Timer's own thread, not on the UI
                        // thread.
                        TimerTask task = new TimerTask() {
                            public void run() {
                                startPhotoZoom(Uri.fromFile(tempFile), 120);
                            }
                        };
                        Timer timer = new Timer();
                        timer.schedule(task, 200);
                    }else{
                        // The result carries the image Uri plus the upload values, under the
                        // extras strUploadUrl, mUid, mType and mLuaFunctionId.
                        Intent intent = new Intent(this, AppActivity.class);
                        intent.setData(Uri.fromFile(tempFile));
                        intent.putExtra("strUploadUrl", strUploadUrl);
                        intent.putExtra("mUid", mUid);
                        intent.putExtra("mType", mType);
                        intent.putExtra("mLuaFunctionId", mLuaFunctionId);
                        setResult(RESULT_OK,intent);
                        finish();
                    }
                } else {
                    // A cancelled or failed capture finishes without posting anything to Lua.
                    finish();
                }
                break;

            case PHOTO_REQUEST_GALLERY:// 当选择从本地获取图片时
                // 做非空判断，当我们觉得不满意想重新剪裁的时候便不会报异常，下同
                if (data != null && resultCode == RESULT_OK) {
                    // Type 0 crops the pick to 150 by 150. Other types return the gallery's own
                    // result intent with the same extras added.
                    if(mType == 0){
                        intent = data;
                        TimerTask task = new TimerTask() {
                            public void run() {
                                startPhotoZoom(intent.getData(), 150);
                            }
                        };
                        Timer timer = new Timer();
                        timer.schedule(task, 200);
                    }else{
                        data.putExtra("strUploadUrl", strUploadUrl);
                        data.putExtra("mUid", mUid);
                        data.putExtra("mType", mType);
                        data.putExtra("mLuaFunctionId", mLuaFunctionId);
                        setResult(RESULT_OK,data);
                        finish();
                    }
                }else{
                    finish();
                }
                break;

            case PHOTO_REQUEST_CUT:// 返回的结果
                if (resultCode == RESULT_OK) {
                    // The crop, asked for return-data, puts its bitmap in the data extra that
                    // setPicToView reads.
                    if (data != null) {
                        // the upload runs off the UI thread
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                setPicToView(data);
                            }
                        }).start();
                    } else {
                        // No crop result is answered as a failed upload.
                        setPicToView(new Intent());
                    }
                }else{
                    finish();
                }
                break;
            default:
                finish();
                break;
        }
    }


    /**
     * Asks the crop activity for a square with aspect 1:1 and an output of size by size pixels, so
     * size 150 gives a 150 by 150 bitmap. Because return-data is true, the bitmap comes back in
     * the result extras, and the result arrives as PHOTO_REQUEST_CUT.
     */
    private void startPhotoZoom(Uri uri, int size) {

        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");

        intent.putExtra("crop", "true");

        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);

        intent.putExtra("outputX", size);
        intent.putExtra("outputY", size);

        intent.putExtra("return-data", true);

        startActivityForResult(intent, PHOTO_REQUEST_CUT);

    }

    /**
     * Builds the multipart/form-data body by hand and posts it. The server reply, or "-1" on any
     * exception or a crop result without a bitmap, goes to the stored Lua callback.
     */
    private void setPicToView(Intent picdata) {
        Bundle extras = picdata.getExtras();
        if (extras != null && extras.getParcelable("data") != null) {
            Bitmap photo = extras.getParcelable("data");
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Compresses to JPEG at quality 60; len equals b.length.
            photo.compress(Bitmap.CompressFormat.JPEG, 60, baos);
            byte[] b = baos.toByteArray();
            int len = baos.size();

            String end = "\r\n";
            String twoHyphens = "--";
            // The body is laid out as the mid part holding mUid, the type part holding mType, and
            // the icon file part, each opened by the line --******, and the whole ends with
            // --******--. For uid 42 the file part is named 42.jpg.
            String boundary = "******";
            Log.e("lua UploadImage", "final url ="+strUploadUrl);
            HttpURLConnection httpURLConnection = null;
            try {
                // Set for the length of the upload, and cleared on both the success path and the
                // exception path.
                PickUploadImage.isUploading = true;
                URL url = new URL(strUploadUrl);
                httpURLConnection = (HttpURLConnection) url.openConnection();
                // Connecting, and each read, give up after 30 seconds, landing in the catch.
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

                dos.writeBytes("Content-Disposition: form-data; name=\"mid\"" + end + end
                        + mUid + end);

                dos.writeBytes(twoHyphens + boundary + end);
                dos.writeBytes("Content-Disposition: form-data; name=\"type\"" + end + end
                        + mType + end);

                dos.writeBytes(twoHyphens + boundary + end);

                dos.writeBytes("Content-Disposition: form-data; name=\"" + "icon"
                        + "\"; filename=\"" + mUid
                        + ".jpg" + "\"" + end);
                dos.writeBytes("Content-Type: image/jpeg" + "\r\n"); // 此处的image/jpeg根据真实的图片类型改变。

                dos.writeBytes(end);
                dos.write(b, 0, len);
                dos.writeBytes(end);

                dos.writeBytes(twoHyphens + boundary + twoHyphens + end);
                dos.flush();

                // Reading the status sends the request. For an error status getInputStream throws,
                // so the server body is not read and Lua gets "-1".
                int res = httpURLConnection.getResponseCode();
                BufferedInputStream bis = new BufferedInputStream(httpURLConnection.getInputStream());
                final ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] arr = new byte[1024];
                int lenbis;
                while((lenbis = bis.read(arr))!=-1){
                    bos.write(arr, 0, lenbis);
                    bos.flush();
                }
                bos.close();
                // The whole reply is decoded as UTF-8 and passed to Lua unchanged.
                final String result = bos.toString("utf-8");
                Log.i("lua UploadImage", "result = " + result+" ret = "+res);
                PickUploadImage.isUploading = false;
                dos.close();
                bis.close();
                ((Cocos2dxActivity)GameBase.g_activity).runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        org.cocos2dx.lib.Cocos2dxLuaJavaBridge.callLuaFunctionWithString(mLuaFunctionId, result);
                        org.cocos2dx.lib.Cocos2dxLuaJavaBridge.releaseLuaFunction(mLuaFunctionId);
                    }
                });
                // The bitmap is not used after the upload, so its memory is released here and in
                // the catch.
                photo.recycle();
            }catch(Exception e){
                PickUploadImage.isUploading = false;
                // Closes the connection's socket and streams, which the error left open.
                if (httpURLConnection != null) {
                    httpURLConnection.disconnect();
                }
                photo.recycle();
                e.printStackTrace();
                ((Cocos2dxActivity)GameBase.g_activity).runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        org.cocos2dx.lib.Cocos2dxLuaJavaBridge.callLuaFunctionWithString(mLuaFunctionId, "-1");
                        org.cocos2dx.lib.Cocos2dxLuaJavaBridge.releaseLuaFunction(mLuaFunctionId);
                    }
                });
            }
            // This is reached only when the crop returned a bitmap, and it is called from the upload
            // thread.
            finish();
        } else {
            ((Cocos2dxActivity)GameBase.g_activity).runOnGLThread(new Runnable() {
                @Override
                public void run() {
                    // A crop result with no bitmap, including the empty intent from
                    // onActivityResult, answers "-1". Here finish runs on whichever thread called
                    // setPicToView.
                    org.cocos2dx.lib.Cocos2dxLuaJavaBridge.callLuaFunctionWithString(mLuaFunctionId, "-1");
                    org.cocos2dx.lib.Cocos2dxLuaJavaBridge.releaseLuaFunction(mLuaFunctionId);
                }
            });
            finish();
        }
    }
}
