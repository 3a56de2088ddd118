/*
 * Brings up the server process and the emulator once per JVM, and gives the tests key presses,
 * list picks, typing and record reads. Each action first waits until loading has stopped (settle),
 * and each check of the program's state polls (waitFor), because pages are fetched while the test
 * thread only reads static fields.
 */
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;

import org.microemu.app.Headless;

/**
 * Starts the stand-in server (stubs/) and the MIDlet in MicroEmulator's Headless mode once for all
 * tests, and presses the phone's keys.
 */
class Phone
{
	/**
	 * Negative key codes passed to keyPressed for the arrows, fire and the two soft keys.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	/**
	 * Null until start runs; once it is set, later start calls return at once.
	 */
	static String server;

	static synchronized void start() throws Exception
	{
		if (server != null)
		{
			return;
		}
		// A free port is found by opening a socket on port 0 and closing it before the server
		// process binds that port.
		int port;
		try (ServerSocket socket = new ServerSocket(0))
		{
			port = socket.getLocalPort();
		}
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
				"stubs/StandInServer.java", "" + port, "stubs/standin.txt").redirectErrorStream(true).start();
		Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
		// Blocks until the server prints its first line, which it does only after it has started
		// listening.
		new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
		server = "http://127.0.0.1:" + port + "/";
		// The jad's fixed local address is replaced with this port, so the MIDlet fetches from
		// this server.
		File jad = new File("target/test.jad");
		String attributes = new String(Files.readAllBytes(new File("program.jad").toPath()), StandardCharsets.ISO_8859_1);
		Files.write(jad.toPath(), attributes.replace("http://127.0.0.1:8765/", server).getBytes(StandardCharsets.ISO_8859_1));
		// Record stores live in memory for this JVM only, and file connections go through
		// MicroEmulator's FileSystem, whose open list PartsTest inspects.
		Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "--impl",
				"org.microemu.cldc.file.FileSystem", "--propertiesjad", jad.getPath(), "FW" });
		waitFor(() -> "vip_pay2".equals(MainCanvas.currentScreen) && record(3).length() > 0, "the first start's VIP offer");
		settle();
	}

	/**
	 * Polls every 50 ms, up to 400 times (about 20 s), then checks once more so that a failure
	 * names what was awaited and the current screen.
	 */
	static void waitFor(Callable<Boolean> condition, String what) throws Exception
	{
		for (int i = 0; i < 400; i++)
		{
			if (condition.call())
			{
				return;
			}
			Thread.sleep(50);
		}
		assertTrue("waited for " + what + ", screen " + MainCanvas.currentScreen, condition.call());
	}

	// loading is over: no fetch under way for a while
	static void settle() throws Exception
	{
		// Needs three quiet checks in a row, 120 ms apart. A busy check sets quiet to -1, which
		// the loop's increment turns into 0, so the count starts over; any call waits at least 360
		// ms.
		for (int quiet = 0; quiet < 3; quiet++)
		{
			Thread.sleep(120);
			if (PageLoader.status == -1 || (Worker.worker != null && Worker.worker.isAlive()))
			{
				quiet = -1;
			}
		}
	}

	static void press(int... keys) throws Exception
	{
		for (int key : keys)
		{
			settle();
			// Called on the test thread; the key counts as taken once lastKey is back to 0.
			MainCanvas.instance.keyPressed(key);
			waitFor(() -> MainCanvas.lastKey == 0, "key " + key + " taken");
		}
		settle();
	}

	// moves the highlight of the list of items to id and chooses it
	static void pick(String items, int id) throws Exception
	{
		settle();
		// Only numeric ids with non-empty item text count as rows, so hidden and non-numeric
		// entries are skipped.
		List<String> rows = new ArrayList<>();
		for (String item : items.split(";"))
		{
			if (item.matches("\\d+") && Screen.getItemText(Integer.parseInt(item)).length() > 0)
			{
				rows.add(item);
			}
		}
		int to = rows.indexOf("" + id);
		assertTrue(id + " in " + items, to >= 0);
		// Counting starts at Menu.first, or at row 0 when that id is not among the rows, and wraps
		// from the last row to the first. With rows 402, 403, 404, 401 and the highlight on 404,
		// reaching 402 takes two DOWN presses.
		for (int i = Math.max(rows.indexOf("" + Menu.first), 0); i != to; i = (i + 1) % rows.size())
		{
			press(DOWN);
		}
		press(FIRE);
	}

	// the main menu's item id
	static void menu(int id) throws Exception
	{
		home();
		press(SOFT_RIGHT);
		waitFor(() -> "main_screen_menu".equals(MainCanvas.currentScreen), "the main menu");
		pick(MainCanvas.extraCodes, id);
	}

	static void info(int id) throws Exception
	{
		menu(23);
		waitFor(() -> "info".equals(MainCanvas.currentScreen), "the info menu");
		pick("22;24;218;28;30;25;40;", id);
	}

	static void home() throws Exception
	{
		waitFor(() -> "main_screen".equals(MainCanvas.currentScreen), "the main screen");
		settle();
	}

	// types text into the TextBox that the program shows and chooses OK
	static void type(String text) throws Exception
	{
		// A new OK Command goes straight to commandAction, as if the user had chosen it on the
		// text box.
		waitFor(() -> FW.textBox.isShown(), "the text box");
		FW.textBox.setString(text);
		FW.instance.commandAction(new Command("OK", Command.OK, 1), FW.textBox);
		waitFor(() -> !FW.textBox.isShown(), "the canvas back");
	}

	static String record(int id)
	{
		return RecordStoreIo.getString(MainCanvas.store, id);
	}
}
