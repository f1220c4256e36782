/*
 * Stand-in for the SMS billing client, which no package registry serves. It only reads the
 * channel (number) and command from the MIDlet's MIDlet-SMS-Infor property; the message itself
 * goes out through javax.wireless.messaging, which on MicroEmulator opens no connection, so
 * every purchase answers unpaid.
 */
package com.ophyer;

import javax.microedition.midlet.MIDlet;

public class SmsSender {
    private String channel;
    private String command;

    public SmsSender(MIDlet midlet) {
        String info = midlet.getAppProperty("MIDlet-SMS-Infor");
        if (info != null) {
            int comma = info.indexOf(',');
            int next = info.indexOf(',', comma + 1);
            channel = info.substring(0, comma).trim();
            command = info.substring(comma + 1, next < 0 ? info.length() : next).trim();
        }
    }

    public String getChannel() {
        return channel;
    }

    public String getCommand() {
        return command;
    }
}
