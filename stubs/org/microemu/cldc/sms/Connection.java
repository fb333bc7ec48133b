/*
 * Stand-in for the SMS billing service: the emulator's "sms://" connection, found by this name
 * on the emulator's class path. Like an unpaid billing answer, send refuses with an IOException
 * unless a test's own call sets accepting; what it accepts it keeps in sent.
 */
package org.microemu.cldc.sms;

import java.io.IOException;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * 短信计费替身
 */
public final class Connection implements ClosedConnection, MessageConnection {
    // Nothing in the game, the build or the start sets it.
    public static boolean accepting = false;
    // One {address, text} pair for each accepted message.
    public static final Vector sent = new Vector();
    
    private String address;
    
    public final javax.microedition.io.Connection open(String name) throws IOException {
        Connection connection = new Connection();
        connection.address = name.substring(name.indexOf("://") + 3);
        return connection;
    }
    
    /**
     * The type is ignored and every call gives a text message, whereas the messaging API throws
     * IllegalArgumentException for an unknown type.
     */
    public final Message newMessage(String type) {
        return new Text();
    }
    
    public final void send(Message message) throws IOException {
        if (!accepting) {
            throw new IOException("SMS billing refused: not paid");
        }
        sent.addElement(new String[] {address, ((Text) message).text});
    }
    
    public final void close() {
    }
    
    /**
     * 文字短信
     */
    private static final class Text implements TextMessage {
        private String text;
        
        public final void setPayloadText(String data) {
            text = data;
        }
    }
}
