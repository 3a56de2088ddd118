/**
 * The thread body runs PageLoader.fetchPage once. stopWork has no effect on it.
 */
class GameThread extends Thread {
	public void run() {
		try {
			PageLoader.fetchPage();
		} catch (Throwable thrown) {
			throw GameThread.<RuntimeException>rethrow(thrown);
		}
	}

	public void stopWork() {
	}

	// rethrows any throwable unchanged without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
