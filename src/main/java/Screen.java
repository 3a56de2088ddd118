/*
 * Holds the tables the menus draw from, the drawing helpers built on MainCanvas.graphics, and the
 * text conversions between typed Unicode, Windows-1251 bytes and display strings. loadTables must
 * run before the menus, which read item kinds, colours, texts and actions by id. The helpers share
 * the theme, font and soft-key labels set here; show pushes each finished frame to the canvas.
 * renderPage and editText run their own input loops, through Menu.readKey and the TextBox command.
 */
import java.io.InputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * What is drawn on MainCanvas.graphics and the program's tables: the texts and the items read from
 * /texts.txt and /items.txt (Windows-1251 lines, fields split by '|'), the icon pictures, the
 * soft-key labels, the text page, the app id and the mailboxes' record stores.
 */
public class Screen
{

	/**
	 * Text ids run from 0 to 255 and item ids from 0 to 420; an id outside these ranges throws.
	 */
	public static String[] texts = new String[256];
	public static int[] kinds = new int[421];
	public static int[] colors = new int[421];
	public static int[] colorsAlt = new int[421];
	public static String[] actions = new String[421];
	public static String[] itemValues = new String[421];
	public static String[] itemTexts = new String[421];
	public static String[] labels = new String[421];
	/**
	 * Slots 1 and 2 hold the icon sheets. Slots 3 and 4 belong to the page, and renderPage draws
	 * slot 4 above the text.
	 */
	public static Image[] icons = new Image[5];
	/**
	 * Buttons 0 and 1 label pages and full lists; buttons 2 and 3 label main-screen lists, popups
	 * and message boxes.
	 */
	public static String[] buttons = { "", "", "", "" };
	public static String pageText = "";
	public static String appId = "";
	public static String vipRegion = "";
	/**
	 * Mode 1 adds the clock header in refresh.
	 */
	public static int mode = 0;
	public static int fontFace = Font.FACE_PROPORTIONAL;
	public static int fontSize = Font.SIZE_MEDIUM;
	public static int theme = 0;
	/**
	 * Values from 0 to 4 move the clock back that many hours; a value n above 4 moves it forward
	 * n-4 hours.
	 */
	public static int hourShift = 0;
	public static int hours24 = 1;
	public static int smileys = 0;
	public static int touch = 0;
	// background, text, bar, bar text and highlight colours of the three themes
	public static int[][] themes = { { 0xFFFFFF, 0x000000, 0x2050A0, 0xFFFFFF, 0xB0D0FF },
			{ 0x202020, 0xE0E0E0, 0x505050, 0xFFFFFF, 0x606080 },
			{ 0xD8E4FF, 0x000040, 0x304080, 0xFFFFFF, 0xFFFFFF } };
	// item colours; 0 stands for the theme's text or highlight colour
	public static int[] palette = { 0, 0x0000C0, 0x008000, 0x800080, 0x808000, 0x008080, 0x804000,
			0x404040, 0xC06000, 0x0060C0, 0xD00000 };

	/**
	 * Every string slot starts as "", so getters never give null, and Menu.buildMenu can test
	 * length on any unset item.
	 */
	static
	{
		for (int i = 0; i < 421; i++)
		{
			actions[i] = itemValues[i] = itemTexts[i] = labels[i] = "";
			if (i < 256)
			{
				texts[i] = "";
			}
		}
	}

	public static void loadTables() throws Exception
	{
		InputStream stream = TextUtil.getResource("/texts.txt");
		String line = ResourceReader.readText(stream, 1, 1);
		// An empty line read from the table ends it.
		while (line.length() > 0)
		{
			texts[TextUtil.parseInt(field(line, 0))] = field(line, 1);
			line = ResourceReader.readText(stream, 1, 1);
		}
		TextUtil.closeStream(stream);
		stream = TextUtil.getResource("/items.txt");
		line = ResourceReader.readText(stream, 1, 1);
		while (line.length() > 0)
		{
			// Fields: 0 id, 1 kind, 2 colour, 3 other colour, 4 action, 5 value, 6 text, 7 label.
			int id = TextUtil.parseInt(field(line, 0));
			kinds[id] = TextUtil.parseInt(field(line, 1));
			colors[id] = TextUtil.parseInt(field(line, 2));
			colorsAlt[id] = TextUtil.parseInt(field(line, 3));
			actions[id] = field(line, 4);
			itemValues[id] = field(line, 5);
			itemTexts[id] = field(line, 6);
			labels[id] = field(line, 7);
			line = ResourceReader.readText(stream, 1, 1);
		}
		TextUtil.closeStream(stream);
		loadIcon(1, "/iconpack.png");
		loadIcon(2, "/iconpack2.png");
	}

	// field n of a line whose fields are split by '|'
	static String field(String line, int n)
	{
		int start = 0;
		for (int i = 0; i < n; i++)
		{
			// If the line has fewer than n separators, indexOf gives -1 and the scan restarts at
			// 0. For example, field("a|b|c", 1) starts at 2, ends at 3 and gives "b".
			start = line.indexOf('|', start) + 1;
		}
		int end = line.indexOf('|', start);
		return line.substring(start, end < 0 ? line.length() : end);
	}

	public static String getText(int id) throws Exception
	{
		return texts[id];
	}

	public static int getItemKind(int id) throws Exception
	{
		return kinds[id];
	}

	public static void setItemKind(int id, int kind) throws Exception
	{
		kinds[id] = kind;
	}

	public static int getColor(int id) throws Exception
	{
		return colors[id];
	}

	public static int getColorAlt(int id) throws Exception
	{
		return colorsAlt[id];
	}

	public static void setItemColor(int id, int color) throws Exception
	{
		colors[id] = color;
	}

	public static String getItemText(int id) throws Exception
	{
		return itemTexts[id];
	}

	public static void setItemText(int id, String text) throws Exception
	{
		itemTexts[id] = text;
	}

	public static String getLabel(int id) throws Exception
	{
		return labels[id];
	}

	public static void setItemLabel(int id, String label) throws Exception
	{
		labels[id] = label;
	}

	public static String getItemAction(int id) throws Exception
	{
		return actions[id];
	}

	public static String getItemValue(int id) throws Exception
	{
		return itemValues[id];
	}

	public static void setItemValue(int id, String value) throws Exception
	{
		itemValues[id] = value;
	}

	public static void loadIcon(int slot, String path) throws Exception
	{
		icons[slot] = null;
		if (path.length() > 0)
		{
			icons[slot] = Image.createImage(path);
		}
	}

	public static void loadIcon(int slot, Image picture) throws Exception
	{
		icons[slot] = picture;
	}

	// draws cell kind of the 16x16 cells, 16 a row, of the picture in slot
	static void drawIcon(int slot, int kind, int x, int y) throws Exception
	{
		if (icons[slot] != null && kind > 0)
		{
			Painter.saveClip();
			// Cell kind is at column kind%16 and row kind/16, so kind 18 takes the 16x16 square at
			// (32, 16); kind 0 draws nothing.
			Painter.drawImageClipped(x, y, icons[slot], kind % 16 * 16, kind / 16 * 16, 16, 16);
			Painter.restoreClip();
		}
	}

	public static void setMode(int value) throws Exception
	{
		mode = value;
	}

	public static void setFontFace(int value) throws Exception
	{
		fontFace = value;
	}

	public static void setFontSize(int value) throws Exception
	{
		fontSize = value;
	}

	public static void setTheme(int value) throws Exception
	{
		theme = value;
	}

	public static void setHourShift(int value) throws Exception
	{
		hourShift = value;
	}

	public static void setHours24(int value) throws Exception
	{
		hours24 = value;
	}

	public static void setSmileys(int value) throws Exception
	{
		smileys = value;
	}

	public static void setTouch(int value) throws Exception
	{
		touch = value;
	}

	public static void setVipRegion(String region) throws Exception
	{
		vipRegion = region;
	}

	public static void initPointer() throws Exception
	{
		PointerScreen.init();
	}

	public static int hasPointer() throws Exception
	{
		return PointerScreen.hasPointer;
	}

	static Font font()
	{
		return Font.getFont(fontFace, Font.STYLE_PLAIN, fontSize);
	}

	// colour n of the theme: 0 background, 1 text, 2 bar, 3 bar text, 4 highlight
	static void color(int n)
	{
		// The theme must be 0, 1 or 2.
		MainCanvas.graphics.setColor(themes[theme][n]);
	}

	public static int getLineHeight() throws Exception
	{
		return font().getHeight();
	}

	static void show()
	{
		// serviceRepaints waits until the pending paint is done, so the frame is on screen before
		// any input is read.
		MainCanvas.instance.repaint();
		MainCanvas.instance.serviceRepaints();
	}

	public static void setStage(int stage) throws Exception
	{
		int w = MainCanvas.screenImage.getWidth();
		int y = MainCanvas.screenImage.getHeight() / 2;
		Painter.setClip(0, 0, w, y * 2);
		color(2);
		MainCanvas.graphics.drawRect(10, y - 5, w - 21, 10);
		// stage is a percent: width 240 and stage 50 fill (240-24)*50/100 = 108 pixels of the bar.
		MainCanvas.graphics.fillRect(12, y - 3, (w - 24) * stage / 100, 7);
		show();
	}

	public static void clearScreen() throws Exception
	{
		Painter.setClip(0, 0, MainCanvas.screenImage.getWidth(), MainCanvas.screenImage.getHeight());
		color(0);
		MainCanvas.graphics.fillRect(0, 0, MainCanvas.screenImage.getWidth(), MainCanvas.screenImage.getHeight());
	}

	// the background, and on the main screen a header with the clock and the VIP state
	public static void refresh() throws Exception
	{
		clearScreen();
		if (mode == 1)
		{
			int w = MainCanvas.screenImage.getWidth();
			color(2);
			MainCanvas.graphics.fillRect(0, 0, w, getLineHeight());
			Calendar now = Calendar.getInstance();
			// Adding 24 keeps the hour positive. Example: 1 a.m. with hourShift 2 gives 1-2+24 =
			// 23.
			int hour = now.get(Calendar.HOUR_OF_DAY) + (hourShift > 4 ? hourShift - 4 : -hourShift) + 24;
			// The 12-hour form maps 0 to 12: 24 gives (24+11)%12+1 = 12, and 37 gives 1.
			hour = hours24 == 1 ? hour % 24 : (hour + 11) % 12 + 1;
			int minute = now.get(Calendar.MINUTE);
			color(3);
			MainCanvas.graphics.setFont(font());
			MainCanvas.graphics.drawString(hour + (minute < 10 ? ":0" : ":") + minute, 2, 0, Graphics.TOP | Graphics.LEFT);
			MainCanvas.graphics.drawString(vipRegion, w - 2, 0, Graphics.TOP | Graphics.RIGHT);
		}
	}

	public static void setButton(int n, String text) throws Exception
	{
		buttons[n] = text;
	}

	public static void clearButtons() throws Exception
	{
		// Buttons 2 and 3 are left as they were.
		buttons[0] = "";
		buttons[1] = "";
	}

	// the soft-key bar with buttons first and first + 1
	static void drawButtons(int first) throws Exception
	{
		int w = MainCanvas.screenImage.getWidth();
		int h = MainCanvas.screenImage.getHeight();
		// The 16-pixel bar matches the tap zone Menu.readKey treats as soft keys; first must be 0
		// or 2.
		Painter.setClip(0, h - 16, w, 16);
		color(2);
		MainCanvas.graphics.fillRect(0, h - 16, w, 16);
		color(3);
		MainCanvas.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
		MainCanvas.graphics.drawString(buttons[first], 2, h - 15, Graphics.TOP | Graphics.LEFT);
		MainCanvas.graphics.drawString(buttons[first + 1], w - 2, h - 15, Graphics.TOP | Graphics.RIGHT);
	}

	public static void showText(String text, String screen, int x, int y, int width) throws Exception
	{
		Painter.setClip(x, y, width, getLineHeight());
		color(1);
		drawLine(toDisplay(text), x, y);
	}

	// one line in the current colour and font; with smileys on, ":)" is drawn as a face
	static void drawLine(String text, int x, int y) throws Exception
	{
		Graphics g = MainCanvas.graphics;
		g.setFont(font());
		// Each ":)" is drawn as a yellow disc with an arc mouth, a size 2 pixels below the font
		// height.
		int face = smileys == 1 ? text.indexOf(":)") : -1;
		if (face < 0)
		{
			g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
			return;
		}
		String before = text.substring(0, face);
		g.drawString(before, x, y, Graphics.TOP | Graphics.LEFT);
		x += g.getFont().stringWidth(before);
		int size = g.getFont().getHeight() - 2;
		int color = g.getColor();
		g.setColor(0xFFD000);
		g.fillArc(x, y + 1, size, size, 0, 360);
		g.setColor(0);
		g.drawArc(x + size / 4, y + size / 3, size / 2, size / 2, 200, 140);
		g.setColor(color);
		// The colour is restored first, then the rest of the line is drawn by recursion, so each
		// later ":)" is drawn the same way.
		drawLine(text.substring(face + 2), x + size + 1, y);
	}

	// the text split into lines that fit width: at '\n', and between words
	static Vector wrap(String text, int width) throws Exception
	{
		Vector lines = new Vector();
		Font f = font();
		int start = 0;
		while (start < text.length())
		{
			int end = start;
			int cut = -1;
			// end runs while the next character fits and is not a newline; cut keeps the last
			// space found.
			while (end < text.length() && text.charAt(end) != '\n'
					&& f.substringWidth(text, start, end - start + 1) <= width)
			{
				if (text.charAt(end) == ' ')
				{
					cut = end;
				}
				end++;
			}
			// A line cut by width breaks at its last space. For example, "ab cd" with room for
			// four characters stops at index 4, breaks at the space at 2, and gives "ab" then
			// "cd".
			if (end < text.length() && text.charAt(end) != '\n' && cut > start)
			{
				end = cut;
			}
			// When not even one character fits, one is taken anyway so the loop always moves on; a
			// leading newline yields an empty line.
			if (end == start && text.charAt(end) != '\n')
			{
				end++;
			}
			lines.addElement(text.substring(start, end));
			// The newline or space at the break is skipped so the next line does not start with
			// it.
			start = end < text.length() && (text.charAt(end) == '\n' || text.charAt(end) == ' ') ? end + 1 : end;
		}
		return lines;
	}

	public static void setPageText(String text) throws Exception
	{
		pageText = text;
	}

	public static void resetPage() throws Exception
	{
		pageText = "";
		icons[3] = null;
		icons[4] = null;
	}

	// the page in a box, scrolled with up and down, until a key returns left, mid or right
	public static String renderPage(int x, int y, int w, int h, String left, String mid, String right,
			String title, String footer, int align, String screen, int flags) throws Exception
	{
		// The page text is wrapped only once for the whole loop.
		Vector lines = wrap(toDisplay(pageText), w - 6);
		int lineHeight = getLineHeight();
		int top = 0;
		while (true)
		{
			Painter.setClip(x, y, w, h);
			color(0);
			MainCanvas.graphics.fillRect(x, y, w, h);
			color(2);
			MainCanvas.graphics.drawRect(x, y, w - 1, h - 1);
			Painter.setClip(x + 1, y + 1, w - 2, h - 2);
			// top is the first line shown; lines above it are drawn higher and clipped off.
			int lineY = y + 2 - top * lineHeight;
			// The slot-4 picture sits above the text and scrolls with it.
			if (icons[4] != null)
			{
				MainCanvas.graphics.drawImage(icons[4], x + w / 2, lineY, Graphics.TOP | Graphics.HCENTER);
				lineY += icons[4].getHeight() + 2;
			}
			color(1);
			for (int i = 0; i < lines.size(); i++)
			{
				String line = (String) lines.elementAt(i);
				int lineX = align == 1 ? x + (w - font().stringWidth(line)) / 2 : x + 3;
				drawLine(line, lineX, lineY + i * lineHeight);
			}
			drawButtons(0);
			show();
			int key = 0;
			// Unlike runList, this loop waits with no time limit.
			while (key == 0)
			{
				key = Menu.readKey(touch);
			}
			int action = Menu.action(key);
			if (key == 1)
			{
				// A tap in the upper half scrolls up, a tap in the lower half down.
				action = Menu.tapY < y + h / 2 ? Canvas.UP : Canvas.DOWN;
			}
			if (key == -6)
			{
				return left;
			}
			if (key == -7 || key == -8 || key == -11)
			{
				return right;
			}
			if (action == Canvas.FIRE && mid.length() > 0)
			{
				return mid;
			}
			if (action == Canvas.UP && top > 0)
			{
				top--;
			}
			// Down is allowed only while the lines from top still overflow the box. Example: 20
			// lines of 16 pixels, h 200 and no picture stop at top 8, since (20-8)*16 = 192 is not
			// more than 196.
			if (action == Canvas.DOWN && (lines.size() - top) * lineHeight > h - 4 - (icons[4] == null ? 0 : icons[4].getHeight()))
			{
				top++;
			}
		}
	}

	// the TextBox with OK and Back, until one is chosen; Back gives text back as it was
	public static String editText(String label, String text, int max, int constraints) throws Exception
	{
		Command ok = new Command("OK", Command.OK, 1);
		Command back = new Command("Назад", Command.BACK, 2);
		FW.textBox.setTitle(toDisplay(label));
		FW.textBox.setMaxSize(max);
		FW.textBox.setConstraints(constraints);
		FW.textBox.setString(PageLoader.fixCyrillic(text));
		FW.textBox.addCommand(ok);
		FW.textBox.addCommand(back);
		// The wait below ends only when the listener sets FW.lastCommand, so that call must reach
		// another thread than this one.
		FW.textBox.setCommandListener(FW.instance);
		FW.lastCommand = null;
		Display.getDisplay(FW.instance).setCurrent(FW.textBox);
		// Polls every 50 ms.
		while (FW.lastCommand == null)
		{
			Thread.sleep(50);
		}
		// Back gives back text exactly as passed in, without the fixCyrillic conversion.
		String result = FW.lastCommand.getCommandType() == Command.OK ? FW.textBox.getString() : text;
		// The shared TextBox sheds its commands, so they do not pile up over repeated edits.
		FW.textBox.removeCommand(ok);
		FW.textBox.removeCommand(back);
		FW.lastCommand = null;
		Display.getDisplay(FW.instance).setCurrent(MainCanvas.instance);
		return result;
	}

	public static String toStr(int value) throws Exception
	{
		return String.valueOf(value);
	}

	public static String buildOption(String current, String value0, String text0, String value1, String text1,
			String value2, String text2, String value3, String text3) throws Exception
	{
		String[] values = { value0, value1, value2, value3 };
		String[] options = { text0, text1, text2, text3 };
		for (int i = 0; i < 4; i++)
		{
			// The first matching value gives its text; with no match the result is "".
			if (values[i].compareTo(current) == 0)
			{
				return options[i];
			}
		}
		return "";
	}

	// percent-encodes every byte of a query value but letters and digits
	public static String encode(String text) throws Exception
	{
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < text.length(); i++)
		{
			char c = text.charAt(i);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9'))
			{
				result.append(c);
			} else
			{
				// Only the low byte of each character is kept, so text goes through toText first,
				// as in Menu.showMenu. OR-ing 0x100 pads the hex: a space gives "120", then "%20".
				result.append('%').append(Integer.toHexString(0x100 | (c & 0xFF)).substring(1).toUpperCase());
			}
		}
		return result.toString();
	}

	// typed text to the single-byte Windows-1251 form, the reverse of PageLoader.fixCyrillic
	public static String toText(String text) throws Exception
	{
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < text.length(); i++)
		{
			int c = text.charAt(i);
			// Cyrillic А to я (1040 to 1103) minus 848 gives the Windows-1251 bytes 192 to 255.
			if (c >= 1040 && c <= 1103)
			{
				c -= 848;
			}
			// Ё and ё lie outside that range and map to 168 and 184; other characters pass through
			// unchanged.
			if (c == 1025)
			{
				c = 168;
			}
			if (c == 1105)
			{
				c = 184;
			}
			result.append((char) c);
		}
		return result.toString();
	}

	public static String toDisplay(String text) throws Exception
	{
		// Only one leading '%' is removed.
		if (text.startsWith("%"))
		{
			text = text.substring(1);
		}
		return PageLoader.fixCyrillic(text);
	}

	public static void setCode(String prefix) throws Exception
	{
		// The sum is always nine digits starting with 1; dropping the 1 leaves eight zero-padded
		// digits, so 42 gives "00000042".
		appId = prefix + String.valueOf(100000000 + MainCanvas.random.nextInt(100000000)).substring(1);
	}

	public static String getAppId() throws Exception
	{
		return appId;
	}

	public static void setName(String id) throws Exception
	{
		appId = id;
	}

	public static String readAppId(String profile) throws Exception
	{
		// Takes at most the first 10 characters of the profile, trimmed.
		appId = Codec.trim(profile.substring(0, Math.min(10, profile.length())));
		return appId;
	}

	public static String getPart(String name, int record) throws Exception
	{
		// The store is opened and closed for each read.
		RecordStore box = RecordStoreHelper.openStore(name);
		String part = RecordStoreIo.getString(box, record);
		RecordStoreHelper.closeStore(box);
		return part;
	}

	// registers the mailbox with the server and keeps its address there as record 1
	public static void prepareMailbox(String id) throws Exception
	{
		String address = Codec.trim(PageLoader.loadUrl("?request=register&module=mailbox&current_type="
				+ id.charAt(0) + "&current_mailbox=" + id + MainCanvas.buildQueryParams(), 0));
		RecordStore box = RecordStoreHelper.openStore(id);
		// A next id of 1 means no record was ever added, so adding creates record 1; otherwise
		// record 1 is overwritten.
		if (RecordStoreHelper.getNextId(box) == 1)
		{
			RecordStoreIo.addString(box, address);
		} else
		{
			RecordStoreIo.setString(box, address, 1);
		}
		RecordStoreHelper.closeStore(box);
	}

	public static void removeMailbox(String id) throws Exception
	{
		RecordStoreHelper.deleteStore(id);
	}
}
