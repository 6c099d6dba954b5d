/*
 * Drives both sign-in managers against a running account server and an installed account app, and
 * records each LoginCallback step as a string tagged with its client, so a test can compare the
 * whole sequence at once. setUp clears every singleton through Harness.reset, installs the account
 * app at version 30, adds the user alice and builds an activity; tearDown stops the server.
 * ApkAccountManager serves several client packages through one manager, and SdkAccountManager
 * serves the one game. The tests check the order of events, which openid and token each client
 * gets, and the failure codes when the account app is old or the server is down.
 */
package com.vivo.unionpay.account;

import static com.vivo.unionpay.Harness.app;
import static com.vivo.unionpay.Harness.idle;
import static com.vivo.unionpay.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.os.Bundle;

import com.evmerel.account.AccountServer;
import com.evmerel.account.AccountService;
import com.vivo.unionpay.Harness;
import com.vivo.unionpay.account.apk.ApkAccountManager;
import com.vivo.unionpay.account.base.callback.LoginCallback;
import com.vivo.unionpay.account.sdk.SdkAccountManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Sign-in for a client game: ApkAccountManager on the payment app's side, SdkAccountManager on the
 * game's, both through the account app and the account server.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountManagersTest {

    private AccountServer server;
    private AccountService accountApp;
    private AccountServer.User user;
    private Activity activity;
    /**
     * A copy-on-write list, so the waitFor loops can read it while callbacks add to it, whichever
     * thread they run on.
     */
    private final List<String> events = new CopyOnWriteArrayList<String>();

    @Before
    public void setUp() throws Exception {
        server = new AccountServer();
        // Must run before any getInstance below: it nulls the singleton fields and writes this
        // server's address into the app's metadata, where the account client reads it.
        Harness.reset(server);
        // Version 30 is what getAccountVersion reports later; the token-invalid test reinstalls at
        // 20 to turn lowVersion on.
        accountApp = AccountService.install(app(), 30, "3.0");
        user = server.addUser("alice", "pw");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Records each step of one login, tagged with the client it is for. */
    private LoginCallback callback(String client) {
        // The client tag lets logins for different packages that interleave still be told apart in
        // one list.
        return new LoginCallback() {
            @Override
            public void onStartLogin() {
                events.add(client + " start");
            }

            @Override
            public void onToVivoAccount() {
                events.add(client + " to account");
            }

            @Override
            public void onLoginSuccess(String openId, String token) {
                events.add(client + " success " + openId + " " + token);
            }

            @Override
            public void onTokenInvalid(boolean lowVersion) {
                events.add(client + " invalid " + lowVersion);
            }

            @Override
            public void onLoginFailed(int code) {
                events.add(client + " failed " + code);
            }
        };
    }

    private String success(String client, String appId) {
        // The openid and token are per appId on the server user, not the user's own openid and
        // token, which getOpenId and getToken return.
        return client + " success " + user.partnerOpenid(appId) + " " + user.openToken(appId);
    }

    private Bundle nextLoginRequest() {
        // Each addAccount call leaves its options with the shadow AccountManager; this returns the
        // next one, or null when none is pending, which the cancel test relies on.
        return shadowOf(AccountManager.get(app())).getNextAddAccountOptions();
    }

    @Test
    public void apkLoginWhileSignedInAnswersOnceAndKeepsTheClientsAccount() throws Exception {
        // Robolectric tells account listeners at once, where a device posts it: the payment app
        // starts its account manager before the player signs in.
        ApkAccountManager apk = ApkAccountManager.getInstance();
        apk.init(app());
        accountApp.signIn(user);
        // Two logins for the same package, the first without an activity; the assertion below
        // expects one success for both.
        apk.login(null, "app1", "com.game.one", callback("one"));
        apk.login(activity, "app1", "com.game.one", callback("one"));
        waitFor(() -> !events.isEmpty());
        // Extra looper time after the first event, so a second callback, had one been posted,
        // would be in the list before the single-entry check.
        idle();
        assertEquals(Arrays.asList(success("one", "app1")), events);
        assertEquals(user.partnerOpenid("app1"), apk.getAccountInfo("com.game.one").getPartnerOpenid());
        // Account info is kept per client package, so a package that never logged in has none.
        assertNull(apk.getAccountInfo("com.game.two"));
        assertEquals(user.openid, apk.getOpenId());
        assertEquals(user.vivotoken, apk.getToken());
    }

    @Test
    public void apkLoginWhileSignedOutWaitsForTheSignInOfEveryClient() throws Exception {
        ApkAccountManager apk = ApkAccountManager.getInstance();
        apk.init(app());
        assertFalse(apk.isVivoLogin());
        apk.login(activity, "app1", "com.game.one", callback("one"));
        apk.login(activity, "app1", "com.game.two", callback("two"));
        apk.login(activity, "app1", "com.game.three", callback("three"));
        apk.onLoginCancel("com.game.three");
        // The pending sign-in request is tagged with the first client's package and asks for jump
        // page "2".
        Bundle request = nextLoginRequest();
        assertEquals("VivoUnionApk_Game_com.game.one", request.getString("fromDetail"));
        assertEquals("2", request.getString("loginJumpPage"));

        accountApp.signIn(user);
        // Three "to account" events then two successes: the cancelled third client gets no
        // success. The successes are compared as a set, so the test does not depend on their
        // order.
        waitFor(() -> events.size() == 5);
        idle();
        assertEquals(Arrays.asList("one to account", "two to account", "three to account"), events.subList(0, 3));
        assertEquals(new HashSet<String>(Arrays.asList(success("one", "app1"), success("two", "app1"))),
                new HashSet<String>(events.subList(3, 5)));
        assertTrue(apk.isVivoLogin());

        // isVivoLogin turns false without any wait after sign-out.
        accountApp.signOut();
        assertFalse(apk.isVivoLogin());
    }

    @Test
    public void apkTokenInvalidTellsTheVersionAndOtherFailuresEndTheLogin() throws Exception {
        ApkAccountManager apk = ApkAccountManager.getInstance();
        apk.init(app());
        // bob is built directly rather than through addUser, so the server does not know him and
        // rejects his token.
        accountApp.signIn(new AccountServer.User("bob", "pw"));
        apk.login(activity, "app1", "com.game.one", callback("one"));
        waitFor(() -> events.size() == 1);
        // The same rejected token, now with the account app at version 20, reports lowVersion
        // true.
        AccountService.install(app(), 20, "2.0");
        apk.login(activity, "app1", "com.game.two", callback("two"));
        waitFor(() -> events.size() == 2);
        server.stop();
        // With the server stopped the APK manager fails with code 4; the SDK manager reports 102
        // for the same case below.
        apk.login(activity, "app1", "com.game.three", callback("three"));
        waitFor(() -> events.size() == 3);
        assertEquals(Arrays.asList("one invalid false", "two invalid true", "three failed 4"), events);
    }

    @Test
    public void sdkLoginSignsInThroughTheAccountApp() throws Exception {
        SdkAccountManager sdk = SdkAccountManager.getInstance();
        sdk.init(activity, "app1");
        sdk.login(activity, callback("game"));
        assertEquals("VivoUnionSdk_Game_com.example.game", nextLoginRequest().getString("fromDetail"));
        accountApp.signIn(user);
        waitFor(() -> events.size() == 2);
        assertEquals(Arrays.asList("game start", success("game", "app1")), events);
        assertEquals(user.partnerOpenid("app1"), sdk.getUid());
        assertTrue(sdk.isLogin());
        assertTrue(sdk.isVivoLogin());
        // The version comes from the account app installed in setUp.
        assertEquals(30, sdk.getAccountVersion());

        // Already signed in, a second login answers at once with a success and no start event,
        // making three events in all.
        sdk.login(activity, callback("again"));
        waitFor(() -> events.size() == 3);
        assertEquals(success("again", "app1"), events.get(2));
    }

    @Test
    public void sdkTokenInvalidFailureAndCancel() throws Exception {
        SdkAccountManager sdk = SdkAccountManager.getInstance();
        sdk.init(activity, "app1");
        assertFalse(sdk.isLogin());
        // Before any login the uid is an empty string, not null.
        assertEquals("", sdk.getUid());
        accountApp.signIn(new AccountServer.User("bob", "pw"));
        sdk.login(activity, callback("invalid"));
        waitFor(() -> events.size() == 1);
        server.stop();
        sdk.login(activity, callback("down"));
        waitFor(() -> events.size() == 2);
        assertEquals(Arrays.asList("invalid invalid false", "down failed 102"), events);

        // onApkLogin sets the uid and login state directly, without asking the server.
        sdk.onApkLogin("p1", "t1");
        assertEquals("p1", sdk.getUid());
        assertTrue(sdk.isLogin());

        accountApp.signOut();
        sdk.login(activity, callback("cancelled"));
        // Consumes the request this login made, so the check below only sees requests made after
        // it.
        nextLoginRequest();
        sdk.onLoginCancel();
        sdk.toVivoAccount(activity);
        // After the cancel, toVivoAccount makes no new sign-in request, and the cancelled login
        // adds just one event in all.
        assertNull(nextLoginRequest());
        assertEquals(3, events.size());
    }
}
