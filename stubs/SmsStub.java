/*
* Stand-in for the phone's SMS service (a device), not part of the MIDlet suite.
* MicroEmulator takes it with "--impl SmsStub": Connector.open("sms://<number>") then
* gives a MessageConnection whose send delivers the text message to an outbox,
* one line "SMS to <number>: <text>" on standard output.
*/
import java.util.Date;
import java.util.Map;

import javax.microedition.io.Connection;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

public class SmsStub
    implements ImplementationInitialization {
	public static final String SCHEME = "sms://";

	public void registerImplementation(Map parameters) {
		ImplFactory.registerGCF("sms", new ConnectorAdapter() {
			public Connection open(String name, int mode, boolean timeouts) {
				return new SmsConnection(name.substring(SCHEME.length()));
			}
		});
	}

	public void notifyMIDletStart() {
	}

	public void notifyMIDletDestroyed() {
	}

	//a phone refuses an address that is not a number
	static String checkNumber(String number) {
		if (!number.matches("\\+?[0-9]+")) {
			throw new IllegalArgumentException("Numero non valido: " + number);
		}
		return number;
	}

	static class SmsConnection
	    implements MessageConnection {
		private String number;

		SmsConnection(String number) {
			this.number = checkNumber(number);
		}

		public Message newMessage(String type) {
			return newMessage(type, SCHEME + number);
		}

		public Message newMessage(String type, String address) {
			SmsMessage msg = new SmsMessage();
			msg.setAddress(address);
			return msg;
		}

		public int numberOfSegments(Message msg) {
			return 1;
		}

		public Message receive() {
			return null;
		}

		public void send(Message msg) {
			String to = checkNumber(msg.getAddress().substring(SCHEME.length()));
			System.out.println("SMS to " + to + ": " + ((TextMessage) msg).getPayloadText().replace('\n', ' '));
		}

		public void setMessageListener(MessageListener listener) {
		}

		public void close() {
		}
	}

	static class SmsMessage
	    implements TextMessage {
		private String address;
		private String text;

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}

		public Date getTimestamp() {
			return null;
		}

		public String getPayloadText() {
			return text;
		}

		public void setPayloadText(String text) {
			this.text = text;
		}
	}
}
