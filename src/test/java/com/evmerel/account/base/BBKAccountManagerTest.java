/*
 * Exercises BBKAccountManager under Robolectric. Each test gets a fresh AccountServer, an account
 * app installed at version 30 and one registered user, then drives the manager and checks the
 * account app's state, the intents the activity started, or the results list. Asynchronous
 * listeners append their JSON, or a hand-built JSON string, to results, and next() waits for and
 * removes the oldest entry, so assertions consume callbacks in arrival order. Some tests reinstall
 * the account app at version 20 to reach the paths the manager takes for older account apps.
 */
package com.evmerel.account.base;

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
import android.content.Intent;
import android.os.Bundle;

import com.evmerel.account.AccountServer;
import com.evmerel.account.AccountService;
import com.vivo.unionpay.Harness;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The account client against the account app and account server stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class BBKAccountManagerTest {

    private AccountServer server;
    private AccountService accountApp;
    private AccountServer.User user;
    private Activity activity;
    private BBKAccountManager bbk;
    /**
     * A thread-safe list, because listener callbacks may add to it while the test thread polls it
     * through waitFor.
     */
    private final List<String> results = new CopyOnWriteArrayList<String>();

    @Before
    public void setUp() throws Exception {
        server = new AccountServer();
        Harness.reset(server);
        // Version code 30 with name "3.0"; getVersion reads back 30, and some tests later
        // reinstall at 20.
        accountApp = AccountService.install(app(), 30, "3.0");
        // The password "pw" set here is the one the password checks below treat as correct.
        user = server.addUser("alice", "pw");
        user.email = "alice@example.com";
        user.phonenum = "13800000000";
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        bbk = BBKAccountManager.getInstance(app());
    }

    @After
    public void tearDown() {
        // Some tests already stopped the server, so stop() must tolerate a second call here.
        server.stop();
    }

    /**
     * Blocks until a listener has added a result, then removes and parses the oldest one, so
     * successive calls match callbacks in order.
     */
    private JSONObject next() throws Exception {
        waitFor(() -> !results.isEmpty());
        return new JSONObject(results.remove(0));
    }

    /**
     * Pops the oldest intent the test activity started that has not yet been read.
     */
    private Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void accountDataComesFromTheSignedInAccount() {
        // Before sign-in, the manager reports no login and null account fields.
        assertFalse(bbk.isLogin());
        assertNull(bbk.getOpenid());
        assertNull(bbk.getUserName());
        // The manager reads the account the account app signs in, so each getter returns the
        // matching field of this user.
        accountApp.signIn(user);
        assertTrue(bbk.isLogin());
        assertEquals(user.openid, bbk.getOpenid());
        assertEquals("alice", bbk.getUserName());
        assertEquals(user.uuid, bbk.getUuid());
        assertEquals(user.sk, bbk.getSk());
        assertEquals(user.authtoken, bbk.getToken());
        assertEquals(user.vivotoken, bbk.getvivoToken());
        assertEquals(user.phonenum, bbk.getPhonenum());
        assertEquals(user.email, bbk.getEmail());
        // getVersion returns the account app's installed version code, 30 from setUp.
        assertEquals(30, bbk.getVersion(app()));
        // Below version 24 the account app's vivotoken is not used.
        AccountService.install(app(), 20, "2.0");
        // At version 20, getvivoToken falls back to the same user's authtoken.
        assertEquals(user.authtoken, bbk.getvivoToken());
    }

    @Test
    public void loginAndAccountPagesOpen() {
        // An empty package name makes accountLogin skip the add-account request, so no options are
        // recorded.
        bbk.accountLogin("", "detail", "2", activity);
        assertNull(shadowOf(AccountManager.get(app())).getNextAddAccountOptions());
        // With a package name, the request bundle carries it as loginpkgName and, since fromDetail
        // was empty, as fromDetail too; fromcontext is the activity's toString().
        bbk.accountLogin("com.example.game", "", "2", activity);
        Bundle request = shadowOf(AccountManager.get(app())).getNextAddAccountOptions();
        assertEquals("com.example.game", request.getString("loginpkgName"));
        assertEquals("com.example.game", request.getString("fromDetail"));
        assertEquals("2", request.getString("loginJumpPage"));
        assertEquals(activity.toString(), request.getString("fromcontext"));
        // The external-app variant keeps the given fromDetail instead of substituting the package
        // name.
        bbk.accountLoginForExternalApp("com.example.game", "detail", "1", activity);
        assertEquals("detail", shadowOf(AccountManager.get(app())).getNextAddAccountOptions().getString("fromDetail"));

        // The page openings below run with a signed-in user.
        accountApp.signIn(user);
        bbk.toVivoAccount(activity);
        assertEquals("com.evmerel.account.ACCOUNT_MAIN_SCREEN", nextStarted().getAction());
        // With findphone true, FindPasswordActivity is started with FLAG_ACTIVITY_NEW_TASK, not
        // for a result.
        bbk.accountFindPwd(5, true, activity);
        Intent findByPhone = nextStarted();
        assertEquals("com.evmerel.account.activity.FindPasswordActivity", findByPhone.getComponent().getClassName());
        assertTrue((findByPhone.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // With findphone false, the page is started for a result with code 5 and findphone false
        // as an extra.
        bbk.accountFindPwd(5, false, activity);
        ShadowActivity.IntentForResult findByEmail = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(5, findByEmail.requestCode);
        assertFalse(findByEmail.intent.getBooleanExtra("findphone", true));
        // accountBindPhone starts BindPhoneActivity for a result with the given code and the tips
        // as the bindTips extra.
        bbk.accountBindPhone(6, "bind it", activity);
        ShadowActivity.IntentForResult bind = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.evmerel.account.activity.BindPhoneActivity", bind.intent.getComponent().getClassName());
        assertEquals("bind it", bind.intent.getCharSequenceExtra("bindTips"));
    }

    @Test
    public void updateListenersHearEachChangeUntilRemoved() {
        // Each notification records how many accounts it carried.
        OnBBKAccountsUpdateListener listener = accounts -> results.add("accounts " + accounts.length);
        bbk.registBBKAccountsUpdateListener(listener);
        accountApp.signIn(user);
        bbk.unRegistBBKAccountsUpdateListener(listener);
        accountApp.signOut();
        // The expected list holds one 0-account and one 1-account notification and nothing from
        // the sign-out, which happens after unregistering.
        assertEquals(Arrays.asList("accounts 0", "accounts 1"), results);
    }

    @Test
    public void openTokenForAnApp() throws Exception {
        bbk.registerOnOpentokenResultListener(results::add);
        // With no signed-in account no callback arrives, which is checked after idle().
        bbk.getAccountInfoForOpentoken(false, null, "app1");
        idle();
        assertTrue(results.isEmpty());
        accountApp.signIn(user);
        // Once signed in, the callback carries app1's partnerOpenid and openToken for this user.
        bbk.getAccountInfoForOpentoken(false, null, "app1");
        JSONObject token = next();
        assertEquals(user.partnerOpenid("app1"), token.getString("partnerOpenid"));
        assertEquals(user.openToken("app1"), token.getString("openToken"));

        accountApp.signOut();
        accountApp.signIn(new AccountServer.User("bob", "pw"));
        // A signed-in user the server never added gets stat 441; with the server stopped, the same
        // call gets stat 13.
        bbk.getAccountInfoForOpentoken(false, null, "app1");
        assertEquals(441, next().getInt("stat"));
        server.stop();
        bbk.getAccountInfoForOpentoken(false, null, "app1");
        assertEquals(13, next().getInt("stat"));
    }

    @Test
    public void remoteAccountInfoThroughTheAccountAppsService() throws Exception {
        bbk.registeonAccountInfoRemouteResultListeners(results::add);
        accountApp.signIn(user);
        // This call binds to the account app's service; the bound intent's extras carry the
        // aidlService name and the caller's package, and the answer is an empty JSON object.
        bbk.getAccountInfoRemote(false, null, bbk.getSignKey());
        assertEquals("{}", next().toString());
        assertEquals("accountinforemote", accountApp.boundIntent.getStringExtra("aidlService"));
        assertEquals("com.example.game", accountApp.boundIntent.getStringExtra("PackageName"));

        // Through the same service, the external-app call returns app1's partnerOpenid and
        // openToken.
        bbk.getAccountInfoForExternalApp(false, null, "app1", bbk.getSignKey());
        JSONObject token = next();
        assertEquals(user.partnerOpenid("app1"), token.getString("partnerOpenid"));
        assertEquals(user.openToken("app1"), token.getString("openToken"));

        // Reinstalled at version 20, the same external-app call answers stat -4 instead.
        AccountService.install(app(), 20, "2.0");
        bbk.getAccountInfoForExternalApp(false, null, "app1", bbk.getSignKey());
        assertEquals(-4, next().getInt("stat"));
    }

    @Test
    public void accountInfoForResultHasTheAskedKeys() throws Exception {
        bbk.registeonAccountInfoResultListeners(results::add);
        accountApp.signIn(user);
        // The trailing arguments name the wanted keys, and the answer holds each of them filled
        // from the signed-in user.
        bbk.getAccountInfoForResult(false, null, "username", "openid", "vivotoken", "email");
        JSONObject info = next();
        assertEquals("alice", info.getString("username"));
        assertEquals(user.openid, info.getString("openid"));
        assertEquals(user.vivotoken, info.getString("vivotoken"));
        assertEquals(user.email, info.getString("email"));
    }

    @Test
    public void passwordChecksAndVerifyPages() throws Exception {
        accountApp.signIn(user);
        // A wrong password answers stat 400 to the plain check; the removal check's answer is
        // consumed without assertions.
        bbk.verifyPasswordInfo("wrong", results::add);
        assertEquals(400, next().getInt("stat"));
        bbk.verifyPasswordInfoForRemoveAccount("wrong", results::add);
        next();
        // A plain check after a failed removal check keeps the account.
        bbk.verifyPasswordInfo("pw", results::add);
        // A correct plain check answers the user's authtoken, and the account stays signed in
        // after idle().
        assertEquals(user.authtoken, next().getString("authtoken"));
        idle();
        assertTrue(bbk.isLogin());
        // A correct removal check signs the account out, but not synchronously, hence waitFor
        // instead of a direct assertion.
        bbk.verifyPasswordInfoForRemoveAccount("pw", results::add);
        next();
        waitFor(() -> !bbk.isLogin());

        accountApp.signIn(user);
        bbk.registeOnPasswordInfoVerifyListener(results::add);
        // This overload starts AccountVerifyActivity with from=tokeninvalid and the tips as
        // verifytips; the result arrives later through the registered verify listener.
        bbk.verifyPasswordInfo(1, "com.example.game", activity, "tips");
        Intent page = nextStarted();
        assertEquals("com.evmerel.account.activity.AccountVerifyActivity", page.getComponent().getClassName());
        assertEquals("tokeninvalid", page.getStringExtra("from"));
        assertEquals("tips", page.getCharSequenceExtra("verifytips"));
        idle();
        // The account app reports a verify result with the activity's toString() as context, and
        // the listener gets stat as the string "0" with that context back.
        accountApp.verify(0, "ok", activity.toString());
        JSONObject verified = next();
        assertEquals("0", verified.getString("stat"));
        assertEquals(activity.toString(), verified.getString("fromcontext"));
        // Every password listener so far heard it.
        results.clear();

        // The seven-argument overload passes verifyType 2 and verifyHint as extras and sets flag
        // 0x40000000; a failure result then reaches the listener with its msg.
        bbk.verifyPasswordInfo(activity, "ctx", 2, true, "tips", "content", "hint");
        page = nextStarted();
        assertEquals(2, page.getIntExtra("verifyType", 0));
        assertEquals("hint", page.getStringExtra("verifyHint"));
        assertTrue((page.getFlags() & 0x40000000) != 0);
        idle();
        accountApp.verify(1, "failed", "ctx");
        assertEquals("failed", next().getString("msg"));
    }

    @Test
    public void retrievedInfoComesFromTheServerThenTheAccount() throws Exception {
        accountApp.signIn(user);
        // The first call asks the server and answers stat 34 with msg "true".
        bbk.getRetrievedInfo(results::add);
        JSONObject info = next();
        assertEquals(34, info.getInt("stat"));
        assertEquals("true", info.getString("msg"));
        // Below version 24, once known, it no longer asks the server.
        server.stop();
        AccountService.install(app(), 20, "2.0");
        bbk.getRetrievedInfo(results::add);
        // The answer is read from results without waiting through next(), so this path must
        // deliver before getRetrievedInfo returns.
        assertEquals(34, new JSONObject(results.remove(0)).getInt("stat"));
    }

    @Test
    public void retrievedInfoOfAMissingUserIsInvalid() throws Exception {
        accountApp.signIn(new AccountServer.User("bob", "pw"));
        // A signed-in user the server does not know gets stat 400 for the retrieved info.
        bbk.getRetrievedInfo(results::add);
        assertEquals(400, next().getInt("stat"));
    }

    @Test
    public void accountPhotoAddressOrError() throws Exception {
        // Each callback is encoded as JSON by hand, so next() can parse photo results and errors
        // alike.
        bbk.registeOnAccountPhotoDataListener(new OnAccountPhotoDataListener() {
            @Override
            public void onPhotoLoad(int stat, String url) {
                results.add("{\"stat\":" + stat + ",\"url\":\"" + url + "\"}");
            }

            @Override
            public void onPhotoError(String msg) {
                results.add("{\"error\":\"" + msg + "\"}");
            }
        });
        accountApp.signIn(user);
        bbk.getAccountPhoto();
        // With no avatar URL on the user, the error callback fires with "no photo".
        assertEquals("no photo", next().getString("error"));
        // The server answers from this same user object, so setting the field changes its next
        // answer.
        user.avatarUrl = "http://127.0.0.1/alice.png";
        bbk.getAccountPhoto();
        assertEquals(user.avatarUrl, next().getString("url"));
    }

    @Test
    public void accountChangesAndAccountDataFromTheAccountApp() throws Exception {
        accountApp.signIn(user);
        bbk.registeOnAccountsChangeListeners(results::add);
        idle();
        // The change reaches the listener with stat as the string "1" and the given message.
        accountApp.accountsChange(1, "logout", "ctx");
        JSONObject change = next();
        assertEquals("1", change.getString("stat"));
        assertEquals("logout", change.getString("msg"));

        // The callback's name, vivo token and needAuthToken flag are recorded; the flag is false
        // for this signed-in user.
        bbk.getAccountData((name, openId, vivoToken, needAuthToken) ->
                results.add("{\"name\":\"" + name + "\",\"token\":\"" + vivoToken + "\",\"auth\":" + needAuthToken + "}"));
        JSONObject data = next();
        assertEquals("alice", data.getString("name"));
        assertEquals(user.vivotoken, data.getString("token"));
        assertFalse(data.getBoolean("auth"));
    }

    @Test
    public void jsonEncloseNestsMapsAndLists() throws Exception {
        HashMap<String, Object> inner = new HashMap<String, Object>();
        inner.put("b", 2);
        ArrayList<Object> list = new ArrayList<Object>(Arrays.asList("x", inner));
        HashMap<String, Object> outer = new HashMap<String, Object>();
        outer.put("a", "1");
        outer.put("list", list);
        // jsonEnclose turns maps into JSONObject and lists into JSONArray recursively, including a
        // map inside a list; a plain string comes back unchanged.
        JSONObject json = (JSONObject) BBKAccountManager.jsonEnclose(outer);
        assertEquals("1", json.getString("a"));
        assertEquals("x", json.getJSONArray("list").getString(0));
        assertEquals(2, json.getJSONArray("list").getJSONObject(1).getInt("b"));
        assertEquals("plain", BBKAccountManager.jsonEnclose("plain"));
    }
}
