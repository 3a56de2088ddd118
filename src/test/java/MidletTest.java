/*
 * Drives the running MIDlet screen by screen through Phone's key presses, and checks what each
 * step leaves in MainCanvas, Screen, Menu, PageLoader and the record store. All tests share one
 * emulator that is started once, and they run in name order. Each test begins where the previous
 * one ended, usually on the main screen, so settings and records written early (the large font,
 * graphics off, the profile) carry into later tests. firstId links the first start to the restart
 * in the last test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The screens in the order a user meets them, on the MIDlet that Phone starts.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MidletTest
{
	/**
	 * Set by the first test and compared after the restart in the last one, so it holds a value
	 * only when the whole class runs in order.
	 */
	static String firstId;

	/**
	 * Phone.start returns at once if PartsTest has already started the emulator, so both classes
	 * share one run.
	 */
	@BeforeClass
	public static void start() throws Exception
	{
		Phone.start();
	}

	static void tab(int n) throws Exception
	{
		Phone.home();
		while (Menu.getTab() != n)
		{
			Phone.press(Menu.getTab() < n ? Phone.RIGHT : Phone.LEFT);
			Phone.home();
		}
	}

	/**
	 * Phone.start has already waited for the VIP offer and for record 3, so these reads see the
	 * finished profile.
	 */
	@Test
	public void a01FirstStartWritesTheProfileAndOffersVip() throws Exception
	{
		firstId = Screen.getAppId();
		assertTrue(firstId, firstId.matches("A\\d{8}"));
		assertEquals(firstId + " 11111222221111122222", Phone.record(1));
		assertEquals("A", Phone.record(2));
		assertEquals("1121_VIP_1", Phone.record(3));
		assertEquals("russia", Phone.record(4));
		assertEquals("1211110011011111", Phone.record(6));
		assertEquals("vip_pay2", MainCanvas.currentScreen);
	}

	/**
	 * Under the emulator no SMS payment succeeds (see PartsTest), so leaving the offer with the
	 * left soft key keeps paymentResult at 0 and record 2 at its first value.
	 */
	@Test
	public void a02VipOfferEndsUnpaid() throws Exception
	{
		Phone.press(Phone.SOFT_LEFT);
		Phone.home();
		assertEquals(0, MainCanvas.paymentResult);
		assertEquals("1121", MainCanvas.vipStatus);
		assertEquals("A", Phone.record(2));
	}

	/**
	 * The main screen opens on tab 3 after the offer. menuCodes lists the shown tab's item ids,
	 * each followed by ';'.
	 */
	@Test
	public void a03TabsSwitchWithLeftAndRight() throws Exception
	{
		Phone.home();
		assertEquals(3, Menu.getTab());
		assertEquals("138;139;43;8;9;", MainCanvas.menuCodes);
		Phone.press(Phone.RIGHT);
		Phone.waitFor(() -> MainCanvas.menuCodes.equals("2;227;29;225;226;108;19;"), "tab 4");
		Phone.press(Phone.LEFT, Phone.LEFT);
		Phone.waitFor(() -> Menu.getTab() == 2 && MainCanvas.menuCodes.equals("402;403;404;86;13;"), "the mailboxes' tab");
	}

	/**
	 * While the options are open, choosing 214 turns character 2 of settingsCode from '1' to '2',
	 * but record 6 keeps the old string. Only after the right soft key leaves the options is
	 * record 6 written, with that same character changed. The large font then gives a font size of
	 * 16, which a14 expects to survive a restart.
	 */
	@Test
	public void a04OptionChangesAndIsSaved() throws Exception
	{
		Phone.menu(117);
		Phone.waitFor(() -> "options_do".equals(MainCanvas.currentScreen), "the options");
		Phone.pick("215;214;78;216;224;211;221;217;230;222;232;233;", 214);
		Phone.waitFor(() -> MainCanvas.settingsCode.charAt(2) == '2', "the large font chosen");
		Phone.settle();
		// The highlight stays on the row just chosen.
		assertEquals(214, Menu.first);
		assertEquals("1211110011011111", Phone.record(6));
		Phone.press(Phone.SOFT_RIGHT);
		Phone.home();
		assertEquals("1221110011011111", Phone.record(6));
		assertEquals(16, Screen.fontSize);
	}

	/**
	 * The new mailbox takes the next record id. With records 1 to 6 written on the first start and
	 * nothing since, it is record 7, so slot = 401 + 7 - 7 = 401, listed after the three fixed
	 * entries. The record's text begins with 'e' and is the id sent as current_mailbox with
	 * current_type=e.
	 */
	@Test
	public void a05MailboxIsAddedOpenedAndDeleted() throws Exception
	{
		tab(2);
		Phone.menu(20);
		Phone.waitFor(() -> "mailbox_add".equals(MainCanvas.currentScreen), "the mailbox types");
		Phone.pick("14;15;16;17;", 14);
		Phone.home();
		int record = RecordStoreHelper.getNextId(MainCanvas.store) - 1;
		String box = Phone.record(record);
		int slot = 401 + record - 7;
		assertTrue(box, box.startsWith("e"));
		assertEquals("402;403;404;" + slot + ";", MainCanvas.mailboxList);

		// pick counts rows in the order given, so the rows are listed as returnAction followed by
		// the tab's codes.
		Phone.pick(MainCanvas.returnAction + MainCanvas.menuCodes, slot);
		Phone.waitFor(() -> PageLoader.lastUrl.contains("module=mailbox&current_type=e&current_mailbox=" + box), "the mailbox's page");
		Phone.press(Phone.SOFT_RIGHT);
		Phone.home();
		// After the mailbox page is left, the address is held as part 1 of the box's data and
		// shown as the list item's text with a leading '*'.
		assertEquals(box + "@mail.standin", Screen.getPart(box, 1));
		assertEquals("*" + box + "@mail.standin", Screen.getItemText(slot));

		// Deleting goes through a warning that FIRE confirms. The record is overwritten with "-"
		// rather than removed, and no record store named by the box's text remains.
		Phone.menu(21);
		Phone.waitFor(() -> "mailbox_del".equals(MainCanvas.currentScreen), "the warning");
		Phone.press(Phone.FIRE);
		Phone.home();
		assertEquals("-", Phone.record(record));
		assertEquals("402;403;404;", MainCanvas.mailboxList);
		assertFalse(java.util.Arrays.asList(RecordStore.listRecordStores()).contains(box));
	}

	/**
	 * Runs after a06SectionLeavesPicturesOutWithGraphicsOff, because "Leaves" sorts before
	 * "Wraps", so graphics are already off here.
	 */
	@Test
	public void a06SectionWrapsItsTextFollowsALinkAndGoesBack() throws Exception
	{
		tab(3);
		Phone.pick(MainCanvas.returnAction + MainCanvas.menuCodes, 138);
		Phone.waitFor(() -> PageLoader.lastUrl.contains("?module=news&gzip=0"), "the news");
		assertEquals(2, MainCanvas.unreadMail);
		// the large font's rows of the first entry stand above the link
		int rows = Screen.wrap("Сегодня в городе солнечно и тепло.", MainCanvas.screenImage.getWidth() - 6).size();
		assertTrue(rows > 1);
		// One DOWN per wrapped row, then FIRE on the link: two rows give DOWN, DOWN, FIRE. The
		// width less 6 must match the program's own wrap, or FIRE lands on the wrong row.
		int[] keys = new int[rows + 1];
		java.util.Arrays.fill(keys, Phone.DOWN);
		keys[rows] = Phone.FIRE;
		Phone.press(keys);
		Phone.waitFor(() -> PageLoader.lastUrl.contains("?module=news&page=2"), "page 2");
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitFor(() -> PageLoader.lastUrl.contains("?module=news&gzip=0"), "the news again");
		Phone.press(Phone.SOFT_RIGHT);
		Phone.home();
		// Two right soft presses, the first from page 2 back to page 1 and the second from there
		// to the main screen, leave returnAction at "99;".
		assertTrue(MainCanvas.returnAction, MainCanvas.returnAction.equals("99;"));
	}

	/**
	 * Item 224 sets character 8 of settingsCode to '0', and the right soft key leaves the options.
	 * Graphics stay off for every later test.
	 */
	@Test
	public void a06SectionLeavesPicturesOutWithGraphicsOff() throws Exception
	{
		Phone.menu(117);
		Phone.pick("215;214;78;216;224;211;221;217;230;222;232;233;", 224);
		Phone.waitFor(() -> MainCanvas.settingsCode.charAt(8) == '0', "the graphics off");
		Phone.press(Phone.SOFT_RIGHT);
		tab(3);
		Phone.pick(MainCanvas.returnAction + MainCanvas.menuCodes, 138);
		Phone.waitFor(() -> PageLoader.lastUrl.contains("?module=news&gzip=0"), "the news");
		// up from the first row: the outside address, then the link with no picture between
		Phone.press(Phone.UP, Phone.UP, Phone.FIRE);
		Phone.waitFor(() -> PageLoader.lastUrl.contains("?module=news&page=2"), "page 2");
		Phone.press(Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
		Phone.home();
	}

	/**
	 * From the chat, one UP and FIRE open the text box. The sent text must then come back in the
	 * page as a "t|" entry, in toText form, one char per windows-1251 byte.
	 */
	@Test
	public void a07SectionSendsATypedText() throws Exception
	{
		tab(1);
		Phone.pick(MainCanvas.returnAction + MainCanvas.menuCodes, 5);
		Phone.waitFor(() -> PageLoader.lastUrl.contains("?module=chat"), "the chat");
		Phone.press(Phone.UP, Phone.FIRE);
		Phone.type("Привет всем");
		Phone.waitFor(() -> PageLoader.response.contains("t|" + Screen.toText("Привет всем")), "the text on the page");
		Phone.press(Phone.SOFT_RIGHT);
		Phone.home();
	}

	/**
	 * The help text is read from Screen.pageText, which holds it in toText form. The left soft key
	 * leaves it.
	 */
	@Test
	public void a08HelpComesFromTheServer() throws Exception
	{
		Phone.info(22);
		Phone.waitFor(() -> Screen.pageText.contains(Screen.toText("Правая софт-клавиша открывает меню")), "the help text");
		assertEquals("help", MainCanvas.currentScreen);
		Phone.press(Phone.SOFT_LEFT);
		Phone.home();
	}

	/**
	 * The about text must carry the whole version line and no '%' at all.
	 */
	@Test
	public void a09AboutShowsTheVersion() throws Exception
	{
		Phone.info(25);
		Phone.waitFor(() -> "about".equals(MainCanvas.currentScreen), "about");
		assertTrue(MainCanvas.response, MainCanvas.response.contains("Версия 1.0.0\n"));
		assertFalse(MainCanvas.response.contains("%"));
		Phone.press(Phone.SOFT_RIGHT);
		Phone.home();
	}

	/**
	 * The first send has both names but no phone number, so it must stop at a warning screen
	 * without any send_sms_invite request, and FIRE closes the warning. The server answers "ok"
	 * only when name1, name2 and phone2 are all non-empty. Field 74's text is kept as input 1 in
	 * toText form.
	 */
	@Test
	public void a10RecommendWarnsOfAnEmptyFieldThenSends() throws Exception
	{
		Phone.menu(119);
		Phone.waitFor(() -> "recommend".equals(MainCanvas.currentScreen), "the recommend note");
		Phone.press(Phone.FIRE);
		String items = "73;74;70;71;72;";
		Phone.pick(items, 73);
		Phone.type("Иван");
		Phone.pick(items, 74);
		Phone.type("Петр");
		Phone.pick(items, 72);
		Phone.waitFor(() -> "recommend_send".equals(MainCanvas.currentScreen), "the warning");
		assertFalse(PageLoader.lastUrl.contains("send_sms_invite"));
		Phone.press(Phone.FIRE);
		Phone.pick(items, 70);
		Phone.type("79001234567");
		Phone.pick(items, 72);
		Phone.waitFor(() -> "ok".equals(MainCanvas.response), "the server's ok");
		assertEquals(Screen.toText("Петр"), Menu.getInput(1));
		Phone.press(Phone.FIRE);
		Phone.home();
	}

	/**
	 * The code field shows the typed digits after a leading space. Submitting with 58 brings back
	 * "error". FIRE and two right soft presses then return home, with record 2 and the region
	 * unchanged.
	 */
	@Test
	public void a11VipCodeIsRefused() throws Exception
	{
		Phone.menu(118);
		Phone.waitFor(() -> "vip_do".equals(MainCanvas.currentScreen), "the VIP list");
		Phone.pick("284;206;228;77;" + MainCanvas.iconList, 206);
		Phone.pick("44;58;", 44);
		Phone.type("12345");
		assertEquals(" 12345", Screen.getItemValue(44));
		Phone.pick("44;58;", 58);
		Phone.waitFor(() -> "error".equals(MainCanvas.response), "the refusal");
		Phone.press(Phone.FIRE, Phone.SOFT_RIGHT, Phone.SOFT_RIGHT);
		Phone.home();
		assertEquals("A", Phone.record(2));
		assertFalse("Z".equals(PageLoader.getRegion()));
	}

	/**
	 * The new version's number arrives in MainCanvas.response while the screen is check_new.
	 */
	@Test
	public void a12CheckForANewVersion() throws Exception
	{
		Phone.menu(229);
		Phone.waitFor(() -> "2.1.0".equals(MainCanvas.response), "the new version");
		assertEquals("check_new", MainCanvas.currentScreen);
		Phone.press(Phone.SOFT_RIGHT);
		Phone.home();
	}

	/**
	 * Exit leaves currentScreen at "exit". The emulator and its in-memory record stores stay up,
	 * which a14 needs.
	 */
	@Test
	public void a13ExitEndsTheMidlet() throws Exception
	{
		Phone.menu(26);
		Phone.waitFor(() -> FW.instance == null, "the MIDlet destroyed");
		assertEquals("exit", MainCanvas.currentScreen);
	}

	/**
	 * initMIDlet(true) starts the MIDlet again in the same emulator, so the records from a01 and
	 * a04 are read back: the same app id, region A, tab 3 after the offer, and font size 16.
	 */
	@Test
	public void a14LaterStartReadsTheProfileAndOffersVip() throws Exception
	{
		((org.microemu.app.Common) org.microemu.MIDletBridge.getMicroEmulator()).initMIDlet(true);
		Phone.waitFor(() -> "vip_pay2".equals(MainCanvas.currentScreen), "the VIP offer");
		assertEquals(firstId, Screen.getAppId());
		assertEquals("A", PageLoader.getRegion());
		Phone.press(Phone.SOFT_RIGHT);
		Phone.home();
		assertEquals(3, Menu.getTab());
		assertEquals(16, Screen.fontSize);
	}
}
