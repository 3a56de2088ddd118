/**
 * The thread body calls MainCanvas.resetState once. stopWork has no effect on it.
 */
class GameThread extends Thread {
	public void run() {
		try {
			MainCanvas.resetState();
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	public void stopWork() {
	}

	// rethrows any throwable unchanged without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
