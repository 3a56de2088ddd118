/*
 * Runs the MIDlet lifecycle and builds the shared UI on the first startApp call. That call creates
 * the MainCanvas, an off-screen image and its Graphics, which other classes reach through
 * MainCanvas statics, plus the text box, alert, list and form. It then starts the canvas thread
 * just once. Later startApp calls only repaint. pauseApp and startApp signal state through
 * appState, destroyApp clears every static reference, and commandAction records the last command
 * so other code can poll it.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class FW extends MIDlet implements CommandListener {
	/**
	 * Guards the canvas thread so a resume after pause does not start a second one.
	 */
	public boolean started = false;
	public MainCanvas gameCanvas = null;
	public static FW instance = null;
	public static int appState;
	public Display display;
	public static Command lastCommand;
	public static Displayable currentScreen;
	public static Form form;
	public static TextBox textBox;
	public static Alert alert;
	public static List list;

	public void startApp() {
		appState = 0;
		display = Display.getDisplay(this);
		instance = this;
		lastCommand = null;
		if (gameCanvas == null) {
			gameCanvas = new MainCanvas();
			MainCanvas.instance = gameCanvas;
			// The off-screen buffer matches the canvas size at first start; drawing code writes
			// here rather than in paint.
			MainCanvas.screenImage = Image.createImage(gameCanvas.getWidth(), gameCanvas.getHeight());
			MainCanvas.graphics = MainCanvas.screenImage.getGraphics();
			MainCanvas.lastKey = 0;
			// The text box is created with a maximum size of 2 characters.
			textBox = new TextBox("", "", 2, TextField.ANY);
			alert = new Alert("", "", null, AlertType.INFO);
			list = new List("", List.IMPLICIT);
			display.setCurrent(gameCanvas);
			currentScreen = gameCanvas;
			// Any exception from attaching the listener is ignored so startup goes on to create
			// the form.
			try {
				gameCanvas.setCommandListener(this);
			} catch (Exception ex) {
			}
			form = new Form("");
			form.setCommandListener(this);
		} else {
			gameCanvas.repaint();
			gameCanvas.serviceRepaints();
		}
		if (!started) {
			new Thread(gameCanvas).start();
			started = true;
		}
	}

	public void pauseApp() {
		appState = -1;
	}

	public void destroyApp(boolean unconditional) {
		gameCanvas = null;
		MainCanvas.screenImage = null;
		MainCanvas.graphics = null;
		currentScreen = null;
		form = null;
		textBox = null;
		alert = null;
		list = null;
		instance = null;
		lastCommand = null;
		notifyDestroyed();
	}

	public void commandAction(Command command, Displayable displayable) {
		// Only the latest command is kept; an earlier one not yet read is overwritten.
		lastCommand = command;
	}
}
