package com.vivo.unionpay.sdk.command;

/**
 * Tells the payment app that the game's SDK has started.
 */
public class SdkInitCommand extends Command {

    public static final int COMMAND_KEY = 20001;

    public SdkInitCommand() {
        super(COMMAND_KEY);
    }
}
