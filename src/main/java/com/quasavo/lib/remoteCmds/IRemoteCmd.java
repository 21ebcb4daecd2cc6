package com.quasavo.lib.remoteCmds;

import org.json.JSONObject;

/**
 * A command that travels between the app and the Quasavo: its message code (a MessageEnum type)
 * and its JSON form, which is what the signaling channel publishes.
 */
public interface IRemoteCmd {
    int getType();

    JSONObject toJSON();
}
