package com.minozo.isportlibrary.controller;

import android.content.Context;

import java.util.Map;

/**
 * Sends the W337B's multi-packet messages (a type and its 20-byte packets) over the band
 * connection.
 */
public class Cmd337BController {

    private static Cmd337BController sInstance;
    private final Context context;

    private Cmd337BController(Context context) {
        this.context = context;
    }

    public static synchronized Cmd337BController getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new Cmd337BController(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Hands each message's packets to the band, in order.
     *
     * @param messages the packets of each message, keyed by message type
     */
    public void sendMessage(Map<Integer, byte[][]> messages) {
        BaseController connection = CmdController.getInstance(context);
        for (byte[][] packets : messages.values()) {
            for (byte[] packet : packets) {
                connection.sendCustomeCmd(packet);
            }
        }
    }
}
