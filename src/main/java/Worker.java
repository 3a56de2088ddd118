/**
 * Holds one GameThread: init must run before start, stop or isRunning, and a thread starts only
 * once.
 */
class Worker {
	public static GameThread worker = null;

	public static void init() {
		worker = new GameThread();
	}

	public static void start() {
		worker.start();
	}

	public static void stop() {
		worker.stopWork();
	}

	public static int isRunning() {
		if (worker.isAlive()) {
			return 1;
		}
		return 0;
	}
}
