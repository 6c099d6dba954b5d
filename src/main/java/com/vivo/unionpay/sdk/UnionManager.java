/*
 * Main entry point for the host app: a singleton whose initSdk must run on the main thread before
 * login, pay, configure or setOption, since those use the dispatcher and context it sets up. Login
 * and pay first go to SdkDispatcher, and only when it returns true is a command sent through
 * CommandClient. It also reports host activity lifecycle events to the service, tracks the resumed
 * activity, and re-runs CommandClient init when the payment app package is installed again.
 * Results come back through onPayResult and onAccountLogin, which forward to the callbacks stored
 * by the last login or pay call.
 */
package com.vivo.unionpay.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.vivo.unionpay.account.sdk.SdkAccountManager;
import com.vivo.unionpay.sdk.page.PageOpener;
import com.vivo.unionpay.sdk.command.ActivityEventCommand;
import com.vivo.unionpay.sdk.command.LocalCommand;
import com.vivo.unionpay.sdk.command.LoginCommand;
import com.vivo.unionpay.sdk.open.VivoAccountCallback;
import com.vivo.unionpay.sdk.open.VivoPayCallback;
import com.vivo.unionpay.sdk.open.VivoPayInfo;
import com.vivo.unionpay.sdk.track.TrackUtils;
import com.vivo.unionpay.utils.AppUtils;
import com.vivo.unionpay.utils.Logger;

import java.util.Map;

public class UnionManager {

    private static UnionManager instance;
    private Context context;

    /**
     * Set only by initSdk; login treats an empty value as not initialized and returns early.
     */
    private String appId;
    /**
     * Becomes true once any pay call carries a non-empty partner openid and is never set back to
     * false in this class.
     */
    private boolean partnerOpenidSet = false;
    /**
     * Bound to the main looper at construction, so everything posted here runs on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Last resumed activity; null before any resume and cleared when that same activity is
     * destroyed.
     */
    private Activity currentActivity = null;
    private ResumeListener resumeListener;//监听onResumeListener
    private VivoPayCallback payCallback;//监听pay的结果callback
    private VivoAccountCallback accountCallback;//监听登陆的结果callback
    /**
     * Null until initSdk creates it; configure, setOption, login, pay and the package receiver all
     * use it.
     */
    private SdkDispatcher dispatcher;


    public interface ResumeListener {
        void onResume(Activity activity);
    }

    private UnionManager() {
    }

    public static synchronized UnionManager getInstance() {
        if (instance == null) {
            instance = new UnionManager();
        }
        return instance;
    }

    /**
     * 全局初始化SDK。SDK其它API调用前必须先调用此方法
     * @param context Activity/Application
     * @param appId  SDK申请分配的AppId
     */
    public void initSdk(Context context, String appId) {
        // Checks run in order: null context throws, a call off the main thread throws, a process
        // whose name differs from the package name returns silently and leaves the SDK
        // uninitialized there, and only then does an empty appId throw.
        if (context == null) {
            throw new IllegalArgumentException("initSdk，context is null");
        }
        if (Looper.myLooper() != context.getMainLooper()) {
            throw new IllegalArgumentException("initSdk must in main thread!");
        }
        if(!context.getPackageName().equals(AppUtils.getProcessName(context))) {
            Logger.d("UnionManager","initSdk, currentProcessName = " +AppUtils.getProcessName(context));
            return;
        }
        if (TextUtils.isEmpty(appId)) {
            throw new IllegalArgumentException("appId must not be null!");
        }
        this.appId = appId;
        this.context = context.getApplicationContext();
        // CommandClient.init binds 100 ms later, so the lifecycle events sent by the callbacks
        // registered below can find no service yet and go through the store-and-rebind path.
        CommandClient.getInstance().init(this.context);
        dispatcher = new SdkDispatcher(this.context);
        registerPackageReceiver();
        registerLifecycleCallbacks((Application) this.context);
        // Receives the original context argument, not the application context stored above.
        SdkAccountManager.getInstance().init(context, appId);
        TrackUtils.reportNormal(context, "00007|036");
    }

    /**
     * 用户登录接口
     * @param activity
     * @param callback
     */
    public void login(Activity activity, VivoAccountCallback callback) {
        // Invalid arguments are only logged and the callback is never called; the callback is
        // stored before the dispatcher runs, so any later onAccountLogin goes to it whatever
        // tryLoginFromApk returns.
        if (activity == null || TextUtils.isEmpty(appId) || callback == null) {
            Logger.e("UnionManager", "login params is invalid, please checkout your params");
            return;
        }
        this.accountCallback = callback;
        TrackUtils.reportNormal(context, "00003|036");
        if(dispatcher.tryLoginFromApk(activity, appId,callback)){
            Logger.i("UnionManager","login from apk");
            sendLoginCommand(activity);
        }
    }

    public void showPage(final Activity activity){
        // Posting puts the page opening on the main thread even when showPage is called from
        // another thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                new PageOpener(activity).open();
            }
        });
    }


    private void sendLoginCommand(Activity activity) {
        LoginCommand loginCommand = new LoginCommand();
        loginCommand.setAppId(appId);
        CommandClient.getInstance().sendCommandToServer(activity.getPackageName(), loginCommand);
    }


    /**
     *
     * @param activity 当前的Activity
     * @param vivoPayInfo vivo支付SDK的支付信息类,里面包含了支付相关的订单信息
     * @param payCallback 支付结果的callback
     * @param payType 支付的类型
     */
    public void pay(final Activity activity, final VivoPayInfo vivoPayInfo, final VivoPayCallback payCallback, final int payType) {
        // Invalid arguments are only logged; payCallback then is not replaced, so a later
        // onPayResult still goes to the previous one.
        if (activity == null || vivoPayInfo == null || payCallback == null) {
            Logger.e("UnionManager", "pay params is invalid, please check your params");
            return;
        }
        if (handler == null) {
            handler = new Handler(activity.getMainLooper());
        }
        this.payCallback = payCallback;
        // A pay call with an empty openid leaves an earlier true value unchanged.
        if(!TextUtils.isEmpty(vivoPayInfo.getPartnerOpenid())){
            partnerOpenidSet = true;
        }
        // The command is built only when the dispatcher returns true. For payType 1,
        // payType=paySmsFront is added to the params and command type 1 is used, and any other
        // payType uses type 2 with the plain params. The command goes through sendCommandToServer,
        // so it runs locally once the service is connected, or after reconnection if it was
        // stored.
        if (dispatcher.tryPay(activity, vivoPayInfo, payCallback, payType)) {
            this.payCallback = payCallback;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    LocalCommand payCommand;
                    if (payType == 1) {
                        Map<String, String> params = vivoPayInfo.toMapParams();
                        params.put("payType", "paySmsFront");
                        payCommand = new LocalCommand(activity, 1, params);
                    } else {
                        payCommand = new LocalCommand(activity, 2, vivoPayInfo.toMapParams());
                    }
                    CommandClient.getInstance().sendCommandToServer(activity.getPackageName(), payCommand);
                }
            });
        }
    }

    /**
     * application级别的生命周期监听
     * @param application
     */
    private void registerLifecycleCallbacks(Application application) {
        // Created sends event 1, resumed 2, paused 3 and destroyed 4, each with the host package
        // name; started, stopped and save-state send nothing.
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                ActivityEventCommand createdEventCommand = new ActivityEventCommand();
                createdEventCommand.setEvent("1");
                CommandClient.getInstance().sendCommandToServer(context.getPackageName(), createdEventCommand);
            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityResumed(Activity activity) {
                // The listener runs before currentActivity is updated, so getCurrentActivity
                // inside it still returns the previously resumed activity.
                if (resumeListener != null) {
                    resumeListener.onResume(activity);
                }
                currentActivity = activity;
                ActivityEventCommand resumedEventCommand = new ActivityEventCommand();
                resumedEventCommand.setEvent("2");
                CommandClient.getInstance().sendCommandToServer(context.getPackageName(), resumedEventCommand);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                ActivityEventCommand pausedEventCommand = new ActivityEventCommand();
                pausedEventCommand.setEvent("3");
                CommandClient.getInstance().sendCommandToServer(context.getPackageName(), pausedEventCommand);
            }

            @Override
            public void onActivityStopped(Activity activity) {

            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Comparing identity means destroying an activity other than the tracked one
                // leaves currentActivity unchanged.
                if (currentActivity == activity) {
                    currentActivity = null;
                }
                ActivityEventCommand destroyedEventCommand = new ActivityEventCommand();
                destroyedEventCommand.setEvent("4");
                CommandClient.getInstance().sendCommandToServer(context.getPackageName(), destroyedEventCommand);
            }
        });
    }

    /**
     * 将两个配置项交给分发器
     *
     * @param userPayChannel
     * @param needCompleteCallbackForDN
     */
    public void configure(boolean userPayChannel, boolean needCompleteCallbackForDN) {
        dispatcher.configure(userPayChannel, needCompleteCallbackForDN);
    }

    public void setResumeListener(ResumeListener resumeListener) {
        this.resumeListener = resumeListener;
    }

    public void clearResumeListener() {
        resumeListener = null;
    }

    /**
     * Forwards to the callback stored by the last accepted pay call; with none stored the result
     * is dropped, and the callback is kept for later results.
     */
    public void onPayResult(int result) {
        if (payCallback != null) {
            payCallback.onVivoPayResult(result);
        }
    }

    /**
     * The login result is reported to tracking even when no callback is stored.
     */
    public void onAccountLogin(int result, String openid, String authToken) {
        if (accountCallback != null) {
            accountCallback.onVivoAccountLogin(result, openid, authToken);
        }
        TrackUtils.reportLoginResult(context, "00004|036", result);
    }


    // 监听支付应用的安装与卸载
    private BroadcastReceiver packageReceiver = new BroadcastReceiver() {
        // The filter matches every package, so only events whose package URI names the payment app
        // get past the check. An install cancels any queued reinit and posts a new one 100 ms
        // ahead, so quick repeated installs lead to one reinit; a removal is passed to the
        // dispatcher.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Uri data = intent.getData();
            String pkgName = data != null ? data.getSchemeSpecificPart() : null;
            Logger.i("UnionManager", "onReceive, action = " + action + ", pkgName = " + pkgName);
            if (!"com.vivo.unionpay".equals(pkgName)) {
                return;
            }

            if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                handler.removeCallbacks(reinitRunnable);
                handler.postDelayed(reinitRunnable, 100);
            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                dispatcher.onPackageRemoved();
            }
        }
    };

    private Runnable reinitRunnable = new Runnable() {
        @Override
        public void run() {
            // Re-runs the whole CommandClient init, which starts the app's activity and rebinds
            // after another 100 ms.
            CommandClient.getInstance().init(context);
        }
    };

    private void registerPackageReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addDataScheme("package");
        // Registered on the application context, so it lasts as long as that context.
        this.context.registerReceiver(packageReceiver, filter);
    }

    /**
     * Null before any activity has resumed or after the tracked activity is destroyed.
     */
    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public boolean isPartnerOpenidSet(){
        return partnerOpenidSet;
    }

    public void setOption(int key,boolean value){
    	// Needs initSdk first, since the dispatcher is created there.
    	this.dispatcher.setOption(key, value);
    }
}
