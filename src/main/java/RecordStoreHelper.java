/*
 * Wraps record store calls so exceptions become null, -1 or nothing. openStore creates the named
 * store when it does not exist yet.
 */
import javax.microedition.rms.RecordStore;

public class RecordStoreHelper {
	public static RecordStore openStore(String name) {
		try {
			return RecordStore.openRecordStore(name, true);
		} catch (Exception ex) {
			return null;
		}
	}

	public static void closeStore(RecordStore store) {
		try {
			store.closeRecordStore();
		} catch (Exception ex) {
		}
	}

	public static void deleteStore(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (Exception ex) {
		}
	}

	public static int getNextId(RecordStore store) {
		try {
			return store.getNextRecordID();
		} catch (Exception ex) {
			return -1;
		}
	}
}
