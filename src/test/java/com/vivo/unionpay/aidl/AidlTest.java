/*
 * Sends each call of the payment app's command interfaces and the account app's interfaces through
 * a generated Proxy, a Parcel and the Stub, as a call between processes would go. remote hides a
 * Stub behind a plain Binder whose onTransact forwards to the Stub's transact, so asInterface
 * finds no local interface and builds a Proxy. Each Stub implementation appends a line to calls,
 * and each test compares the whole list, so arguments, their order, null values and binder
 * identity must all survive marshalling.
 */
package com.vivo.unionpay.aidl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.evmerel.account.aidl.ConnectServiceAIDL;
import com.evmerel.account.aidl.IAccountCallBack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Each call through a Proxy, a Parcel and the Stub, as between two processes.
 */
@RunWith(RobolectricTestRunner.class)
public class AidlTest {

    /**
     * A plain list is enough: each transact here runs on the caller's thread and returns after the
     * Stub has run.
     */
    private final List<String> calls = new ArrayList<String>();

    /** A binder in front of a Stub that, like one of another process, has no local interface. */
    private static IBinder remote(Binder stub) {
        // The wrapper never attaches an interface, so queryLocalInterface returns null and
        // asInterface must take the Proxy path.
        return new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // Forwards the raw code and parcels unchanged, so the Stub decodes exactly what
                // the Proxy wrote.
                return stub.transact(code, data, reply, flags);
            }
        };
    }

    @Test
    public void commandServiceAndClientCallback() throws Exception {
        IClientCallback.Stub callback = new IClientCallback.Stub() {
            @Override
            public void doCommandCallback(int status, String msg) {
                calls.add("callback " + status + " " + msg);
            }
        };
        // A bare Binder used only as a token; within one process a binder read back from a parcel
        // is the same object, so == checks it arrived intact.
        Binder death = new Binder();
        ICommandService service = ICommandService.Stub.asInterface(remote(new ICommandService.Stub() {
            @Override
            public void doCommand(int cmd, String packageName, String token, int cmdId) {
                calls.add("command " + cmd + " " + packageName + " " + token + " " + cmdId);
            }

            @Override
            public void registerClient(IClientCallback client, String packageName, int cmd) {
                // true here means the callback binder came back as the very Stub passed in.
                calls.add("client " + (client == callback) + " " + packageName + " " + cmd);
            }

            @Override
            public void registerProcessDeath(IBinder binder, String packageName) {
                calls.add("death " + (binder == death) + " " + packageName);
            }
        }));
        // Proves the calls below go through the Proxy and a Parcel, not straight to the Stub.
        assertFalse(service instanceof ICommandService.Stub);
        service.doCommand(20002, "com.example.game", "{\"appId\":\"a\"}", 80);
        service.registerClient(callback, "com.example.game", 80);
        // A null client is written as a null binder and arrives as null, giving "client false".
        service.registerClient(null, "com.example.game", 81);
        service.registerProcessDeath(death, "com.example.game");
        // The callback interface is sent through its own Proxy too.
        IClientCallback.Stub.asInterface(remote(callback)).doCommandCallback(10001, "{\"result\":0}");
        assertEquals(Arrays.asList("command 20002 com.example.game {\"appId\":\"a\"} 80",
                "client true com.example.game 80", "client false com.example.game 81",
                "death true com.example.game", "callback 10001 {\"result\":0}"), calls);
    }

    @Test
    public void accountServiceAndAccountCallback() throws Exception {
        IAccountCallBack.Stub callBack = new IAccountCallBack.Stub() {
            @Override
            public void onAccountInfoResult(String name, String openId, String vivoToken, boolean needAuthToken) {
                calls.add("info " + name + " " + openId + " " + vivoToken + " " + needAuthToken);
            }

            @Override
            public void onAccountVerifyResult(int stat, String verifyFailedMsg, String fromContext) {
                calls.add("verify " + stat + " " + verifyFailedMsg + " " + fromContext);
            }

            @Override
            public void onAccountsChange(int logoutCode, String from, String fromContext) {
                calls.add("change " + logoutCode + " " + from + " " + fromContext);
            }
        };
        ConnectServiceAIDL service = ConnectServiceAIDL.Stub.asInterface(remote(new ConnectServiceAIDL.Stub() {
            @Override
            public void updateIntent(Intent intent) {
                // A null intent must arrive as null; otherwise its action and the signKey extra
                // must both come through.
                calls.add("intent " + (intent == null ? null : intent.getAction() + " " + intent.getStringExtra("signKey")));
            }

            @Override
            public void registerCallBack(String pkgName, String signKey, IAccountCallBack client) {
                calls.add("register " + pkgName + " " + signKey + " " + (client == callBack));
            }
        }));
        service.updateIntent(new Intent("com.evmerel.account.aidlService").putExtra("signKey", "k"));
        // Checks the Proxy writes a null Intent in a way the Stub reads back as null.
        service.updateIntent(null);
        service.registerCallBack("com.example.game", "k", callBack);
        // Account callbacks also go through a Proxy, so the boolean and int arguments are
        // marshalled as well.
        IAccountCallBack client = IAccountCallBack.Stub.asInterface(remote(callBack));
        client.onAccountInfoResult("alice", "o1", "t1", true);
        client.onAccountVerifyResult(1, "failed", "ctx");
        client.onAccountsChange(2, "logout", "ctx");
        assertEquals(Arrays.asList("intent com.evmerel.account.aidlService k", "intent null",
                "register com.example.game k true", "info alice o1 t1 true", "verify 1 failed ctx",
                "change 2 logout ctx"), calls);
    }
}
