/*
 * The SMS billing stand-in: the handler that MicroEmulator's Connector finds for "sms://". It is
 * a purchase check and it answers unpaid: send throws an IOException, unless a test's own call
 * to setPaid has set it paid. Nothing of the program sets it.
 */
package com.sun.cdc.io.j2me.sms;

import java.io.IOException;

import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import com.sun.cdc.io.ConnectionBaseInterface;

public class Protocol implements ConnectionBaseInterface, MessageConnection {

    private static boolean paid;

    public static void setPaid(boolean value) {
        paid = value;
    }

    public Connection openPrim(String name, int mode, boolean timeouts) {
        return this;
    }

    public Message newMessage(String type) {
        return new TextMessage() {
            public void setAddress(String address) {
            }

            public void setPayloadText(String text) {
            }
        };
    }

    public void send(Message message) throws IOException {
        if (!paid)
            throw new IOException("not paid");
    }

    public void close() {
    }
}
