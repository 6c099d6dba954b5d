package com.evmerel.account;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.RemoteException;

import com.evmerel.account.aidl.ConnectServiceAIDL;
import com.evmerel.account.aidl.IAccountCallBack;
import com.vivo.md5.Wave;

import org.robolectric.shadows.ShadowPackageManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Stand-in for the system account app (package com.evmerel.account), which can't be had here.
 * install puts it on Robolectric's system as the system would: its package, its activities, the
 * authenticator of account type BBKOnLineService and its binder service. signIn and signOut do
 * what a person does in its screens. Its service keeps the callback a client registers and, when
 * the client's sign key is right, answers it with the signed-in account.
 */
public class AccountService extends ConnectServiceAIDL.Stub {

    public static final String PKG = "com.evmerel.account";
    public static final String TYPE = "BBKOnLineService";
    public static final ComponentName SERVICE = new ComponentName(PKG, "com.evmerel.account.AidlService");

    private final Application app;
    /** The intent the client bound with, as updateIntent gave it. */
    public Intent boundIntent;
    private IAccountCallBack callBack;

    private AccountService(Application app) {
        this.app = app;
    }

    public static AccountService install(Application app, int versionCode, String versionName) {
        PackageInfo info = new PackageInfo();
        info.packageName = PKG;
        info.versionCode = versionCode;
        info.versionName = versionName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PKG;
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.installPackage(info);
        for (String activity : Arrays.asList("FindPasswordActivity", "BindPhoneActivity", "AccountVerifyActivity")) {
            pm.addActivityIfNotPresent(new ComponentName(PKG, PKG + ".activity." + activity));
        }
        shadowOf(AccountManager.get(app)).addAuthenticator(TYPE);
        AccountService service = new AccountService(app);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.evmerel.account.aidlService").setPackage(PKG), SERVICE, service);
        return service;
    }

    /**
     * The player signs in with a user of the account server's table.
     */
    public void signIn(AccountServer.User user) {
        Bundle data = new Bundle();
        data.putString("openid", user.openid);
        data.putString("vivotoken", user.vivotoken);
        data.putString("vivoToken", user.authtoken);
        data.putString("uuid", user.uuid);
        data.putString("sk", user.sk);
        data.putString("email", user.email);
        data.putString("phonenum", user.phonenum);
        AccountManager am = AccountManager.get(app);
        Account account = new Account(user.name, TYPE);
        am.addAccountExplicitly(account, user.password, data);
        am.setAuthToken(account, "BBKOnLineServiceAuthToken", user.authtoken);
    }

    public void signOut() {
        AccountManager am = AccountManager.get(app);
        for (Account account : am.getAccountsByType(TYPE)) {
            am.removeAccountExplicitly(account);
        }
    }

    @Override
    public void updateIntent(Intent intent) {
        boundIntent = intent;
    }

    @Override
    public void registerCallBack(String pkgName, String signKey, IAccountCallBack callBack) throws RemoteException {
        this.callBack = callBack;
        AccountManager am = AccountManager.get(app);
        Account[] accounts = am.getAccountsByType(TYPE);
        if (accounts.length == 0 || !signKey.equals(signKeyOf(pkgName, accounts[0].name))) {
            return;
        }
        String vivotoken = am.getUserData(accounts[0], "vivotoken");
        boolean needAuthToken = vivotoken == null;
        callBack.onAccountInfoResult(accounts[0].name, am.getUserData(accounts[0], "openid"),
                needAuthToken ? am.peekAuthToken(accounts[0], "BBKOnLineServiceAuthToken") : vivotoken,
                needAuthToken);
    }

    /**
     * The player finishes the verify page.
     */
    public void verify(int stat, String msg, String fromContext) throws RemoteException {
        callBack.onAccountVerifyResult(stat, msg, fromContext);
    }

    /**
     * The account changes in the account app.
     */
    public void accountsChange(int logoutCode, String from, String fromContext) throws RemoteException {
        callBack.onAccountsChange(logoutCode, from, fromContext);
    }

    private String signKeyOf(String pkgName, String userName) {
        try {
            return URLDecoder.decode(Wave.getM2ForPost(app, new ArrayList<String>(Arrays.asList(pkgName, userName))), "utf-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
