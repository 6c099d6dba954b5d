package com.vivo.unionpay.sdk.command;

/**
 * Asks the payment app to sign the player in to the game with this appId. It answers with command
 * 10002.
 */
public class LoginCommand extends Command {

    public static final int COMMAND_KEY = 20002;

    public LoginCommand() {
        super(COMMAND_KEY);
    }

    public void setAppId(String appId) {
        params.put("appId", appId);
    }
}
