package com.ixdefen.command;

import android.bluetooth.BluetoothDevice;

import com.ixdefen.bluetooth.YehudaBLEManager;
import com.ixdefen.common.ISuccessFailCallback;

/**
 * One frame sent to the box. execute() connects the manager first when it is not connected, then
 * sends; onDone reports success once a reply starting with acceptPrefix arrives, or the failure.
 */
public class Command {
    private final YehudaBLEManager manager;
    private final String message;
    private final String acceptPrefix;
    private ISuccessFailCallback<Boolean> onDone;
    private String reply;

    Command(YehudaBLEManager manager, String message, String acceptPrefix) {
        this.manager = manager;
        this.message = message;
        this.acceptPrefix = acceptPrefix;
    }

    public void setOnDone(ISuccessFailCallback<Boolean> onDone) {
        this.onDone = onDone;
    }

    /**
     * The accepted reply, set before onDone reports success.
     */
    public String getReply() {
        return reply;
    }

    public void execute() {
        if (manager.isConnected()) {
            send();
            return;
        }
        manager.connect(manager.getDevice())
                .retry(3, 100)
                .useAutoConnect(false)
                .done(device -> send())
                .fail((device, status) -> onDone.onFail("Device connection error."))
                .enqueue();
    }

    private void send() {
        manager.setAcceptPrefix(acceptPrefix);
        // The manager reports the write's success before the reply itself, so the reply is read here.
        manager.setOnReplyReceivedCallback(response -> {
            manager.setOnReplyReceivedCallback(null);
            reply = response;
            onDone.onSuccess(true);
        });
        manager.sendMessage(message, new ISuccessFailCallback<BluetoothDevice>() {
            @Override
            public void onSuccess(BluetoothDevice device) {
            }

            @Override
            public void onFail(String error) {
                manager.setOnReplyReceivedCallback(null);
                onDone.onFail(error);
            }
        });
    }
}
