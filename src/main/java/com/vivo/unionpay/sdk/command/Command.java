package com.vivo.unionpay.sdk.command;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A command for the payment app: its key and its params, sent as one JSON object.
 */
public abstract class Command {

    private final int commandKey;
    protected final Map<String, String> params;

    protected Command(int commandKey) {
        this(commandKey, new HashMap<String, String>());
    }

    protected Command(int commandKey, Map<String, String> params) {
        this.commandKey = commandKey;
        this.params = params;
    }

    public int getCommandKey() {
        return commandKey;
    }

    public String getCommandParams() {
        return new JSONObject(params).toString();
    }
}
