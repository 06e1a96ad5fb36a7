/*
 * Holds one TCP connection through which JS sends text commands and reads a one-line reply for
 * each. connectToSocket opens the connection and wraps its streams, and sendCommand and
 * disconnectFromSocket need that call to have succeeded or they report "Not connected".
 * disconnectFromSocket closes and clears every field, so the next connect starts fresh. No method
 * rejects its promise: failures resolve with the exception message, so JS has to tell true or a
 * reply apart from an error string.
 */
package com.ixdefen.Modules.NetworkCommunicator;

import android.util.Log;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.module.annotations.ReactModule;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;

@ReactModule(name = NetworkCommunicatorModule.NAME)
public class NetworkCommunicatorModule extends ReactContextBaseJavaModule {
    public static final String NAME = "NetworkCommunicator";
    /**
     * These four fields are set together by connectToSocket and cleared together by
     * disconnectFromSocket, so a non-null socket means the streams and reader are usable.
     */
    private Socket socket = null;
    private DataOutputStream outputStream = null;
    private DataInputStream inputStream = null;
    private BufferedReader reader = null;

    public NetworkCommunicatorModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @NonNull
    @Override
    public String getName() {
        return NAME;
    }

    @ReactMethod
    public void sendCommand(String command, Promise promise) {
        try {
            if (socket == null) {
                throw new IOException("Not connected");
            }
            // writeUTF sends a two-byte big-endian length and then modified UTF-8, so the command
            // "go" goes out as 0x00 0x03 followed by "$go".
            outputStream.writeUTF("$" + command);
            // Blocks until the peer sends a line ending in \n or \r, or closes the stream, which
            // gives null. Bytes this connection's reader buffers past the line wait for the next call.
            String feedback = reader.readLine();
            Log.e(getName(), String.valueOf(feedback));
            promise.resolve(feedback);
        } catch (IOException e) {
            Log.e(getName(), e.getMessage());
            // An I/O failure still resolves; the message, or null when the exception has none,
            // takes the place of a reply.
            promise.resolve(e.getMessage());
        }
    }

    @ReactMethod
    public void connectToSocket(String ip, int port, Promise promise) {
        try {
            Log.e(getName(), "Connecting to socket: " + ip + ":" + port);
            // The constructor connects at once and blocks the calling thread until it succeeds or
            // fails. A connection still open is closed first.
            if (socket != null) {
                socket.close();
                socket = null;
            }
            socket = new Socket(ip, port);
            outputStream = new DataOutputStream(socket.getOutputStream());
            inputStream = new DataInputStream(socket.getInputStream());
            // Reading lines from this reader shares the input stream's buffer, so read replies
            // only through this reader and not the raw inputStream.
            reader = new BufferedReader(new InputStreamReader(inputStream));
            promise.resolve(true);
        } catch (IOException e) {
            Log.e(getName(), e.getMessage());
            promise.resolve(e.getMessage());
        }
    }

    @ReactMethod
    public void disconnectFromSocket(Promise promise) {
        try {
            if (socket == null) {
                throw new IOException("Not connected");
            }
            // Closing the socket also closes its streams, so the two later closes act on streams
            // that are already closed.
            socket.close();
            outputStream.close();
            inputStream.close();
            socket = null;
            outputStream = null;
            inputStream = null;
            reader = null;
            promise.resolve(true);
        } catch (IOException e) {
            Log.e(getName(), e.getMessage());
            promise.resolve(e.getMessage());
        }
    }

    @ReactMethod
    public void isConnected(Promise promise) {
        if (socket != null) {
            // Socket.isConnected stays true after a successful connect even if the peer hangs up;
            // it becomes false here only once disconnectFromSocket clears the field.
            promise.resolve(socket.isConnected());
        } else {
            promise.resolve(false);
        }
    }
}
