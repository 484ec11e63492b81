/*
 * Stand-in for the phone's SMS network: MicroEmulator's Connector opens "sms://" through this
 * class. Each sent text message is printed on standard output with its number; no message leaves
 * this machine.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, MessageConnection {
    private String number;

    public javax.microedition.io.Connection open(String name) throws IOException {
        // name is "sms://" followed by the number
        String address = name.substring(name.indexOf("://") + 3);
        if (address.length() == 0) {
            throw new IOException("No number in " + name);
        }
        this.number = address;
        return this;
    }

    /**
     * Type is ignored: always a text message, where WMA rejects unknown types.
     */
    public Message newMessage(String type) {
        return new Text();
    }

    public void send(Message msg) throws IOException {
        System.out.println("SMS to " + this.number + ": " + ((Text) msg).text);
    }

    public void close() {
    }

    private static class Text implements TextMessage {
        String text;

        public void setPayloadText(String data) {
            this.text = data;
        }
    }
}
