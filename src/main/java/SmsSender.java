import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends the score SMS through the Wireless Messaging API, where the phone has it.
 */
public final class SmsSender {
    public static boolean isAvailable() {
        try {
            // Throwable is caught because a missing class can surface as an Error as well as
            // ClassNotFoundException.
            Class.forName("javax.wireless.messaging.MessageConnection");
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    public static boolean send(String number, String text) {
        try {
            MessageConnection connection = (MessageConnection) Connector.open("sms://" + number);
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(text);
            connection.send(message);
            connection.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
