/*
 * Stores one string per record using writeUTF, which writes a 2-byte length and then modified
 * UTF-8. getString reads it back with readUTF. "abc" becomes 5 bytes. On error, addString returns
 * -1, setString does nothing and getString returns "".
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

class RecordStoreIo {
	public static int addString(RecordStore store, String value) {
		try {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			new DataOutputStream(output).writeUTF(value);
			byte[] data = output.toByteArray();
			// Returns the new record's ID, or -1 on any failure.
			return store.addRecord(data, 0, data.length);
		} catch (Exception ex) {
			return -1;
		}
	}

	public static void setString(RecordStore store, String value, int recordId) {
		try {
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			new DataOutputStream(output).writeUTF(value);
			byte[] data = output.toByteArray();
			store.setRecord(recordId, data, 0, data.length);
		} catch (Exception ex) {
		}
	}

	public static String getString(RecordStore store, int recordId) {
		try {
			ByteArrayInputStream input = new ByteArrayInputStream(store.getRecord(recordId));
			return new DataInputStream(input).readUTF();
		} catch (Exception ex) {
			return "";
		}
	}
}
