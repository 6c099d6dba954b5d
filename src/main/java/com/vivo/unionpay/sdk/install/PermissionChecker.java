/*
 * Checks three runtime permissions and, when any is missing, requests them: external storage
 * write, contacts read and phone state read. checkAndRequestPermissions returns true at once below
 * API 23, and otherwise only when all three are granted. If any is missing,
 * requestMissingPermissions either starts the system request or shows a dialog leading to the
 * app's settings page. A preference flag makes the first ever check request every missing
 * permission directly. Showing and clicking that dialog are reported through TrackUtils.
 */
package com.vivo.unionpay.sdk.install;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;

import com.vivo.unionpay.sdk.VivoValues;
import com.vivo.unionpay.sdk.UnionManager;
import com.vivo.unionpay.sdk.track.TrackUtils;
import com.vivo.unionpay.utils.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * ---------------------------------------------------------------------------------
 * @说明: 权限检查主要类
 * ---------------------------------------------------------------------------------
 */
public class PermissionChecker {
	//权限配置
	public static final String[] requiredPermissions = new String[]{
			Manifest.permission.WRITE_EXTERNAL_STORAGE,
			Manifest.permission.READ_CONTACTS,
			Manifest.permission.READ_PHONE_STATE
	};

	//检查必须的权限
	public static boolean checkAndRequestPermissions(Activity activity) {
		// Before API 23 permissions are granted at install time, so there is nothing to request.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}
		boolean allGranted = true;
		// The request is asynchronous and false is returned straight away, so callers have to stop
		// and try again later.
		if (!PermissionChecker.hasPermissions(activity, requiredPermissions)) {
			allGranted = false;
			PermissionChecker.requestMissingPermissions(0, activity, requiredPermissions);
		}

		return allGranted;
	}

	//判断是否有权限
	public static boolean hasPermissions(Context context, String... permissions) {
		// Stops at the first permission not granted; an empty list returns true.
		for (String permission : permissions) {
			if (ActivityCompat.checkSelfPermission(context, permission) !=
					PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	//请求缺失的权限
	private static int requestMissingPermissions(int requestCode, Activity activity,
												 String... permissions) {
		boolean allGranted = true;

		// Permissions in the first list are requested again; permissions in the second list lead
		// to the settings dialog.
		final ArrayList<String> shouldShowRationales = new ArrayList<>();
		final ArrayList<String> deniedPermissions = new ArrayList<>();

		//获取默认共享的首选项
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
		// Defaults to true because shouldShowRequestPermissionRationale returns false before a
		// permission has ever been requested. Without the flag, first-time permissions would be
		// sent to the settings dialog instead of the system request.
		boolean firstCheck = settings.getBoolean("permission.settings.FIRST_CHECK_SDK_PERMISSION", true);
		for (String permission : permissions) {
			if (ActivityCompat.checkSelfPermission(activity, permission) !=
					PackageManager.PERMISSION_GRANTED) {

				allGranted = false;
				if (firstCheck) {
					shouldShowRationales.add(permission);
				} else {
					// After the first check, false here is treated as permanently refused.
					if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
						shouldShowRationales.add(permission);
					} else {
						deniedPermissions.add(permission);
					}
				}
			}
		}

		// Cleared on every call, even when everything is already granted.
		settings.edit().putBoolean("permission.settings.FIRST_CHECK_SDK_PERMISSION", false).commit();

		Logger.info("PermissionChecker", "checkPermissions, shouldShowRationals.size = " + shouldShowRationales.size());
		// Requestable permissions take priority, so the settings dialog waits until nothing can be
		// requested. Returns 0 if all are granted, 1 if some are missing, and 2 once the dialog is
		// shown. Example: storage refused once and contacts refused for good, only storage is
		// requested and 1 is returned.
		if (shouldShowRationales.size() > 0) {
			ActivityCompat.requestPermissions(activity,
					shouldShowRationales.toArray(new String[shouldShowRationales.size()]),
					requestCode);
		} else if (deniedPermissions.size() > 0) {
			showPermissionDeniedDialog(activity, deniedPermissions.toArray(new String[deniedPermissions.size()]));
			return 2;
		}
		return !allGranted ? 1 : 0;
	}

	//权限组标签
	public static String permissionGroupLabel(String permissionGroup) {
		// Any group other than these three maps to an empty label.
		if (Manifest.permission_group.CONTACTS.equals(permissionGroup)) {
			return VivoValues.getString("vivo_permission_get_accounts");
		}
		if (Manifest.permission_group.PHONE.equals(permissionGroup)) {
			return VivoValues.getString("vivo_permission_read_phone_state");
		}
		if (Manifest.permission_group.STORAGE.equals(permissionGroup)) {
			return VivoValues.getString("vivo_permission_write_external_storage");
		}
		return "";
	}

	//构建权限组标签
	public static String buildPermissionGroupLabels(final Activity activity, String[] deniedPermissions) {
		int length = deniedPermissions.length;
		// An empty list finishes the calling activity and returns "".
		if (length <= 0) {
			activity.finish();
			return "";
		}

		// A set lists each group once; HashSet iteration order is not fixed, so the label order
		// can vary.
		final Set<String> deniedPermissionGroups = new HashSet<>();
		for (String permission : deniedPermissions) {
			if (Manifest.permission.READ_CONTACTS.equals(permission)) {
				deniedPermissionGroups.add(Manifest.permission_group.CONTACTS);
			} else if (Manifest.permission.READ_PHONE_STATE.equals(permission)) {
				deniedPermissionGroups.add(Manifest.permission_group.PHONE);
			} else if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
				deniedPermissionGroups.add(Manifest.permission_group.STORAGE);
			}
		}

		StringBuilder labelBuilder = new StringBuilder();
		for (String permissionGroup : deniedPermissionGroups) {
			labelBuilder.append(PermissionChecker.permissionGroupLabel(permissionGroup) + "，");
		}
		String labelString = labelBuilder.toString();
		// Labels are joined with the full-width comma "，" and the trailing one is removed; two
		// groups A and B give "A，B".
		if (labelString.length() > 0 && labelString.endsWith("，")) {
			labelString = labelString.substring(0, labelString.length() - 1);
		}
		return labelString;
	}

	//显示权限拒绝弹框
	private static void showPermissionDeniedDialog(final Activity activity, String... deniedPermissions) {
		// Substituted through String.format into the content string's placeholder.
		String permissionGroupsLabel = PermissionChecker.buildPermissionGroupLabels(activity, deniedPermissions);

		new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Light_Dialog).setTitle(VivoValues.getString("vivo_permission_deny_title"))
				.setMessage(String.format(VivoValues.getString("vivo_permission_deny_content"), permissionGroupsLabel))
				.setPositiveButton(VivoValues.getString("vivo_permission_deny_ok"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Opens the system details page for this app in a new task so the user can
						// grant the permissions there.
						Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
						intent.setData(uri);
						activity.startActivity(intent);
						reportPermissionDialogClick(activity, VivoValues.getString("vivo_permission_deny_ok"));
					}
				}).setNegativeButton(VivoValues.getString("vivo_permission_deny_cancel"), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancelling ends the flow through onPayResult instead of configure.
				UnionManager.getInstance().onPayResult(2);
				reportPermissionDialogClick(activity, VivoValues.getString("vivo_permission_deny_cancel"));
			}
		}).create().show();
		// Reported once on display with an empty button name, which reportPermissionDialogClick
		// sends as a separate event from the click events.
		reportPermissionDialogClick(activity, "");
	}

	//上报权限对话框点击
	private static void reportPermissionDialogClick(Activity activity, String buttonName) {
		HashMap<String, String> params = new HashMap<>();
		params.put("is_login", UnionManager.getInstance().isPartnerOpenidSet() ? "0" : "1");
		params.put("package_name", activity.getPackageName());
		// is_login is "0" when a partner openid is set; a non-blank button name selects the click
		// event, a blank one the display event.
		if (!TextUtils.isEmpty(buttonName)) {
			params.put("button_name", buttonName.trim());
			TrackUtils.reportNormalWithParams(activity, "046|001|02|036", params);
		} else {
			TrackUtils.reportNormalWithParams(activity, "046|002|01|036", params);
		}
	}

}
