/*
 * Stand-in for the phone's SMS device. MicroEmulator opens "sms://<number>:<port>" through this
 * class. Each text sent goes to standard output and is appended, one line each, to the outbox
 * file named by the system property sms.outbox (default target/sms-outbox.txt). It answers
 * nothing and unlocks nothing.
 */
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation {

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) {
        final String receiver = name.substring(name.indexOf("://") + 3);
        return new MessageConnection() {
            public Message newMessage(String type) {
                if (!TEXT_MESSAGE.equals(type)) throw new IllegalArgumentException(type);
                return new Text();
            }

            public void send(Message msg) throws IOException {
                String line = receiver + " " + ((Text) msg).payload;
                System.out.println("SMS to " + line);
                OutputStream out = new FileOutputStream(System.getProperty("sms.outbox", "target/sms-outbox.txt"), true);
                try {
                    out.write((line + "\n").getBytes("UTF-8"));
                } finally {
                    out.close();
                }
            }

            public void close() {
            }
        };
    }

    static class Text implements TextMessage {
        String payload;

        public void setPayloadText(String data) {
            payload = data;
        }
    }
}
