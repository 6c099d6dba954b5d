/*
 * Starts the SDK in onCreate, then signIn keeps the open id from a login result of 0, and buyGems
 * builds an order that carries that open id and hands it to the SDK's pay. Each callback line is
 * printed and added to results, which a caller can poll.
 */
package com.example.game;

import android.app.Activity;
import android.os.Bundle;

import com.vivo.unionpay.sdk.UnionManager;
import com.vivo.unionpay.sdk.open.VivoPayInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An example game: it starts the SDK when it is created, signs the player in, then sells gems.
 */
public class ExampleGameActivity extends Activity {

    public static final String APP_ID = "example-app-id";

    /** What the SDK's callbacks received, one line each. */
    public final List<String> results = new CopyOnWriteArrayList<String>();
    /**
     * Null until a login answers 0; buyGems passes whatever it holds, so a purchase before a
     * successful signIn gives VivoPayInfo a null open id.
     */
    private String openid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnionManager.getInstance().initSdk(this, APP_ID);
    }

    public void signIn() {
        UnionManager.getInstance().login(this, (result, openid, authToken) -> {
            if (result == 0) {
                this.openid = openid;
            }
            report("login result " + result + ", openid " + openid + ", token " + authToken);
        });
    }

    public void buyGems(String orderNumber, String amount) {
        VivoPayInfo order = new VivoPayInfo("100 gems", "A pouch of 100 gems", amount, orderNumber, openid);
        UnionManager.getInstance().pay(this, order, result -> report("pay result " + result + " for " + orderNumber), 0);
    }

    private void report(String line) {
        System.out.println(line);
        results.add(line);
    }
}
