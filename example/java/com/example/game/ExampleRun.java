package com.example.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Bundle;
import android.os.Looper;

import com.evmerel.account.AccountServer;
import com.evmerel.account.AccountService;
import com.evmerel.account.base.DomainHelper;
import com.vivo.unionpay.aidl.CommandService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * Runs the example game under Robolectric with the stand-ins for the payment app, the account app
 * and the account server; this class does the host's part and the player's. Run it with
 * {@code mvn -q test -Dtest=ExampleRun}.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AccountServer server = new AccountServer();
        // The game's manifest setting that points the account client at its server.
        Bundle metaData = new Bundle();
        metaData.putString(DomainHelper.SERVER_META_DATA, server.address());
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData = metaData;
        AccountService accountApp = AccountService.install(app, 30, "3.0");
        CommandService paymentApp = CommandService.install(app);

        // The player has an account and is signed in to the account app.
        accountApp.signIn(server.addUser("player1", "secret"));
        ExampleGameActivity game = Robolectric.buildActivity(ExampleGameActivity.class).setup().get();
        game.signIn();
        waitFor(game, 1);
        // The pay page opens; the player pays 600 for one order, and the other order's amount is
        // not a price.
        game.buyGems("order-1", "600");
        waitFor(game, 1);
        paymentApp.answerPayPage(game);
        waitFor(game, 2);
        game.buyGems("order-2", "six hundred");
        waitFor(game, 2);
        paymentApp.answerPayPage(game);
        waitFor(game, 3);
        server.stop();
    }

    /** Lets the app's main thread run until the game has that many results. */
    private static void waitFor(ExampleGameActivity game, int results) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (game.results.size() >= results) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the game got no result: " + game.results);
    }
}
