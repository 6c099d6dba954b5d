/*
 * Wraps the system account of type "BBKOnLineService" for client apps. It reads that account's
 * user data, auth token and password through AccountManager, launches the account app's screens
 * for login, password recovery, phone binding and verification, and binds that app's AIDL service.
 * Server requests go through doInBackground onto a lazily started HandlerThread, where
 * BackgroundHandler builds an HttpConnect call per message code. Each HttpResponed class turns the
 * reply into a Message for UIHandler on the main looper, which fans results out to the matching
 * listener list; the opentoken flow instead calls its listeners from the response itself. Request
 * settings such as mRemoute, forOutsideApp, showDialog, url, mToken and passWordInput are single
 * fields, so starting a new request before the last one answers changes what the pending response
 * handler reads.
 */
package com.evmerel.account.base;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.evmerel.account.aidl.ConnectServiceAIDL;
import com.evmerel.account.aidl.IAccountCallBack;
import com.vivo.md5.Wave;
import com.vivo.utils.DeviceInfo;
import com.vivo.utils.StringUtils;
import com.vivo.utils.VLog;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;
import org.json.JSONTokener;

/**
 * Process-wide singleton: the constructor is private, so instances come only from getInstance.
 */
public class BBKAccountManager {

  /**
   * Used both to read "opentoken" from server replies and as the result-map key for it in
   * callbackForGetOpentokenSuccess and the UIHandler success path.
   */
  public static final String KEY_OPENTOKEN = "opentoken";

  /**
   * Keeps the application context rather than the one passed in, so the singleton does not retain
   * a caller's Activity, and lets DeviceInfo initialise from it once per instance.
   */
  private BBKAccountManager(Context context) {
    mContext = context.getApplicationContext();
    DeviceInfo.initInfo(mContext);
  }

  private static final String TAG = "BBKAccountManager";
  private Context mContext;
  /**
   * Message codes for UIHandler. They share the `what` space with the raw codes 13, 34, 35, 40,
   * 200 and 400 that response handlers send directly, so a new code here must not reuse any of
   * those values.
   */
  private final int MSG_GETTOKENINFO_SUCCESS = 21;
  private final int MSG_GETTOKENINFO_FAILD = 22;
  private final int MSG_GETTOKENINFO_INVALID = 20;
  /**
   * Not sent as a message: getAccountInfoForExternalApp places it in the "stat" field of the JSON
   * given to remote listeners.
   */
  private final int MSG_VERSION_NOSUPPORT = -4;
  private final int MSG_GETRETRIEVEDINFO_INVALID = 23;
  private final int MSG_GET_USER_PHOTO_ERROR = 25;
  private final int MSG_GET_USER_PHOTO_SUCCESS = 24;

  public final String TAG_MESSAGE = "msg";

  /**
   * Created on the first doInBackground call and dropped by quitThread; mBackgroundHandler is
   * bound to its looper.
   */
  private HandlerThread mBackgroundThread = null;
  private BackgroundHandler mBackgroundHandler = null;
  private Handler mUIHandler;
  /**
   * Codes handled by BackgroundHandler. They live on a different handler from the UI codes, so
   * overlapping values with those codes do not clash.
   */
  private final int MSG_CHECK_TOKEN_VALID_INFO = 1;
  private final int MSG_CHECK_PWD_VALID_INFO = 2;
  private final int MSG_CHECK_PWD_VALID_FOR_TOKEN_INFO = 3;
  private final int MSG_GETRETRIEVEDINFO = 4;
  private final int MSG_GET_OPENTOKEN = 5;
  private final int MSG_GET_USER_PHOTO = 6;

  private final int MSG_GET_EX_OPENTOKEN = 7;


  public final String TAG_ACCOUNT_TOKEN = "token";
  public final String TAG_ACCOUNT_AUTHTOKEN = "authtoken";
  public final String TAG_ACCOUNT_ACCESS_TOKEN = "access_token";
  public final String TAG_ACCOUNT_ACCESS_TOKEN_UPGRADE = "upgrade";

  /**
   * User-data key holding "true" or "false", written by GetRetrievedInfoResponed and read by the
   * public getRetrievedInfo to decide whether the server call can be skipped.
   */
  String KEY_RETRIEVEDINFO = "retrievedinfo";
  public final String TAG_LOGIN_TIME_INFO = "logintimeinfo";
  public int MSG_KIND_INFO = 0;

  /**
   * Copy-on-write lists, so listeners can be added or removed from any thread while UIHandler or
   * the AIDL callback iterates them.
   */
  private CopyOnWriteArrayList<OnBBKAccountsUpdateListener> listeners = new CopyOnWriteArrayList<OnBBKAccountsUpdateListener>();
  private CopyOnWriteArrayList<OnAccountsChangeListener> onAccountsChangeListeners =
      new CopyOnWriteArrayList<OnAccountsChangeListener>();
  private CopyOnWriteArrayList<OnPasswordInfoVerifyListener> onPasswordInfoVerifyListeners =
      new CopyOnWriteArrayList<OnPasswordInfoVerifyListener>();
  private CopyOnWriteArrayList<OnAccountInfoRemouteResultListener> onAccountInfoRemouteResultListeners =
      new CopyOnWriteArrayList<OnAccountInfoRemouteResultListener>();
  private CopyOnWriteArrayList<OnRetrievedInfoListener> onRetrievedInfoListeners =
      new CopyOnWriteArrayList<OnRetrievedInfoListener>();
  private CopyOnWriteArrayList<OnAccountInfoResultListener> onAccountInfoResultListeners =
      new CopyOnWriteArrayList<OnAccountInfoResultListener>();
  /**
   * registerOnOpentokenResultListener skips duplicates here, unlike the other lists, which accept
   * the same listener more than once.
   */
  private CopyOnWriteArrayList<OnOpentokenResultListener> mOnOpentokenResultListeners =
      new CopyOnWriteArrayList<OnOpentokenResultListener>();
  private CopyOnWriteArrayList<OnAccountPhotoDataListener> mOnAccountPhotoDataListeners =
      new CopyOnWriteArrayList<OnAccountPhotoDataListener>();

  private OnAccountPhotoDataListener mAccountPhotoDataListener;

  private static BBKAccountManager instance = null;

  /**
   * Synchronized so two first calls cannot create two instances. DomainHelper is initialised only
   * on the first call, and any later context argument is ignored.
   */
  public static synchronized BBKAccountManager getInstance(Context context) {
    if (instance == null) {
      DomainHelper.getInstance().init(context);
      instance = new BBKAccountManager(context);
    }
    return instance;
  }

  /**
   * Returns the first account of the "BBKOnLineService" type, or null when there is none. Callers
   * query AccountManager again on each call rather than caching the account, so a logout is seen
   * immediately.
   */
  public Account getNativeAccount() {
    if (mContext == null) {
      throw new IllegalArgumentException("Context is null");
    }
    AccountManager am = AccountManager.get(mContext);
    Account ac = null;
    final Account[] accounts = am.getAccountsByType("BBKOnLineService");
    if (accounts != null && accounts.length > 0) {
      VLog.i(TAG, "accounts" + accounts.length + "am" + am.getAccounts().length);
      ac = accounts[0];
    }
    return ac;
  }

  /**
   * Reached only from UIHandler's what 200 case when isRemoveAccount was set by
   * verifyPasswordInfoForRemoveAccount.
   */
  private void accountRemove() {
    AccountManager.get(mContext).removeAccount(getNativeAccount(), null, null);
  }

  public boolean isLogin() {
    return getNativeAccount() != null;
  }

  /**
   * Starts the system add-account flow for "BBKOnLineService". An empty pkgName returns silently,
   * and an empty fromDetail falls back to pkgName. The activity must be non-null because it is
   * dereferenced for logging and for the "fromcontext" string, which is its toString.
   */
  public void accountLogin(String pkgName, String fromDetail, String detailpage,
      Activity activity) {
    if (pkgName == null || TextUtils.isEmpty(pkgName) || pkgName == "") {
      return;
    }
    if (fromDetail == null || TextUtils.isEmpty(fromDetail) || fromDetail == "") {
      fromDetail = pkgName;
    }
    VLog.i(TAG, "pkgName" + pkgName + "fromDetail" + fromDetail + "activity" + activity.toString());
    AccountManager am = AccountManager.get(activity);
    Bundle bundle = new Bundle();
    bundle.putString("loginpkgName", pkgName);
    bundle.putString("fromDetail", fromDetail);
    bundle.putString("fromcontext", activity.toString());
    bundle.putString("loginJumpPage", detailpage);
    am.addAccount("BBKOnLineService", null, null, bundle, activity, null, null);
  }

  /**
   * Same bundle and flow as accountLogin; the only difference is that AccountManager is obtained
   * from the stored application context instead of the activity.
   */
  public void accountLoginForExternalApp(String pkgName, String fromDetail, String detailpage,
      Activity activity) {
    if (pkgName == null || TextUtils.isEmpty(pkgName) || pkgName == "") {
      return;
    }
    if (fromDetail == null || TextUtils.isEmpty(fromDetail) || fromDetail == "") {
      fromDetail = pkgName;
    }
    VLog.i(TAG, "pkgName" + pkgName + "fromDetail" + fromDetail + "activity" + activity.toString());
    AccountManager am = AccountManager.get(mContext);
    Bundle bundle = new Bundle();
    bundle.putString("loginpkgName", pkgName);
    bundle.putString("fromDetail", fromDetail);
    bundle.putString("fromcontext", activity.toString());
    bundle.putString("loginJumpPage", detailpage);
    am.addAccount("BBKOnLineService", null, null, bundle, activity, null, null);
  }


  /**
   * 获取远端获取账号信息的签名接口
   *
   * @return
   */
  public String getSignKey() {
    String m2 = "";
    ArrayList<String> params = new ArrayList<String>();
    params.add(mContext.getPackageName());
    params.add(getUserName());
    try {
      m2 = URLDecoder.decode(Wave.getM2ForPost(mContext, params), "utf-8");

    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
    }
    return m2;
  }


  /**
   * The one system listener shared by all OnBBKAccountsUpdateListener entries; it forwards each
   * update to every entry in listeners.
   */
  OnAccountsUpdateListener onAccountsUpdateListener;

  /**
   * Any call detaches the shared system listener, so entries still left in listeners get no
   * further updates until registBBKAccountsUpdateListener runs again.
   */
  public void unRegistBBKAccountsUpdateListener(OnBBKAccountsUpdateListener listener) {
    if (onAccountsUpdateListener != null) {
      AccountManager am = AccountManager.get(mContext);
      am.removeOnAccountsUpdatedListener(onAccountsUpdateListener);
      onAccountsUpdateListener = null;
    }
    if (listener != null) {
      listeners.remove(listener);
    }
  }

  /**
   * Replaces the system listener on every call so only one is ever attached. Because
   * updateImmediately is true, every registered listener is called at once with the current
   * accounts, and the null handler places these calls on the main thread.
   */
  public void registBBKAccountsUpdateListener(OnBBKAccountsUpdateListener listener) {
    if (listener != null) {
      listeners.add(listener);
    }
    final AccountManager am = AccountManager.get(mContext);
    if (onAccountsUpdateListener != null) {
      am.removeOnAccountsUpdatedListener(onAccountsUpdateListener);
    }
    onAccountsUpdateListener = new OnAccountsUpdateListener() {
      @Override
      public void onAccountsUpdated(Account[] accounts) {
        Iterator<OnBBKAccountsUpdateListener> i = listeners.iterator();
        OnBBKAccountsUpdateListener listener;
        VLog.i(TAG, "accounts" + accounts + "getNativeAccount()" + getNativeAccount());
        while (i.hasNext()) {
          listener = i.next();
          listener.onAccountsUpdated(accounts);
        }
      }
    };
    //添加帐号变化监听器
    am.addOnAccountsUpdatedListener(onAccountsUpdateListener, null, true);
  }

  public void registeOnPasswordInfoVerifyListener(OnPasswordInfoVerifyListener listener) {
    if (listener != null) {
      onPasswordInfoVerifyListeners.add(listener);
    }
    Log.i(TAG, "onPasswordInfoVerifyListeners.size(): " + onPasswordInfoVerifyListeners.size());
  }

  /**
   * Also unbinds the AIDL service, which ends the binding made by verifyPasswordInfo for every
   * flow that shares it.
   */
  public void unRegistOnPasswordInfoVerifyListener(OnPasswordInfoVerifyListener listener) {
    Log.i(TAG, "unRegistOnPasswordInfoVerifyListener.size(): ");
    if (listener != null) {
      onPasswordInfoVerifyListeners.remove(listener);
    }
    unbindService();
  }

  /**
   * 找回密码
   *
   * @param finByPhone true以短信方式找回 false 以邮箱找回
   */
  public void accountFindPwd(int requestCode, boolean finByPhone, Activity activity) {
    Intent intent = new Intent();
    intent.putExtra("findphone", finByPhone);
    intent.setClassName("com.evmerel.account",
        "com.evmerel.account.activity.FindPasswordActivity");
    if (finByPhone) {
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      try {
        activity.startActivity(intent);
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else {
      try {
        activity.startActivityForResult(intent, requestCode);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * The tip text is passed as the "bindTips" extra, and the result returns to the activity under
   * requestCode; launch failures are only printed.
   */
  public void accountBindPhone(int requestCode, CharSequence phoneTips, Activity activity) {
    Intent intent = new Intent();
    intent.putExtra("bindTips", phoneTips);
    intent.setClassName("com.evmerel.account",
        "com.evmerel.account.activity.BindPhoneActivity");
    try {
      activity.startActivityForResult(intent, requestCode);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * When a "BBKOnLineService" account exists, opens the account main screen by action; otherwise
   * starts the add-account flow with no options bundle.
   */
  public void toVivoAccount(Activity activity) {
    AccountManager am = AccountManager.get(mContext);
    final Account[] accounts = am.getAccountsByType("BBKOnLineService");
    if (accounts != null && accounts.length > 0) {
      Intent intent = new Intent("com.evmerel.account.ACCOUNT_MAIN_SCREEN");
      activity.startActivity(intent);
    } else {
      am.addAccount("BBKOnLineService", null, null, null, activity, null, null);
    }
  }

  /**
   * Read later on the background thread by the password-check messages, so a second call before
   * the first is handled changes which password is sent.
   */
  private String passWordInput;

  /**
   * Each call appends the listener again, without removing duplicates. UIHandler answers only the
   * last element of the list for codes 200, 40, 400 and 13, so the most recently added listener
   * receives the result.
   */
  public void verifyPasswordInfo(String passWord, OnPasswordInfoVerifyListener listener) {
    passWordInput = passWord;
    isRemoveAccount = false;
    if (listener != null) {
      onPasswordInfoVerifyListeners.add(listener);
    }
    doInBackground(MSG_CHECK_PWD_VALID_INFO);
  }

  /**
   * Same as verifyPasswordInfo except isRemoveAccount is set, so a what 200 reply also removes the
   * native account after the listener is told.
   */
  public void verifyPasswordInfoForRemoveAccount(String passWord, OnPasswordInfoVerifyListener listener) {
    passWordInput = passWord;
    isRemoveAccount = true;
    if (listener != null) {
      onPasswordInfoVerifyListeners.add(listener);
    }
    doInBackground(MSG_CHECK_PWD_VALID_INFO);
  }

  /**
   * Last activity handed in by a verify or account-info call. It is reused when verifyPasswordInfo
   * is later called with a null activity, as the invalid-token paths do.
   */
  Activity mActivity;

  /**
   * 弹出账户密码弹窗
   *
   * @param verifyType 区分账户失效和账户密码
   * @param pkgName 调用此方法的包名
   * @param activity 调用此方法的activity
   */
  public void verifyPasswordInfo(int verifyType, String pkgName, Activity activity,
      CharSequence verifyTips) {
    VLog.i(TAG, "verifyType:" + verifyType);
    if (activity != null) {
      this.mActivity = activity;
    }
    if (this.mActivity == null) {
      return;
    }
    VLog.i(TAG, "verifyType:" + verifyType + "mActivity" + this.mActivity + "mContext" + mContext);
    Intent intent = new Intent();
    if (verifyType == 1) {
      intent.putExtra("from", "tokeninvalid");
    }
    // Built now but used only after the activity launches: it is the bind intent for the account
    // app's AIDL service.
    Intent it = new Intent("com.evmerel.account.aidlService");
    it.setPackage("com.evmerel.account");
    // Only for the package installer caller: the package name is passed and the verify screen is
    // kept out of history.
    if (pkgName.equals("com.android.packageinstaller")) {
      intent.putExtra("pkgName", pkgName);
      intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
    }
    fromcontext = this.mActivity.toString();
    intent.putExtra("fromcontext", fromcontext);
    intent.putExtra("verifytips", verifyTips);
    intent.setClassName("com.evmerel.account",
        "com.evmerel.account.activity.AccountVerifyActivity");

    // When the verify activity cannot be resolved, the method returns before binding, so no
    // callback will ever arrive for this call.
    List<ResolveInfo> verifyActivity = this.mActivity.getPackageManager()
        .queryIntentActivities(intent, PackageManager.GET_INTENT_FILTERS);

    if (verifyActivity.size() == 0) {
      return;
    } else {
      try {
        this.mActivity.startActivity(intent);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    // Unbinding first clears mIntent and mIsBind, so the new binding replaces the old one instead
    // of stacking another connection.
    unbindService();
    boolean result = bindService(it);
    VLog.d(TAG, "bind result: " + result);
    mIsBind = true;
    // Below O the service is also started explicitly. On O and later only the bind is used, and
    // onServiceConnected forwards mIntent through updateIntent.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      mContext.startService(it);
    }
  }

  /**
   * 弹出账户密码弹窗
   *
   * @param activity 调用此方法的activity fromAppContext
   * @param fromContext 调用者上下文
   * @param verifyType 区分账户失效和账户密码 verifyTips 提示语言
   * @param addFlag activity添加flag属性
   */
  public void verifyPasswordInfo(Activity activity, String fromContext, int verifyType,
      Boolean addFlag, String verifyTips, String verifyContent, String verifyHint) {
    if (activity == null) {
      return;
    }
    this.mActivity = activity;
    VLog.i(TAG, "verifyType:" + verifyType + "mActivity" + this.mActivity);
    final Intent intent = new Intent();
    intent.putExtra("pkgName", activity.getPackageName());
    intent.putExtra("fromcontext", fromContext);
    intent.putExtra("verifyType", verifyType);
    intent.putExtra("verifytips", verifyTips);
    intent.putExtra("verifyContent", verifyContent);
    intent.putExtra("verifyHint", verifyHint);
    if (addFlag) {
      intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
    }
    // The field takes the activity's toString, while the intent carries the fromContext argument;
    // the two can differ.
    fromcontext = this.mActivity.toString();
    intent.setClassName("com.evmerel.account",
        "com.evmerel.account.activity.AccountVerifyActivity");
    try {
      this.mActivity.startActivity(intent);
    } catch (Exception e) {
      e.printStackTrace();
      return;
    }
    final Intent it = new Intent("com.evmerel.account.aidlService");
    it.setPackage("com.evmerel.account");
    bindService(it);
    mIsBind = true;
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      mContext.startService(it);
    }
  }

  /**
   * 获取用户头像成功回调
   */
  public void registeOnAccountPhotoDataListener(OnAccountPhotoDataListener listener) {
    if (listener != null) {
      mOnAccountPhotoDataListeners.add(listener);
    }
  }

  /**
   * 移除用户头像成功回调
   */
  public void unRegisteOnAccountPhotoDataListener(OnAccountPhotoDataListener listener) {
    if (listener != null) {
      mOnAccountPhotoDataListeners.remove(listener);
    }
  }

  /**
   * 读取用户头像信息
   */
  public void getAccountPhoto() {
    doInBackground(MSG_GET_USER_PHOTO);
  }

  /**
   * 读取用户头像
   */
  private void getUserPhoto() {

    Map<String, String> params = new HashMap<String, String>();
    params.put(KEY_UUID, getUuid());
    HttpConnect httpConnect = new HttpConnect(mContext, null, null);
    httpConnect.connect(Contants.ACCOUNT_CHECK_AVATAR_EXIST_URL, null, params,
        HttpConnect.METHOD_GET, 1, null,
        new GetUserPhotoRespond());
  }

  /**
   * Uses the stored uuid user data and falls back to the account name when it is absent, so the
   * result is null only when both are missing.
   */
  public String getUuid() {
    String uuid = getAccountInfo(KEY_UUID);
    if (uuid == null) {
      uuid = getUserName();
    }
    VLog.i(TAG, "------u:" + uuid + "---------");
    return uuid;
  }

  public String getSk() {
    String sk = getAccountInfo(KEY_SK);
    VLog.i(TAG, "------sk---------");
    return sk;
  }

  /**
   * Returns null when there is no native account; otherwise returns the user-data value for key k,
   * which may itself be null.
   */
  private String getAccountInfo(String k) {

    Account nativeAcount = getNativeAccount();
    AccountManager accountManager = AccountManager.get(mContext);
    if (nativeAcount == null) {
      return null;
    }
    VLog.i(TAG, "------k:" + k + "---------");
    return accountManager.getUserData(nativeAcount, k);
  }

  /**
   * 获取userToken
   */
  public String getToken() {
    String token = this.getAuthToken();
    if ((token == null) || token.equals("")) {
      token = this.getAccountInfo(KEY_VIVO_TOKEN);
      setAuthToken("BBKOnLineServiceAuthToken", token);
    }
    VLog.i(TAG, "------getToken is called---------");
    return token;
  }

  /**
   * Prefers the "vivotoken" user data, but only when the account app's version code is at least
   * 24. For example, at version 23 getToken() is returned even if vivotoken is stored.
   */
  public String getvivoToken() {
    String token = getAccountInfo(PARAM_VIVO_TOKEN);
    if (getAccountInfo(PARAM_VIVO_TOKEN) != null && getVersion(mContext) >= 24) {
      token = getAccountInfo(PARAM_VIVO_TOKEN);
    } else {
      token = getToken();
    }

    VLog.i(TAG, "------getvivoToken is called---------");
    return token;
  }

  /**
   * peekAuthToken returns only what is already cached for "BBKOnLineServiceAuthToken" and does not
   * ask the authenticator for a new token.
   */
  private String getAuthToken() {
    Account nativeAcount = getNativeAccount();
    AccountManager accountManager = AccountManager.get(mContext);
    if (nativeAcount == null) {
      return null;
    }
    return accountManager.peekAuthToken(nativeAcount, "BBKOnLineServiceAuthToken");
  }

  public String getPhonenum() {
    return getAccountInfo(KEY_PHONE_NUM);
  }

  public String getEmail() {
    return getAccountInfo(KEY_EMAIL);
  }

  public String getOpenid() {
    String openid = getAccountInfo(KEY_OPENID);
    VLog.i(TAG, "------o:" + openid + "---------");
    return openid;
  }

  /**
   * The native account name wins. mAccountName, filled from server replies, is used only when no
   * account exists.
   */
  public String getUserName() {
    String userName = mAccountName;
    Account a = getNativeAccount();
    if (a != null) {
      userName = a.name;
    }
    VLog.i(TAG, "------userName:" + userName + "---------");
    return userName;
  }

  OnRetrievedInfoListener mRetrievedInfoListener;

  /**
   * Appends the listener on every call, and the answer goes to the last listener in the list. The
   * stored answer is sent synchronously on the caller's thread as {"stat":34,"msg":"true"} when
   * retrievedinfo is "true", an email is stored, and at least one of these holds: no vivotoken,
   * version below 24, or no openid. Otherwise the server is asked. For example, with retrievedinfo
   * "true", version 25 and both vivotoken and openid stored, a network request is made.
   */
  @SuppressWarnings("deprecation")
  public void getRetrievedInfo(OnRetrievedInfoListener listener) {
    String msg = getAccountInfo(KEY_RETRIEVEDINFO);
    mRetrievedInfoListener = listener;
    onRetrievedInfoListeners.add(mRetrievedInfoListener);

    if (msg != null && msg.equals("true") && (getAccountInfo(PARAM_VIVO_TOKEN) == null
        || getVersion(mContext) < 24 || getAccountInfo(KEY_OPENID) == null) && !TextUtils
        .isEmpty(getEmail())) {
      if (onRetrievedInfoListeners != null && onRetrievedInfoListeners.size() > 0) {
        JSONObject jobj = null;
        try {
          jobj = new JSONObject();
          jobj.put("stat", 34);
          jobj.put(TAG_MESSAGE, getAccountInfo(KEY_RETRIEVEDINFO));
        } catch (JSONException e) {
          e.printStackTrace();
        }
        onRetrievedInfoListeners.get(onRetrievedInfoListeners.size() - 1)
            .onRetrievedInfoResult(jobj.toString());
      }
    } else {
      doInBackground(MSG_GETRETRIEVEDINFO);
    }
  }

  /**
   * Adds the listener that the server path of getRetrievedInfo and the 13, 23, 34 and 35 UI cases
   * answer; only the last one in the list is answered.
   */
  public void registeonRetrievedInfoListener(OnRetrievedInfoListener listener) {
    if (listener != null) {
      onRetrievedInfoListeners.add(listener);
    }
  }

  public void unRegistonRetrievedInfoListener(OnRetrievedInfoListener listener) {
    if (listener != null) {
      onRetrievedInfoListeners.remove(listener);
    }
  }

  private String getPassword() {
    Account nativeAcount = getNativeAccount();
    if (nativeAcount == null) {
      return null;
    }
    AccountManager accountManager = AccountManager.get(mContext);
    return accountManager.getPassword(nativeAcount);
  }

  /**
   * Does nothing when logged out, so responses arriving after logout store nothing.
   */
  private void setAuthToken(String authTokenType, String authToken) {
    Account nativeAcount = getNativeAccount();
    if (nativeAcount == null) {
      return;
    }
    AccountManager accountManager = AccountManager.get(mContext);
    accountManager.setAuthToken(nativeAcount, authTokenType, authToken);
  }

  /**
   * Writes one user-data entry on the native account; it is a no-op without an account, like
   * setAuthToken.
   */
  private void updateAccountInfo(String k, String v) {
    Account nativeAcount = getNativeAccount();
    if (nativeAcount == null) {
      return;
    }
    AccountManager accountManager = AccountManager.get(mContext);
    accountManager.setUserData(nativeAcount, k, v);
  }

  /**
   * The only way requests reach the background thread. It lazily creates the worker thread and
   * handler, and it creates UIHandler on the main looper whatever thread calls it. Because each
   * response handler calls mUIHandler.obtainMessage, requests must be queued through here so that
   * mUIHandler exists first. The message carries only the code; its inputs are read from fields
   * when it is handled.
   */
  private void doInBackground(int type) {
    VLog.d(TAG, "MSG_CHECK_PWD_VALID_INFOdoInBackground");
    if (mBackgroundThread == null) {
      mBackgroundThread = new HandlerThread("com.evmerel.ACCOUNT_INFO");
      mBackgroundThread.start();
      mBackgroundHandler = new BackgroundHandler(mBackgroundThread.getLooper());
    }
    if (mUIHandler == null) {
      VLog.d(TAG, "Looper.myLooper()" + Looper.myLooper());
      mUIHandler = new UIHandler(mContext.getMainLooper());
      VLog.d(TAG, "Looper.myLooper()" + mContext.getMainLooper());
    }
    mBackgroundHandler.sendEmptyMessage(type);
  }

  /**
   * Quits the worker looper and clears the thread. The next doInBackground builds a new thread and
   * handler, and anything still queued on the old looper is dropped.
   */
  public void quitThread() {
    if (mBackgroundThread != null && mBackgroundThread.getLooper() != null) {
      mBackgroundThread.getLooper().quit();
      mBackgroundThread = null;
    }
  }

  /**
   * Recursively turns a HashMap into a JSONObject and an ArrayList into a JSONArray; other values
   * come back unchanged. For example, a map with "username"→"a" and "openid"→"b" becomes a
   * JSONObject with those two string fields, in HashMap order. A Map that is not a HashMap fails
   * the cast, and then, like any other exception, the method returns the exception message string
   * instead of JSON.
   */
  public static Object jsonEnclose(Object param) {
    Object result = param;
    try {
      JSONStringer jsonStr = null;
      if (param instanceof Map) {
        HashMap<?, ?> paramMap = (HashMap<?, ?>) param;
        Iterator<?> i = paramMap.entrySet().iterator();
        Map.Entry<?, ?> e;
        jsonStr = new JSONStringer().object();
        while (i.hasNext()) {
          e = (Map.Entry<?, ?>) i.next();
          jsonStr.key((String) e.getKey()).value(jsonEnclose(e.getValue()));
        }
        jsonStr.endObject();
        result = new JSONObject(new JSONTokener(jsonStr.toString()));
      } else if (param instanceof ArrayList) {
        ArrayList<?> paramList = (ArrayList<?>) param;
        jsonStr = new JSONStringer().array();
        for (int i = 0; i < paramList.size(); i++) {
          jsonStr.value(jsonEnclose(paramList.get(i)));
        }
        jsonStr.endArray();
        result = new JSONArray(new JSONTokener(jsonStr.toString()));
      }
    } catch (Exception e) {
      return e.getMessage();
    }
    return result;
  }

  /**
   * Returns the account app's versionCode, or 1 when the package is missing or the lookup fails,
   * so every "version at least 24" check then takes its older path.
   */
  public int getVersion(Context context) {
    int version = 1;
    try {
      PackageInfo info = context.getPackageManager().getPackageInfo("com.evmerel.account", 0);
      version = info.versionCode;
      VLog.i(TAG, "version" + version);
      return version;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return version;
  }

  /**
   * Runs on the worker thread and picks the request builder by code. Exceptions from a builder are
   * printed and dropped, and in that case no listener is called for that attempt.
   */
  private class BackgroundHandler extends Handler {

    public BackgroundHandler(Looper looper) {
      super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case MSG_CHECK_TOKEN_VALID_INFO:
          try {
            gettokenvalidInfo();
          } catch (Exception e) {
            e.printStackTrace();
          }
          break;
        case MSG_CHECK_PWD_VALID_INFO:
          VLog.d(TAG, "MSG_CHECK_PWD_VALID_INFOMSG_CHECK_PWD_VALID_INFO");
          try {
            verifyPassword(passWordInput);
          } catch (Exception e) {
            e.printStackTrace();
          }
          break;
        case MSG_CHECK_PWD_VALID_FOR_TOKEN_INFO:
          VLog.d(TAG, "MSG_CHECK_PWD_VALID_INFOMSG_CHECK_PWD_VALID_INFO");
          try {
            verifyPasswordForToken(passWordInput);
          } catch (Exception e) {
            e.printStackTrace();
          }
          break;
        case MSG_GETRETRIEVEDINFO:
          VLog.d(TAG, "MSG_CHECK_PWD_VALID_INFOMSG_CHECK_PWD_VALID_INFO");
          try {
            getRetrievedInfo();
          } catch (Exception e) {
            e.printStackTrace();
          }
          break;

        case MSG_GET_OPENTOKEN:
          try {
            getopentoken();
          } catch (Exception e) {
            e.printStackTrace();
          }
          break;
        case MSG_GET_USER_PHOTO:
          VLog.d(TAG, "MSG_GET_USER_PHOTO");
          getUserPhoto();
          break;
        default:
          break;
      }
    }
  }

  /**
   * Runs on the main looper. It assumes every sender put a String or null in msg.obj, as all the
   * response handlers here do.
   */
  private class UIHandler extends Handler {

    public UIHandler(Looper looper) {
      super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
      String message = (String) msg.obj;
      VLog.i(TAG, "msg:" + msg.what);
      switch (msg.what) {
        case MSG_GETTOKENINFO_SUCCESS:

          // The remote path reuses accountInfoRemoteHashMap across calls, so keys filled by an
          // earlier call remain in later results. In export mode without forOutsideApp, nothing
          // new is added before sending.
          if (mRemoute) {
            if (Contants.isExport) {

              if (forOutsideApp) {
                forOutsideApp = false;
                accountInfoRemoteHashMap.put(TAG_ACCOUNT_INFO_PARTNER_OPENID, mPartnerOpenId);
                accountInfoRemoteHashMap.put(TAG_ACCOUNT_INFO_OPEN_TOKEN, mOpentoken);
              }
            } else {
              if (forOutsideApp) {
                forOutsideApp = false;
                accountInfoRemoteHashMap.put(KEY_USERNAME, mName);
                accountInfoRemoteHashMap.put(KEY_OPENID, mOpenid);
                accountInfoRemoteHashMap.put(KEY_OPENTOKEN, mOpentoken);
              } else {
                accountInfoRemoteHashMap.put(KEY_USERNAME, mName);
                accountInfoRemoteHashMap.put(KEY_OPENID, mOpenid);
                accountInfoRemoteHashMap.put(PARAM_VIVO_TOKEN, mToken);
                accountInfoRemoteHashMap.put(KEY_PHONE_NUM, mPhoneNum);
                accountInfoRemoteHashMap.put(KEY_EMAIL, mEmail);
                accountInfoRemoteHashMap.put(KEY_SK, mSk);
              }
            }
            VLog.i(TAG, "-------bindAidlService() enter--------");
            Iterator<OnAccountInfoRemouteResultListener> r = onAccountInfoRemouteResultListeners
                .iterator();
            OnAccountInfoRemouteResultListener l;
            while (r.hasNext()) {
              l = r.next();
              l.onAccountInfoResult(jsonEnclose(accountInfoRemoteHashMap).toString());
            }
          } else {
            // Local path: only the keys passed to getAccountInfoForResult are returned. The
            // username comes from the account name, vivotoken from the token used in the request,
            // and any other key from stored user data. For example, params ("openid", "username")
            // give {"openid": stored openid, "username": account name}.
            for (String info : mParams) {
              if (info.equals(KEY_USERNAME)) {
                accountInfoHashMap.put(info, getUserName());
              } else if (info.equals(PARAM_VIVO_TOKEN)) {
                accountInfoHashMap.put(info, mToken);
              } else {
                accountInfoHashMap.put(info, getAccountInfo(info));
              }
            }
            Iterator<OnAccountInfoResultListener> i = onAccountInfoResultListeners.iterator();
            OnAccountInfoResultListener listener;
            while (i.hasNext()) {
              listener = i.next();
              listener.onAccountInfoResult(jsonEnclose(accountInfoHashMap).toString());
            }
          }
          break;
        case MSG_GETTOKENINFO_INVALID:
          // Opens the verify screen with verifyType 1 and pkgName; the null activity makes it use
          // mActivity. The raw server body is then forwarded unchanged.
          if (showDialog) {
            if (mContext instanceof Activity) {
              verifyPasswordInfo(1, pkgName, (Activity) mContext, null);
            } else {
              verifyPasswordInfo(1, pkgName, null, null);
            }
          }
          if (mRemoute) {
            forOutsideApp = false;
            Iterator<OnAccountInfoRemouteResultListener> r = onAccountInfoRemouteResultListeners
                .iterator();
            OnAccountInfoRemouteResultListener l;
            while (r.hasNext()) {
              l = r.next();
              l.onAccountInfoResult(message);
            }
          } else {
            Iterator<OnAccountInfoResultListener> i = onAccountInfoResultListeners.iterator();
            OnAccountInfoResultListener listener;
            while (i.hasNext()) {
              listener = i.next();
              listener.onAccountInfoResult(message);
            }
          }
          break;
        case MSG_GETTOKENINFO_FAILD:
          if (!mRemoute) {
            Iterator<OnAccountInfoResultListener> i = onAccountInfoResultListeners.iterator();
            OnAccountInfoResultListener listener;
            while (i.hasNext()) {
              listener = i.next();
              listener.onAccountInfoResult(message);
            }
          } else {
            forOutsideApp = false;
            Iterator<OnAccountInfoRemouteResultListener> r = onAccountInfoRemouteResultListeners
                .iterator();
            OnAccountInfoRemouteResultListener l;
            while (r.hasNext()) {
              l = r.next();
              l.onAccountInfoResult(message);
            }
          }
          break;
        case 13:
          // network or parse error: every pending caller gets the error
          if (onPasswordInfoVerifyListeners != null
              && onPasswordInfoVerifyListeners.size() > 0) {
            onPasswordInfoVerifyListeners
                .get(onPasswordInfoVerifyListeners.size() - 1)
                .onPasswordInfoVerifyResult(message);
          }
          if (onRetrievedInfoListeners != null
              && onRetrievedInfoListeners.size() > 0) {
            onRetrievedInfoListeners
                .get(onRetrievedInfoListeners.size() - 1)
                .onRetrievedInfoResult(message);
          }
          if (!mRemoute) {
            Iterator<OnAccountInfoResultListener> i = onAccountInfoResultListeners.iterator();
            OnAccountInfoResultListener listener;
            while (i.hasNext()) {
              listener = i.next();
              listener.onAccountInfoResult(message);
            }
          } else {
            forOutsideApp = false;
            Iterator<OnAccountInfoRemouteResultListener> r = onAccountInfoRemouteResultListeners
                .iterator();
            OnAccountInfoRemouteResultListener l;
            while (r.hasNext()) {
              l = r.next();
              l.onAccountInfoResult(message);
            }
          }
          break;
        // Only the last retrieved-info listener gets the raw body, for stats 400, 441 or 20002.
        case MSG_GETRETRIEVEDINFO_INVALID:
          if (onRetrievedInfoListeners != null && onRetrievedInfoListeners.size() > 0) {
            onRetrievedInfoListeners.get(onRetrievedInfoListeners.size() - 1)
                .onRetrievedInfoResult(message);
          }
          break;
        // Success of a password check. The account is removed only if a listener is registered,
        // because the removal sits inside the listener check.
        case 200:
          if (onPasswordInfoVerifyListeners != null && onPasswordInfoVerifyListeners.size() > 0) {
            onPasswordInfoVerifyListeners.get(onPasswordInfoVerifyListeners.size() - 1)
                .onPasswordInfoVerifyResult(message);
            if (isRemoveAccount) {
              isRemoveAccount = false;
              accountRemove();
            }
          }
          break;
        // Forwarded unchanged to the newest password listener, with no change to the account.
        case 40:
        case 400:
          if (onPasswordInfoVerifyListeners != null && onPasswordInfoVerifyListeners.size() > 0) {
            onPasswordInfoVerifyListeners.get(onPasswordInfoVerifyListeners.size() - 1)
                .onPasswordInfoVerifyResult(message);

          }
          break;
        // Outcomes of the retrieved-info request; msg is the {"stat":34|35,"msg":...} JSON built
        // in GetRetrievedInfoResponed.
        case 34:
        case 35:
          if (onRetrievedInfoListeners != null && onRetrievedInfoListeners.size() > 0) {
            onRetrievedInfoListeners.get(onRetrievedInfoListeners.size() - 1)
                .onRetrievedInfoResult(message);
          }
          break;
        // Unlike the other results, photo results go to every registered photo listener, not just
        // the last one.
        case MSG_GET_USER_PHOTO_ERROR:
          if (mOnAccountPhotoDataListeners != null && mOnAccountPhotoDataListeners.size() > 0) {
            for (OnAccountPhotoDataListener l : mOnAccountPhotoDataListeners) {
              l.onPhotoError(message);
            }
          }
          break;
        case MSG_GET_USER_PHOTO_SUCCESS:
          if (mOnAccountPhotoDataListeners != null && mOnAccountPhotoDataListeners.size() > 0) {
            for (OnAccountPhotoDataListener l : mOnAccountPhotoDataListeners) {
              l.onPhotoLoad(200, message);
            }
          }
          break;
        default:
          break;
      }
    }
  }

  /**
   * Parses the token-check reply for the non-export path and turns it into a UIHandler message.
   * The url field chooses the parse. For the ORGINAL url, a non-empty uid counts as success
   * whatever the stat, and uid is used as the openid. For any other url, stat decides, and openid
   * is left unchanged.
   */
  private class GettokenINFOResponed implements HttpResponed {

    @Override
    public void respond(HttpConnect connect, Object ref, int connStatus, String result) {
      connect.disconnect();
      // Stays 0 if "stat" is missing, because the inner catch swallows the error. The reply then
      // falls through to the failure branch, which reads "msg".
      int stat = 0;
      Message msg = mUIHandler.obtainMessage();
      VLog.d(TAG, "GettokenINFOResponed connStatus...");
      // Any connStatus other than 300 or 202 leaves `what` at 0 and obj null. UIHandler has no
      // case for 0, so no listener hears back.
      if (connStatus == 300) {
        JSONObject jsonObj;
        try {
          VLog.d(TAG, "GettokenINFOResponed connStatus success");
          jsonObj = new JSONObject(result);
          try {

            stat = jsonObj.getInt("stat");
          } catch (Exception e) {
            e.printStackTrace();
          }
          if (url.equals(Contants.ACCOUNT_GETTOKEN_URL_ORGINAL)) {
            String uid = "";
            try {
              uid = jsonObj.getString("uid");
            } catch (Exception e) {
              e.printStackTrace();
            }
            if (uid == null || uid == "" || TextUtils.isEmpty(uid)) {
              // On success a missing name, email, phonenum, openid or sk throws JSONException, so
              // the reply becomes a stat 13 error sent as MSG_GETTOKENINFO_FAILD.
              if (stat == 200) {
                msg.what = MSG_GETTOKENINFO_SUCCESS;
                msg.obj = result;
                String name = jsonObj.getString("name");
                String email = jsonObj.getString("email");
                String phonenum = jsonObj.getString("phonenum");
                mPhoneNum = phonenum;
                mEmail = email;
                mOpenid = jsonObj.getString("openid");
                mSk = jsonObj.getString(KEY_SK);
                if (jsonObj.has("opentoken")) {
                  mOpentoken = jsonObj.getString("opentoken");
                }
                // Only the local path persists the fields into the account's user data; remote
                // results stay in the fields for UIHandler.
                if (!mRemoute) {
                  updateAccountInfo(KEY_EMAIL, email);
                  updateAccountInfo(KEY_PHONE_NUM, phonenum);
                  updateAccountInfo(KEY_OPENID, mOpenid);
                  updateAccountInfo(KEY_SK, mSk);
                }
                // The display name falls back to phonenum, then to email. For example, name "" and
                // phonenum "p1" give "p1"; name "" and phonenum "" give the email.
                if (name == null || name.equals("")) {
                  if (phonenum == null || phonenum.equals("")) {
                    name = email;
                  } else {
                    name = phonenum;
                  }
                }
                mAccountName = name;
                if (!mRemoute) {
                  updateAccountInfo("name", name);
                }
              } else if (stat == 441 || stat == 20002) {
                msg.what = MSG_GETTOKENINFO_INVALID;
                msg.obj = result;
              } else {
                msg.obj = jsonObj.getString("msg");
                msg.what = MSG_GETTOKENINFO_FAILD;
              }
            } else {
              msg.what = MSG_GETTOKENINFO_SUCCESS;
              msg.obj = result;
              String name = jsonObj.getString("name");
              String email = jsonObj.getString("email");
              String phonenum = jsonObj.getString("phonenum");
              mPhoneNum = phonenum;
              mEmail = email;
              mOpenid = uid;
              mSk = jsonObj.getString(KEY_SK);
              if (jsonObj.has("opentoken")) {
                mOpentoken = jsonObj.getString("opentoken");
              }
              if (!mRemoute) {
                updateAccountInfo(KEY_EMAIL, email);
                updateAccountInfo(KEY_PHONE_NUM, phonenum);
                updateAccountInfo(KEY_OPENID, mOpenid);
                updateAccountInfo(KEY_SK, mSk);
              }
              if (name == null || name.equals("")) {
                if (phonenum == null || phonenum.equals("")) {
                  name = email;
                } else {
                  name = phonenum;
                }
              }
              mAccountName = name;
              if (!mRemoute) {
                updateAccountInfo("name", name);
              }
            }
          } else {
            if (stat == 200) {
              msg.what = MSG_GETTOKENINFO_SUCCESS;
              msg.obj = result;
              String name = jsonObj.getString("name");
              String email = jsonObj.getString("email");
              String phonenum = jsonObj.getString("phonenum");
              mPhoneNum = phonenum;
              mEmail = email;
              mSk = jsonObj.getString(KEY_SK);
              if (jsonObj.has("opentoken")) {
                mOpentoken = jsonObj.getString("opentoken");
              }
              if (!mRemoute) {
                updateAccountInfo(KEY_EMAIL, email);
                updateAccountInfo(KEY_PHONE_NUM, phonenum);
                updateAccountInfo(KEY_SK, mSk);
              }
              if (name == null || name.equals("")) {
                if (phonenum == null || phonenum.equals("")) {
                  name = email;
                } else {
                  name = phonenum;
                }
              }
              mAccountName = name;

              if (!mRemoute) {
                updateAccountInfo("name", name);
              }
            } else if (stat == 441 || stat == 20002) {
              msg.what = MSG_GETTOKENINFO_INVALID;
              msg.obj = result;
            } else {
              msg.obj = jsonObj.getString("msg");
              msg.what = MSG_GETTOKENINFO_FAILD;
            }
          }
        } catch (JSONException e) {
          e.printStackTrace();
          // A parse error is reported as MSG_GETTOKENINFO_FAILD with stat 13 JSON, not as UI code
          // 13. As a result it skips the password and retrieved-info listeners that code 13 also
          // notifies.
          jsonObj = new JSONObject();
          try {
            jsonObj.put("stat", 13);
            jsonObj.put("msg", "\u83b7\u53d6\u6570\u636e\u51fa\u9519");

            msg.obj = jsonObj.toString();
            msg.what = MSG_GETTOKENINFO_FAILD;
          } catch (JSONException e1) {
            e1.printStackTrace();
          }
        }

      } else if (connStatus == 202) {
        JSONObject jsonObj;
        try {
          VLog.d(TAG, "GettokenINFOResponed connStatus failed: " + result);
          jsonObj = new JSONObject();
          jsonObj.put("stat", 13);
          jsonObj.put("msg", "\u7f51\u7edc\u8fde\u63a5\u9519\u8bef");

          msg.obj = jsonObj.toString();
          msg.what = 13;
        } catch (JSONException e) {
          e.printStackTrace();
        }

      }
      VLog.d(TAG, "message.obj =" + StringUtils.processUrl(msg.obj));
      mUIHandler.sendMessage(msg);
    }

    @Override
    public void respond(HttpConnect connect, Object ref, int connStatus, Bitmap result) {
    }
  }

  /**
   * Reply handler for the export token check. Any stat other than 200, including a missing stat,
   * which optInt reads as 0, is sent as MSG_GETTOKENINFO_INVALID with the raw body. On 200 the
   * nested "data" object supplies partnerOpenid and openToken, and each is copied only when
   * present.
   */
  private class GetExportOpentokenRemoteRespond implements HttpResponed {

    @Override
    public void respond(HttpConnect connect, Object ref, int connStatus, String result) {
      connect.disconnect();
      VLog.d(TAG, "GetExportOpentokenRemoteRespond connStatus...");
      Message msg = mUIHandler.obtainMessage();
      Log.d("jdoe", "GetExportOpentokenRemoteRespond connStatus...");
      if (connStatus == 300) {
        JSONObject jsonObj;
        try {
          VLog.d(TAG, "GetExportOpentokenRemoteRespond connStatus success");
          VLog.d("jdoe", "GetExportOpentokenRemoteRespond connStatus success");
          jsonObj = new JSONObject(result);
          int stat = jsonObj.optInt(TAG_ACCOUNT_INFO_STAT);
          VLog.d("jdoe", "stat : " + stat);
          if (stat != 200) {
            msg.what = MSG_GETTOKENINFO_INVALID;
            msg.obj = result;
          } else {
            JSONObject data = jsonObj.optJSONObject(TAG_ACCOUNT_INFO_DATA);
            msg.what = MSG_GETTOKENINFO_SUCCESS;
            if (data.has(TAG_ACCOUNT_INFO_PARTNER_OPENID)) {
              mPartnerOpenId = data.getString(TAG_ACCOUNT_INFO_PARTNER_OPENID);
              VLog.d("jdoe", "mPartnerOpenId : " + mPartnerOpenId);
            }
            if (data.has(TAG_ACCOUNT_INFO_OPEN_TOKEN)) {
              mOpentoken = data.getString(TAG_ACCOUNT_INFO_OPEN_TOKEN);
              VLog.d("jdoe", "mOpentoken : " + (TextUtils.isEmpty(mOpentoken) ? "empty" : "***"));
            }
            msg.obj = result;
          }
        } catch (JSONException e) {
          e.printStackTrace();
          jsonObj = new JSONObject();
          try {
            jsonObj.put("stat", 13);
            jsonObj.put("msg", "\u83b7\u53d6\u6570\u636e\u51fa\u9519");

            msg.obj = jsonObj.toString();
            msg.what = MSG_GETTOKENINFO_FAILD;
          } catch (JSONException e1) {
            e1.printStackTrace();
          }
        }
      } else if (connStatus == 202) {
        JSONObject jsonObj;
        try {
          VLog.d(TAG, "GettokenINFOResponed connStatus failed: " + result);
          jsonObj = new JSONObject();
          jsonObj.put("stat", 13);
          jsonObj.put("msg", "\u7f51\u7edc\u8fde\u63a5\u9519\u8bef");
          msg.obj = jsonObj.toString();
          msg.what = 13;
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
      VLog.d(TAG, "message.obj =" + StringUtils.processUrl(msg.obj));
      mUIHandler.sendMessage(msg);
    }

    @Override
    public void respond(HttpConnect connect, Object ref, int connStatus, Bitmap result) {
    }
  }


  /**
   * Parses the retrieved-info reply. On stat 200, upemail "0" with an empty email stores
   * retrievedinfo "false"; anything else stores the email and "true". The answer then carries the
   * value read back from user data. A missing question, email or upemail key throws and ends in
   * the stat 13 branch, which uses the same text as the network failure.
   */
  private class GetRetrievedInfoResponed implements HttpResponed {


    @Override
    public void respond(HttpConnect connect, Object ref, int connStatus, String result) {
      connect.disconnect();
      int stat = 0;
      Message msg = mUIHandler.obtainMessage();
      VLog.d(TAG, "connStatus=" + connStatus + " GetRetrievedInfoResponed");
      if (connStatus == 300) {
        try {
          VLog.d(TAG, "connStatus=" + connStatus + " GetRetrievedInfoResponed success");
          JSONObject jsonObj = new JSONObject(result);
          stat = jsonObj.getInt("stat");
          if (stat == 200) {
            msg.what = 34;
            String question = jsonObj.getString("question");
            if (question != null && !question.trim().equals("")) {

            }
            String email = jsonObj.getString("email");
            String upEmail = jsonObj.getString("upemail");
            if ("0".equals(upEmail) && (email == null || email.equals(""))) {
              updateAccountInfo(KEY_RETRIEVEDINFO, "false");
            } else {
              updateAccountInfo(KEY_EMAIL, email);
              updateAccountInfo(KEY_RETRIEVEDINFO, "true");
            }
            jsonObj = new JSONObject();
            jsonObj.put("stat", 34);
            jsonObj.put("msg", getAccountInfo(KEY_RETRIEVEDINFO));
            msg.obj = jsonObj.toString();
          } else if (stat == 400 ||
              stat == 441 ||
              stat == 20002) {
            msg.what = MSG_GETRETRIEVEDINFO_INVALID;
            msg.obj = result;
          } else {
            String errMsg = jsonObj.getString("msg");
            jsonObj = new JSONObject();
            jsonObj.put("stat", 35);
            jsonObj.put("msg", errMsg);
            msg.obj = jsonObj.toString();
            msg.what = 35;
          }
        } catch (JSONException e) {
          e.printStackTrace();
          JSONObject jsonObj;
          try {
            jsonObj = new JSONObject();
            jsonObj.put("stat", 13);
            jsonObj.put("msg", "\u7f51\u7edc\u8fde\u63a5\u9519\u8bef");

            msg.obj = jsonObj.toString();
            msg.what = 13;
          } catch (JSONException e1) {
            e1.printStackTrace();
          }
        }

      } else if (connStatus == 202) {
        try {
          VLog.d(TAG, "connStatus=" + connStatus + " GetRetrievedInfoResponed failed: "
              + result);
          JSONObject jsonObj = new JSONObject();
          jsonObj.put("stat", 13);
          jsonObj.put("msg", "\u7f51\u7edc\u8fde\u63a5\u9519\u8bef");
          msg.obj = jsonObj.toString();
          msg.what = 13;
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
      VLog.d(TAG, "message.obj =" + StringUtils.processUrl(msg.obj));
      mUIHandler.sendMessage(msg);
    }

    @Override
    public void respond(HttpConnect connect, Object ref, int connStatus, Bitmap result) {
    }
  }

  /**
   * A 300 reply must contain "authtoken". It is stored both as the cached auth token and as the
   * "vivoToken" user data, which is where getToken looks next. For both success and parse failure,
   * msg.obj is the raw body, so a code 13 listener here receives the server text rather than error
   * JSON.
   */
  private class VerifyPasswordResponed implements HttpResponed {

    @Override
    public void respond(HttpConnect connect, Object ref, int connStatus, String result) {
      connect.disconnect();
      Message msg = mUIHandler.obtainMessage();
      VLog.d(TAG, "VerifyPasswordResponed connStatus=" + connStatus);
      if (connStatus == 300) {
        VLog.d(TAG, "VerifyPasswordResponed connStatus success");
        msg.obj = result;
        try {
          JSONObject jsonObj = new JSONObject(result);
          setAuthToken("BBKOnLineServiceAuthToken",
              jsonObj.getString("authtoken"));
          updateAccountInfo(KEY_VIVO_TOKEN, jsonObj.getString("authtoken"));
          msg.what = 200;

        } catch (JSONException e) {
          e.printStackTrace();
          msg.what = 13;
        }

      } else if (connStatus == 202) {
        try {
          VLog.d(TAG, "VerifyPasswordResponed connStatus failed: " + result);
          JSONObject jsonObj = new JSONObject();
          jsonObj.put("stat", 13);
          jsonObj.put("msg", "\u7f51\u7edc\u8fde\u63a5\u9519\u8bef");

          msg.obj = jsonObj.toString();
          msg.what = 13;
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
      VLog.d(TAG, "message.obj =" + StringUtils.processUrl(msg.obj));
      mUIHandler.sendMessage(msg);
    }

    @Override
    public void respond(HttpConnect connect, Object ref, int connStatus, Bitmap result) {
    }
  }

  /**
   * Like VerifyPasswordResponed, but it also stores the "vivotoken" field, a separate key from
   * "vivoToken", and saves passWordInput as the account password. That saved password is later
   * hashed and sent by the private getRetrievedInfo.
   */
  private class VerifyPasswordForTokenResponed implements HttpResponed {

    @Override
    public void respond(HttpConnect connect, Object ref, int connStatus, String result) {
      connect.disconnect();
      Message msg = mUIHandler.obtainMessage();
      VLog.d(TAG, "connStatus=" + connStatus + " VerifyPasswordForTokenResponed");
      if (connStatus == 300) {
        msg.obj = result;
        try {
          VLog.d(TAG, "connStatus=" + connStatus + " VerifyPasswordForTokenResponed success");
          JSONObject jsonObj = new JSONObject(result);
          setAuthToken("BBKOnLineServiceAuthToken",
              jsonObj.getString("authtoken"));
          updateAccountInfo(KEY_VIVO_TOKEN, jsonObj.getString("authtoken"));
          updateAccountInfo(PARAM_VIVO_TOKEN,
              jsonObj.getString(PARAM_VIVO_TOKEN));
          msg.what = 200;

          setPassword(passWordInput);

        } catch (JSONException e) {
          e.printStackTrace();
          msg.what = 13;
        }

      } else if (connStatus == 202) {
        JSONObject jsonObj;
        try {
          VLog.d(TAG, "connStatus=" + connStatus + " VerifyPasswordForTokenResponed failed: "
              + result);
          jsonObj = new JSONObject();
          jsonObj.put("stat", 13);
          jsonObj.put("msg", "\u7f51\u7edc\u8fde\u63a5\u9519\u8bef");

          msg.obj = jsonObj.toString();
          msg.what = 13;
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
      VLog.d(TAG, "message.obj =" + StringUtils.processUrl(msg.obj));
      mUIHandler.sendMessage(msg);
    }

    @Override
    public void respond(HttpConnect connect, Object ref, int connStatus, Bitmap result) {
    }

  }

  /**
   * Unlike the other handlers, every connStatus other than 300 is treated as a photo error. Only a
   * stat of 200 with an "avatarURL" key counts as success.
   */
  private class GetUserPhotoRespond implements HttpResponed {

    @Override
    public void respond(HttpConnect connect, Object ref, int connStatus, Bitmap result) {
    }

    @Override
    public void respond(HttpConnect connect, Object ref, int connStatus, String result) {
      connect.disconnect();
      VLog.d(TAG, "GetUserPhotoRespond connStatus...");
      Message msg = mUIHandler.obtainMessage();
      if (connStatus == 300) {
        JSONObject jsonObj;
        try {
          jsonObj = new JSONObject(result);
          VLog.d(TAG, "GetUserPhotoRespond connStatus success");
          int stat = jsonObj.getInt(TAG_ACCOUNT_INFO_STAT);
          if (stat != 200) {
            msg.what = MSG_GET_USER_PHOTO_ERROR;
            msg.obj = jsonObj.getString(TAG_ACCOUNT_INFO_MSG);
          } else {
            msg.what = MSG_GET_USER_PHOTO_SUCCESS;
            msg.obj = jsonObj.getString("avatarURL");
          }
        } catch (JSONException e) {
          msg.what = MSG_GET_USER_PHOTO_ERROR;
          msg.obj = "\u83b7\u53d6\u6570\u636e\u51fa\u9519";
          VLog.d(TAG, "GetUserPhotoRespond : " + "\u83b7\u53d6\u6570\u636e\u51fa\u9519");
        }
      } else {
        msg.what = MSG_GET_USER_PHOTO_ERROR;
        msg.obj = "\u7f51\u7edc\u8fde\u63a5\u9519\u8bef";
        VLog.d(TAG, "GetUserPhotoRespond : " + "\u7f51\u7edc\u8fde\u63a5\u9519\u8bef");
      }
      mUIHandler.sendMessage(msg);
    }

  }

  /**
   * Listeners here get results of the remote flows (getAccountInfoRemote and
   * getAccountInfoForExternalApp) as JSON strings.
   */
  public void registeonAccountInfoRemouteResultListeners(
      OnAccountInfoRemouteResultListener listener) {
    if (listener != null) {
      onAccountInfoRemouteResultListeners.add(listener);
    }
  }

  /**
   * Also unbinds the AIDL service and forgets mActivity, so a later invalid-token dialog has no
   * activity to open on.
   */
  public void unRegistonAccountInfoRemouteResultListeners(
      OnAccountInfoRemouteResultListener listener) {
    if (listener != null) {
      onAccountInfoRemouteResultListeners.remove(listener);
    }
    unbindService();
    mActivity = null;
  }

  public void registeonAccountInfoResultListeners(OnAccountInfoResultListener listener) {
    if (listener != null) {
      onAccountInfoResultListeners.add(listener);
    }
  }

  /**
   * Clears mActivity but, unlike the remote variant, leaves the service bound.
   */
  public void unRegistonAccountInfoResultListeners(OnAccountInfoResultListener listener) {
    if (listener != null) {
      onAccountInfoResultListeners.remove(listener);
    }
    mActivity = null;
  }

  /**
   * Binds the service so the account app can call mCallBack.onAccountsChange. It binds without
   * unbinding first, then marks mIsBind whatever the bind returned.
   */
  public void registeOnAccountsChangeListeners(OnAccountsChangeListener listener) {
    Intent it = new Intent("com.evmerel.account.aidlService");
    it.setPackage("com.evmerel.account");
    bindService(it);
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      mContext.startService(it);
    }
    mIsBind = true;
    if (listener != null) {
      onAccountsChangeListeners.add(listener);
    }
  }

  public void unRegistOnAccountsChangeListeners(OnAccountsChangeListener listener) {
    if (listener != null) {
      onAccountsChangeListeners.remove(listener);
    }
    unbindService();
  }

  /**
   * step2: 调远端获取accountinfo回调
   */
  boolean showDialog = true;
  /**
   * Filled by mCallBack and the response handlers, then read by the request builders and result
   * maps. Empty strings until first set.
   */
  private String mOpenid = "", mToken = "", mName = "", mPhoneNum = "", mEmail = "",
      mSk = "", mOpentoken = "", mPartnerOpenId = "";

  /**
   * Sent as "appId" in export requests. It keeps its last value, so a call without an appid reuses
   * the previous one.
   */
  private String mAppid;

  /**
   * An activity is required only when showDialog is true. The method silently does nothing when
   * logged out. Setting isOnAccountInfoResult makes the service's next onAccountInfoResult start
   * the token check instead of going to mAccountDataListener.
   */
  public void getAccountInfoRemote(boolean showDialog, Activity activity, String signKey) {
    this.showDialog = showDialog;
    if (showDialog) {
      if (activity == null) {
        return;
      }
      mActivity = activity;
    }
    if (!isLogin()) {
      return;
    }
    isOnAccountInfoResult = true;
    VLog.i(TAG, "getAccountInfoRemote" + mIsBind);
    mSignKey = signKey;
    mRemoute = true;
    startRemoteService(signKey);
  }

  /**
   * True after a bind call and cleared by unbindService; it guards the unbind so unbindService is
   * only tried when a bind was made.
   */
  boolean mIsBind;

  /**
   * 外部apk获取token
   */
  public void getAccountInfoForExternalApp(boolean showDialog, Activity activity, String signKey) {
    getAccountInfoForExternalApp(showDialog,activity,"",signKey);
  }

  /**
   * 外部apk获取token
   */
  public void getAccountInfoForExternalApp(boolean showDialog, Activity activity, String appId, String signKey) {
    VLog.i(TAG, "getAccountInfoForExternalApp" + mIsBind);
    this.showDialog = showDialog;
    if (getVersion(mContext) < 24) {
      JSONObject jsonObj = null;
      try {
        jsonObj = new JSONObject();
        jsonObj.put("stat", MSG_VERSION_NOSUPPORT);
        jsonObj.put("msg", "版本不支持");
      } catch (JSONException e) {
        e.printStackTrace();
      }
      Iterator<OnAccountInfoRemouteResultListener> r = onAccountInfoRemouteResultListeners
          .iterator();
      OnAccountInfoRemouteResultListener l;
      while (r.hasNext()) {
        l = r.next();
        l.onAccountInfoResult(jsonObj.toString());
      }
    } else {
      if (showDialog) {
        if (activity == null) {
          return;
        }
        mActivity = activity;
      }
      if (!isLogin()) {
        return;
      }
      isOnAccountInfoResult = true;
      VLog.i(TAG, "getAccountInfoRemote" + mIsBind);
      mRemoute = true;
      forOutsideApp = true;
      mAppid=appId;
      startRemoteService(signKey);
    }
  }

  /**
   * Rebinds the AIDL service with the sign key and this app's package name. The old binding is
   * dropped first so mIntent is the new intent. Below O a start request follows 500 ms later on
   * the main thread, using a new intent that carries only the aidlService extra.
   */
  private void startRemoteService(String signKey) {
    mSignKey = signKey;
    Intent it = new Intent("com.evmerel.account.aidlService");
    it.setPackage("com.evmerel.account");
    it.putExtra("aidlService", "accountinforemote");
    it.putExtra("signKey", signKey);
    it.putExtra("PackageName", mContext.getPackageName());
    unbindService();
    bindService(it);
    mIsBind = true;

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      if (mHandler == null) {
        mHandler = new Handler(mContext.getMainLooper());
      }
      mHandler.postDelayed(new Runnable() {
        @Override
        public void run() {
          try {
            Intent it = new Intent("com.evmerel.account.aidlService");
            it.setPackage("com.evmerel.account");
            it.putExtra("aidlService", "accountinforemote");
            mContext.startService(it);
          } catch (Exception e) {
            e.printStackTrace();
          }

        }
      }, 500);

      VLog.i(TAG, "getAccountInfoRemote" + "mIsBind" + mIsBind);
    }
  }

  /**
   * Intent of the current binding. onServiceConnected passes it to updateIntent on O and later; if
   * unbindService clears it before then, updateIntent is skipped.
   */
  private Intent mIntent;

  /**
   * All bindings share mServiceConnection, so any successful bind ends with the callback being
   * registered under the current mSignKey.
   */
  private boolean bindService(Intent it) {
    mIntent = it;
    return mContext.bindService(it, mServiceConnection, Context.BIND_AUTO_CREATE);
  }

  /**
   * Synchronized with itself so two unbinds cannot race. Exceptions are swallowed, and the flags
   * are reset even when the unbind fails.
   */
  private synchronized void unbindService() {

    try {
      if (mIsBind) {
        mContext.unbindService(mServiceConnection);
      }
    } catch (Exception e) {
      // the service may already be unbound
    }
    mIntent = null;
    mIsBind = false;
  }

  /**
   * step1: 本地获取accountinfo回调
   */
  String[] mParams;

  /**
   * Local flow: results go to OnAccountInfoResultListener. Calling with no varargs passes an empty
   * array and goes ahead; an explicit null array returns. mRemoute is cleared so gettokenvalidInfo
   * takes the local branch.
   */
  public void getAccountInfoForResult(boolean showDialog, Activity activity, String... params) {
    mParams = params;
    this.showDialog = showDialog;
    if (showDialog) {
      if (activity == null) {
        return;
      }
      mActivity = activity;
    }

    // Overwrites the static ORGINAL URL for the whole process when this app is the package named
    // there, and every later request that uses or compares that URL sees the change.
    if (mContext != null && mContext.getPackageName().equals("com.evmerel.cloud")) {
      Contants.ACCOUNT_GETTOKEN_URL_ORGINAL = Contants.ACCOUNT_GETTOKEN_URL_ORGINAL_INVALED;
    }

    if (!isLogin()) {
      return;
    }

    if (mParams == null || !(mParams.length >= 0)) {
      return;
    }

    mRemoute = false;
    doInBackground(MSG_CHECK_TOKEN_VALID_INFO);
  }

  /**
   * Ignores null and listeners already present, so each listener receives each opentoken result
   * once.
   */
  public void registerOnOpentokenResultListener(OnOpentokenResultListener listener) {
    if (listener != null && !mOnOpentokenResultListeners.contains(listener)) {
      mOnOpentokenResultListeners.add(listener);
    }
  }

  public void unRegisterOnOpentokenResultListener(OnOpentokenResultListener listener) {
    if (listener != null) {
      mOnOpentokenResultListeners.remove(listener);
    }
  }

  /**
   * 获取opentoken
   */
  public void getAccountInfoForOpentoken(boolean showDialog, Activity activity) {
    this.showDialog = showDialog;
    if (showDialog) {
      if (activity == null) {
        return;
      }
      mActivity = activity;
    }

    if (!isLogin()) {
      return;
    }
    doInBackground(MSG_GET_OPENTOKEN);
  }
  /**
   * 获取opentoken
   */
  public void getAccountInfoForOpentoken(boolean showDialog, Activity activity, String appid) {
    this.showDialog = showDialog;
    if (showDialog) {
      if (activity == null) {
        return;
      }
      mActivity = activity;
    }

    if (!isLogin()) {
      return;
    }
    mAppid=appid;
    doInBackground(MSG_GET_OPENTOKEN);
  }

  /**
   * Parses the non-export opentoken reply and calls listeners directly from respond, without
   * posting to UIHandler, so they run on whichever thread HttpConnect uses to deliver the reply.
   * Any connStatus other than 300 is reported as a network failure.
   */
  private class GetOpentokenINFORespond implements HttpResponed {

    @Override
    public void respond(HttpConnect connect, Object ref, int connStatus, String result) {
      connect.disconnect();
      VLog.d(TAG, "GetOpentokenINFORespond connStatus...");
      if (connStatus == 300) {
        try {
          VLog.d(TAG, "GetOpentokenINFORespond connStatus success");
          JSONObject jsonObj = new JSONObject(result);
          int stat = jsonObj.optInt("stat");
          // Compares with the url set by getopentoken. A non-empty uid means success and becomes
          // the openid; otherwise stat decides, as in GettokenINFOResponed.
          if (url.equals(Contants.ACCOUNT_GETTOKEN_URL_ORGINAL)) {
            String uid = jsonObj.optString("uid");
            if (TextUtils.isEmpty(uid)) {
              if (stat == 200) {
                mOpenid = jsonObj.optString("openid");
                parseData(jsonObj);
                callbackForGetOpentokenSuccess();
              } else if (stat == 441 || stat == 20002) {
                callbackForTokenInvalid(result);
              } else {
                callbackForOpenTokenFailed(jsonObj.optString("msg"));
              }
            } else {
              mOpenid = uid;
              parseData(jsonObj);
              callbackForGetOpentokenSuccess();
            }
          } else {
            if (stat == 200) {
              // For other urls a missing openid in the reply falls back to the openid stored on
              // the account.
              String openId = jsonObj.optString(TAG_ACCOUNT_INFO_OPENID);
              if (!TextUtils.isEmpty(openId)) {
                mOpenid = openId;
              } else {
                mOpenid = getOpenid();
              }
              parseData(jsonObj);
              callbackForGetOpentokenSuccess();
            } else if (stat == 441 || stat == 20002) {
              callbackForTokenInvalid(result);
            } else {
              callbackForOpenTokenFailed(jsonObj.optString("msg"));
            }
          }
        } catch (JSONException e) {
          e.printStackTrace();
          JSONObject jsonObj = new JSONObject();
          try {
            jsonObj.put("stat", 13);
            jsonObj.put("msg", "\u83b7\u53d6\u6570\u636e\u51fa\u9519");
            callbackForOpenTokenFailed(jsonObj.toString());
          } catch (JSONException e1) {
            e1.printStackTrace();
          }
        }
      } else {
        try {
          VLog.d(TAG, "GettokenINFOResponed connStatus failed: " + result);
          JSONObject jsonObj = new JSONObject();
          jsonObj.put("stat", 13);
          jsonObj.put("msg", "\u7f51\u7edc\u8fde\u63a5\u9519\u8bef");
          callbackForOpenTokenFailed(jsonObj.toString());
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }

    @Override
    public void respond(HttpConnect connect, Object ref, int connStatus, Bitmap result) {

    }
  }
  /**
   * Export variant: on stat 200 only partnerOpenid and openToken are taken from the nested data
   * object, and name, openid and the other fields are not touched.
   */
  private class GetOpentokenINFOExportRespond implements HttpResponed {

    @Override
    public void respond(HttpConnect connect, Object ref, int connStatus, String result) {
      connect.disconnect();
      VLog.d(TAG, "GetOpentokenINFORespond connStatus...");
      if (connStatus == 300) {
        try {
          VLog.d(TAG, "GetOpentokenINFORespond connStatus success");
          JSONObject jsonObj = new JSONObject(result);
          int stat = jsonObj.optInt(TAG_ACCOUNT_INFO_STAT);
          if (stat == 200) {
            JSONObject data = jsonObj.optJSONObject(TAG_ACCOUNT_INFO_DATA);
            if (data.has(TAG_ACCOUNT_INFO_PARTNER_OPENID)) {
              mPartnerOpenId = data.getString(TAG_ACCOUNT_INFO_PARTNER_OPENID);
            }
            if (data.has(TAG_ACCOUNT_INFO_OPEN_TOKEN)) {
              mOpentoken = data.getString(TAG_ACCOUNT_INFO_OPEN_TOKEN);
            }
            callbackForGetOpentokenSuccess();
          } else if (stat == 441 || stat == 20002) {
            callbackForTokenInvalid(result);
          } else {
            callbackForOpenTokenFailed(jsonObj.optString("msg"));
          }
        } catch (JSONException e) {
          e.printStackTrace();
          JSONObject jsonObj = new JSONObject();
          try {
            jsonObj.put("stat", 13);
            jsonObj.put("msg", "\u83b7\u53d6\u6570\u636e\u51fa\u9519");
            callbackForOpenTokenFailed(jsonObj.toString());
          } catch (JSONException e1) {
            e1.printStackTrace();
          }
        }
      } else {
        try {
          VLog.d(TAG, "GettokenINFOResponed connStatus failed: " + result);
          JSONObject jsonObj = new JSONObject();
          jsonObj.put("stat", 13);
          jsonObj.put("msg", "\u7f51\u7edc\u8fde\u63a5\u9519\u8bef");
          callbackForOpenTokenFailed(jsonObj.toString());
        } catch (JSONException e) {
          e.printStackTrace();
        }
      }
    }

    @Override
    public void respond(HttpConnect connect, Object ref, int connStatus, Bitmap result) {

    }
  }

  /**
   * Builds and sends the token check, and records in url which endpoint it used so
   * GettokenINFOResponed can parse the reply. The remote branch uses mToken, mOpenid and
   * mIsAuthtoken set by mCallBack; in non-export mode mIsAuthtoken selects the ORGINAL url with
   * access_token or the GETTOKEN url with vivotoken and openid.
   */
  private Map<String, String> gettokenvalidInfo() {
    VLog.d(TAG, "gettokenvalidInfo()------");

    Map<String, String> eclosedParams = new HashMap<String, String>();
    if (mRemoute) {
      if (Contants.isExport) {
        url = Contants.ACCOUNT_GETTOKEN_URL_EXPORT;
        if (!TextUtils.isEmpty(mOpenid)) {
          eclosedParams.put(KEY_OPENID, mOpenid);
        }
        eclosedParams.put(TAG_ACCOUNT_TOKEN, mToken);
        eclosedParams.put("appId",mAppid);
        if (mIsAuthtoken) {
          eclosedParams.put("isAuthToken", "1");
        } else {
          eclosedParams.put("isAuthToken", "0");
        }
      } else {
        if (mIsAuthtoken) {
          url = Contants.ACCOUNT_GETTOKEN_URL_ORGINAL;
          eclosedParams.put(TAG_ACCOUNT_ACCESS_TOKEN, mToken);
          if (forOutsideApp) {
            eclosedParams.put(EXTERNALAPP, "1");
          }
        } else {
          url = Contants.ACCOUNT_GETTOKEN_URL;
          eclosedParams.put(PARAM_VIVO_TOKEN, mToken);
          eclosedParams.put(KEY_OPENID, mOpenid);
          if (forOutsideApp) {
            eclosedParams.put(EXTERNALAPP, "1");
          }
        }
      }

    } else {
      // The local branch sets the static isExport to true. From then on, in this process,
      // getopentoken, the remote branch and the success maps all take their export paths.
      Contants.isExport = true;
      url = Contants.ACCOUNT_GETTOKEN_URL_EXPORT;
      eclosedParams.put(KEY_OPENID, getAccountInfo(KEY_OPENID));
      // Prefers the stored vivotoken. When it is empty the auth token from getToken is sent with
      // isAuthToken "1"; for example, with no vivotoken stored, mToken becomes getToken() and
      // mIsAuthtoken becomes true.
      mToken = getAccountInfo(PARAM_VIVO_TOKEN);

      mIsAuthtoken = false;
      if (TextUtils.isEmpty(mToken)) {
        mToken = getToken();
        mIsAuthtoken = true;
      }
      eclosedParams.put(TAG_ACCOUNT_TOKEN, mToken);
      eclosedParams.put("appId",mAppid);
      if (mIsAuthtoken) {
        eclosedParams.put("isAuthToken", "1");
      } else {
        eclosedParams.put("isAuthToken", "0");
      }
    }
    // The export endpoint is answered by GetExportOpentokenRemoteRespond and everything else by
    // GettokenINFOResponed.
    if (Contants.isExport) {
      HttpConnect httpConnect = new HttpConnect(mContext, null, null);
      httpConnect.connect(url, null, eclosedParams, 4,
          1, null, new GetExportOpentokenRemoteRespond());
    } else {
      HttpConnect httpConnect = new HttpConnect(mContext, null, null);
      httpConnect.connect(url, null, eclosedParams, HttpConnect.METHOD_GET,
          1, null, new GettokenINFOResponed());
    }
    return eclosedParams;
  }

  /**
   * Builds the opentoken request from stored account data. In export mode it sends openid (only
   * when stored), token, appId and isAuthToken. Otherwise it always adds externalapp=1 and picks
   * the GETTOKEN url with vivotoken and openid when vivotoken is stored and the version is at
   * least 24, else the ORGINAL url with access_token.
   */
  private Map<String, String> getopentoken() {
    VLog.d(TAG, "gettokenvalidInfo()------");

    Map<String, String> eclosedParams = new HashMap<String, String>();
    if(Contants.isExport){
      url = Contants.ACCOUNT_GETTOKEN_URL_EXPORT;

      mOpenid = getAccountInfo(KEY_OPENID);
      if (!TextUtils.isEmpty(mOpenid)) {
        eclosedParams.put(KEY_OPENID, mOpenid);
      }
      mToken = getAccountInfo(PARAM_VIVO_TOKEN);

      mIsAuthtoken = false;
      if (TextUtils.isEmpty(mToken)) {
        mToken = getToken();
        mIsAuthtoken = true;
      }
      eclosedParams.put(TAG_ACCOUNT_TOKEN, mToken);
      eclosedParams.put("appId",mAppid);
      if (mIsAuthtoken) {
        eclosedParams.put("isAuthToken", "1");
      } else {
        eclosedParams.put("isAuthToken", "0");
      }
      HttpConnect httpConnect = new HttpConnect(mContext, null, null);
      httpConnect.connect(url, null, eclosedParams, 4,
          1, null, new GetOpentokenINFOExportRespond());
    }else {
      eclosedParams.put(EXTERNALAPP, "1");
      if (getAccountInfo(PARAM_VIVO_TOKEN) != null && getVersion(mContext) >= 24) {
        url = Contants.ACCOUNT_GETTOKEN_URL;
        mToken = getAccountInfo(PARAM_VIVO_TOKEN);
        eclosedParams.put(PARAM_VIVO_TOKEN, mToken);
        eclosedParams.put(KEY_OPENID, getAccountInfo(KEY_OPENID));
      } else {
        url = Contants.ACCOUNT_GETTOKEN_URL_ORGINAL;
        mToken = getToken();
        eclosedParams.put(TAG_ACCOUNT_ACCESS_TOKEN, mToken);
      }
      HttpConnect httpConnect = new HttpConnect(mContext, null, null);
      httpConnect.connect(url, null, eclosedParams, HttpConnect.METHOD_GET,
          1, null, new GetOpentokenINFORespond());
    }

    return eclosedParams;
  }

  /**
   * Uses optString, so missing keys become "" instead of throwing. The name falls back to
   * phonenum, then email, and also updates mAccountName. openid is left to the caller.
   */
  private void parseData(JSONObject jsonObj) {
    if (jsonObj == null) {
      return;
    }
    mName = jsonObj.optString("name");
    mEmail = jsonObj.optString("email");
    mPhoneNum = jsonObj.optString("phonenum");
    mSk = jsonObj.optString(KEY_SK);
    if (TextUtils.isEmpty(mName)) {
      if (!TextUtils.isEmpty(mPhoneNum)) {
        mName = mPhoneNum;
      } else {
        mName = mEmail;
      }
    }
    mAccountName = mName;
    if (jsonObj.has(KEY_OPENTOKEN)) {
      mOpentoken = jsonObj.optString(KEY_OPENTOKEN);
    }
  }

  /**
   * Builds the result map from the fields: partner openid and open token in export mode, otherwise
   * username, openid and opentoken. It is sent to every opentoken listener as JSON.
   */
  private void callbackForGetOpentokenSuccess() {
    Map<String, String> map = new HashMap<String, String>();
    if(Contants.isExport){
      map.put(TAG_ACCOUNT_INFO_PARTNER_OPENID, mPartnerOpenId);
      map.put(TAG_ACCOUNT_INFO_OPEN_TOKEN, mOpentoken);
    }else {
      map.put(KEY_USERNAME, mName);
      map.put(KEY_OPENID, mOpenid);
      map.put(KEY_OPENTOKEN, mOpentoken);
    }
    for (OnOpentokenResultListener l : mOnOpentokenResultListeners) {
      l.onOpentokenResult(jsonEnclose(map).toString());
    }
  }

  /**
   * When showDialog is set, the verify screen is opened through verifyPasswordInfo with a null
   * activity, which relies on mActivity from an earlier call. The raw body is then passed to each
   * opentoken listener.
   */
  private void callbackForTokenInvalid(String result) {
    if (showDialog) {
      if (mContext instanceof Activity) {
        verifyPasswordInfo(1, pkgName, (Activity) mContext, null);
      } else {
        verifyPasswordInfo(1, pkgName, null, null);
      }
    }
    for (OnOpentokenResultListener l : mOnOpentokenResultListeners) {
      l.onOpentokenResult(result);
    }
  }

  private void callbackForOpenTokenFailed(String result) {
    for (OnOpentokenResultListener l : mOnOpentokenResultListeners) {
      l.onOpentokenResult(result);
    }
  }

  /**
   * Returns without a request when the password or the stored uuid is null, and in that case no
   * listener hears back. Otherwise it sends the uuid and the password string as given to
   * VerifyPasswordResponed.
   */
  private Map<String, String> verifyPassword(String pwd) {
    VLog.d(TAG, "verifyPasswordverifyPassword");
    if (pwd == null) {
      return null;
    }
    String uuid = getAccountInfo(TAG_ACCOUNT_INFO_UUID);
    if (uuid == null) {
      VLog.e(TAG, "no uuid error");
      Message msg = mUIHandler.obtainMessage();
      msg.what = 41;
      return null;
    }
    Map<String, String> eclosedParams = new HashMap<String, String>();
    eclosedParams.put(TAG_ACCOUNT_INFO_UUID, uuid);
    eclosedParams.put(TAG_ACCOUNT_INFO_PWD, pwd);
    HttpConnect httpConnect = new HttpConnect(mContext, null, null);
    httpConnect.connect(Contants.ACCOUNT_VARIFYASSWORD_URL, null, eclosedParams,
        3, 1, null,
        new VerifyPasswordResponed());
    return eclosedParams;
  }

  /**
   * Also needs a stored uuid to proceed, but sends only e=1 and the MD5.encode32 form of the
   * password. The reply goes to VerifyPasswordForTokenResponed, which saves the password on
   * success.
   */
  private Map<String, String> verifyPasswordForToken(String pwd) {
    VLog.d(TAG, "verifyPasswordverifyPassword");
    if (pwd == null) {
      return null;
    }
    String uuid = getAccountInfo(TAG_ACCOUNT_INFO_UUID);
    if (uuid == null) {
      VLog.e(TAG, "no uuid error");
      Message msg = mUIHandler.obtainMessage();
      msg.what = 41;
      return null;
    }
    Map<String, String> eclosedParams = new HashMap<String, String>();
    eclosedParams.put("e", "1");
    eclosedParams.put(TAG_ACCOUNT_INFO_PWD, MD5.encode32(pwd));
    HttpConnect httpConnect = new HttpConnect(mContext, null, null);
    httpConnect.connect(Contants.ACCOUNT_V3S2_PWDCHECK_GETVIVOTOKEN_URL, null, eclosedParams,
        3, 1, null,
        new VerifyPasswordForTokenResponed());
    return eclosedParams;
  }

  /**
   * Stores the given string as the account password, with no effect when logged out.
   */
  private void setPassword(String passWord) {
    Account nativeAcount = getNativeAccount();
    if (nativeAcount == null) {
      return;
    }
    AccountManager accountManager = AccountManager.get(mContext);
    accountManager.setPassword(nativeAcount, passWord);
  }

  /**
   * Sends the uuid. The stored password, when non-empty, is sent with e=1 in its MD5.encode32
   * form. Stored vivotoken and openid are added only when the version is at least 24. A missing
   * uuid ends the request with no callback.
   */
  private Map<String, String> getRetrievedInfo() {
    String uuid = getAccountInfo(TAG_ACCOUNT_INFO_UUID);
    if (uuid == null) {
      VLog.e(TAG, "no uuid error");
      Message msg = mUIHandler.obtainMessage();
      msg.what = 41;
      return null;
    }
    Map<String, String> eclosedParams = new HashMap<String, String>();
    eclosedParams.put("uuid", uuid);
    if (!TextUtils.isEmpty(getPassword())) {
      eclosedParams.put("e", "1");
      eclosedParams.put("pwd", MD5.encode32(getPassword()));
    }

    if (getAccountInfo(PARAM_VIVO_TOKEN) != null && getVersion(mContext) >= 24) {
      eclosedParams.put(PARAM_VIVO_TOKEN, getAccountInfo(PARAM_VIVO_TOKEN));
      eclosedParams.put(KEY_OPENID, getAccountInfo(KEY_OPENID));
    }
    HttpConnect httpConnect = new HttpConnect(mContext, null, null);
    httpConnect.connect(Contants.ACCOUNT_GET_ACCOUNT_INFO_URL, null, eclosedParams,
        3, 1, null,
        new GetRetrievedInfoResponed());
    return eclosedParams;
  }

  /**
   * Shared by every bind in this class. On connection it posts to the main looper, where it first
   * passes mIntent through updateIntent on O and later and then registers mCallBack under this
   * package name and mSignKey. A failure in updateIntent is caught separately and does not stop
   * registration.
   */
  ServiceConnection mServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceDisconnected(ComponentName name) {
      VLog.d(TAG, "---------onServiceDisconnected() enter--------");
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      connectService = ConnectServiceAIDL.Stub.asInterface(service);
      VLog.i(TAG, "mCallBack:" + mCallBack + "mContext" + mContext + "connectService"
          + connectService + "mSignKey" + (TextUtils.isEmpty(mSignKey) ? "empty" : "***"));
      //如果连上了aidlservice
      if (connectService != null) {
        if (mHandler == null) {
          mHandler = new Handler(mContext.getMainLooper());
        }
        synchronized (this) {
          mHandler.post(new Runnable() {

            @Override
            public void run() {
              try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                  if (mIntent != null) {
                    connectService.updateIntent(mIntent);
                  }
                }
              } catch (Exception e) {
                e.printStackTrace();
              }
              try {
                connectService
                    .registerCallBack(mContext.getPackageName(), mSignKey, mCallBack);
              } catch (RemoteException e) {
                e.printStackTrace();
              }
            }
          });
        }
        VLog.i(TAG, "mCallBack:" + mCallBack);
      }
    }
  };
  private ConnectServiceAIDL connectService;
  String mSignKey = "mSignKey";
  /**
   * Callbacks from the account app's service, which arrive on a binder thread rather than the main
   * thread.
   */
  IAccountCallBack.Stub mCallBack = new IAccountCallBack.Stub() {

    @Override
    public void onAccountInfoResult(final String name, final String openId,
        final String vivoToken, final boolean needAuthToken) throws RemoteException {
      VLog.i(TAG,
          "onAccountInfoResult :" + name + ",openId :" + openId + ",isOnAccountInfoResult:"
              + isOnAccountInfoResult);
      // The first callback after getAccountInfoRemote or getAccountInfoForExternalApp clears the
      // flag, stores the name, openid, token and auth-token choice, and queues the token check
      // from the main thread. Later callbacks, and those from getAccountData, go to
      // mAccountDataListener on the main thread when it is set.
      if (isOnAccountInfoResult) {
        isOnAccountInfoResult = false;
        mRemoute = true;
        mIsAuthtoken = needAuthToken;
        mName = name;
        mOpenid = openId;
        mToken = vivoToken;
        if (mHandler == null) {
          mHandler = new Handler(mContext.getMainLooper());
        }
        mHandler.post(new Runnable() {
          @Override
          public void run() {
            doInBackground(MSG_CHECK_TOKEN_VALID_INFO);
          }
        });
      } else {
        if (mAccountDataListener != null) {
          if (mHandler == null) {
            mHandler = new Handler(mContext.getMainLooper());
          }
          mHandler.post(new Runnable() {
            @Override
            public void run() {
              mAccountDataListener.onAccountInfo(name, openId, vivoToken, needAuthToken);
            }
          });
        }
      }
    }

    // Fills the shared verify map with stat, message and fromContext. Unlike UIHandler, this sends
    // the JSON to every password listener, not just the newest, and it calls them on the binder
    // thread.
    @Override
    public void onAccountVerifyResult(int stat, String verifyFailedMsg, String fromContext)
        throws RemoteException {
      VLog.i(TAG, "onAccountVerifyResult" + stat + verifyFailedMsg + fromContext);
      accountVerifyInfoHashMap.put(TAG_ACCOUNT_VERIFY_INFO_STAT, String.valueOf(stat));
      accountVerifyInfoHashMap.put(TAG_ACCOUNT_VERIFY_INFO_MSG, String.valueOf(verifyFailedMsg));
      accountVerifyInfoHashMap.put(TAG_ACCOUNT_VERIFY_INFO_FROMCONTEXT, fromContext);
      if (onAccountsChangeListeners == null) {
        return;
      }
      VLog.i(TAG, "onAccountsChange" + onPasswordInfoVerifyListeners.size());
      if (onPasswordInfoVerifyListeners.size() > 0) {
        for (OnPasswordInfoVerifyListener listener : onPasswordInfoVerifyListeners) {
          listener.onPasswordInfoVerifyResult(
              jsonEnclose(accountVerifyInfoHashMap).toString());
          VLog.i(TAG, "--------onAccountsChange----------");
        }
      }
    }

    // Reuses the same map as onAccountVerifyResult, putting the logout code in "stat" and `from`
    // in "msg". Each accounts-change listener is called directly on the binder thread.
    @Override
    public void onAccountsChange(int logoutCode, String from, String fromContext)
        throws RemoteException {
      VLog.i(TAG, "onAccountsChange" + logoutCode + from + "fromcontext" + fromContext);
      accountVerifyInfoHashMap.put(TAG_ACCOUNT_VERIFY_INFO_STAT, String.valueOf(logoutCode));
      accountVerifyInfoHashMap.put(TAG_ACCOUNT_VERIFY_INFO_MSG, from);
      accountVerifyInfoHashMap.put(TAG_ACCOUNT_VERIFY_INFO_FROMCONTEXT, fromContext);
      if (onAccountsChangeListeners == null) {
        return;
      }
      VLog.i(TAG, "onAccountsChange" + onAccountsChangeListeners.size());
      if (onAccountsChangeListeners.size() > 0) {
        for (OnAccountsChangeListener listener : onAccountsChangeListeners) {
          listener.onAccountsChanged(
              jsonEnclose(accountVerifyInfoHashMap).toString());
          VLog.i(TAG, "--------onAccountsChange----------");
        }
      }
    }
  };
  /**
   * Endpoint of the last token or opentoken request. The response handlers compare it with the
   * ORGINAL URL to choose how to parse.
   */
  String url = Contants.ACCOUNT_GETTOKEN_URL_ORGINAL;
  /**
   * Main-looper handler, created lazily by whichever of its users runs first.
   */
  Handler mHandler;
  /**
   * "vivotoken" here and "vivoToken" in KEY_VIVO_TOKEN differ only in case, so they are two
   * separate user-data entries with different writers and readers.
   */
  String PARAM_VIVO_TOKEN = "vivotoken";
  String KEY_OPENID = "openid";
  String KEY_UUID = "uuid";

  private static final String TAG_ACCOUNT_INFO_UUID = "uuid";
  private static final String TAG_ACCOUNT_INFO_PWD = "pwd";

  String KEY_VIVO_TOKEN = "vivoToken";
  String KEY_PHONE_NUM = "phonenum";
  String KEY_EMAIL = "email";
  String KEY_USERNAME = "username";
  String KEY_SK = "sk";

  private static final String TAG_ACCOUNT_INFO_MSG = "msg";
  private static final String TAG_ACCOUNT_INFO_STAT = "stat";
  private static final String TAG_ACCOUNT_INFO_OPENID = "openid";
  private static final String TAG_ACCOUNT_INFO_DATA = "data";
  private static final String TAG_ACCOUNT_INFO_PARTNER_OPENID = "partnerOpenid";
  private static final String TAG_ACCOUNT_INFO_OPEN_TOKEN = "openToken";

  private String mAccountName = null;


  /**
   * Reused across calls and never cleared, so keys from earlier results stay in later JSON.
   */
  HashMap<String, String> accountInfoHashMap = new HashMap<String, String>();
  HashMap<String, String> accountsChangeInfoHashMap = new HashMap<String, String>();
  HashMap<String, String> accountVerifyInfoHashMap = new HashMap<String, String>();
  HashMap<String, String> accountInfoRemoteHashMap = new HashMap<String, String>();
  String[] mAccountInfoKeys =
      new String[]{PARAM_VIVO_TOKEN, KEY_OPENID, KEY_UUID, KEY_PHONE_NUM,
          KEY_EMAIL, KEY_USERNAME};
  private final static String TAG_ACCOUNT_VERIFY_INFO_STAT = "stat";
  private final static String TAG_ACCOUNT_VERIFY_INFO_MSG = "msg";
  private final static String TAG_ACCOUNT_VERIFY_INFO_FROMCONTEXT = "fromcontext";

  /**
   * Chooses remote or local listeners in UIHandler and decides whether GettokenINFOResponed writes
   * the reply into the account.
   */
  boolean mRemoute = false;


  /**
   * Binds the service with getSignKey(). Unless a remote account-info call has just set
   * isOnAccountInfoResult, the service's account data then goes to this listener on the main
   * thread.
   */
  public void getAccountData(OnAccountDataListener l) {
    mAccountDataListener = l;
    startRemoteService(getSignKey());
  }

  public void unRegisterOnAccountDataListener() {
    mAccountDataListener = null;
  }

  private OnAccountDataListener mAccountDataListener;

  /**
   * Set from the service callback, or from an empty vivotoken in the local and opentoken builders.
   * It selects the token parameter and isAuthToken flag.
   */
  boolean mIsAuthtoken = false;
  /**
   * Passed as the caller package on the invalid-token dialog paths. Its default is not the package
   * installer, so that dialog is opened without the no-history flag.
   */
  String pkgName = "com.evmerel.account";
  String fromcontext = "";

  /**
   * Set by the remote account-info calls and consumed by the first mCallBack.onAccountInfoResult.
   */
  boolean isOnAccountInfoResult = false;
  boolean isRemoveAccount = false;
  /**
   * Set only by getAccountInfoForExternalApp and cleared by the first UIHandler result of a remote
   * request, so later remote requests return the full field set.
   */
  boolean forOutsideApp = false;
  String EXTERNALAPP = "externalapp";
}
