import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * 短信计费
 * One step of the game's SMS purchase: each load sends one text message. The address and the
 * text are the descriptor's SMS-Address and SMS-Text attributes.
 */
public final class LevelLoader {
    // 应用程序主类引用
    private StreetMid midlet;
    
    /**
     * 构造函数
     */
    public LevelLoader(StreetMid midlet, String resource) {
        // The resource name is taken as the caller passes it; nothing here reads it.
        this.midlet = midlet;
    }
    
    /**
     * 发送一条计费短信
     */
    public final boolean load(int step, boolean send) {
        // True only once the message is sent; any failure, a refusal included, gives false.
        try {
            MessageConnection connection = (MessageConnection) Connector.open("sms://" + midlet.getAppProperty("SMS-Address"));
            try {
                TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
                message.setPayloadText(midlet.getAppProperty("SMS-Text"));
                connection.send(message);
            } finally {
                // Closing in finally means a refused send does not leave the connection open. A
                // close that throws after a good send also lands in the catch, and load then gives
                // false.
                connection.close();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
