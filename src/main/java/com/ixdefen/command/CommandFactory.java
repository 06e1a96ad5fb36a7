package com.ixdefen.command;

import com.ixdefen.bluetooth.YehudaBLEManager;

public class CommandFactory {

    /**
     * A command that sends message through manager and is accepted by a reply starting with
     * acceptPrefix.
     */
    public static Command CreateCommand(YehudaBLEManager manager, String message, String acceptPrefix) {
        return new Command(manager, message, acceptPrefix);
    }
}
