package com.vivo.unionpay.aidl;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.os.RemoteException;

import com.vivo.unionpay.account.apk.ApkAccountManager;
import com.vivo.unionpay.account.base.callback.LoginCallback;
import com.vivo.unionpay.sdk.command.LoginCommand;
import com.vivo.unionpay.ui.UnionActivity;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the payment app (package com.vivo.unionpay), which can't be had here. install puts
 * it on Robolectric's system as the system would: its package with a version code, its command
 * service and its activities, which take the game's "unionpay://" pages. Its command service keeps
 * the callback that the game registers, signs players in through ApkAccountManager as the payment
 * app does and answers with command 10002, and answers the pay page that the game opened with
 * command 10001. The commands it does not answer are kept in {@link #commands}.
 */
public class CommandService extends ICommandService.Stub {

    public static final String PKG = "com.vivo.unionpay";
    public static final ComponentName SERVICE = new ComponentName(PKG, "com.vivo.unionpay.aidl.CommandService");
    public static final ComponentName UNION_ACTIVITY = new ComponentName(PKG, UnionActivity.class.getName());

    /** "key params" of each command the payment app received and did not answer. */
    public final List<String> commands = new ArrayList<String>();
    public String registeredPkg;
    private IClientCallback client;

    public static CommandService install(Application app) throws ReflectiveOperationException {
        // Installed again, it is no longer one of the removed packages, and its service binds.
        ((Set<?>) robolectricState(ShadowPackageManager.class, null, "deletedPackages")).remove(PKG);
        ((List<?>) robolectricState(ShadowInstrumentation.class,
                Shadow.extract(ShadowInstrumentation.getInstrumentation()), "unbindableComponents")).remove(SERVICE);
        PackageInfo info = new PackageInfo();
        info.packageName = PKG;
        info.versionCode = 130;
        info.versionName = "1.3";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = PKG;
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.installPackage(info);
        IntentFilter pages = new IntentFilter(Intent.ACTION_VIEW);
        pages.addCategory(Intent.CATEGORY_DEFAULT);
        pages.addDataScheme("unionpay");
        pm.addActivityIfNotPresent(UNION_ACTIVITY);
        pm.addIntentFilterForActivity(UNION_ACTIVITY, pages);
        CommandService service = new CommandService();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.vivo.unionpay.aidl.commandservice").setPackage(PKG).setComponent(SERVICE),
                SERVICE, service);
        ApkAccountManager.getInstance().init(app);
        return service;
    }

    private static Object robolectricState(Class<?> type, Object owner, String name) throws ReflectiveOperationException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Takes the payment app off the device, or notes that it was never there: its package is
     * gone and its service can't be bound.
     */
    public static void uninstall(Application app) {
        shadowOf(app.getPackageManager()).deletePackage(PKG);
        shadowOf(app).declareComponentUnbindable(SERVICE);
    }

    @Override
    public void doCommand(int cmd, String clientPkg, String params, int cmdId) throws RemoteException {
        if (cmd == LoginCommand.COMMAND_KEY) {
            login(clientPkg, params);
        } else {
            commands.add(cmd + " " + params);
        }
    }

    @Override
    public void registerClient(IClientCallback callback, String packageName, int cmd) {
        client = callback;
        registeredPkg = packageName;
    }

    @Override
    public void registerProcessDeath(IBinder binder, String packageName) {
    }

    /**
     * Sends a command to the game, as the payment app does.
     */
    public void send(int commandKey, String data) {
        try {
            client.doCommandCallback(commandKey, data);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The player pays on the page that the game opened last: result 0 when the order's amount is
     * a whole number above 0, else 1. Returns that page, or null when the game opened none.
     */
    public ShadowActivity.IntentForResult answerPayPage(Activity game) {
        ShadowActivity.IntentForResult page = nextPage(game);
        if (page != null) {
            String amount = page.intent.getData().getQueryParameter("amount");
            send(10001, "{\"result\":" + (amount != null && amount.matches("[1-9][0-9]*") ? 0 : 1) + "}");
        }
        return page;
    }

    /**
     * The next page of the payment app that the game opened, past its other starts, or null.
     */
    public static ShadowActivity.IntentForResult nextPage(Activity game) {
        ShadowActivity.IntentForResult started;
        do {
            started = shadowOf(game).getNextStartedActivityForResult();
        } while (started != null && (started.intent.getData() == null || !PKG.equals(started.intent.getPackage())));
        return started;
    }

    private void login(String clientPkg, String params) {
        String appId;
        try {
            appId = new JSONObject(params).getString("appId");
        } catch (JSONException e) {
            throw new IllegalArgumentException(params, e);
        }
        // Attached but not started, so the game's lifecycle callbacks don't take it for one of its
        // own activities.
        Activity activity = Robolectric.buildActivity(UnionActivity.class).get();
        ApkAccountManager.getInstance().login(activity, appId, clientPkg, new LoginCallback() {
            @Override
            public void onStartLogin() {
            }

            @Override
            public void onToVivoAccount() {
            }

            @Override
            public void onLoginSuccess(String openId, String token) {
                send(10002, "{\"result\":0,\"openid\":\"" + openId + "\",\"authtoken\":\"" + token + "\"}");
            }

            @Override
            public void onTokenInvalid(boolean lowVersion) {
                send(10002, "{\"result\":2}");
            }

            @Override
            public void onLoginFailed(int code) {
                send(10002, "{\"result\":" + code + "}");
            }
        });
    }
}
