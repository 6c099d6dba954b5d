/*
 * Shows a modal prompt offering to install a plugin APK bundled in the "vivounionsdk" assets
 * folder, then installs it when the user confirms. Confirming copies the first ".apk" asset into
 * installDir on a background thread. That thread posts either installApk or an error toast back to
 * the UI thread. installApk hands the file to the system package installer and registers a
 * UnionManager resume listener. When the same activity class resumes, that listener passes whether
 * the target package now has a version code to configure. installDialog and extraApkPath are
 * shared between the UI thread and the copy thread.
 */
package com.vivo.unionpay.sdk.install;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.vivo.unionpay.sdk.VivoValues;
import com.vivo.unionpay.sdk.UnionManager;
import com.vivo.unionpay.sdk.track.TrackUtils;
import com.vivo.unionpay.utils.AppUtils;
import com.vivo.unionpay.utils.Logger;
import com.vivo.unionpay.utils.ToastUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * ---------------------------------------------------------------------------------
 * @说明: Apk安装主要类
 * ---------------------------------------------------------------------------------
 */
public class ApkInstaller {
	//安装配置
	public Activity activity;
	/**
	 * Built by buildInstallDialog; the cancel and copy-error paths call dismiss without a null
	 * check, so the dialog must be built before the confirm path can run.
	 */
	public AlertDialog installDialog = null;
	/**
	 * Fixed at construction; the whole folder is deleted before every copy, so nothing else should
	 * be kept in it.
	 */
	private String installDir;
	/**
	 * Written on the copy thread only after a successful copy, then read on the UI thread by
	 * installApk.
	 */
	private String extraApkPath;
	/**
	 * Chooses which message text buildInstallDialog shows, so it has to be set before the dialog
	 * is built.
	 */
	private boolean specifiedVersion = false;

	//初始化
	public ApkInstaller(Activity activity) {
		this.activity = activity;

		// From Android 10 the APK goes to the installer as a content:// URI, so it is kept in the app's
		// own files, where no other app can replace it; before that the installer reads it by path.
		installDir = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? activity.getFilesDir()
				: Environment.getExternalStorageDirectory()).getAbsolutePath() + File.separator + ".vivounionapk";
	}

	//显示安装弹框
	public void showInstallDialog(boolean isSpecifiedVersion) {
		// Stored before building because buildInstallDialog reads it when it picks the message
		// string.
		specifiedVersion = isSpecifiedVersion;
		buildInstallDialog();
	}

	//创建安装弹框
	public void buildInstallDialog() {
		// Sent each time the dialog is built, so repeated calls report repeatedly.
		TrackUtils.reportNormal(activity, "010|001|02|036");

		installDialog = new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Light_Dialog).create();
		//不可以点击返回键消失
		installDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Consuming the first BACK press keeps the dialog open; every other key is passed
				// on.
				if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
					return true;
				} else {
					return false;
				}
			}
		});
		// The dialog is shown here, but its real content is only attached by setContentView at the
		// end of this method.
		installDialog.show();
		//不可以点击空白消失
		installDialog.setCanceledOnTouchOutside(false);

		LinearLayout linearLayoutMain = new LinearLayout(activity);
		LinearLayout.LayoutParams layoutParamsMain = new LinearLayout.LayoutParams(AppUtils.dp2px(activity, 310), AppUtils.dp2px(activity, 178));
		linearLayoutMain.setLayoutParams(layoutParamsMain);
		linearLayoutMain.setBackgroundColor(Color.WHITE);
		linearLayoutMain.setOrientation(LinearLayout.VERTICAL);
		GradientDrawable gradientDrawable = new GradientDrawable();
		gradientDrawable.setCornerRadius(AppUtils.dp2px(activity, 2));
		linearLayoutMain.setBackground(gradientDrawable);

		//创建按钮布局
		LinearLayout linearLayoutButton = new LinearLayout(activity);
		LinearLayout.LayoutParams layoutParamsButton = new LinearLayout.LayoutParams(AppUtils.dp2px(activity, 279), AppUtils.dp2px(activity, 22));
		// Side margins plus width give 16 + 279 + 16 = 311 dp, about the 310 dp card width.
		layoutParamsButton.setMargins(AppUtils.dp2px(activity, 16), AppUtils.dp2px(activity, 15), AppUtils.dp2px(activity, 16), AppUtils.dp2px(activity, 16));
		layoutParamsButton.gravity = Gravity.CENTER;
		linearLayoutButton.setLayoutParams(layoutParamsButton);
		linearLayoutButton.setGravity(Gravity.CENTER);
		linearLayoutButton.setOrientation(LinearLayout.HORIZONTAL);

		//确认安装按钮
		TextView okButton = new TextView(activity);
		okButton.setText(VivoValues.getString("vivo_service_plugin_install_sure"));
		okButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		// Two 139 dp buttons plus the 1 dp divider add up to 279 dp, the width of the button row.
		LinearLayout.LayoutParams layoutParamsOK = new LinearLayout.LayoutParams(AppUtils.dp2px(activity, 139), LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParamsButton.gravity = Gravity.CENTER;
		okButton.setLayoutParams(layoutParamsOK);
		okButton.setGravity(Gravity.CENTER);
		okButton.setTextColor(Color.parseColor("#2999f9"));
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The copy may first trigger a permission request and return; the dialog stays
				// open until the copy succeeds or fails.
				copyUnionApkFromAssets();
				TrackUtils.reportClick(activity, "010|002|02|036", true);
			}
		});

		//取消安装按钮
		TextView cancelButton = new TextView(activity);
		cancelButton.setText(VivoValues.getString("vivo_service_plugin_install_cancle"));
		cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		LinearLayout.LayoutParams layoutParamsCancel = new LinearLayout.LayoutParams(AppUtils.dp2px(activity, 139), LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParamsCancel.gravity = Gravity.CENTER;
		cancelButton.setLayoutParams(layoutParamsCancel);
		cancelButton.setGravity(Gravity.CENTER);
		cancelButton.setTextColor(Color.parseColor("#2999f9"));
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancelling reports configure(false, true), the same call every failed install
				// path makes.
				UnionManager.getInstance().configure(false, true);
				installDialog.dismiss();
				TrackUtils.reportClick(activity, "010|002|02|036", false);
			}
		});

		//分割线（高度为已换算的像素值再次换算）
		TextView lineView = new TextView(activity);
		LinearLayout.LayoutParams layoutParamsLineView = new LinearLayout.LayoutParams(AppUtils.dp2px(activity, 1), AppUtils.dp2px(activity, AppUtils.dp2px(activity, 22)));
		lineView.setLayoutParams(layoutParamsLineView);
		lineView.setBackgroundColor(Color.parseColor("#e0e0e0"));

		//添加按钮
		linearLayoutButton.addView(cancelButton, 0);
		linearLayoutButton.addView(lineView, 1);
		linearLayoutButton.addView(okButton, 2);

		//显示标题
		TextView titleView = new TextView(activity);
		LinearLayout.LayoutParams layoutParamsTitle = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, AppUtils.dp2px(activity, 22));
		layoutParamsTitle.setMargins(0, AppUtils.dp2px(activity, 20), 0, 0);
		titleView.setTextColor(Color.BLACK);
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
		titleView.setText(VivoValues.getString("vivo_service_plugin_install_title"));
		titleView.setLayoutParams(layoutParamsTitle);
		titleView.setGravity(Gravity.CENTER);

		//显示消息
		TextView messageView = new TextView(activity);
		LinearLayout.LayoutParams layoutParamsMessageView = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParamsMessageView.setMargins(AppUtils.dp2px(activity, 20), AppUtils.dp2px(activity, 12), AppUtils.dp2px(activity, 20), 0);
		messageView.setTextColor(Color.parseColor("#666666"));
		messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		// The message string is chosen by the flag set in showInstallDialog.
		messageView.setText(specifiedVersion ? VivoValues.getString("vivo_service_plugin_specified_version_install_message") : VivoValues.getString("vivo_service_plugin_install_message"));
		messageView.setLayoutParams(layoutParamsMessageView);
		messageView.setGravity(Gravity.CENTER);

		//显示提示
		TextView tipsView = new TextView(activity);
		LinearLayout.LayoutParams layoutParamsTipsView = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		layoutParamsTipsView.setMargins(AppUtils.dp2px(activity, 20), AppUtils.dp2px(activity, 12), AppUtils.dp2px(activity, 20), 0);
		tipsView.setTextColor(Color.parseColor("#2999f9"));
		tipsView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		tipsView.setText(VivoValues.getString("vivo_service_plugin_install_tips"));
		tipsView.setLayoutParams(layoutParamsTipsView);
		tipsView.setGravity(Gravity.CENTER);

		//添加到线性主布局
		linearLayoutMain.addView(titleView, 0);
		// Top-to-bottom order: title, message, tips, then the button row.
		linearLayoutMain.addView(messageView, 1);
		linearLayoutMain.addView(tipsView, 2);
		linearLayoutMain.addView(linearLayoutButton, 3);

		//设置显示视图
		installDialog.setContentView(linearLayoutMain);

		//检查权限
		if (!PermissionChecker.checkAndRequestPermissions(activity)) {
			Logger.warn("ApkInstallCheck", "permission null");
		}
	}

	//安装Apk
	private void installApk(String filePath) {
		// Reached from the copy thread's success path while the prompt is still open, so it is
		// closed before the installer starts.
		if (installDialog != null && installDialog.isShowing()) {
			installDialog.dismiss();
		}

		try {

			File apkFile = new File(filePath);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			Logger.info("ApkInstallCheck", "installApk, apkPath = " + filePath);

			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
				AppUtils.setFileUriExposureAllowed(true);
			}

			Uri uri;
			// From API 29 the file is shared through the FileProvider whose authority is the
			// package name plus ".VivoUnionFileProvider". That provider must be declared for the
			// host app and cover installDir. The read grant lets the installer open the URI.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				uri = FileProvider.getUriForFile(activity, (activity.getPackageName() + ".VivoUnionFileProvider"), apkFile);
			} else {
				uri = Uri.parse("file://" + filePath);
			}

			intent.setDataAndType(uri, "application/vnd.android.package-archive");
			// Request code 0 is used, but the outcome is detected through the resume listener
			// registered below.
			activity.startActivityForResult(intent, 0);
		} catch (Exception e) {
			Logger.error("ApkInstallCheck", "install apk error", e);
		}

		// Registered even when starting the installer threw, so the next matching resume still
		// reports whether the package is installed.
		UnionManager.getInstance().setResumeListener(new UnionManager.ResumeListener() {
			@Override
			public void onResume(Activity resumedActivity) {
				// Matches on class name rather than instance, so a re-created instance of the same
				// activity also triggers it. Other activities leave the listener in place.
				if (resumedActivity.getClass().getCanonicalName().equals(activity.getClass().getCanonicalName())) {
					int versionCode = AppUtils.getAppVersionCode(activity, "com.vivo.unionpay");
					// A version code above 0 counts as installed. The listener is then cleared, so
					// the check fires at most once.
					if (versionCode > 0) {
						UnionManager.getInstance().configure(true, true);
					} else {
						UnionManager.getInstance().configure(false, true);
					}
					UnionManager.getInstance().clearResumeListener();
				}
			}
		});
	}

	//从Assets中拷贝插件Apk
	private void copyUnionApkFromAssets() {
		// Without the permissions, a request has already been started and the copy is dropped. The
		// user must press confirm again after granting.
		if (!PermissionChecker.checkAndRequestPermissions(activity)) {
			Logger.info("ApkInstallCheck", "copyAssets, has not permission");
			return;
		}

		// Asset listing and file copy run off the UI thread. Every result that touches the dialog
		// or starts the install is posted back with runOnUiThread.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				String apkFileName = null;
				String[] apkFileNames = null;
				try {
					// An IOException leaves the array null, which is then treated like an empty
					// folder (error suffix 102).
					apkFileNames = activity.getAssets().list("vivounionsdk");
				} catch (IOException e) {
				}
				if (apkFileNames == null || apkFileNames.length <= 0) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							UnionManager.getInstance().configure(false, true);
							installDialog.dismiss();
							ToastUtils.showToast(activity, VivoValues.getString("vivo_service_plugin_install_error") + "102");
						}
					});
					return;
				}
				// Takes the first name ending in ".apk" in listing order; if none matches, error
				// suffix 101 is shown.
				for (String fileName : apkFileNames) {
					if (!TextUtils.isEmpty(fileName) && fileName.endsWith(".apk")) {
						apkFileName = fileName;
						break;
					}
				}

				Logger.info("ApkInstallCheck", "copyAssets, apkFileName = " + apkFileName);
				if (TextUtils.isEmpty(apkFileName)) {
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							UnionManager.getInstance().configure(false, true);
							installDialog.dismiss();
							ToastUtils.showToast(activity, VivoValues.getString("vivo_service_plugin_install_error") + "101");
						}
					});
					return;
				}

				// 删除现有的
				deleteRecursively(new File(installDir));
				// Also clears the folder so a stale APK from an earlier copy cannot remain;
				// copyFileFromAssets clears the parent folder again.
				boolean copyUnionApk = copyFileFromAssets(apkFileName, new File(installDir + File.separator + apkFileName));
				Logger.debug("ApkInstallCheck", "doInBackground, copyUnionApk = " + copyUnionApk);
				if (copyUnionApk) {
					extraApkPath = installDir + File.separator + apkFileName;
					Logger.debug("ApkInstallCheck", "doInBackground, mExtraApkPath = " + extraApkPath);
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							installApk(extraApkPath);
						}
					});
				} else {
					// Any copy failure shows the storage-access toast.
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							UnionManager.getInstance().configure(false, true);
							installDialog.dismiss();
							ToastUtils.showToast(activity, VivoValues.getString("vivo_permission_access_storage_toast"));
						}
					});
				}
			}
		});
		thread.start();
	}

	/**
	 * 拷贝assets目录下的apk到指定路径destFile
	 */
	private boolean copyFileFromAssets(String sourceFileName, File destFile) {
		boolean copyIsFinish = false;

		// Here the parent is installDir, which is wiped and then recreated before the new file is
		// made.
		File parentDir = destFile.getParentFile();
		if (parentDir != null) {
			// 删除现有的
			deleteRecursively(parentDir);

			if (!parentDir.exists()) {
				parentDir.mkdirs();
			}
		}

		// A failed createNewFile is only logged; the exists check below decides whether to
		// continue.
		if (!destFile.exists()) {
			try {
				destFile.createNewFile();
			} catch (IOException e) {
				Logger.error("ApkInstallCheck", "copyFileFromAssets exception: ", e);
			}
		}

		if (destFile.exists() == false) {
			Logger.warn("ApkInstallCheck", "copyFileFromAssets, destFile can not be created, path = " + destFile.getAbsolutePath());
			return false;
		}

		InputStream is = null;
		OutputStream os = null;
		BufferedInputStream bis = null;

		try {
			is = activity.getAssets().open("vivounionsdk" + File.separator + sourceFileName);
			bis = new BufferedInputStream(is);
			os = new BufferedOutputStream(new FileOutputStream(destFile));
			byte[] buffer = new byte[8 * 1024];
			int length = -1;
			// Copies in 8 KB chunks until read returns -1 at end of stream; a 0 result would also
			// end the loop.
			while ((length = bis.read(buffer, 0, buffer.length)) > 0) {
				os.write(buffer, 0, length);
			}
			os.flush();
			os.close();
			bis.close();
			// Set only when every chunk was written and flushed without an exception. The finally
			// block closes the streams on the failure path too, and ignores errors from those
			// closes.
			copyIsFinish = true;
		} catch (Exception e) {
			Logger.info("ApkInstallCheck", "copyFileFromAssets exception: ", e);
		} finally {
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
				}
			}
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException e) {
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}

		return copyIsFinish;
	}

	/**
	 * Works depth-first: contents are deleted before their directory. Null or non-existent paths
	 * are ignored, and failed deletions are silent because delete results are not checked.
	 */
	private static void deleteRecursively(File fileOrDirectory) {
		if (fileOrDirectory == null) {
			return;
		}

		if (fileOrDirectory.isFile()) {
			fileOrDirectory.delete();
			return;
		}

		if (fileOrDirectory.isDirectory()) {
			File[] files = fileOrDirectory.listFiles();
			// listFiles returns null when the directory cannot be read; the directory itself is
			// still attempted.
			if (files == null || files.length == 0) {
				fileOrDirectory.delete();
				return;
			}

			for (int i = 0; i < files.length; i++) {
				deleteRecursively(files[i]);
			}

			fileOrDirectory.delete();
		}
	}
}
