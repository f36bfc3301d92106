/*
 * Stand-in for the phone's SMS network (JSR-120): MicroEmulator's Connector opens "sms://"
 * through this class. A sent text message is delivered by printing "SMS to <number>: <text>"
 * on standard output.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection {

    public javax.microedition.io.Connection open(String name) throws IOException {
        return new SmsConnection();
    }

    static class SmsConnection implements MessageConnection {

        public Message newMessage(String type) {
            if (!TEXT_MESSAGE.equals(type)) throw new IllegalArgumentException("type " + type);
            return new SmsText();
        }

        /** Refuses, as JSR-120 does, an address without a phone number. */
        public void send(Message message) throws IOException {
            String address = message.getAddress();
            String number = address == null || !address.startsWith("sms://") ? "" : address.substring(6);
            int port = number.indexOf(':');
            if (port >= 0) number = number.substring(0, port);
            if (number.length() == 0) throw new IllegalArgumentException("no phone number in " + address);
            System.out.println("SMS to " + number + ": " + ((TextMessage) message).getPayloadText());
        }

        public void close() {
        }
    }

    static class SmsText implements TextMessage {

        private String address;
        private String text;

        public String getAddress() { return address; }

        public void setAddress(String address) { this.address = address; }

        public String getPayloadText() { return text; }

        public void setPayloadText(String text) { this.text = text; }
    }
}
