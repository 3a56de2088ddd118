/*
 * Sends a short text to a destination on port 276 from a background thread. It tries a
 * wireless-messaging text message first and a datagram second. The static sending and result
 * fields tell callers how the send went. send returns 0 when a send is already running and -1 once
 * a new one has started. Callers poll isSending until it reads 0, then getResult, where -1 means
 * sent and 0 means failed.
 */
import javax.microedition.io.Connector;
import javax.microedition.io.Datagram;
import javax.microedition.io.DatagramConnection;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class MessageSender implements Runnable {
	public static boolean sending = false;
	public static int result = 0;
	private String address;
	private String payload;

	/**
	 * The constructor itself starts the thread; the new object needs no reference.
	 */
	public static int send(String address, String payload) {
		if (sending) {
			return 0;
		}
		new MessageSender(address, payload);
		return -1;
	}

	public MessageSender(String destination, String content) {
		result = 0;
		sending = true;
		// "destination" becomes "destination:276" for both the message and the datagram.
		address = new StringBuffer().append(destination).append(":276").toString();
		payload = content;
		try {
			new Thread(this).start();
		} catch (Exception ex) {
			// If the thread cannot start, the busy flag is cleared and result stays 0.
			sending = false;
		}
	}

	public void run() {
		try {
			MessageConnection messageConnection = (MessageConnection) Connector
					.open(address);
			TextMessage textMessage = (TextMessage) messageConnection
					.newMessage("text");
			textMessage.setAddress(address);
			textMessage.setPayloadText(payload);
			messageConnection.send(textMessage);
			messageConnection.close();
			sending = false;
			result = -1;
		} catch (Throwable textException) {
			// fall back to a datagram when text messaging is unavailable
			try {
				DatagramConnection datagramConnection = (DatagramConnection) Connector
						.open(address);
				// The datagram is addressed to the same string used to open the connection.
				Datagram datagram = datagramConnection.newDatagram(payload
						.getBytes(), payload.getBytes().length, address);
				datagramConnection.send(datagram);
				datagramConnection.close();
				sending = false;
				result = -1;
			} catch (Throwable datagramException) {
				sending = false;
				result = 0;
			}
		}
	}

	public static int isSending() {
		if (sending) {
			return -1;
		}
		return 0;
	}

	public static int getResult() {
		return result;
	}
}
