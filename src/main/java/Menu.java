/*
 * Drives the program's interactive screens (lists, message boxes, text pages and server-driven
 * sections) and the network and SMS requests behind them. All state is static and shared between
 * calls: tab, scroll, the id to highlight (first) and the last chosen id (selected) carry over
 * from one list to the next. buildMenu turns an id list into rows taken from Screen's item tables,
 * runs runList, and maps the key that ended the list to the action string of the next screen. Each
 * loop reads input through readKey, which polls MainCanvas.lastKey and PointerScreen's tap.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Runs the lists, message boxes and server sections, polling MainCanvas.lastKey and, in touch
 * mode, PointerScreen's taps; also the requests that feed them: update, VIP offer and payment.
 */
public class Menu
{

	/**
	 * Three text slots kept between screens; getInput and setInput take an index from 0 to 2.
	 */
	public static String[] inputs = { "", "", "" };
	/**
	 * The main-screen tab, from 1 to 5; buildMenu cycles it on left and right.
	 */
	public static int tab = 1;
	public static int iconGrid = 0;
	public static int touch = 0;
	/**
	 * The item id buildMenu highlights next; an id not in the list leaves row 0 highlighted.
	 */
	public static int first = 0;
	/**
	 * The item id chosen by the last buildMenu, or 0 when its list was empty.
	 */
	public static int selected = 0;
	public static int selection = 0;
	/**
	 * The first row or cell shown. Mode 0 keeps it between lists so the main screen reopens where
	 * it was.
	 */
	public static int scroll = 0;
	/**
	 * Where the last tap was released; runList and Screen.renderPage read these after readKey
	 * returns 1.
	 */
	public static int tapX = 0;
	public static int tapY = 0;

	// the key pressed since the last call, or 1 for a tap at tapX, tapY (soft keys for the bottom bar)
	static int readKey(int touch) throws Exception
	{
		// The pause keeps the callers' polling loops from spinning; runList's 500 polls span at
		// least 15 seconds.
		Thread.sleep(30);
		int key = MainCanvas.lastKey;
		// Clearing the key consumes it, so each press is returned once.
		MainCanvas.lastKey = 0;
		// A pending tap replaces any key read above.
		if (touch == 1 && PointerScreen.releaseY > 0)
		{
			tapX = PointerScreen.getReleaseX();
			tapY = PointerScreen.getReleaseY();
			PointerScreen.resetPointer();
			key = 1;
			// Taps on the 16-pixel bar that Screen.drawButtons paints become soft keys. The left
			// half gives -6 and the right half -7.
			if (tapY > MainCanvas.screenImage.getHeight() - 16)
			{
				key = tapX < MainCanvas.screenImage.getWidth() / 2 ? -6 : -7;
			}
		}
		return key;
	}

	// the game action of a key, 0 for none
	static int action(int key)
	{
		try
		{
			// A tap has no game action, and getGameAction throws for a code that maps to no key;
			// both give 0.
			return key == 1 ? 0 : MainCanvas.instance.getGameAction(key);
		} catch (Exception ex)
		{
			return 0;
		}
	}

	public static void prepare(int id) throws Exception
	{
		first = id;
	}

	public static int getSelected() throws Exception
	{
		return selected;
	}

	public static void setSelection(int id) throws Exception
	{
		selection = id;
	}

	public static int getIndex() throws Exception
	{
		return selection;
	}

	public static void reset() throws Exception
	{
		scroll = 0;
	}

	public static int getTab() throws Exception
	{
		return tab;
	}

	public static void setTab(int value) throws Exception
	{
		tab = value;
	}

	public static void setIconGrid(int value) throws Exception
	{
		iconGrid = value;
	}

	public static void setTouch(int value) throws Exception
	{
		touch = value;
	}

	public static String getInput(int n) throws Exception
	{
		return inputs[n];
	}

	public static void setInput(int n, String text) throws Exception
	{
		inputs[n] = text;
	}

	public static void clearInputs() throws Exception
	{
		inputs[0] = inputs[1] = inputs[2] = "";
	}

	// an item telling the unread count, whose action opens netmail
	public static String getUnreadItems(int mode) throws Exception
	{
		// The unread count is appended to label 99 on each call, so the item text always shows the
		// current count.
		Screen.setItemText(99, Screen.getLabel(99) + MainCanvas.unreadMail);
		return "99;";
	}

	public static String buildMenu(String title, String items, int x, int y, int w, int h, String left,
			String mid, String right, int selectedId, int mode, int flags, String boxType, String screen)
			throws Exception
	{
		// StringList holds shared state, so the tokens are copied into ids before Screen is
		// called.
		StringList.split(items, ";");
		int count = 0;
		// Sized for every token, but only the first count slots are filled.
		int[] ids = new int[StringList.size()];
		for (int i = 0; i < ids.length; i++)
		{
			int id = TextUtil.parseInt(StringList.get(i));
			// Ids of 0, ids that do not parse, and items with empty text are left out, so a list
			// can end up empty.
			if (id > 0 && Screen.getItemText(id).length() > 0)
			{
				ids[count++] = id;
			}
		}
		String[] rows = new String[count];
		String[] values = new String[count];
		int[] kinds = new int[count];
		int[] colors = new int[count];
		int highlight = 0;
		for (int i = 0; i < count; i++)
		{
			rows[i] = Screen.getItemText(ids[i]);
			values[i] = mode == 2 ? Screen.getItemValue(ids[i]) : "";
			kinds[i] = Screen.getItemKind(ids[i]);
			colors[i] = Screen.getColor(ids[i]);
			if (ids[i] == first)
			{
				highlight = i;
			}
		}
		// Popups, full lists and server pages always open at the top; only mode 0 keeps its
		// scroll.
		if (mode != 0)
		{
			scroll = 0;
		}
		// The icon grid is used only on the main screen.
		int[] result = runList(Screen.toDisplay(title), rows, values, kinds, colors, x, y, w, h, highlight, mode,
				mode == 0 ? iconGrid : 0);
		// With an empty list runList still returns row 0, so the check avoids reading ids past its
		// filled part.
		selected = count > 0 ? ids[result[1]] : 0;
		// A non-empty left string overrides the left soft key. Otherwise that key acts like fire.
		if (result[0] == -6 && left.length() > 0)
		{
			return left;
		}
		// Fire runs the chosen item's action, or with no items returns to screen.
		if (result[0] == -6 || result[0] == Canvas.FIRE)
		{
			return count > 0 ? Screen.getItemAction(selected) : screen;
		}
		if (result[0] == -7)
		{
			return mid;
		}
		if (result[0] == Canvas.LEFT || result[0] == Canvas.RIGHT)
		{
			// Adding 3 before the modulo steps back, so left takes tab 1 to (1+3)%5+1 = 5 and
			// right takes tab 5 to 5%5+1 = 1.
			tab = (tab + (result[0] == Canvas.LEFT ? 3 : 0)) % 5 + 1;
			return "main_screen";
		}
		// What remains is back (-8); it goes to right, or to screen when right is empty.
		return right.length() > 0 ? right : screen;
	}

	public static String rebuildMenu(String screen, String title, String items, int x, int y, int w, int h,
			String left, String mid, String right, int selectedId, int mode, int flags) throws Exception
	{
		// The selectedId passed in becomes the row to highlight.
		first = selectedId;
		return buildMenu(title, items, x, y, w, h, left, mid, right, selectedId, mode, flags, "", screen);
	}

	/**
	 * Draws the rows and moves the highlight until a key ends the list; returns that key (-6, -7,
	 * back -8, Canvas.FIRE, and in mode 0 Canvas.LEFT or RIGHT) and the highlighted row. Mode 0 is
	 * the main screen, as a grid of icons when grid is 1; mode 1 a popup over the screen as it was;
	 * mode 2 a full-screen list with each row's value; mode 3 a server page.
	 */
	static int[] runList(String title, String[] rows, String[] values, int[] kinds, int[] colors, int x, int y,
			int w, int h, int highlight, int mode, int grid) throws Exception
	{
		Graphics g = MainCanvas.graphics;
		// A popup draws over a copy of the screen as it stood, which is redrawn on each pass under
		// the box.
		Image behind = mode == 1 ? TextUtil.cropScreen(0, 0, MainCanvas.screenImage.getWidth(), MainCanvas.screenImage.getHeight()) : null;
		int lineHeight = Screen.getLineHeight();
		// Keeps the list above the 16-pixel soft-key bar.
		h = Math.min(h, MainCanvas.screenImage.getHeight() - 16 - y);
		// Rows are at least 18 pixels tall, so a 16-pixel icon fits with a line of text.
		int rowHeight = Math.max(lineHeight, 16) + 2;
		int cell = 34;
		// In the grid, each 34-pixel cell holds one icon; a width of 240 gives 240/34 = 7 cells a
		// row.
		int perRow = grid == 1 ? w / cell : 1;
		// A popup starts its rows just below its top edge; other modes leave a title bar of one
		// line.
		int listY = y + (mode == 1 ? 2 : lineHeight + 2);
		int visible = (y + h - grid * lineHeight - listY) / (grid == 1 ? cell : rowHeight) * perRow;
		int key = 0;
		while (true)
		{
			// Scroll always falls on the first cell of a grid row.
			if (highlight < scroll)
			{
				scroll = highlight - highlight % perRow;
			}
			// This puts the highlight's row last on screen. Example: perRow 7, visible 49,
			// highlight 50 gives scroll 50-1-49+7 = 7, so cells 7 to 55 are shown.
			if (highlight >= scroll + visible)
			{
				scroll = highlight - highlight % perRow - visible + perRow;
			}
			if (mode == 1)
			{
				Painter.setClip(0, 0, behind.getWidth(), behind.getHeight());
				g.drawImage(behind, 0, 0, Graphics.TOP | Graphics.LEFT);
			} else
			{
				Screen.refresh();
			}
			Painter.setClip(x, y, w, h);
			Screen.color(mode == 1 ? 0 : 2);
			// A popup gets a full box; other modes fill only the title bar.
			g.fillRect(x, y, w, mode == 1 ? h : lineHeight + 1);
			Screen.color(mode == 1 ? 2 : 3);
			if (mode == 1)
			{
				g.drawRect(x, y, w - 1, h - 1);
			}
			g.setFont(Screen.font());
			g.drawString(title, x + w / 2, y, Graphics.TOP | Graphics.HCENTER);
			for (int i = scroll; i < rows.length && i < scroll + visible; i++)
			{
				int rowX = x + (grid == 1 ? (i % perRow) * cell : 0);
				int rowY = listY + (i - scroll) / perRow * (grid == 1 ? cell : rowHeight);
				Painter.setClip(x + 1, listY, w - 2, y + h - listY);
				Screen.color(4);
				if (i == highlight)
				{
					g.fillRect(rowX + 1, rowY, grid == 1 ? cell : w - 2, grid == 1 ? cell : rowHeight);
				}
				// Text moves right of the icon only when the row has an icon kind.
				int iconSize = kinds[i] > 0 ? 18 : 0;
				Screen.drawIcon(1, kinds[i], rowX + (grid == 1 ? 9 : 2), rowY + (grid == 1 ? 9 : 1));
				if (grid == 0)
				{
					Screen.color(1);
					// Colour 0 keeps the theme text colour; other values index Screen.palette.
					if (colors[i] > 0)
					{
						g.setColor(Screen.palette[colors[i]]);
					}
					Screen.drawLine(Screen.toDisplay(rows[i]), rowX + 3 + iconSize, rowY + 1);
					if (mode == 2)
					{
						g.drawString(Screen.toDisplay(values[i]), x + w - 3, rowY + 1, Graphics.TOP | Graphics.RIGHT);
					}
				}
			}
			// The grid shows only icons, so the highlighted name is printed under them.
			if (grid == 1 && rows.length > 0)
			{
				Painter.setClip(x, y + h - lineHeight, w, lineHeight);
				Screen.color(1);
				g.drawString(Screen.toDisplay(rows[highlight]), x + w / 2, y + h - lineHeight, Graphics.TOP | Graphics.HCENTER);
			}
			// Modes 0 and 1 label the soft keys with buttons 2 and 3; modes 2 and 3 use buttons 0
			// and 1.
			Screen.drawButtons(mode < 2 ? 2 : 0);
			Screen.show();
			key = 0;
			// When no key comes within 500 polls the list is redrawn anyway, which updates the
			// clock in the header.
			for (int wait = 0; key == 0 && wait < 500; wait++)
			{
				key = readKey(touch);
			}
			int action = action(key);
			if (key == 1)
			{
				// Maps the tap to a cell. Example: grid, scroll 0, listY 18, x 0, tap at (80, 60)
				// gives (42/34)*7 + 80/34 = 7+2 = 9.
				int row = scroll + (tapY - listY) / (grid == 1 ? cell : rowHeight) * perRow
						+ (grid == 1 ? (tapX - x) / cell : 0);
				// A tap on the highlighted row chooses it; a tap on another row only moves the
				// highlight there.
				if (tapY >= listY && row == highlight)
				{
					action = Canvas.FIRE;
				} else if (tapY >= listY && row < rows.length)
				{
					highlight = row;
				} else if (tapY < listY && mode == 0)
				{
					action = tapX < x + w / 2 ? Canvas.LEFT : Canvas.RIGHT;
				}
			}
			// Key -11 is returned as back (-8).
			if (key == -6 || key == -7 || key == -8 || key == -11)
			{
				return new int[] { key == -11 ? -8 : key, highlight };
			}
			if (action == Canvas.FIRE || (mode == 0 && (action == Canvas.LEFT || action == Canvas.RIGHT)))
			{
				return new int[] { action, highlight };
			}
			// Up and down wrap around: up from row 0 goes to the last row.
			if (rows.length > 0 && action == Canvas.UP)
			{
				highlight = (highlight + rows.length - 1) % rows.length;
			}
			if (rows.length > 0 && action == Canvas.DOWN)
			{
				highlight = (highlight + 1) % rows.length;
			}
		}
	}

	// a message box over the screen: fire or the left soft key answer left, the right one right
	public static String showMessage(String screen, String type, String message, String left, String right)
			throws Exception
	{
		Graphics g = MainCanvas.graphics;
		int w = MainCanvas.screenImage.getWidth();
		int h = MainCanvas.screenImage.getHeight();
		int lineHeight = Screen.getLineHeight();
		Vector lines = Screen.wrap(Screen.toDisplay(message), w - 40);
		// The box never exceeds the screen height less 40 pixels; longer text is cut by the clip.
		int boxHeight = Math.min(lines.size() * lineHeight + 8, h - 40);
		// Centred in the space above the soft-key bar.
		int boxY = (h - 16 - boxHeight) / 2;
		Painter.setClip(0, 0, w, h);
		Screen.color(0);
		g.fillRect(8, boxY, w - 16, boxHeight);
		Screen.color(2);
		g.drawRect(8, boxY, w - 17, boxHeight - 1);
		if (type.compareTo("warning") == 0)
		{
			g.setColor(0xE00000);
			TriangleDrawer.fillTriangle(20, boxY + 4, 14, boxY + 16, 26, boxY + 16);
		}
		if (type.compareTo("ok") == 0)
		{
			g.setColor(0x00A000);
			g.fillArc(13, boxY + 4, 12, 12, 0, 360);
		}
		Painter.setClip(8, boxY, w - 16, boxHeight);
		Screen.color(1);
		for (int i = 0; i < lines.size(); i++)
		{
			// Text starts at x 30, leaving room for the warning or ok mark.
			Screen.drawLine((String) lines.elementAt(i), 30, boxY + 4 + i * lineHeight);
		}
		// This sets the button 2 and 3 labels that lists in modes 0 and 1 also show, and leaves
		// them set afterwards.
		Screen.setButton(2, "ок");
		Screen.setButton(3, right.length() > 0 ? "отмена" : "");
		Screen.drawButtons(2);
		Screen.show();
		while (true)
		{
			int key = readKey(touch);
			if (key == -6 || action(key) == Canvas.FIRE)
			{
				return left;
			}
			// With no right answer, cancelling gives left, the same as confirming.
			if (key == -7 || key == -8 || key == -11)
			{
				return right.length() > 0 ? right : left;
			}
		}
	}

	// loads url and shows the answer as a text page under the caption; returns next
	public static String show(String url, String next, String caption, String left, String right, String screen,
			String extra1, String extra2, int extra3, int extra4) throws Exception
	{
		PageLoader.drawStatus("0");
		// The page is loaded before anything is cleared, so the status stays on screen while it
		// loads.
		Screen.setPageText(PageLoader.loadUrl(url, 0));
		Screen.clearScreen();
		Screen.showText(caption, screen, 2, 0, MainCanvas.screenImage.getWidth() - 4);
		// Button 1 is cleared, so the right soft key shows no label, though it still ends the
		// page.
		Screen.clearButtons();
		Screen.setButton(0, "ок");
		int lineHeight = Screen.getLineHeight();
		Screen.renderPage(3, lineHeight + 3, MainCanvas.screenImage.getWidth() - 6,
				MainCanvas.screenImage.getHeight() - 24 - lineHeight - 3, next, "", next, "", "", 0, screen, 0);
		// The picture slot drawn above the page text is emptied after use. The key renderPage
		// returns is not used; the result is always next.
		Screen.loadIcon(4, "");
		return next;
	}

	/**
	 * A server section: its pages are a title line, then entries "t|text", "l|text|page",
	 * "p|text|picture", "u|text|address" and "f|prompt|target" for a text to send. A text wraps onto
	 * the rows below it; pictures are left out when grafget is 0. Back goes to the page before, and
	 * from the first page to the main screen.
	 */
	public static void showMenu(String url, String params, int grafget) throws Exception
	{
		Vector pages = new Vector();
		// pages is a stack of addresses: the last one is shown, links push, back pops, and the
		// loop ends when it is empty.
		pages.addElement("?module=" + url + params);
		while (pages.size() > 0)
		{
			PageLoader.drawStatus("0");
			// Every pass loads the top page again, also after a picture, a link or a sent text.
			StringList.split(PageLoader.fixCyrillic(PageLoader.loadUrl((String) pages.lastElement(), 0)), "\n");
			String title = StringList.size() > 0 ? StringList.get(0) : "";
			Vector entries = new Vector();
			for (int i = 1; i < StringList.size(); i++)
			{
				String entry = StringList.get(i);
				// Each line after the title must be non-empty, because its first character is
				// read.
				if (entry.charAt(0) == 't')
				{
					Vector lines = Screen.wrap(Screen.field(entry, 1), MainCanvas.screenImage.getWidth() - 6);
					for (int j = 0; j < lines.size(); j++)
					{
						entries.addElement("t|" + lines.elementAt(j));
					}
				} else if (entry.charAt(0) != 'p' || grafget != 0)
				{
					// Picture entries are kept only when grafget is not 0; any other type is kept
					// as it is.
					entries.addElement(entry);
				}
			}
			int count = entries.size();
			String[] rows = new String[count];
			String[] targets = new String[count];
			int[] colors = new int[count];
			for (int i = 0; i < count; i++)
			{
				String entry = (String) entries.elementAt(i);
				rows[i] = Screen.field(entry, 1);
				// The added '|' keeps field 2 empty for "t|text". Without it, field finds no
				// second '|', starts again at 0 and returns the whole entry.
				targets[i] = entry.charAt(0) + Screen.field(entry + "|", 2);
				// Text rows use the theme text colour; links and the rest use palette colour 1.
				colors[i] = entry.charAt(0) == 't' ? 0 : 1;
			}
			// Each page opens at its top.
			scroll = 0;
			Screen.clearButtons();
			Screen.setButton(0, "выбор");
			Screen.setButton(1, "назад");
			// Items have kind 0, so no icons are drawn, and highlight starts at row 0.
			int[] result = runList(title, rows, rows, new int[count], colors, 0, 0,
					MainCanvas.screenImage.getWidth(), MainCanvas.screenImage.getHeight() - 16, 0, 3, 0);
			// With no entries the type is 't', so any key but back only reloads the page.
			String target = count > 0 ? targets[result[1]].substring(1) : "";
			char type = count > 0 ? targets[result[1]].charAt(0) : 't';
			// The left soft key and fire both act on the entry; 't' entries do nothing.
			if (result[0] == -7 || result[0] == -8)
			{
				pages.removeElementAt(pages.size() - 1);
			} else if (type == 'l')
			{
				pages.addElement(target);
			} else if (type == 'p')
			{
				PageLoader.showImagePage(target);
			} else if (type == 'u')
			{
				navigate(target, "");
			} else if (type == 'f')
			{
				// Back in the edit box gives back the empty text, so nothing is sent. Typed text
				// is turned into Windows-1251 bytes before encoding.
				String text = Screen.toText(Screen.editText(rows[result[1]], "", 200, TextField.ANY));
				if (text.length() > 0)
				{
					PageLoader.drawStatus("1");
					PageLoader.postForm(target, "text=" + Screen.encode(text));
				}
			}
		}
	}

	// hands the address to the phone; "exit" when the MIDlet must close first
	public static String navigate(String url, String screen) throws Exception
	{
		if (url.indexOf("http://") == -1)
		{
			url = PageLoader.baseUrl + url;
		}
		// Returns "exit" when openPlatformUrl gives -1, otherwise the screen passed in.
		if (PlatformHelper.openPlatformUrl(url) == -1)
		{
			return "exit";
		}
		return screen;
	}

	public static String fetchUpdate(String id, String version) throws Exception
	{
		// The trimmed server answer, whatever it holds.
		return Codec.trim(PageLoader.loadUrl("?request=new_messages&module=b0&appid=" + id + "&ver=" + version, 0));
	}

	// the VIP offer "number_text[_count]", or "NO"; the answer's second line is the country
	public static String fetchVip() throws Exception
	{
		StringList.split(PageLoader.loadUrl("?request=get_vip&module=welcome" + MainCanvas.buildQueryParams(), 0), "\n");
		// A single-line answer leaves the country as it was.
		if (StringList.size() > 1)
		{
			PageLoader.setCountry(Codec.trim(StringList.get(1)));
		}
		return StringList.size() > 0 ? Codec.trim(StringList.get(0)) : "NO";
	}

	// sends count texts to the number, each waited for: -1 when all went, else 0
	public static int pay(String number, String text, int count) throws Exception
	{
		int result = 0;
		// Each text is sent only after the one before has finished, polling every 100 ms.
		for (int i = 0; i < count; i++)
		{
			MessageSender.send("sms://" + number, text);
			while (MessageSender.isSending() != 0)
			{
				Thread.sleep(100);
			}
			result = MessageSender.getResult();
			// Stops at the first text whose result is not -1, so later texts are not sent.
			if (result != -1)
			{
				return 0;
			}
		}
		// With a count of 0 the result stays 0, the same as a failure.
		return result;
	}
}
