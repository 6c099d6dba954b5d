/*
 * Tests UnionManager, the entry a game calls, with the payment app's command service installed or
 * uninstalled and with the account app and server running. setUp resets the singletons, installs
 * the account app, builds the game's activity and grants the install permissions;
 * Harness.startWithPaymentApp installs the payment app and waits until the game is registered with
 * it. The tests cover the checks initSdk makes, login and pay through the payment app or through
 * the account app or install dialog instead, lifecycle events sent as commands, package
 * broadcasts, messages coming back from the payment app, options that choose the pay channel, and
 * which command sent while unbound is delivered.
 */
package com.vivo.unionpay.sdk;

import static com.vivo.unionpay.Harness.app;
import static com.vivo.unionpay.Harness.idle;
import static com.vivo.unionpay.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;
import android.view.WindowManager;

import com.evmerel.account.AccountServer;
import com.evmerel.account.AccountService;
import com.vivo.unionpay.Harness;
import com.vivo.unionpay.account.apk.ApkAccountManager;
import com.vivo.unionpay.account.sdk.SdkAccountManager;
import com.vivo.unionpay.aidl.CommandService;
import com.vivo.unionpay.sdk.command.ActivityEventCommand;
import com.vivo.unionpay.sdk.command.LocalCommand;
import com.vivo.unionpay.sdk.command.SdkInitCommand;
import com.vivo.unionpay.sdk.install.PermissionChecker;
import com.vivo.unionpay.sdk.open.VivoPayInfo;
import com.vivo.unionpay.sdk.page.PageOpener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class UnionManagerTest {

    private AccountServer server;
    private AccountService accountApp;
    /**
     * Holds the game's callbacks and the results they received.
     */
    private final Harness game = new Harness();
    private Activity activity;
    private UnionManager union;

    @Before
    public void setUp() throws Exception {
        server = new AccountServer();
        Harness.reset(server);
        accountApp = AccountService.install(app(), 30, "3.0");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Taken after Harness.reset, so every test gets a fresh manager.
        union = UnionManager.getInstance();
        // So that the install dialog asks for nothing.
        shadowOf(app()).grantPermissions(PermissionChecker.requiredPermissions);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static ActivityManager.RunningAppProcessInfo process(String name) {
        // Uses this process's pid so the process list decides which process name the SDK sees as
        // its own.
        return new ActivityManager.RunningAppProcessInfo(name, Process.myPid(), null);
    }

    @Test
    public void initSdkChecksThenStartsBindsRegistersAndSendsInit() throws Exception {
        CommandService paymentApp = CommandService.install(app());
        // A null activity is rejected before anything starts.
        assertThrows(IllegalArgumentException.class, () -> union.initSdk(null, "app1"));
        AtomicReference<Throwable> offMain = new AtomicReference<Throwable>();
        // The same valid call made off the main thread must throw IllegalArgumentException too.
        Thread thread = new Thread(() -> {
            try {
                union.initSdk(activity, "app1");
            } catch (Throwable e) {
                offMain.set(e);
            }
        });
        thread.start();
        thread.join();
        assertTrue(offMain.get() instanceof IllegalArgumentException);
        // In another process of the game it does nothing, and does not check the appId.
        ActivityManager am = (ActivityManager) app().getSystemService(Activity.ACTIVITY_SERVICE);
        // A process name with a ":remote" suffix: initSdk returns early, so the empty appId passes
        // and login starts nothing.
        shadowOf(am).setProcesses(Collections.singletonList(process("com.example.game:remote")));
        union.initSdk(activity, "");
        union.login(activity, game.accountCallback);
        assertNull(shadowOf(app()).getNextStartedActivity());
        shadowOf(am).setProcesses(Collections.singletonList(process("com.example.game")));
        // Back in the main process, the empty appId is checked and rejected.
        assertThrows(IllegalArgumentException.class, () -> union.initSdk(activity, ""));

        union.initSdk(activity, "app1");
        // initSdk first starts the payment app's union activity, then binds.
        assertEquals(CommandService.UNION_ACTIVITY, shadowOf(app()).getNextStartedActivity().getComponent());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
        // After 50 ms of looper time the game is not yet registered: the bind finishes in the
        // background, which waitFor then waits out.
        assertNull(paymentApp.registeredPkg);
        waitFor(() -> paymentApp.registeredPkg != null);
        assertEquals("com.example.game", paymentApp.registeredPkg);
        // The only command sent is the init command, with an empty JSON body.
        assertEquals(Arrays.asList(SdkInitCommand.COMMAND_KEY + " {}"), paymentApp.commands);
    }

    @Test
    public void loginThroughThePaymentAppAnswersTheGame() throws Exception {
        CommandService paymentApp = game.startWithPaymentApp(activity);
        AccountServer.User user = server.addUser("alice", "pw");
        accountApp.signIn(user);
        union.login(null, game.accountCallback);
        // One call lacks an activity and the other a callback; after idle the game has no account
        // info, so neither logged in.
        union.login(activity, null);
        idle();
        assertNull(ApkAccountManager.getInstance().getAccountInfo("com.example.game"));

        union.login(activity, game.accountCallback);
        waitFor(() -> !game.results.isEmpty());
        assertEquals(Arrays.asList("login 0 " + user.partnerOpenid("app1") + " " + user.openToken("app1")), game.results);
        assertEquals(user.partnerOpenid("app1"), SdkAccountManager.getInstance().getUid());
        // commands still holds only the init command, so this login sent no command through the
        // binder.
        assertEquals(1, paymentApp.commands.size());
    }

    @Test
    public void loginWithoutThePaymentAppSignsInThroughTheAccountApp() throws Exception {
        // With the payment app gone, login goes to the account app with the SDK's own tag instead.
        CommandService.uninstall(app());
        union.initSdk(activity, "app1");
        union.login(activity, game.accountCallback);
        assertEquals("VivoUnionSdk_Game_com.example.game",
                shadowOf(AccountManager.get(app())).getNextAddAccountOptions().getString("fromDetail"));
        AccountServer.User user = server.addUser("alice", "pw");
        accountApp.signIn(user);
        waitFor(() -> !game.results.isEmpty());
        assertEquals(Arrays.asList("login 0 " + user.partnerOpenid("app1") + " " + user.openToken("app1")), game.results);
    }

    @Test
    public void payThroughThePaymentAppOpensThePayPageWithTheOrder() throws Exception {
        CommandService paymentApp = game.startWithPaymentApp(activity);
        // The fourth argument is 1 here and 0 in the second pay, where payType is then absent from
        // the page URI.
        union.pay(activity, new VivoPayInfo("Gems", "100 gems", "600", "order-1", "p1"), game.payCallback, 1);
        idle();
        ShadowActivity.IntentForResult page = paymentApp.answerPayPage(activity);
        // The first pay page comes back with request code 1 and the second with 2.
        assertEquals(1, page.requestCode);
        assertEquals("com.vivo.unionpay", page.intent.getPackage());
        Uri uri = page.intent.getData();
        assertTrue(uri.toString().startsWith(LocalCommand.PAY_URI + "?"));
        assertEquals("100 gems", uri.getQueryParameter("productDesc"));
        assertEquals("600", uri.getQueryParameter("amount"));
        assertEquals("order-1", uri.getQueryParameter("orderNumber"));
        assertEquals("paySmsFront", uri.getQueryParameter("payType"));
        // Orientation is sent as the configuration's integer value, and fullscreen follows the
        // window flags, false here and true after FLAG_FULLSCREEN is added below.
        assertEquals(String.valueOf(activity.getResources().getConfiguration().orientation), uri.getQueryParameter("orientation"));
        assertEquals("false", uri.getQueryParameter("fullscreen"));
        assertEquals("com.example.game", uri.getQueryParameter("clientPkg"));
        waitFor(() -> game.results.size() == 1);
        // Set after the first pay, whose order carried a partner openid.
        assertTrue(union.isPartnerOpenidSet());

        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        union.pay(activity, new VivoPayInfo("Gems", "", "free", "order-2", null), game.payCallback, 0);
        idle();
        page = paymentApp.answerPayPage(activity);
        assertEquals(2, page.requestCode);
        uri = page.intent.getData();
        assertNull(uri.getQueryParameter("payType"));
        // An empty description is left out of the URI rather than sent empty.
        assertNull(uri.getQueryParameter("productDesc"));
        assertEquals("true", uri.getQueryParameter("fullscreen"));
        waitFor(() -> game.results.size() == 2);
        // The two answered pages give the game results 0 and 1, in that order.
        assertEquals(Arrays.asList("pay 0", "pay 1"), game.results);
    }

    @Test
    public void showPageOpensThePaymentAppsPageOrOffersTheInstall() throws Exception {
        game.startWithPaymentApp(activity);
        // Makes Robolectric throw for any activity intent nothing resolves, so opening the page
        // proves it targets the payment app.
        shadowOf(app()).checkActivities(true);
        union.showPage(activity);
        idle();
        ShadowActivity.IntentForResult page = CommandService.nextPage(activity);
        assertTrue(page.intent.getData().toString().startsWith(PageOpener.PAGE_URI + "?"));
        assertNull(ShadowDialog.getLatestDialog());

        CommandService.uninstall(app());
        union.showPage(activity);
        idle();
        assertNull(CommandService.nextPage(activity));
        // With the payment app uninstalled, showPage opens no page and shows a dialog instead.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void lifecycleEventsReachThePaymentApp() throws Exception {
        CommandService paymentApp = game.startWithPaymentApp(activity);
        paymentApp.commands.clear();
        // A second activity: getCurrentActivity follows it, and is null once it is destroyed even
        // though the first still exists.
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        assertSame(second.get(), union.getCurrentActivity());
        second.pause().stop().destroy();
        assertNull(union.getCurrentActivity());
        String key = ActivityEventCommand.COMMAND_KEY + " {\"event\":\"";
        // The second activity's setup and teardown yield exactly four activity-event commands,
        // events 1 to 4 in order.
        assertEquals(Arrays.asList(key + "1\"}", key + "2\"}", key + "3\"}", key + "4\"}"), paymentApp.commands);
    }

    @Test
    public void packageAddedReinitsOnceAndRemovedStopsUsingThePaymentApp() throws Exception {
        CommandService paymentApp = game.startWithPaymentApp(activity);
        shadowOf(app()).clearNextStartedActivities();
        Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.vivo.unionpay"));
        app().sendBroadcast(added);
        app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.other.app")));
        // The same package added twice, with another package in between; the assertions expect one
        // extra init command and one start of the union activity.
        app().sendBroadcast(added);
        Harness.idle();
        waitFor(() -> paymentApp.commands.size() == 2);
        assertEquals(CommandService.UNION_ACTIVITY, shadowOf(app()).getNextStartedActivity().getComponent());
        // No second start of the union activity follows.
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertEquals(SdkInitCommand.COMMAND_KEY + " {}", paymentApp.commands.get(1));

        // After the removal broadcast, a pay opens no page and shows the install dialog.
        app().sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.vivo.unionpay")));
        idle();
        union.pay(activity, new VivoPayInfo("Gems", null, "600", "order-1", null), game.payCallback, 1);
        idle();
        assertNull(CommandService.nextPage(activity));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void commandsFromThePaymentAppReachTheGame() throws Exception {
        CommandService paymentApp = game.startWithPaymentApp(activity);
        union.pay(activity, new VivoPayInfo("Gems", null, "600", "order-1", null), game.payCallback, 1);
        union.login(activity, game.accountCallback);
        idle();
        paymentApp.send(10001, "{\"result\":2}");
        paymentApp.send(10001, "{}");
        paymentApp.send(10001, "not json");
        paymentApp.send(10002, "{\"result\":0,\"openid\":\"o1\",\"authtoken\":\"t1\"}");
        paymentApp.send(10002, "{\"result\":4}");
        // The results below show how these land: status 10001 with result 2 reaches the pay
        // callback, "{}" and invalid JSON reach no callback, 10002 reaches the login callback
        // twice, and 10004 reaches neither.
        paymentApp.send(10004, "{\"result\":0}");
        idle();
        // The failed login passes empty strings for openid and token, hence two trailing spaces.
        assertEquals(Arrays.asList("pay 2", "login 0 o1 t1", "login 4  "), game.results);
        // The later failed login leaves the uid set by the successful one.
        assertEquals("o1", SdkAccountManager.getInstance().getUid());

        Activity current = Robolectric.buildActivity(Activity.class).setup().get();
        paymentApp.send(10003, null);
        idle();
        // Status 10003 finishes only the newest activity, not the game's first one.
        assertTrue(current.isFinishing());
        assertFalse(activity.isFinishing());

        // After this message a pay shows the dialog rather than opening the payment app's page.
        paymentApp.send(10005, "{\"key\":1,\"value\":false}");
        idle();
        union.pay(activity, new VivoPayInfo("Gems", null, "600", "order-2", null), game.payCallback, 1);
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void configureAndSetOptionChooseThePaymentApp() throws Exception {
        CommandService paymentApp = game.startWithPaymentApp(activity);
        // With this option false a pay does not open the payment app's page and is held.
        union.setOption(SdkDispatcher.OPTION_USER_PAY_CHANNEL, false);
        union.pay(activity, new VivoPayInfo("Gems", null, "600", "order-1", null), game.payCallback, 1);
        idle();
        assertNull(CommandService.nextPage(activity));
        // Not used and no result wanted: the pay keeps waiting.
        union.configure(false, false);
        idle();
        assertTrue(game.results.isEmpty());
        // Turning the option on releases the held pay to the payment app's page, whose answer
        // gives result 0.
        union.setOption(SdkDispatcher.OPTION_USER_PAY_CHANNEL, true);
        idle();
        assertNotNull(paymentApp.answerPayPage(activity));
        idle();
        assertEquals(Arrays.asList("pay 0"), game.results);

        union.setOption(SdkDispatcher.OPTION_USER_PAY_CHANNEL, false);
        union.pay(activity, new VivoPayInfo("Gems", null, "600", "order-2", null), game.payCallback, 1);
        union.setOption(SdkDispatcher.OPTION_NEED_COMPLETE_CALLBACK_FOR_DN, true);
        // With the complete-callback option on, configure(true, true) ends the held pay with
        // result 1 and opens no page.
        union.configure(true, true);
        idle();
        assertEquals(Arrays.asList("pay 0", "pay 1"), game.results);
        assertNull(CommandService.nextPage(activity));

        // Without the payment app the login goes through the account app.
        union.setOption(SdkDispatcher.OPTION_USER_PAY_CHANNEL, false);
        union.setOption(SdkDispatcher.OPTION_NEED_COMPLETE_CALLBACK_FOR_DN, false);
        union.login(activity, game.accountCallback);
        // A login request reached the account app, not the payment app.
        assertNotNull(shadowOf(AccountManager.get(app())).getNextAddAccountOptions());
    }

    @Test
    public void onlyTheLastCommandSentWhileUnboundIsDelivered() throws Exception {
        // Starts unbound: initSdk with no payment app to bind.
        CommandService.uninstall(app());
        union.initSdk(activity, "app1");
        idle();
        ActivityEventCommand first = new ActivityEventCommand();
        first.setEvent("7");
        ActivityEventCommand last = new ActivityEventCommand();
        last.setEvent("8");
        CommandClient.getInstance().sendCommandToServer("com.example.game", first);
        CommandClient.getInstance().sendCommandToServer("com.example.game", last);
        CommandService paymentApp = CommandService.install(app());
        // Event 7 and event 8 are sent while unbound, then event 8 again right after install; the
        // payment app ends up with a single event-8 command and nothing else.
        CommandClient.getInstance().sendCommandToServer("com.example.game", last);
        waitFor(() -> paymentApp.registeredPkg != null);
        assertEquals(Arrays.asList(ActivityEventCommand.COMMAND_KEY + " {\"event\":\"8\"}"), paymentApp.commands);
    }
}
