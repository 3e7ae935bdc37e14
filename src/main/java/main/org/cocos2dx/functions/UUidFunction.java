/*
 * Keeps one identifier string in two files on external storage, so that either copy can restore
 * the other. initFile must run first: it builds both file paths from the storage root and the
 * given pieces, then creates the directories and empty files. savePasswordToSdCard overwrites both
 * files with the same text. getPasswordWidthSdcard reads the first file and falls back to the
 * second when the first is empty; it rewrites both files with what it found and returns it, or
 * returns "" if neither has content. The file methods check readySDCard, which also asks for
 * storage permission, and getUUid supplies a fresh random value to store.
 */
package main.org.cocos2dx.functions;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import main.org.cocos2dx.lua.GameBase;

public class UUidFunction {
	/**
	 * Null until initFile runs; savePasswordToSdCard returns early while it is null.
	 */
	private static String DIR_PATH = null;
	private static String PASSWORD_PATH =  null;
	private static String DIR_PATH2 = null;
	private static String PASSWORD_PATH2 = null;


	private static final int REQUEST_EXTERNAL_STORAGE = 1;
	private static String[] PERMISSIONS_STORAGE = {
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE
	};
	
	public static void initFile(String path1Str,String path2Str,String file1Str,String file2Str){
		readySDCard();
		// Plain concatenation with no separator added: root "/sdcard", path1Str "/app/" and
		// file1Str "id" give "/sdcard/app/id", so the caller's strings must carry the slashes.
		DIR_PATH = getSDPath()+path1Str;
		PASSWORD_PATH = DIR_PATH+file1Str;
		DIR_PATH2 = getSDPath()+path2Str;
		// Same value as DIR_PATH2 followed by file2Str.
		PASSWORD_PATH2 = getSDPath()+path2Str+file2Str;
		File dir = new File(DIR_PATH);
		if(!dir.exists()){
			// mkdirs also creates missing parents and returns false on failure; the result is only
			// logged, and file creation below then fails with an IOException that is printed.
			Boolean b = dir.mkdirs();
			Log.i("sdpath", b+" dir.mkdirs()");
		}
		File dir2 = new File(DIR_PATH2);
		if(!dir2.exists()){
			Boolean b = dir2.mkdirs();
			Log.i("sdpath", b+" dir2.mkdirs()");
		}

		File file = new File(PASSWORD_PATH);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		File file2 = new File(PASSWORD_PATH2);
		if (!file2.exists()) {
			try {
				file2.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	 public static String getUUid(){
		 return UUID.randomUUID().toString();
	 }
	 
	 //文件写入函数
	public static void savePasswordToSdCard(String password) {
		if(!readySDCard()){
			return;
		}

		if (DIR_PATH==null){
			return;
		}

		try{

			File dir = new File(DIR_PATH);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			File file = new File(PASSWORD_PATH);
			if (!file.exists()) {
				try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			FileOutputStream fos = null;
			try {
				// FileOutputStream truncates, so afterwards the file holds exactly the new text;
				// the second copy is written in its own try, so a failure on one does not stop the
				// other.
				fos = new FileOutputStream(file);
				fos.write(password.getBytes());
				fos.close();
			} catch (Throwable e) {
				// 抓各种异常
				e.printStackTrace();
			}

			File file2 = new File(PASSWORD_PATH2);
			if (!file2.exists()) {
				try {
					file2.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			FileOutputStream fos2 = null;
			try {
				fos2 = new FileOutputStream(file2);
				fos2.write(password.getBytes());
				fos2.close();
			} catch (Throwable e) {
				// 抓各种异常
				e.printStackTrace();
			}
		}catch (Throwable e) {
			e.printStackTrace();
			Log.i("savePasswordToSdCard","i am error");
		}

	}

	//文件读取函数
	public static String getPasswordWidthSdcard() {
		if(!readySDCard()){
			return "";
		}

		try{
			// If initFile never ran, DIR_PATH is null and this constructor throws; the outer catch
			// then leads to the final return of "".
			File dir = new File(DIR_PATH);
			if (!dir.exists()) {
				dir.mkdir();
			}

			File file = new File(PASSWORD_PATH);
			if (!file.exists()) {
				try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
					return "";
				}
			}

			File file2 = new File(PASSWORD_PATH2);
			if (!file2.exists()) {
				try {
					file2.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
					return "";
				}
			}


			// Reads the whole file in 1024-byte chunks, so content longer than one buffer is still
			// read in full.
			FileInputStream in = new FileInputStream(file);
			byte[] bytes = new byte[1024];
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int len = -1;
			while ((len = in.read(bytes)) != -1) {
				baos.write(bytes, 0, len);
			}
			in.close();
			baos.close();
			byte[] pwd = baos.toByteArray();
			// Bytes are decoded with the platform default charset, the same one getBytes uses in
			// savePasswordToSdCard.
			String pwdStr =  new String(pwd);
			if ( pwdStr.isEmpty()){
				//如果文件内容不存在，读取另外一个文件.
				FileInputStream in2 = new FileInputStream(file2);
				byte[] bytes2 = new byte[1024];
				ByteArrayOutputStream baos2 = new ByteArrayOutputStream();
				int len2 = -1;
				while ((len2 = in2.read(bytes2)) != -1) {
					baos2.write(bytes2, 0, len2);
				}
				in2.close();
				baos2.close();
				byte[] pwd2 = baos2.toByteArray();
				String pwdStr2 =  new String(pwd2);
				if ( !pwdStr2.isEmpty() ){
					// Writing the second file's content back through the save path refills the
					// empty first file.
					savePasswordToSdCard(pwdStr2);
					return new String(pwd2);
				}
			}else{
				// Rewriting both files with the first file's value also refills the second copy if
				// it was empty.
				savePasswordToSdCard(pwdStr);
				return new String(pwd);
			}
		}catch (Throwable e) {
			e.printStackTrace();
		}

		return "";
	}

	//判断sdcard是否存在
	public static boolean readySDCard(){

		try {
			// Permission is only requested, not awaited; the answer reaches the activity later, so
			// this method goes on and reports only whether storage is mounted.
			int permission = ActivityCompat.checkSelfPermission(GameBase.g_activity,
					Manifest.permission.WRITE_EXTERNAL_STORAGE);

			if (permission != PackageManager.PERMISSION_GRANTED) {
				// We don't have permission so prompt the user
				ActivityCompat.requestPermissions(
						GameBase.g_activity,
						PERMISSIONS_STORAGE,
						REQUEST_EXTERNAL_STORAGE
				);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		if (!Environment.getExternalStorageState().equals(  Environment.MEDIA_MOUNTED)){
			return false;
		}

		return true;
	}

	//获取sdcard路径
	public static String getSDPath(){
		boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		String sdDir = "";
		// When storage is not mounted the root is "", which leaves the paths built in initFile
		// relative.
		if (sdCardExist){
			sdDir = Environment.getExternalStorageDirectory().getAbsolutePath();// 获取跟目录
		}
		return sdDir;
	}


}
