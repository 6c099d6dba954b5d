package com.vivo.unionpay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.evmerel.account.AccountServer;
import com.evmerel.account.base.BBKAccountManager;
import com.evmerel.account.base.DomainHelper;
import com.vivo.unionpay.account.apk.ApkAccountManager;
import com.vivo.unionpay.account.sdk.SdkAccountManager;
import com.vivo.unionpay.aidl.CommandService;
import com.vivo.unionpay.sdk.CommandClient;
import com.vivo.unionpay.sdk.UnionManager;
import com.vivo.unionpay.sdk.open.VivoAccountCallback;
import com.vivo.unionpay.sdk.open.VivoPayCallback;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: fresh singletons, the account client pointed at the server stand-in, and
 * waiting for the background threads and the main looper.
 */
public final class Harness {

    /** What the game's callbacks received, one line each. */
    public final List<String> results = new CopyOnWriteArrayList<String>();
    public final VivoAccountCallback accountCallback = (result, openid, token) -> results.add("login " + result + " " + openid + " " + token);
    public final VivoPayCallback payCallback = result -> results.add("pay " + result);

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Forgets every singleton of the SDK and the account client, and points the account client at
     * the server.
     */
    public static void reset(AccountServer server) throws Exception {
        setStatic(UnionManager.class, "instance");
        setStatic(CommandClient.class, "instance");
        setStatic(SdkAccountManager.class, "sManagerInstance");
        setStatic(ApkAccountManager.class, "sManagerInstance");
        setStatic(BBKAccountManager.class, "instance");
        setStatic(DomainHelper.class, "instance");
        Bundle metaData = new Bundle();
        metaData.putString(DomainHelper.SERVER_META_DATA, server.address());
        shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName())
                .applicationInfo.metaData = metaData;
    }

    private static void setStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }

    /** Runs the main looper, its clock going on, until done holds. */
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** The payment app installed and the SDK started and bound to it, for the game's activity. */
    public CommandService startWithPaymentApp(Activity activity) throws Exception {
        CommandService paymentApp = CommandService.install(app());
        UnionManager.getInstance().initSdk(activity, "app1");
        waitFor(() -> paymentApp.registeredPkg != null);
        return paymentApp;
    }
}
