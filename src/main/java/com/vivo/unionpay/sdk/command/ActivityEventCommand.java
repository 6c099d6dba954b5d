package com.vivo.unionpay.sdk.command;

/**
 * A lifecycle event of one of the game's activities: "1" created, "2" resumed, "3" paused,
 * "4" destroyed.
 */
public class ActivityEventCommand extends Command {

    public static final int COMMAND_KEY = 20003;

    public ActivityEventCommand() {
        super(COMMAND_KEY);
    }

    public void setEvent(String event) {
        params.put("event", event);
    }
}
