/*
 * Grabs one frame from a local video at a requested second, saves it as a JPEG in the app's
 * storage, and reports most outcomes to a JavaScript callback as JSON with a numeric code.
 * setVideoPath checks the input and keeps the path, time, file and callback in fields;
 * requestPermission then either calls saveImage at once or starts a storage permission request.
 * The answer to that request reaches onActivityResult or onRequestPermissionsResult, which reuse
 * those fields, so setVideoPath must run first. deleteCache, also run when the activity is
 * destroyed, empties the cover folder on a background thread.
 */
package com.quanovex.uni_video_cover;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONObject;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;
import com.taobao.weex.common.WXModule;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class VideoCoverPlug extends WXModule {
	String filepath; //视频文件路径
	float time; //获取第几秒的图片
	/**
	 * One request code serves both the all-files settings screen and the runtime permission
	 * dialog; both result callbacks match on it.
	 */
	int REQUEST_CODE = 10001;

	Bitmap bitmap;

	private JSCallback mjsCallback;
	File videoFile;

	@JSMethod(uiThread = true)
	public void setVideoPath(JSONObject jsonObject,JSCallback jsCallback){
		filepath=jsonObject.getString("url");
		mjsCallback=jsCallback;
		time=jsonObject.getFloatValue("time");
		if(TextUtils.isEmpty(filepath)){
			JSONObject json=new JSONObject();
			json.put("code",-1);
			json.put("msg","视频路径不能为空");
			mjsCallback.invoke(json);
			return;
		}
		filepath=filepath.replace("file://","");
		// A negative time is replaced by 0.1 seconds.
		if(time<0){
			time=0.1f;
		}
		videoFile=new File(filepath);
		if(!videoFile.exists()){
			JSONObject json=new JSONObject();
			json.put("code",-3);
			json.put("msg","视频文件不存在");
			mjsCallback.invoke(json);
			return;
		}
		requestPermission();
	}

	private void requestPermission(){
		// From Android 11, storage access means all-files access granted in system settings; the
		// answer arrives in onActivityResult.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			if (Environment.isExternalStorageManager()) {
				saveImage();
			}else{
				Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
				intent.setData(Uri.parse("package:" + mWXSDKInstance.getContext().getPackageName()));
				((Activity)mWXSDKInstance.getContext()).startActivityForResult(intent,REQUEST_CODE);
			}
		} else {
			// From Android 6 to 10, read and write are asked for at run time and the answer
			// arrives in onRequestPermissionsResult; below 6 they are granted at install.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				//处理动态权限请求
				//检测是否有读写权限
				if (ActivityCompat.checkSelfPermission(mWXSDKInstance.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(mWXSDKInstance.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
					//读写权限可用，进行业务操作
					saveImage();
				} else {
					//不然就去申请权限吧
					ActivityCompat.requestPermissions((Activity)mWXSDKInstance.getContext(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_CODE);
				}
			} else {
				saveImage();
			}
		}
	}
	public void saveImage() {
		MediaMetadataRetriever mmr = new MediaMetadataRetriever();
		try {
			// 根据指定的url设置要检索的数据
			mmr.setDataSource(filepath);
			// Duration in whole seconds is estimated as file bits over the container bitrate:
			// 10,000,000 bytes give 80,000,000 bits, and at 8,000,000 bit/s the duration is 10, so
			// a time of 10.5 returns code -4.
			long length = videoFile.length();
			long size = length * 8;
			String bitrate = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
			// A missing bitrate makes parseLong throw, and a bitrate of 0 makes the division
			// throw; either way no frame is taken and the caller gets code -2.
			long bitsPerSecond = Long.parseLong(bitrate);
			long duration = size / bitsPerSecond;
			if(time> duration){
				JSONObject json=new JSONObject();
				json.put("code",-4);
				json.put("msg","设置的时间超过了视频最大时长");
				mjsCallback.invoke(json);
				return;
			}
			// The retriever takes microseconds, so 2.5 seconds becomes 2,500,000; OPTION_CLOSEST
			// picks the nearest frame rather than the nearest sync frame.
			bitmap = mmr.getFrameAtTime((long) (time * 1000 * 1000), MediaMetadataRetriever.OPTION_CLOSEST);

		} catch (Exception e) {
			// A failure here stores no new frame, and the null check below turns that into code
			// -2.
			e.printStackTrace();
		} finally {
			// From API 29 release() declares IOException.
			try {
				mmr.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// 取帧失败时没有可保存的图片
		if (bitmap == null) {
			JSONObject json=new JSONObject();
			json.put("code",-2);
			json.put("msg","获取视频帧失败");
			mjsCallback.invoke(json);
			return;
		}
		String path = getDiskCachePath(mWXSDKInstance.getContext());
		if (TextUtils.isEmpty(path)) {
			// With no storage path only a toast is shown and the callback is not invoked.
			Toast.makeText(mWXSDKInstance.getContext(), "内部储存路径获取失败", Toast.LENGTH_SHORT).show();
			return;
		}
		File coverDir = new File(path, "VideoCover");
		if (!coverDir.exists()) {
			coverDir.mkdir();
		}
		// A millisecond timestamp names each cover, so repeated calls add new files rather than
		// overwrite one.
		String fileName = System.currentTimeMillis() + ".jpg";
		File coverFile = new File(coverDir, fileName);
		boolean saved = false;
		try {
			FileOutputStream fos = new FileOutputStream(coverFile);
			// JPEG at quality 98 out of 100.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 98, fos);
			fos.flush();
			fos.close();
			saved = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		JSONObject jsons=new JSONObject();
		if (saved) {
			jsons.put("code",0);
			jsons.put("image","file://"+coverFile.getAbsolutePath());
		} else {
			jsons.put("code",-6);
			jsons.put("msg","封面图片保存失败");
		}
		// Recycling frees the pixel memory; clearing the field keeps this frame from being seen by
		// the next call's null check.
		bitmap.recycle();
		bitmap = null;
		if(mjsCallback!=null){
			mjsCallback.invoke(jsons);
		}
	}
	/**
	 * 获取缓存目录路径，获取失败时返回空字符串
	 */
	public static String getDiskCachePath(Context context) {
		// Uses external storage when it is mounted or built in, preferring its cache dir and
		// falling back to the external files dir, or "" when that is null too; otherwise the
		// internal cache dir, or the internal files dir.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
			if (context.getExternalCacheDir() == null) {
				File dir = context.getExternalFilesDir(null);
				return dir == null ? "" : dir.getPath();
			}
			return context.getExternalCacheDir().getPath();
		} else {
			if (context.getCacheDir() == null) {
				return context.getFilesDir().getPath();
			}
			return context.getCacheDir().getPath();
		}
	}



	/**
	 * Set while a deletion thread runs, so a call made during that time returns at once.
	 */
	private boolean isdelete = false;
	//删除缓存目录里面生成的缩略图
	@JSMethod(uiThread = false)
	public void deleteCache() {
		if (isdelete) {
			return;
		}
		isdelete = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Same folder that saveImage writes covers into.
				String path = getDiskCachePath(mWXSDKInstance.getContext()) + "/VideoCover";
				// 判断文件夹是否存在
				File coverDir = new File(path);
				if (!coverDir.exists()) {
					//文件夹不存在，直接返回
					isdelete = false;
					return;
				}

				// 遍历文件夹的文件
				if (coverDir.isDirectory()) {
					File[] files = coverDir.listFiles();
					for (int i = 0; i < files.length; i++) {
						// Only plain files are removed; subfolders and the folder itself stay.
						if (files[i].isFile()) { // 删除文件夹里的文件
							files[i].delete();
						}
					}
				}
				isdelete = false;
			}
		}).start();
	}


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == REQUEST_CODE) {
			// Both permissions are checked again instead of reading grantResults; if either is
			// missing the caller gets code -5.
			if (ActivityCompat.checkSelfPermission(mWXSDKInstance.getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(mWXSDKInstance.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
				//读写权限可用，进行业务操作
				saveImage();
			} else {
				JSONObject json=new JSONObject();
				json.put("code",-5);
				json.put("msg","没有存储权限");
				mjsCallback.invoke(json);
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_CODE) {
			// The SDK check is repeated because isExternalStorageManager exists only from Android
			// 11; coming back from settings without granting gives code -5.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager()) {
				saveImage();
			} else {
				JSONObject json=new JSONObject();
				json.put("code",-5);
				json.put("msg","没有存储权限");
				mjsCallback.invoke(json);
			}
		}
	}

	@Override
	public void onActivityDestroy() {
		// Saved covers are deleted when the hosting activity is destroyed.
		deleteCache();
	}
}
