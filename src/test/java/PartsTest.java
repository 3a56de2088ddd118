/*
 * Checks the helpers the screens rest on, one call at a time: fixed-point arithmetic, splitting,
 * windows-1251 text conversion, record store and file access, page and picture loads from the
 * server, the SMS path, and whether each list entry's action has a handler in MainCanvas. The
 * tests may run in any order and share only what Phone.start brings up. The record store they
 * create is deleted, but the file and folder on drive c are left in place.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.microedition.ImplFactory;

/**
 * The helpers, loads and tables that the screens rest on.
 */
public class PartsTest
{
	/**
	 * Returns at once when MidletTest has already started the emulator.
	 */
	@BeforeClass
	public static void start() throws Exception
	{
		Phone.start();
	}

	/**
	 * The values fit a fixed point with 12 fraction bits, where 1.0 = 4096, so 3 gives 12288 and
	 * 1.5 gives 6144. roundToInt rounds halves away from zero (1.5 to 2, -1.5 to -2). multiply and
	 * divide keep the scale: 1.5 × 2.5 = 3.75 = 15360, and 1.0 / 2.5 = 0.4 = 1638.4, cut to 1638.
	 */
	@Test
	public void scaleArithmetic()
	{
		assertEquals(12288, Scale.toFixed(3));
		assertEquals(6144, Scale.fromIntAndFraction(1, 5));
		assertEquals(-6144, Scale.parseFixed("-1.5", 10));
		assertEquals(2, Scale.roundToInt(6144));
		assertEquals(-2, Scale.roundToInt(-6144));
		assertEquals(1, Scale.roundToInt(6143));
		assertEquals(-1, Scale.roundToInt(Scale.parseFixed("-1.4", 10)));
		assertEquals(0, Scale.roundToInt(Scale.parseFixed("-0.1", 10)));
		assertEquals(15360, Scale.multiply(6144, 10240));
		assertEquals(-15360, Scale.multiply(-6144, 10240));
		assertEquals(12 * 10240, Scale.multiply(Scale.toFixed(12), 10240));
		assertEquals(1638, Scale.divide(4096, 10240));
		assertEquals(-1638, Scale.divide(4096, -10240));
		// 1.5 / 2 = 0.75 = 3072. In the loading box check below, 0.89999 × 220 = 197.998, less 40
		// is 157.998, and halved is 78.999, which rounds to 79.
		assertEquals(3072, Scale.divide(6144, 8192));
		// the loading box's top on the 220 pixel screen, as PageLoader.drawStatus works it out
		assertEquals(79, Scale.roundToInt(Scale.divide(Scale.multiply(Scale.fromIntAndFraction(0, 89999),
				Scale.toFixed(220)) - Scale.toFixed(40), Scale.toFixed(2))));
		// divide does not catch a zero denominator; the ArithmeticException reaches the caller.
		try
		{
			Scale.divide(4096, 0);
			fail("a zero denominator divides");
		} catch (ArithmeticException expected)
		{
		}
	}

	/**
	 * Only the delimiter's first char splits, so ";x" splits on ';' alone. Empty fields between or
	 * after delimiters are dropped, so "a||b|" gives a and b, and an empty string gives none.
	 */
	@Test
	public void splitDropsEmptyFieldsAndUsesTheDelimitersFirstChar()
	{
		StringList.split("a||b|", "|");
		assertEquals(2, StringList.size());
		assertEquals("b", StringList.get(1));
		StringList.split("x;y", ";x");
		assertEquals("x", StringList.get(0));
		assertEquals("y", StringList.get(1));
		StringList.split("", ";");
		assertEquals(0, StringList.size());
	}

	/**
	 * With 1, 1, readText skips leading CR and LF, stops at LF and turns windows-1251 bytes into
	 * Cyrillic. So CR LF CF F0 x LF n gives "Прx", then "n", then "" once the stream is used up.
	 * With 0, 0 it returns every byte as one char, unchanged.
	 */
	@Test
	public void windows1251BytesBecomeCyrillic() throws Exception
	{
		byte[] bytes = { 13, 10, (byte) 0xCF, (byte) 0xF0, 'x', 10, 'n' };
		ByteArrayInputStream lines = new ByteArrayInputStream(bytes);
		assertEquals("Прx", ResourceReader.readText(lines, 1, 1));
		assertEquals("n", ResourceReader.readText(lines, 1, 1));
		assertEquals("", ResourceReader.readText(lines, 1, 1));
		assertEquals("\r\n\u00CF\u00F0x\nn", ResourceReader.readText(new ByteArrayInputStream(bytes), 0, 0));
		assertEquals("Привет", PageLoader.fixCyrillic("\u00CF\u00F0\u00E8\u00E2\u00E5\u00F2"));
		assertEquals("Ёё", PageLoader.fixCyrillic("\u00A8\u00B8"));
		assertEquals("А", PageLoader.fixCyrillic("\uFFC0"));
		assertEquals("abc Жж", PageLoader.fixCyrillic("abc Жж"));
		assertEquals("\u00CF\u00F0\u00E8\u00E2\u00E5\u00F2 \u00A8\u00B8", Screen.toText("Привет Ёё"));
		// encode percent-encodes the space, '/' and the byte of Я (DF), and keeps letters as they
		// are.
		assertEquals("a%20b%2F%DF", Screen.encode("a b/" + Screen.toText("Я")));
	}

	/**
	 * parseInt gives 0 for text that is not a number, charAtOrZero gives 0 for null or an index
	 * past the end, setCharAt returns the string unchanged for an index past the end, and
	 * cropImage turns a zero width into 1.
	 */
	@Test
	public void textUtilEdgeCases() throws Exception
	{
		assertEquals(12, TextUtil.parseInt("12"));
		assertEquals(0, TextUtil.parseInt("1x"));
		assertEquals(0, TextUtil.charAtOrZero(null, 0));
		assertEquals(0, TextUtil.charAtOrZero("ab", 2));
		assertEquals('b', TextUtil.charAtOrZero("ab", 1));
		assertEquals("axc", TextUtil.setCharAt("abc", 'x', 1));
		assertEquals("abc", TextUtil.setCharAt("abc", 'x', 3));
		// readLine skips leading CR and LF, keeps a high byte as its ISO-8859-1 char, and gives ""
		// once the input is used up.
		ByteArrayInputStream input = new ByteArrayInputStream("\r\n\r\nab\u00CF\ncd".getBytes(StandardCharsets.ISO_8859_1));
		assertEquals("ab\u00CF", TextUtil.readLine(input));
		assertEquals("cd", TextUtil.readLine(input));
		assertEquals("", TextUtil.readLine(input));
		Image crop = TextUtil.cropImage(Image.createImage(10, 10), 2, 2, 4, 3);
		assertEquals(4, crop.getWidth());
		assertEquals(3, crop.getHeight());
		assertEquals(1, TextUtil.cropImage(Image.createImage(10, 10), 0, 0, 0, 3).getWidth());
	}

	/**
	 * A fresh store's next id is 1. setString on an id that does not exist leaves nothing behind,
	 * and a 70000 char string is refused with -1 without using up id 2. After the store is
	 * deleted, getNextId on the old handle returns -1 instead of throwing.
	 */
	@Test
	public void recordStoreRoundTrips() throws Exception
	{
		RecordStore store = RecordStoreHelper.openStore("rules");
		assertEquals(1, RecordStoreHelper.getNextId(store));
		int id = RecordStoreIo.addString(store, "Привет");
		assertEquals(1, id);
		assertEquals("Привет", RecordStoreIo.getString(store, id));
		RecordStoreIo.setString(store, "", id);
		assertEquals("", RecordStoreIo.getString(store, id));
		RecordStoreIo.setString(store, "y", 9);
		assertEquals("", RecordStoreIo.getString(store, 9));
		assertEquals(-1, RecordStoreIo.addString(store, new String(new char[70000])));
		assertEquals(2, RecordStoreHelper.getNextId(store));
		RecordStoreHelper.closeStore(store);
		RecordStoreHelper.deleteStore("rules");
		assertFalse(java.util.Arrays.asList(RecordStore.listRecordStores()).contains("rules"));
		assertEquals(-1, RecordStoreHelper.getNextId(store));
	}

	/**
	 * A query beginning with '?' gets the server address in front and zte=0 and cur_country=russia
	 * appended, while a full address is fetched as given. A posted text shows as a "t|" entry on
	 * the section's next load. The picture is 120 pixels wide, as the server draws it, and
	 * format=0 hands back the shared blankImage object itself.
	 */
	@Test
	public void loadUrlAndPostFormAgainstTheStandIn() throws Exception
	{
		String page = PageLoader.loadUrl("?module=weather&x=1", 0);
		assertEquals(Phone.server + "?module=weather&x=1&zte=0&cur_country=russia", PageLoader.url);
		assertTrue(page, page.startsWith(Screen.toText("Погода\n")));
		PageLoader.loadUrl(Phone.server + "?module=weather", 0);
		assertEquals(Phone.server + "?module=weather", PageLoader.url);
		assertEquals("ok", PageLoader.postForm("?module=forum&post=1", "text=" + Screen.encode(Screen.toText("Тест"))));
		assertTrue(PageLoader.loadUrl("?module=forum&x=1", 0).contains("t|" + Screen.toText("Тест")));
		Image picture = PageLoader.loadRemoteImage("?module=maps&image=1");
		assertEquals(120, picture.getWidth());
		assertSame(PageLoader.blankImage, PageLoader.loadRemoteImage("?module=maps&image=1&format=0"));
	}

	/**
	 * Counts MicroEmulator's private openConnection list by reflection, before and after, to check
	 * that FileHelper's size, listing and name calls close every connection they open. Roots and
	 * entries end in '|', folders end in '/' and appear only in listDirs, and an unknown folder
	 * gives "".
	 */
	@Test
	public void fileHelperOnTheEmulatorsFileSystem() throws Exception
	{
		assertTrue(FileHelper.listRoots().contains("c/|"));
		FileConnection file = (FileConnection) Connector.open("file:///c/rules.txt");
		if (!file.exists())
		{
			file.create();
		}
		OutputStream out = file.openOutputStream();
		out.write("AB".getBytes(StandardCharsets.ISO_8859_1));
		out.close();
		file.close();
		FileConnection dir = (FileConnection) Connector.open("file:///c/dir/");
		if (!dir.exists())
		{
			dir.mkdir();
		}
		// the connections that MicroEmulator's file system holds open
		Object files = ImplFactory.getCGFImplementation("file:///c/");
		java.lang.reflect.Field openField = files.getClass().getDeclaredField("openConnection");
		openField.setAccessible(true);
		java.util.List<?> open = (java.util.List<?>) openField.get(files);
		int openBefore = open.size();
		assertEquals(2, FileHelper.fileSize("/c/rules.txt"));
		assertTrue(FileHelper.listFiles("/c/").contains("rules.txt|"));
		assertFalse(FileHelper.listFiles("/c/").contains("dir/"));
		assertTrue(FileHelper.listDirs("/c/").contains("dir/|"));
		assertEquals("rules.txt", FileHelper.getFileName("/c/rules.txt"));
		assertEquals(openBefore, open.size());
		assertEquals("", FileHelper.listFiles("/none/"));
		// openFile and closeFile report success with 1. readByte throws EOFException once both
		// bytes are read.
		assertEquals(1, FileHelper.openFile("/c/rules.txt"));
		assertEquals('A', FileHelper.readByte());
		assertEquals('B', FileHelper.readByte());
		try
		{
			FileHelper.readByte();
			fail("read past the end");
		} catch (EOFException expected)
		{
		}
		assertEquals(1, FileHelper.closeFile(""));
	}

	/**
	 * Under the emulator, send returns -1 at once and the result afterwards is 0, so pay also
	 * returns 0. This is why a02 in MidletTest ends with paymentResult 0.
	 */
	@Test
	public void smsFailsUnderTheEmulatorSoPaymentStaysUnpaid() throws Exception
	{
		assertEquals(-1, MessageSender.send("sms://1121", "VIP"));
		Phone.waitFor(() -> MessageSender.isSending() == 0, "the send over");
		assertEquals(0, MessageSender.getResult());
		assertEquals(0, Menu.pay("1121", "VIP", 2));
	}

	/**
	 * Reads MainCanvas.java as text and looks for each action in the exact form
	 * currentScreen.compareTo("action") == 0. A handler written any other way, with equals or
	 * other spacing, fails this check even if it works.
	 */
	@Test
	public void everyListEntryLeadsToAScreenThatIsHandled() throws Exception
	{
		String machine = new String(Files.readAllBytes(Paths.get("src/main/java/MainCanvas.java")), StandardCharsets.UTF_8);
		String lists = "4;37;7;5;6;87;3;50;10;11;12;86;13;138;139;43;8;9;2;29;227;225;226;108;19;289;83;88;89;288;"
				+ "20;21;118;23;117;119;229;26;143;22;24;218;28;30;25;40;284;206;228;77;44;58;73;74;70;71;72;"
				+ "14;15;16;17;215;214;78;216;224;211;221;230;217;222;232;233;99;401;420;";
		for (String id : lists.split(";"))
		{
			String action = Screen.getItemAction(Integer.parseInt(id));
			assertTrue(id + " " + action, machine.contains("currentScreen.compareTo(\"" + action + "\") == 0"));
		}
		// buildOption takes a key, then key-value pairs, and returns the value paired with the
		// key: "2" gives "c", and a key with no pair gives "".
		assertEquals("c", Screen.buildOption("2", "0", "a", "1", "b", "2", "c", "", ""));
		assertEquals("", Screen.buildOption("7", "0", "a", "1", "b", "", "", "", ""));
	}
}
