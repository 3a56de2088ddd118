/*
 * Runs a full-screen phone application as one string-driven state machine. initialize resets the
 * static fields, opens the "global" record store (creating default records on first run), decodes
 * the settings digits and hands a start screen name to runStateMachine. Each pass of that loop
 * compares currentScreen with known names and does that screen's work: record store writes, server
 * queries, and list and dialog screens through Screen and Menu. It then leaves the next screen
 * name in currentScreen, and the loop ends when that name is "exit". Methods share state through
 * public static fields, so scratch fields such as iconList, tempIndex and pageBody hold whatever
 * their last writer left; paint only copies the off-screen screenImage.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * State lives in static fields shared across methods; instance is used for the canvas callbacks
 * and for the repaint calls made during startup.
 */
public class MainCanvas extends GameCanvas implements Runnable
{

   public static Random  random;
   /**
    * Off-screen image that paint copies to the display; its width and height also size the lists
    * and dialogs and become the cx and cy query parameters.
    */
   public static Image   screenImage;
   /**
    * initialize calls repaint on this canvas while startup progresses, so it must be assigned
    * before initialize runs.
    */
   public static MainCanvas instance;
   /**
    * Its clip is reset to the full screenImage area before first-run setup and before each main
    * screen drawing.
    */
   public static Graphics    graphics;
   /**
    * Code of the most recent key press; keyReleased leaves it set.
    */
   public static int     lastKey;
   /**
    * Code of the key held now, or 0 once it is released.
    */
   public static int     keyState;
   public static int[]   slots;
   /**
    * Body of the last server reply or loaded text; fetchLength fills it, and showResponsePage and
    * showServerPage hand it to Screen.
    */
   public static String  response;
   public static int     tempCount;
   /**
    * Item id of the focused row; list screens update it from Menu.getSelected after each display,
    * and several branches save or restore it around editors.
    */
   public static int     selectedIndex;
   public static int     listSize;
   public static String  cookie;
   public static int     retryCount;
   public static String  currentItem;
   public static int     phase;
   public static int     frameCount;
   /**
    * First character of the open mailbox's value; showListScreen passes it to every list it builds
    * as a one-character string.
    */
   public static int     mailboxType;
   public static int     menuOffset;
   public static int     pageIndex;
   public static int     focusIndex;
   public static int     cursorX;
   public static int     cursorY;
   public static int     itemsPerPage;
   public static int     columnCount;
   public static int     rowCount;
   public static int     marginSize;
   public static int     loadCount;
   /**
    * Sixteen settings digits kept in record 6; applySettings decodes digits 0-3, 5-8 and 10-13,
    * and setOption rotates one digit at a time.
    */
   public static String  settingsCode;
   /**
    * Profile text kept in record 1; its first ten characters hold an id or name padded with
    * spaces, and its length is checked at startup to choose the region code.
    */
   public static String  profileData;
   public static Image   iconImage;
   public static int     pendingCount;
   /**
    * Row to focus when the options or VIP list is rebuilt; initialize sets it to -1.
    */
   public static int     returnIndex;
   /**
    * Row to focus when the VIP code list comes back from the text editor.
    */
   public static int     codeIndex;
   public static int     maxIconSize;
   /**
    * -1 means the next openScreen must run the registration and update check first; the check sets
    * it to 0, except that a '*' answer sets it back to -1.
    */
   public static int     updateState;
   public static int     bgMode;
   public static int     gridSize;
   /**
    * Record layout: 1 profile, 2 region code, 3 VIP data, 4 country, 6 settings digits, and from
    * record 7 on one mailbox name per record.
    */
   public static RecordStore store;
   /**
    * URL part of the last execute_link screen name, navigated at the top of runStateMachine.
    */
   public static String  lastLink;
   public static Image   blankImage;
   public static int     tabIndex;
   public static int     dirtyFlag;
   public static String  language;
   /**
    * Screen shown after a payment message; the value "vip_do" here makes vip_pay2 skip its
    * confirmation prompt.
    */
   public static String  returnScreen;
   /**
    * Screen name initialize passes to runStateMachine, chosen from the store contents.
    */
   public static String  startScreen;
   public static String  imageExt;
   /**
    * Cached ';'-separated mailbox item ids from loadMailboxes; when it is empty, the mailbox tab
    * reloads them.
    */
   public static String  mailboxList;
   public static String  menuItems;
   public static String  inputText;
   public static String  hintText;
   public static String  labelText;
   public static String  titleText;
   public static int     pendingOps;
   public static int     theme;
   public static int     fontFace;
   public static int     fontSize;
   public static int     iconSet;
   public static int     grafgetFlag;
   public static int     imageFormat;
   public static int     hours24;
   /**
    * Name of the screen the state machine handles next; every screen helper stores here the name
    * returned by Screen or Menu.
    */
   public static String  currentScreen;
   public static String  pendingTitle;
   public static String  pendingUrl;
   public static int     unreadCount;
   public static int     sendCount;
   public static int     loginFlag;
   /**
    * Settings digit 7; 1 turns on pointer input, and exit or vip_pay_cancel write it back to 0
    * when Screen reports no pointer.
    */
   public static int     touchMode;
   public static int     lastSoundMode;
   /**
    * A mailbox's own record store, opened by loadMailboxes only to read its record 1 and then
    * closed.
    */
   public static RecordStore tempStore;
   public static InputStream aboutStream;
   public static String  sessionToken;
   /**
    * VIP status parsed from record 3, or "NO"; initialize gives it a fixed start value that
    * vip_pay2 replaces with parsed data.
    */
   public static String  vipStatus;
   /**
    * Day count from the third '_' field of the VIP data, or 1 when that field is absent.
    */
   public static int     vipDays;
   /**
    * VIP level from the second '_' field of the VIP data.
    */
   public static String  vipLevel;
   /**
    * General scratch integer for record ids returned by addString, loop counters, saved tabs and
    * popup margins; loadMailboxes uses it as its loop index, so its value does not survive that
    * call.
    */
   public static int     tempIndex;
   public static int     newMsgCount;
   public static int     contactCount;
   public static int     loadRetries;
   /**
    * Unread mail count from the registration check; above 0, the main screen puts
    * Menu.getUnreadItems in front of the tab's items.
    */
   public static int     unreadMail;
   /**
    * Focused row saved while a recommend field is edited, or the selection saved around the icq
    * section.
    */
   public static int     replyIndex;
   /**
    * Record id found by mailbox deletion and then overwritten with '-'.
    */
   public static int     deleteIndex;
   public static int     sortMode;
   public static int     hitCount;
   public static int     missCount;
   /**
    * Scratch string reused for titles, item lists, VIP data and settings digits; buildQueryParams
    * also builds its text here, so any value held in it is lost on that call.
    */
   public static String  iconList;
   /**
    * Result of the last Menu.pay call; -1 selects the branch that stores region "Z", and
    * fetchLength passes the value on to PageLoader.loadUrl.
    */
   public static int     paymentResult;
   public static int     fileSize;
   public static int     bytesRead;
   /**
    * Scratch text for option labels and for mailbox lists rebuilt after a code or payment.
    */
   public static String  pageBody;
   /**
    * Item ids of the current main tab, as ';'-terminated numbers.
    */
   public static String  menuCodes;
   /**
    * Scratch for the item ids of the main popup menu and for record 1 of a mailbox's own store.
    */
   public static String  extraCodes;
   /**
    * Scratch for the next screen after a VIP step, or for the unread items placed before the main
    * tab list.
    */
   public static String  returnAction;
   public static String  nextScreen;
   /**
    * Value of the MIDlet-Version property, sent as ver in queries and put into the about text.
    */
   public static String  version;
   public static String  username;

   public MainCanvas()
   {
      // Passing false to GameCanvas keeps key events flowing to keyPressed and keyReleased.
      super(false);
      setFullScreenMode(true);
   }

   public void paint(Graphics g)
   {
      // All rendering goes into screenImage; this only copies it at the top-left corner.
      g.drawImage(screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
   }

   public void run()
   {
      // The whole application runs inside initialize and its state machine, so any exception that
      // escapes ends the MIDlet after its trace is printed.
      try
      {
         initialize();
      }
      catch (Exception e)
      {
         e.printStackTrace();
         FW.instance.destroyApp(true);
      }
   }

   public void keyPressed(int key)
   {
      lastKey = key;
      keyState = key;
   }

   public void keyReleased(int key)
   {
      keyState = 0;
   }

   /**
    * Shows the text in response as a page: Screen first gets the text, theme and fonts, then
    * renderPage returns the name of the next screen, which becomes currentScreen.
    */
   public static void showResponsePage(int x, int y, int w, int h,
                                    String btnLeft, String btnMid, String btnRight, String title,
                                    String footer, int align)
                           throws Exception
   {
      Screen.setPageText(response);
      Screen.setTheme(theme);
      Screen.setFontFace(fontFace);
      Screen.setFontSize(fontSize);
      String result = Screen.renderPage(x, y, w, h, btnLeft, btnMid, btnRight, title, footer, align, currentScreen, 0);
      currentScreen = new String(result);
   }

   /**
    * Builds the common query suffix. Example on a 240 by 320 screen with default settings:
    * "&gzip=0&lang=rus&appid=<id>&ver=<v>&format=1&grafget=1&cx=240&cy=320". The text is built in
    * the shared iconList field, so whatever iconList held before is replaced by this suffix.
    */
   public static String buildQueryParams()
                           throws Exception
   {
      String result = new String();
      iconList = new String("&gzip=0");
      iconList = new String(iconList + "&lang=" + language);
      iconList = new String(iconList + "&appid=" + Screen.getAppId());
      iconList = new String(iconList + "&ver=" + version);
      iconList = new String(iconList + "&format=" + imageFormat);
      iconList = new String(iconList + "&grafget=" + grafgetFlag);
      iconList = new String(iconList + "&cx=" + Screen.toStr(screenImage.getWidth()));
      iconList = new String(iconList + "&cy=" + Screen.toStr(screenImage.getHeight()));
      result = new String(iconList);
      return result;
   }

   public static void resetState()
      throws Exception
   {
      PageLoader.reset();
   }

   public static void drawText(String text, int x, int y, int width)
      throws Exception
   {
      Screen.showText(text, currentScreen, x, y, width);
   }

   /**
    * Loads url through PageLoader together with the last payment result and keeps the body in
    * response; callers mostly read response and ignore the returned length.
    */
   public static int fetchLength(String url)
                throws Exception
   {
      int length = 0;
      String body = PageLoader.loadUrl(url, paymentResult);
      response = new String(body);
      length = response.length();
      return length;
   }

   public static void navigateUrl(String url)
      throws Exception
   {
      // Menu opens the URL, and processing continues at the screen name it returns.
      String result = Menu.navigate(url, currentScreen);
      currentScreen = new String(result);
   }

   /**
    * Shows a list of ';'-separated item ids. Menu first gets the focused row, and the open mailbox
    * type goes in as a one-character string; afterwards the returned next screen and the newly
    * focused row are both stored.
    */
   public static void showListScreen(String title, String items, int x, int y,
                                     int width, int height,
                                     String btnLeft, String btnMid, String btnRight,
                                     int selected, int mode, int flags)
                  throws Exception
   {
      Menu.prepare(selectedIndex);
      String result = Menu.buildMenu(title, items, x, y, width, height, btnLeft,
                                      btnMid, btnRight, selected, mode, flags,
                                      String.valueOf((char)mailboxType), currentScreen);
      currentScreen = new String(result);
      selectedIndex = Menu.getSelected();
   }

   public static void showListScreenCached(String title, String items, int x, int y,
                                           int width, int height,
                                           String btnLeft, String btnMid, String btnRight,
                                           int selected, int mode, int flags)
                  throws Exception
   {
      // Unlike showListScreen, it rebuilds from the current screen name and passes neither the
      // focused row nor the mailbox type; the popup menus use it.
      String result = Menu.rebuildMenu(currentScreen, title, items, x, y, width, height,
                                        btnLeft, btnMid, btnRight, selected, mode, flags);
      currentScreen = new String(result);
      selectedIndex = Menu.getSelected();
   }

   /**
    * Steps the settings digit at position slot to its next value, wrapping to 0 past maxValue, and
    * goes back to the options list with the edited row still focused. Example: font size (slot 2,
    * maxValue 2) at '2' becomes 3, which exceeds 2, so '0' is written.
    */
   public static void setOption(int slot, int maxValue)
      throws Exception
   {
      int value = 0;
      returnIndex = selectedIndex;
      int current = TextUtil.charAtOrZero(settingsCode, slot);
      // The digit is parsed with a '0' in front, so '2' reads as "02", which is 2.
      int parsed = TextUtil.parseInt(Codec.trim(String.valueOf('0') + (char)current));
      value = parsed + 1;
      if (value > maxValue)
      {
         value = 0;
      }
      Thread.sleep(30);
      // Only the first character of the new value is written, so each setting stays a single
      // digit; the largest maxValue any caller passes is 8.
      String updated = TextUtil.setCharAt(settingsCode, TextUtil.charAtOrZero(Screen.toStr(value), 0), slot);
      settingsCode = new String(updated);
      currentScreen = new String("options_do");
   }

   public static void handleAction(String type, String message, String btnLeft,
                                   String btnRight)
                  throws Exception
   {
      String result = Menu.showMessage(currentScreen, type, message, btnLeft, btnRight);
      currentScreen = new String(result);
      // answers of a plain dialog end here, any other result is a screen to run
      boolean matched = true;
      matched &= currentScreen.compareTo(String.valueOf('-')) != 0;
      matched &= currentScreen.compareTo("no") != 0;
      matched &= currentScreen.compareTo("yes") != 0;
      matched &= currentScreen.compareTo("msg_download") != 0;
      matched &= currentScreen.compareTo("msg_cancel") != 0;
      if (matched)
      {
         // The nested state machine returns only when currentScreen is "exit", and because that
         // field is shared, the caller then continues with "exit" as well.
         runStateMachine(currentScreen);
      }
   }

   public static void showServerPage(String url, String next, String caption,
                                 String btnLeft, String btnRight)
                  throws Exception
   {
      Screen.setPageText(response);
      Screen.setTheme(theme);
      Screen.setFontFace(fontFace);
      Screen.setFontSize(fontSize);
      // Screen gets response, theme and fonts first; next, caption and the button names go to
      // Menu.show, and the screen name it returns becomes currentScreen.
      String result = Menu.show(url, next, caption, btnLeft, btnRight,
                                 currentScreen, "", "", 0, 0);
      currentScreen = new String(result);
   }

   /**
    * Turns stored mailbox records into list items: record ids from 7 up, at most 20 of them,
    * become items 401, 402 and so on. The first character picks the template item to copy: 'e'
    * everywhere, 'v' and 'o' only when language is "rus". Empty names, '-' marks and other types
    * are left out. Returns the kept ids as text such as "401;402;403;".
    */
   public static String loadMailboxes()
                  throws Exception
   {
      String result = new String();
      int slot = 7;
      int typeCode = 0;
      // Number of mailbox records is the next record id minus 7, capped at 20. Example: next id 11
      // gives 4, so records 7 to 10 are read.
      int end = RecordStoreHelper.getNextId(store) - slot;
      if (end > 20)
      {
         end = 20;
      }
      result = new String("");
      tempIndex = 0;
      while (tempIndex <= end - 1)
      {
         // The item id keeps the record offset, so a skipped record leaves a gap in the 401-based
         // ids.
         String record = RecordStoreIo.getString(store, tempIndex + slot);
         String mailbox = new String(record);
         boolean valid = mailbox.compareTo("") != 0;
         valid &= mailbox.compareTo(String.valueOf('-')) != 0;
         if (valid)
         {
            String prefix = mailbox.substring(0, 1);
            pageBody = new String(prefix);
            typeCode = 0;
            if (pageBody.compareTo(String.valueOf('e')) == 0)
            {
               typeCode = 10;
            }
            if (language.compareTo("rus") == 0)
            {
               if (pageBody.compareTo(String.valueOf('v')) == 0)
               {
                  typeCode = 11;
               }
               if (pageBody.compareTo(String.valueOf('o')) == 0)
               {
                  typeCode = 12;
               }
            }
            if (typeCode != 0)
            {
               Screen.setItemKind(401 + tempIndex, Screen.getItemKind(typeCode));
               Screen.setItemText(401 + tempIndex, Screen.getItemText(typeCode));
               Screen.setItemLabel(401 + tempIndex, Screen.getLabel(typeCode));
               Screen.setItemValue(401 + tempIndex, Screen.getItemAction(typeCode));
               Screen.setItemValue(401 + tempIndex, mailbox);
               Screen.setItemColor(401 + tempIndex, Screen.getColor(typeCode));
               Screen.setItemColor(401 + tempIndex, Screen.getColorAlt(typeCode));
               // Each mailbox has its own record store named by its value; a non-empty record 1
               // there replaces the template text with '*' plus that record and sets colour 10.
               tempStore = RecordStoreHelper.openStore(mailbox);
               String extra = RecordStoreIo.getString(tempStore, 1);
               extraCodes = new String(extra);
               if (extraCodes.compareTo("") != 0)
               {
                  Screen.setItemText(401 + tempIndex, String.valueOf('*') + extraCodes);
                  Screen.setItemLabel(401 + tempIndex, Screen.getLabel(typeCode));
                  Screen.setItemColor(401 + tempIndex, 10);
               }
               RecordStoreHelper.closeStore(tempStore);
               String itemRef = Screen.toStr(401 + tempIndex);
               result = new String(result + itemRef + ';');
            }
         }
         tempIndex = tempIndex + 1;
      }
      return result;
   }

   /**
    * Decodes settingsCode into the display, menu, loader and clock settings, first writing the
    * default digits to record 6 if none are stored. Digit 0 sets the icon grid, 1 the start tab
    * minus one, 2 the font size, 3 the font face, 5 the image format, 6 the theme, 7 touch, 8
    * grafget, 10 the hour shift, 11 smileys, 12 the 24-hour clock and 13 the base URL.
    */
   public static void applySettings()
      throws Exception
   {
      if (settingsCode.compareTo("") == 0)
      {
         // The default digits decode to icon set 1, tab 3, medium proportional font, format 1,
         // theme 0, touch off, grafget 1, hour shift 0, smileys 1, 24-hour clock 1 and base URL 1.
         settingsCode = new String("1211110011011111");
         RecordStoreIo.setString(store, settingsCode, 6);
      }
      iconSet = TextUtil.parseInt(String.valueOf((char)TextUtil.charAtOrZero(settingsCode, 0)));
      Menu.setIconGrid(iconSet);
      // Tabs count from 1, so digit '2' selects tab 3.
      Menu.setTab(TextUtil.parseInt(String.valueOf((char)TextUtil.charAtOrZero(settingsCode, 1))) + 1);
      hours24 = TextUtil.parseInt(String.valueOf((char)TextUtil.charAtOrZero(settingsCode, 12)));
      Screen.setHours24(hours24);
      iconList = new String(String.valueOf((char)TextUtil.charAtOrZero(settingsCode, 2)));
      // A size digit other than 0, 1 or 2 leaves fontSize at its previous value; a face digit
      // other than 0 or 1 does the same for fontFace.
      if (iconList.compareTo(String.valueOf('0')) == 0)
      {
         fontSize = Font.SIZE_SMALL;
      }
      if (iconList.compareTo(String.valueOf('1')) == 0)
      {
         fontSize = Font.SIZE_MEDIUM;
      }
      if (iconList.compareTo(String.valueOf('2')) == 0)
      {
         fontSize = Font.SIZE_LARGE;
      }
      iconList = new String(String.valueOf((char)TextUtil.charAtOrZero(settingsCode, 3)));
      if (iconList.compareTo(String.valueOf('0')) == 0)
      {
         fontFace = Font.FACE_MONOSPACE;
      }
      if (iconList.compareTo(String.valueOf('1')) == 0)
      {
         fontFace = Font.FACE_PROPORTIONAL;
      }
      Screen.setFontFace(fontFace);
      Screen.setFontSize(fontSize);
      pendingOps = 0;
      imageFormat = TextUtil.parseInt(String.valueOf((char)TextUtil.charAtOrZero(settingsCode, 5)));
      grafgetFlag = TextUtil.parseInt(String.valueOf((char)TextUtil.charAtOrZero(settingsCode, 8)));
      theme = TextUtil.parseInt(String.valueOf((char)TextUtil.charAtOrZero(settingsCode, 6)));
      Screen.setTheme(theme);
      touchMode = TextUtil.parseInt(String.valueOf((char)TextUtil.charAtOrZero(settingsCode, 7)));
      Menu.setTouch(touchMode);
      Screen.setTouch(touchMode);
      tempIndex = TextUtil.parseInt(String.valueOf((char)TextUtil.charAtOrZero(settingsCode, 11)));
      Screen.setSmileys(tempIndex);
      tempIndex = TextUtil.parseInt(String.valueOf((char)TextUtil.charAtOrZero(settingsCode, 13)));
      PageLoader.initBaseUrl(tempIndex);
      Screen.setHourShift(TextUtil.parseInt(String.valueOf((char)TextUtil.charAtOrZero(settingsCode, 10))));
      // Pointer handling is set up only when the touch digit is 1.
      if (touchMode == 1)
      {
         Screen.initPointer();
      }
   }

   /**
    * Opens a server-driven section named by url, which may carry extra query text. While
    * updateState is -1, the registration and update check runs first. It then clears the inputs,
    * restores the focused row and shows the server menu with the common query parameters, leaving
    * currentScreen as "main_screen".
    */
   public static void openScreen(String url)
      throws Exception
   {
      String register = new String();
      boolean needInit = updateState == -1;
      if (needInit)
      {
         updateState = 0;
         String regCheck = Menu.fetchUpdate(Screen.getAppId(), version);
         register = new String(regCheck);
         // An empty answer changes nothing. A single '*', '#', '@', '!' or '$', or any answer
         // starting with '%', is a registration code; anything else is read as the unread mail
         // count.
         if (register.compareTo("") != 0)
         {
            boolean hasReg = register.compareTo(String.valueOf('*')) == 0;
            hasReg |= register.compareTo(String.valueOf('#')) == 0;
            hasReg |= register.compareTo(String.valueOf('@')) == 0;
            hasReg |= register.compareTo(String.valueOf('!')) == 0;
            hasReg |= register.compareTo(String.valueOf('$')) == 0;
            hasReg |= register.substring(0, 1).compareTo(String.valueOf('%')) == 0;
            if (hasReg)
            {
               // A '*' puts the new app id in front of the profile text from character 10 on, then
               // becomes '#' so the next test also stores region "A"; this only works because the
               // '*' test comes before the '#' test.
               if (register.compareTo(String.valueOf('*')) == 0)
               {
                  Screen.setCode(String.valueOf('A'));
                  String newKey = Screen.getAppId();
                  String oldKey = profileData.substring(10, profileData.length());
                  profileData = new String(newKey + oldKey);
                  RecordStoreIo.setString(store, profileData, 1);
                  register = new String(String.valueOf('#'));
                  updateState = -1;
               }
               if (register.compareTo(String.valueOf('#')) == 0)
               {
                  RecordStoreIo.setString(store, String.valueOf('A'), 2);
               }
               // '@' stores region "G", '!' stores "!", which makes the next startup end the
               // application, and '$' stores "Z".
               if (register.compareTo(String.valueOf('@')) == 0)
               {
                  RecordStoreIo.setString(store, String.valueOf('G'), 2);
               }
               if (register.compareTo(String.valueOf('!')) == 0)
               {
                  RecordStoreIo.setString(store, String.valueOf('!'), 2);
               }
               if (register.compareTo(String.valueOf('$')) == 0)
               {
                  RecordStoreIo.setString(store, String.valueOf('Z'), 2);
               }
               if (register.substring(0, 1).compareTo(String.valueOf('%')) == 0)
               {
                  // For answers starting with '%', the display form of the whole answer goes into
                  // record 3, which vip_pay2 reads as VIP data.
                  String msgData = Screen.toDisplay(register);
                  RecordStoreIo.setString(store, new String(msgData), 3);
               }
            }
            else
            {
               unreadMail = TextUtil.parseInt(register);
            }
         }
      }
      // These four sections get the lite icon pack in slot 2 while the menu loads and the full
      // pack once it returns.
      boolean needIcons = url.compareTo("forum") == 0;
      needIcons |= url.compareTo("netmail") == 0;
      needIcons |= url.compareTo("my_status") == 0;
      needIcons |= url.compareTo("chat") == 0;
      if (needIcons)
      {
         Screen.loadIcon(2, "/iconpack2lite.png");
      }
      Menu.clearInputs();
      Menu.setSelection(selectedIndex);
      Screen.setMode(0);
      Menu.showMenu(url, buildQueryParams(), grafgetFlag);
      currentScreen = new String("main_screen");
      needIcons = url.compareTo("forum") == 0;
      needIcons |= url.compareTo("netmail") == 0;
      needIcons |= url.compareTo("my_status") == 0;
      needIcons |= url.compareTo("chat") == 0;
      if (needIcons)
      {
         Screen.loadIcon(2, "/iconpack2.png");
      }
      Screen.loadIcon(4, "");
      Screen.loadIcon(3, "");
   }

   /**
    * Main loop. Within one pass the tests run in order, so a branch that sets a new name also
    * triggers any later branch matching that name in the same pass. The loop ends when a pass
    * finishes with currentScreen "exit". Branches that call handleAction may run this method
    * again, nested.
    */
   public static void runStateMachine(String screen)
      throws Exception
   {
      currentScreen = new String(screen);
      do
      {
         // A name such as "go_execute_link#<url>\t<screen>" (marker after the first character)
         // navigates to the trimmed text between the first '#' and the tab, then continues at the
         // trimmed text after the tab.
         if (currentScreen.indexOf("execute_link") > 0)
         {
            String linkData = currentScreen.substring(currentScreen.indexOf(String.valueOf('#')) + 1, currentScreen.length());
            lastLink = new String(linkData);
            linkData = Codec.trim(lastLink.substring(lastLink.indexOf(String.valueOf('\t')) + 1, lastLink.length()));
            currentScreen = new String(linkData);
            linkData = Codec.trim(lastLink.substring(0, lastLink.indexOf(String.valueOf('\t'))));
            lastLink = new String(linkData);
            navigateUrl(lastLink);
         }
         // Any remaining name with a '#' after its first character is handled as "vip_pay2".
         if (currentScreen.indexOf(String.valueOf('#')) > 0)
         {
            currentScreen = new String("vip_pay2");
         }
         // Mode 1 is set for the main screen; every other name resets it to 0 before its branch
         // runs.
         if (currentScreen.compareTo("main_screen") == 0)
         {
            Screen.setMode(1);
         }
         else
         {
            Screen.setMode(0);
         }
         // First-run setup: the profile becomes the app id, padded with spaces to ten characters,
         // plus a fixed 20-digit block, and region "A" is stored. Example: a 7-character id gets 3
         // spaces, giving a 30-character profile.
         if (currentScreen.compareTo("svyaznoy_start") == 0)
         {
            Screen.setCode(String.valueOf('A'));
            String key = Screen.getAppId();
            profileData = new String(key);
            if (profileData.length() < 10)
            {
               profileData = new String(profileData + "                ".substring(0, 10 - profileData.length()));
            }
            profileData = new String(profileData + "11111222221111122222");
            RecordStoreIo.setString(store, profileData, 1);
            RecordStoreIo.setString(store, String.valueOf('A'), 2);
            // Text 1 equal to "6" goes straight to the main screen; otherwise the VIP payment step
            // follows with the loader's region.
            if (Screen.getText(1).compareTo(String.valueOf('6')) == 0)
            {
               currentScreen = new String("main_screen");
            }
            else
            {
               currentScreen = new String("vip_pay2");
               Screen.setVipRegion(PageLoader.getRegion());
            }
         }
         if (currentScreen.compareTo("options_profile") == 0)
         {
            openScreen("profile");
         }
         // Options start with the first row focused and empty inputs; options_do rebuilds the list
         // each time a value changes.
         if (currentScreen.compareTo("options") == 0)
         {
            currentScreen = new String("options_do");
            Menu.clearInputs();
            returnIndex = 0;
         }
         // Each row gets its current value from one settings digit through Screen.buildOption,
         // which receives the digit and its value/label pairs; the id list further down sets the
         // row order.
         if (currentScreen.compareTo("options_do") == 0)
         {
            selectedIndex = returnIndex;
            pageBody = new String(Screen.buildOption(String.valueOf((char)TextUtil.charAtOrZero(settingsCode, 4)), String.valueOf('0'), Screen.getText(88), String.valueOf('1'), Screen.getText(89), "", "", "", ""));
            Screen.setItemValue(210, pageBody);
            pageBody = new String(Screen.buildOption(String.valueOf((char)TextUtil.charAtOrZero(settingsCode, 2)), String.valueOf('0'), Screen.getText(93), String.valueOf('1'), Screen.getText(94), String.valueOf('2'), Screen.getText(95), "", ""));
            Screen.setItemValue(214, pageBody);
            pageBody = new String(Screen.buildOption(String.valueOf((char)TextUtil.charAtOrZero(settingsCode, 3)), String.valueOf('0'), Screen.getText(96), String.valueOf('1'), Screen.getText(97), "", "", "", ""));
            Screen.setItemValue(215, pageBody);
            pageBody = new String(Screen.buildOption(String.valueOf((char)TextUtil.charAtOrZero(settingsCode, 5)), String.valueOf('0'), Screen.getText(220), String.valueOf('1'), "JPEG", String.valueOf('2'), "PNG 8bit", String.valueOf('3'), "PNG 4bit"));
            Screen.setItemValue(216, pageBody);
            pageBody = new String(Screen.buildOption(String.valueOf((char)TextUtil.charAtOrZero(settingsCode, 8)), String.valueOf('0'), Screen.getText(54), String.valueOf('1'), Screen.getText(53), "", "", "", ""));
            Screen.setItemValue(224, pageBody);
            pageBody = new String(Screen.buildOption(String.valueOf((char)TextUtil.charAtOrZero(settingsCode, 6)), String.valueOf('0'), Codec.trim(Screen.getText(230).substring(0, 10)), String.valueOf('1'), Codec.trim(Screen.getText(230).substring(10, 20)), String.valueOf('2'), Codec.trim(Screen.getText(230).substring(20, 30)), "", ""));
            Screen.setItemValue(78, pageBody);
            pageBody = new String(Screen.buildOption(String.valueOf((char)TextUtil.charAtOrZero(settingsCode, 0)), String.valueOf('0'), Screen.getText(88), String.valueOf('1'), Screen.getText(89), "", "", "", ""));
            Screen.setItemValue(211, pageBody);
            pageBody = new String(Screen.buildOption(String.valueOf((char)TextUtil.charAtOrZero(settingsCode, 7)), String.valueOf('0'), Screen.getText(108), String.valueOf('1'), Screen.getText(109), "", "", "", ""));
            Screen.setItemValue(221, pageBody);
            pageBody = new String(Screen.buildOption(String.valueOf((char)TextUtil.charAtOrZero(settingsCode, 1)), String.valueOf('0'), Screen.getText(244), String.valueOf('1'), Screen.getText(245), String.valueOf('2'), Screen.getText(246), String.valueOf('3'), Screen.getText(247)));
            // Start digit '4' has no value/label pair above, so that row shows text 248 instead.
            if (TextUtil.charAtOrZero(settingsCode, 1) == '4')
            {
               pageBody = new String(Screen.getText(248));
            }
            Screen.setItemValue(217, pageBody);
            // Hour shift digit: '0' shows text 22, 1 to 4 show " - n", and 5 to 8 show " + (n-4)".
            // Example: '6' shows " + 2" and '3' shows " - 3".
            iconList = new String(String.valueOf((char)TextUtil.charAtOrZero(settingsCode, 10)));
            if (iconList.compareTo(String.valueOf('0')) != 0)
            {
               if (TextUtil.parseInt(iconList) > 4)
               {
                  pageBody = new String(" + " + Screen.toStr(TextUtil.parseInt(iconList) - 4));
               }
               else
               {
                  pageBody = new String(" - " + iconList);
               }
            }
            else
            {
               pageBody = new String(Screen.getText(22));
            }
            Screen.setItemValue(222, pageBody);
            pageBody = new String(Screen.buildOption(String.valueOf((char)TextUtil.charAtOrZero(settingsCode, 11)), String.valueOf('0'), Screen.getText(25), String.valueOf('1'), Screen.getText(26), "", "", "", ""));
            Screen.setItemValue(230, pageBody);
            pageBody = new String(Screen.buildOption(String.valueOf((char)TextUtil.charAtOrZero(settingsCode, 12)), String.valueOf('0'), Screen.getText(88), String.valueOf('1'), Screen.getText(89), "", "", "", ""));
            Screen.setItemValue(232, pageBody);
            pageBody = new String(Screen.buildOption(String.valueOf((char)TextUtil.charAtOrZero(settingsCode, 13)), String.valueOf('0'), Screen.getText(28), String.valueOf('1'), Screen.getText(27), "", "", "", ""));
            Screen.setItemValue(233, pageBody);
            Screen.clearButtons();
            Screen.setButton(0, Screen.getText(19));
            Screen.setButton(1, "назад");
            iconList = new String("215;214;78;216;224;211;221;217;230;222;232;233;");
            // The middle and right buttons both lead to options_save, so leaving by either button
            // saves the digits.
            showListScreen(Screen.toDisplay(Screen.getLabel(117)), iconList, 0, 0, screenImage.getWidth(), screenImage.getHeight() - 16, "", "options_save", "options_save", 0, 2, 0);
         }
         // Each entry rotates one digit within its bound (font size 0..2, hour shift 0..8) and
         // sets options_do, which the next pass handles.
         if (currentScreen.compareTo("options_font_size") == 0)
         {
            setOption(2, 2);
         }
         if (currentScreen.compareTo("options_font_type") == 0)
         {
            setOption(3, 1);
         }
         if (currentScreen.compareTo("options_icons") == 0)
         {
            setOption(0, 1);
         }
         if (currentScreen.compareTo("options_convert") == 0)
         {
            setOption(5, 3);
         }
         if (currentScreen.compareTo("options_bg") == 0)
         {
            setOption(6, 2);
         }
         if (currentScreen.compareTo("options_start") == 0)
         {
            setOption(1, 4);
         }
         if (currentScreen.compareTo("options_sensor") == 0)
         {
            setOption(7, 1);
         }
         if (currentScreen.compareTo("options_grafget") == 0)
         {
            setOption(8, 1);
         }
         if (currentScreen.compareTo("options_timezone") == 0)
         {
            setOption(10, 8);
         }
         if (currentScreen.compareTo("options_smiles") == 0)
         {
            setOption(11, 1);
         }
         if (currentScreen.compareTo("options_hours") == 0)
         {
            setOption(12, 1);
         }
         if (currentScreen.compareTo("options_server") == 0)
         {
            setOption(13, 1);
         }
         // Saving writes the digits to record 6 and applies them at once.
         if (currentScreen.compareTo("options_save") == 0)
         {
            PageLoader.drawStatus(String.valueOf('0'));
            RecordStoreIo.setString(store, settingsCode, 6);
            applySettings();
            currentScreen = new String("main_screen");
         }
         if (currentScreen.compareTo("vip") == 0)
         {
            returnIndex = 0;
            currentScreen = new String("vip_do");
         }
         // Setting returnScreen to "vip_do" makes vip_pay2 skip its prompt; the list appends
         // whatever iconList holds at this point to the fixed ids.
         if (currentScreen.compareTo("vip_do") == 0)
         {
            selectedIndex = returnIndex;
            returnScreen = new String(currentScreen);
            Screen.clearButtons();
            Screen.setButton(0, "ок");
            Screen.setButton(1, "назад");
            showListScreen(Screen.toDisplay(Screen.getLabel(118)), "284;206;228;77;" + iconList, 0, 0, screenImage.getWidth(), screenImage.getHeight() - 16, "", "main_screen", "main_screen", 0, 2, 0);
         }
         if (currentScreen.compareTo("vip_info") == 0)
         {
            returnIndex = selectedIndex;
            // In "rus" with a VIP status other than "NO", the info page returns to the VIP list;
            // otherwise it returns to code entry.
            boolean needInfo = language.compareTo("rus") == 0;
            needInfo &= vipStatus.compareTo("NO") != 0;
            if (needInfo)
            {
               returnAction = new String("vip_do");
            }
            else
            {
               returnAction = new String("vip_code");
            }
            String params = buildQueryParams();
            showServerPage("?request=get_vip_text&module=welcome" + params, returnAction, Screen.toDisplay(Screen.getLabel(77)), "", "");
         }
         if (currentScreen.compareTo("vip_pay2") == 0)
         {
            // VIP data with no '_' that is not "NO" is fetched again and saved, with the country
            // going into record 4.
            iconList = new String(RecordStoreIo.getString(store, 3));
            boolean needUpdate = iconList.indexOf(String.valueOf('_')) == -1;
            needUpdate &= iconList.compareTo("NO") != 0;
            if (needUpdate)
            {
               iconList = new String(Menu.fetchVip());
               // Outside "rus", when the country is "russia" or "UA", the user is offered the
               // other language edition; "yes" opens the download and ends the application.
               if (language.compareTo("rus") != 0)
               {
                  if (PageLoader.getCountry().compareTo("russia") == 0 |
                      PageLoader.getCountry().compareTo("UA") == 0)
                  {
                     handleAction("ok", "Would you like to download EXCLUSIVE version of Mailview in Russian language?", "yes", "no");
                     if (currentScreen.compareTo("yes") == 0)
                     {
                        navigateUrl("http://download.example/get.php");
                        Thread.sleep(1000);
                        FW.instance.destroyApp(true);
                        Thread.currentThread().join();
                        Thread.sleep(1000);
                     }
                  }
               }
               RecordStoreIo.setString(store, iconList, 3);
               RecordStoreIo.setString(store, PageLoader.getCountry(), 4);
            }
            // Regions other than "X", "Z" and "0" are passed to Screen as the VIP region.
            needUpdate = PageLoader.getRegion().compareTo(String.valueOf('X')) != 0;
            needUpdate &= PageLoader.getRegion().compareTo(String.valueOf('Z')) != 0;
            needUpdate &= PageLoader.getRegion().compareTo(String.valueOf('0')) != 0;
            if (needUpdate)
            {
               Screen.setVipRegion(PageLoader.getRegion());
            }
            if (iconList.compareTo("NO") == 0)
            {
               vipStatus = new String("NO");
            }
            else
            {
               // The data reads status_level or status_level_days. Example: "s_l_30" gives status
               // "s", level "l" and 30 days, while "s_l" gives 1 day.
               vipStatus = new String(iconList.substring(0, iconList.indexOf(String.valueOf('_'))));
               vipLevel = new String(iconList.substring(iconList.indexOf(String.valueOf('_')) + 1, iconList.length()));
               if (vipLevel.indexOf(String.valueOf('_')) > 0)
               {
                  vipDays = TextUtil.parseInt(Codec.trim(vipLevel.substring(vipLevel.indexOf(String.valueOf('_')) + 1, vipLevel.length())));
                  vipLevel = new String(vipLevel.substring(0, vipLevel.indexOf(String.valueOf('_'))));
               }
               else
               {
                  vipDays = 1;
               }
            }
            returnAction = new String("vip_pay2_do");
            if (vipStatus.compareTo("NO") == 0)
            {
               returnAction = new String("vip_code");
            }
            // Coming from the VIP list, the next step follows directly; elsewhere a message with
            // text 240 lets the user continue or cancel.
            if (returnScreen.compareTo("vip_do") != 0)
            {
               handleAction("", Screen.getText(240), returnAction, "vip_pay_cancel");
            }
            else
            {
               currentScreen = new String(returnAction);
            }
         }
         if (currentScreen.compareTo("vip_pay_cancel") == 0)
         {
            // Touch digit 7 is written back as '0' to record 6 when touch mode is 1 but Screen
            // reports no pointer.
            if (Screen.hasPointer() == 0 & touchMode == 1)
            {
               settingsCode = new String(TextUtil.setCharAt(settingsCode, '0', 7));
               RecordStoreIo.setString(store, settingsCode, 6);
            }
            currentScreen = new String("main_screen");
         }
         if (currentScreen.compareTo("vip_pay2_do") == 0)
         {
            PageLoader.drawStatus(String.valueOf('0'));
            // The payment gets status, level, app id and a fixed suffix. A result of -1 stores
            // region "Z", cuts the profile to 50 characters, reloads the mailbox items and shows
            // text 173 before returnScreen; any other result goes to the main screen.
            paymentResult = Menu.pay(vipStatus, vipLevel + (char)43 + Screen.getAppId() + (char)32 + "000", vipDays);
            if (paymentResult == -1)
            {
               Screen.resetPage();
               returnAction = new String(loadMailboxes());
               // At startup, region "0" with a 50-character profile becomes "Z", which matches
               // this cut.
               if (profileData.length() > 50)
               {
                  profileData = new String(profileData.substring(0, 50));
               }
               RecordStoreIo.setString(store, profileData, 1);
               RecordStoreIo.setString(store, String.valueOf('Z'), 2);
               PageLoader.setRegion(String.valueOf('Z'));
               handleAction("ok", Screen.getText(173), returnScreen, "");
            }
            else
            {
               currentScreen = new String("main_screen");
            }
         }
         if (currentScreen.compareTo("vip_code") == 0)
         {
            returnIndex = selectedIndex;
            codeIndex = 0;
            Menu.clearInputs();
            currentScreen = new String("vip_code_do");
         }
         if (currentScreen.compareTo("vip_code_do") == 0)
         {
            String code = Menu.getInput(0);
            Screen.setItemValue(44, ' ' + code);
            // In "rus", the code list shows only items 44 and 58 and returns to the VIP list;
            // elsewhere item 77 comes first and both buttons lead to the main screen.
            if (language.compareTo("rus") == 0)
            {
               returnAction = new String("");
               nextScreen = new String("vip_do");
            }
            else
            {
               returnAction = new String("77;");
               nextScreen = new String("main_screen");
            }
            selectedIndex = codeIndex;
            Screen.clearButtons();
            Screen.setButton(0, "ок");
            Screen.setButton(1, "назад");
            showListScreen(Screen.toDisplay(Screen.getLabel(206)), returnAction + "44;58;", 0, 0, screenImage.getWidth(), screenImage.getHeight() - 16, "", nextScreen, nextScreen, 0, 2, 0);
         }
         if (currentScreen.compareTo("vip_code_enter") == 0)
         {
            codeIndex = selectedIndex;
            String inputValue = Menu.getInput(0);
            // The code editor accepts up to 30 characters of any kind; the edited text goes back
            // into input 0 and the list is rebuilt with the code row focused.
            Menu.setInput(0, Screen.toText(Screen.editText(Screen.getLabel(44), inputValue, 30, TextField.ANY)));
            currentScreen = new String("vip_code_do");
         }
         // Sends the trimmed, encoded code with "000" after special_tag. A reply starting "ok"
         // stores region "Z". A reply starting "SET" plus char 9 also renames the profile. Any
         // other reply shows text 222 and returns to code entry.
         if (currentScreen.compareTo("vip_code_activate") == 0)
         {
            PageLoader.drawStatus(String.valueOf('0'));
            String code = Screen.encode(Codec.trim(Menu.getInput(0)));
            String query = "?request=check_code_super&module=welcome&code=" + code + "&nocache=1" + buildQueryParams() + "&special_tag=";
            tempIndex = fetchLength(query + "000");
            if (response.indexOf("ok") == 0)
            {
               if (profileData.length() > 50)
               {
                  profileData = new String(profileData.substring(0, 50));
                  RecordStoreIo.setString(store, profileData, 1);
               }
               RecordStoreIo.setString(store, String.valueOf('Z'), 2);
               PageLoader.setRegion(String.valueOf('Z'));
               Screen.resetPage();
               pageBody = new String(loadMailboxes());
               handleAction("", Screen.getText(221), "main_screen", "");
            }
            else if (response.indexOf("SET" + (char)9) == 0)
            {
               if (profileData.length() > 50)
               {
                  profileData = new String(profileData.substring(0, 50));
               }
               // The name is the reply after its first three characters, trimmed and cut at the
               // next tab, then padded to ten characters to replace the profile's first ten.
               // Example: "SET", a tab, "abc", a tab gives "abc" plus 7 spaces.
               iconList = new String(Codec.trim(response.substring(3, response.length())));
               if (iconList.indexOf('\t') > 0)
               {
                  iconList = new String(iconList.substring(0, iconList.indexOf('\t')));
               }
               else
               {
                  iconList = new String(Codec.trim(iconList));
               }
               iconList = new String(PageLoader.fixCyrillic(iconList));
               Screen.setName(iconList);
               profileData = new String(iconList + "            ".substring(0, 10 - iconList.length()) + profileData.substring(10, profileData.length()));
               RecordStoreIo.setString(store, profileData, 1);
               if (profileData.length() > 50)
               {
                  profileData = new String(profileData.substring(0, 50));
                  RecordStoreIo.setString(store, profileData, 1);
               }
               RecordStoreIo.setString(store, String.valueOf('Z'), 2);
               PageLoader.setRegion(String.valueOf('Z'));
               Screen.resetPage();
               pageBody = new String(loadMailboxes());
               handleAction("", Screen.getText(221), "main_screen", "");
            }
            else
            {
               handleAction("", Screen.getText(222), "vip_code", "");
            }
         }
         // The touch digit may be reset as in vip_pay_cancel, then the store is closed. The rest
         // of the pass finds no branch for "exit", and the loop ends.
         if (currentScreen.compareTo("exit") == 0)
         {
            if (Screen.hasPointer() == 0 & touchMode == 1)
            {
               settingsCode = new String(TextUtil.setCharAt(settingsCode, '0', 7));
               RecordStoreIo.setString(store, settingsCode, 6);
            }
            RecordStoreHelper.closeStore(store);
            Thread.sleep(100);
         }
         if (currentScreen.compareTo("link") == 0)
         {
            // Opens the value of the focused item as a URL, then returns to the main screen with
            // the selection reset to 0.
            Menu.setSelection(0);
            navigateUrl(Screen.getItemValue(selectedIndex));
            currentScreen = new String("main_screen");
         }
         if (currentScreen.compareTo("recommend") == 0)
         {
            Menu.clearInputs();
            // replyIndex 73 focuses the first name row when the form opens.
            replyIndex = 73;
            handleAction("ok", Screen.getText(40), "recommend_do", "");
         }
         if (currentScreen.compareTo("recommend_do") == 0)
         {
            // Rebuilds the form from inputs 0 to 2, shown as the two names in items 73 and 74 and
            // the phone number in item 71.
            String name1 = Menu.getInput(0);
            Screen.setItemValue(73, name1);
            String name2 = Menu.getInput(1);
            Screen.setItemValue(74, name2);
            String phone = Menu.getInput(2);
            Screen.setItemText(71, ' ' + phone);
            Screen.setItemLabel(71, Screen.getItemText(71));
            selectedIndex = replyIndex;
            Screen.clearButtons();
            Screen.setButton(0, "ок");
            Screen.setButton(1, "отмена");
            showListScreen(Screen.getText(41), "73;74;70;71;72;", 0, 0, screenImage.getWidth(), screenImage.getHeight() - 16, "", "main_screen", "main_screen", 0, 2, 0);
         }
         if (currentScreen.compareTo("recommend_enter_name1") == 0)
         {
            replyIndex = selectedIndex;
            String name1Input = Menu.getInput(0);
            Menu.setInput(0, Screen.toText(Screen.editText(Screen.getLabel(73), name1Input, 15, TextField.ANY)));
            currentScreen = new String("recommend_do");
         }
         if (currentScreen.compareTo("recommend_enter_name2") == 0)
         {
            replyIndex = selectedIndex;
            String name2Input = Menu.getInput(1);
            Menu.setInput(1, Screen.toText(Screen.editText(Screen.getLabel(74), name2Input, 15, TextField.ANY)));
            currentScreen = new String("recommend_do");
         }
         if (currentScreen.compareTo("recommend_enter_phone") == 0)
         {
            replyIndex = selectedIndex;
            String phoneInput = Menu.getInput(2);
            // The phone field uses a phone-number editor limited to 16 characters; the name fields
            // allow 15.
            Menu.setInput(2, Screen.toText(Screen.editText(Screen.getLabel(70), phoneInput, 16, TextField.PHONENUMBER)));
            currentScreen = new String("recommend_do");
         }
         // Sends only when all three inputs are filled. An "ok" reply shows text 42, any other
         // reply returns to the main screen without a message, and a missing field shows warning
         // 43 and returns to the form.
         if (currentScreen.compareTo("recommend_send") == 0)
         {
            PageLoader.drawStatus(String.valueOf('1'));
            boolean hasInput = Menu.getInput(0).compareTo("") != 0;
            hasInput &= Menu.getInput(1).compareTo("") != 0;
            hasInput &= Menu.getInput(2).compareTo("") != 0;
            if (hasInput)
            {
               String query = "?request=send_sms_invite&module=welcome&appid=" + Screen.getAppId() + "&name1=" + Screen.encode(Menu.getInput(0)) + "&name2=" + Screen.encode(Menu.getInput(1)) + "&phone2=" + Screen.encode(Menu.getInput(2)) + "&lang=" + language + "&ver=" + version;
               tempIndex = fetchLength(query);
               selectedIndex = Menu.getIndex();
               boolean sent = Codec.trim(response).compareTo("ok") == 0;
               currentScreen = new String("main_screen");
               if (sent)
               {
                  handleAction("ok", Screen.getText(42), "main_screen", "");
               }
            }
            else
            {
               handleAction("warning", Screen.getText(43), "recommend_do", "");
            }
         }
         // the main screen is shown again, up to ten times, while it stays current
         int cycleCount = 0;
         do
         {
            cycleCount = cycleCount + 1;
            if (currentScreen.compareTo("main_screen") == 0)
            {
               Screen.setMode(1);
               Menu.reset();
               menuItems = new String("");
               graphics.setClip(0, 0, screenImage.getWidth(), screenImage.getHeight());
               Screen.refresh();
               // Each tab has a fixed id list, except tab 2, which lists the mailboxes (loaded
               // once and cached in mailboxList) followed by "86;" in "rus" and then "13;".
               if (Menu.getTab() == 1)
               {
                  iconList = new String("%" + Screen.getText(244));
                  menuCodes = new String("4;37;7;5;6;87;3;50;");
               }
               if (Menu.getTab() == 2)
               {
                  currentItem = new String("");
                  pageIndex = 0;
                  returnScreen = new String(currentScreen);
                  if (mailboxList.compareTo("") == 0)
                  {
                     mailboxList = new String(loadMailboxes());
                  }
                  menuCodes = new String(mailboxList);
                  if (language.compareTo("rus") == 0)
                  {
                     menuCodes = new String(menuCodes + "86;");
                  }
                  menuCodes = new String(menuCodes + "13;");
                  iconList = new String("%" + Screen.getText(245));
               }
               if (Menu.getTab() == 3)
               {
                  iconList = new String("%" + Screen.getText(246));
                  menuCodes = new String("138;139;43;8;9;");
               }
               if (Menu.getTab() == 4)
               {
                  iconList = new String("%" + Screen.getText(247));
                  if (language.compareTo("rus") == 0)
                  {
                     menuCodes = new String("2;227;29;225;226;108;19;");
                  }
                  else
                  {
                     menuCodes = new String("2;29;");
                  }
               }
               // Tab 5 adds "89;" only for country "russia", and outside "rus" the list becomes
               // just "289;83;".
               if (Menu.getTab() == 5)
               {
                  iconList = new String("%" + Screen.getText(248));
                  menuCodes = new String("289;83;88;");
                  if (PageLoader.getCountry().compareTo("russia") == 0)
                  {
                     menuCodes = new String(menuCodes + "89;");
                  }
                  menuCodes = new String(menuCodes + "288;");
                  if (language.compareTo("rus") != 0)
                  {
                     menuCodes = new String("289;83;");
                  }
               }
               Screen.setButton(2, "ок");
               Screen.setButton(3, "меню");
               returnAction = new String("");
               if (unreadMail > 0)
               {
                  returnAction = new String(Menu.getUnreadItems(Menu.getTab()));
               }
               // The focused id is kept only if its number occurs in the list text; otherwise the
               // tab's first id is focused. Example: tab 3 with focus 5 falls back to 138.
               selectedIndex = Menu.getIndex();
               if ((returnAction + menuCodes).indexOf(Screen.toStr(selectedIndex)) == -1)
               {
                  selectedIndex = 0;
               }
               if (selectedIndex == 0)
               {
                  selectedIndex = TextUtil.parseInt(menuCodes.substring(0, menuCodes.indexOf(String.valueOf(';'))));
               }
               showListScreen(iconList, returnAction + menuCodes, 0, Screen.getLineHeight(), screenImage.getWidth(), screenImage.getHeight() - 16, "", "main_screen_menu", "", 0, 0, 0);
            }
         }
         while (cycleCount != 10);
         // Popup menu over the main screen. On tab 2 it starts with "20;", adding "21;" when the
         // focused item's kind is 147, 148 or 149; "118;" is added unless the region is "Z".
         if (currentScreen.compareTo("main_screen_menu") == 0)
         {
            Menu.setSelection(selectedIndex);
            currentItem = new String(Screen.getItemValue(Menu.getIndex()));
            deleteIndex = 0;
            sortMode = 0;
            if (Menu.getTab() == 2)
            {
               menuCodes = new String("20;");
               boolean canEdit = Screen.getItemKind(Menu.getIndex()) == 147;
               canEdit |= Screen.getItemKind(Menu.getIndex()) == 148;
               canEdit |= Screen.getItemKind(Menu.getIndex()) == 149;
               if (canEdit)
               {
                  menuCodes = new String(menuCodes + "21;");
               }
               iconList = new String(menuCodes + "143;");
            }
            else
            {
               menuCodes = new String("");
            }
            extraCodes = new String("");
            if (PageLoader.getRegion().compareTo(String.valueOf('Z')) != 0)
            {
               extraCodes = new String("118;");
            }
            extraCodes = new String(menuCodes + extraCodes + "23;117;119;229;26;");
            Screen.setButton(2, "ок");
            Screen.setButton(3, "отмена");
            // The margin is 10 pixels, or 3 on screens up to 128 wide. Example: on a 240 by 320
            // screen the popup sits at 13,15 with a size of 214 by 268.
            tempIndex = 10;
            if (screenImage.getWidth() <= 128)
            {
               tempIndex = 3;
            }
            showListScreenCached("", extraCodes, tempIndex + 3, tempIndex + 5, screenImage.getWidth() - tempIndex * 2 - 6, screenImage.getHeight() - tempIndex * 2 - 32, "", "main_screen", "main_screen", selectedIndex, 1, 4);
         }
         if (currentScreen.compareTo("info") == 0)
         {
            showListScreenCached("", "22;24;218;28;30;25;40;", 4, 4, screenImage.getWidth() - 8, 210, "", "main_screen", "main_screen", selectedIndex, 1, 4);
         }
         if (currentScreen.compareTo("traffic_stat") == 0)
         {
            PageLoader.drawStatus(String.valueOf('0'));
            String params = buildQueryParams();
            // The traffic graph is loaded into icon slot 4 before the text page is shown; each
            // query builds its own parameter suffix.
            Screen.loadIcon(4, PageLoader.loadRemoteImage("?request=traffic_graph&module=welcome" + params));
            params = buildQueryParams();
            showServerPage("?request=traffic&module=welcome" + params, "main_screen", Screen.toDisplay(Screen.getLabel(40)), "", "");
         }
         if (currentScreen.compareTo("pay_info") == 0)
         {
            String params = buildQueryParams();
            showServerPage("?request=payinfo&module=welcome" + params, "main_screen", Screen.toDisplay(Screen.getLabel(218)), "", "");
         }
         if (currentScreen.compareTo("help") == 0)
         {
            String params = buildQueryParams();
            showServerPage("?request=help&module=welcome" + params, "main_screen", Screen.getText(44), "", "");
         }
         if (currentScreen.compareTo("tips") == 0)
         {
            String params = buildQueryParams();
            showServerPage("?request=tips&module=welcome&nocache=1" + params, "main_screen", Screen.toDisplay(Screen.getLabel(85)), "", "");
         }
         if (currentScreen.compareTo("help_settings") == 0)
         {
            String params = buildQueryParams();
            showServerPage("?request=help_settings&module=welcome&nocache=1" + params, "main_screen", Screen.toDisplay(Screen.getLabel(28)), "", "");
         }
         if (currentScreen.compareTo("about") == 0)
         {
            replyIndex = 0;
            Screen.clearScreen();
            drawText(Screen.getLabel(25), 0, 0, screenImage.getWidth());
            // The about text comes from the application resource and passes through fixCyrillic
            // and decodeText before the version goes in.
            aboutStream = TextUtil.getResource("/about.txt");
            response = new String(PageLoader.decodeText(PageLoader.fixCyrillic(ResourceReader.readText(aboutStream, 0, 0))));
            TextUtil.closeStream(aboutStream);
            // the '%' in the about text is replaced by the version
            replyIndex = response.indexOf(String.valueOf('%'));
            String aboutText = response.substring(0, replyIndex);
            aboutText += version;
            aboutText += response.substring(replyIndex + 1, response.length());
            response = new String(aboutText);
            Screen.setButton(0, "ок");
            showResponsePage(3, Screen.getLineHeight() + 3, screenImage.getWidth() - 6, screenImage.getHeight() - 24 - Screen.getLineHeight() - 3, returnScreen, "", "main_screen", "", "", 1);
         }
         if (currentScreen.compareTo("mailbox_add") == 0)
         {
            // Outside "rus", the type picker is skipped and id 15 is used, which adds an 'e'
            // mailbox.
            if (language.compareTo("rus") != 0)
            {
               selectedIndex = 15;
               currentScreen = new String("mailbox_add_do");
            }
            else
            {
               tempIndex = 10;
               Menu.setSelection(selectedIndex);
               Screen.setButton(0, "ок");
               Screen.setButton(1, "отмена");
               selectedIndex = 15;
               showListScreenCached("", "14;15;16;17;", tempIndex + 3, tempIndex + 5, screenImage.getWidth() - tempIndex * 2 - 6, screenImage.getHeight() - tempIndex * 2 - 32, "", "main_screen", "main_screen", selectedIndex, 1, 4);
            }
         }
         if (currentScreen.compareTo("mailbox_add_do") == 0)
         {
            PageLoader.drawStatus(String.valueOf('0'));
            iconList = new String(String.valueOf('e'));
            // Picked id 16 gives type 'v', 17 gives 'o', 18 gives 'f', and anything else gives
            // 'e'.
            if (selectedIndex == 16)
            {
               iconList = new String(String.valueOf('v'));
            }
            if (selectedIndex == 17)
            {
               iconList = new String(String.valueOf('o'));
            }
            if (selectedIndex == 18)
            {
               iconList = new String(String.valueOf('f'));
            }
            // The name is the type plus the current time in seconds, for example "e12345", and it
            // is appended as a new record.
            currentItem = new String(iconList + Screen.toStr((int)(System.currentTimeMillis() / 1000)));
            tempIndex = RecordStoreIo.addString(store, currentItem);
            mailboxList = new String(loadMailboxes());
            Menu.setSelection(0);
            currentScreen = new String("main_screen");
         }
         if (currentScreen.compareTo("mailbox_del") == 0)
         {
            Screen.setMode(0);
            Menu.clearInputs();
            handleAction("warning", Screen.getText(46), "mailbox_del_do_real", "main_screen");
         }
         // Deletes the focused mailbox: Screen removes its data, a scan from record 7 finds the
         // record with the same name, and that record is overwritten with '-', which loadMailboxes
         // skips, so the other mailboxes keep their record ids.
         if (currentScreen.compareTo("mailbox_del_do_real") == 0)
         {
            PageLoader.drawStatus(String.valueOf('0'));
            currentItem = new String(Screen.getItemValue(Menu.getIndex()));
            Screen.removeMailbox(currentItem);
            deleteIndex = 0;
            tempIndex = 7;
            while (RecordStoreHelper.getNextId(store) - 1 >= tempIndex)
            {
               if (RecordStoreIo.getString(store, tempIndex).compareTo(currentItem) == 0)
               {
                  deleteIndex = tempIndex;
                  // Jumping tempIndex to the last id lets the following increment end the scan
                  // after the first match.
                  tempIndex = RecordStoreHelper.getNextId(store) - 1;
               }
               tempIndex = tempIndex + 1;
            }
            RecordStoreIo.setString(store, String.valueOf('-'), deleteIndex);
            mailboxList = new String(loadMailboxes());
            currentScreen = new String("main_screen");
         }
         // Opens the focused mailbox. Its first character is the type; a mailbox whose part 1 is
         // empty is prepared first, with status text 216. The section is then opened with type and
         // name in the query.
         if (currentScreen.compareTo("mailbox") == 0)
         {
            Screen.loadIcon(1, "/iconpack.png");
            Screen.setMode(0);
            Menu.setSelection(selectedIndex);
            currentItem = new String(Screen.getItemValue(selectedIndex));
            mailboxType = TextUtil.charAtOrZero(currentItem, 0);
            if (Screen.getPart(currentItem, 1).compareTo("") == 0)
            {
               PageLoader.drawStatus(Screen.getText(216));
               Screen.prepareMailbox(currentItem);
            }
            openScreen("mailbox&current_type=" + (char)mailboxType + "&current_mailbox=" + currentItem);
            iconList = new String(loadMailboxes());
         }
         if (currentScreen.compareTo("check_new") == 0)
         {
            Screen.setMode(0);
            String query = "?request=check_updates&module=welcome&appid=" + Screen.getAppId() + "&lang=" + language + "&ver=" + version;
            tempIndex = fetchLength(query);
            response = new String(Codec.trim(response));
            // A trimmed reply of "0" shows text 201. Any other reply is put into text 202 in place
            // of its first '%' when that sign is past index 1, and the user can then open the
            // update query.
            if (response.compareTo(String.valueOf('0')) == 0)
            {
               handleAction("", Screen.getText(201), "main_screen", "");
            }
            else
            {
               iconList = new String(Screen.getText(202));
               if (iconList.indexOf(String.valueOf('%')) > 1)
               {
                  pageBody = new String(iconList.substring(0, iconList.indexOf(String.valueOf('%'))));
                  iconList = new String(iconList.substring(iconList.indexOf(String.valueOf('%')) + 1, iconList.length()));
                  iconList = new String(pageBody + response + iconList);
               }
               handleAction("", iconList, "check_new_go", "main_screen");
            }
            Screen.setMode(1);
         }
         if (currentScreen.compareTo("check_new_go") == 0)
         {
            String query = "?request=check_updates&module=welcome&appid=" + Screen.getAppId() + "&lang=" + language + "&ver=" + version;
            navigateUrl(query);
            currentScreen = new String("main_screen");
         }
         if (currentScreen.compareTo("faq") == 0)
         {
            openScreen("faq");
         }
         if (currentScreen.compareTo("icq") == 0)
         {
            // applySettings sets the tab from the settings digits, so the tab and selection are
            // saved before and restored after.
            tempIndex = Menu.getTab();
            replyIndex = selectedIndex;
            String login = Screen.toDisplay(Screen.getLabel(13));
            openScreen("icq&login=" + login);
            applySettings();
            Menu.setTab(tempIndex);
            selectedIndex = replyIndex;
         }
         if (currentScreen.compareTo("vip_remember") == 0)
         {
            openScreen("profile_remember");
         }
         if (currentScreen.compareTo("my_status") == 0)
         {
            openScreen("status");
         }
         if (currentScreen.compareTo("my_friends") == 0)
         {
            openScreen("friends");
         }
         // Each remaining name maps to one server section through openScreen.
         if (currentScreen.compareTo("netmail") == 0)
         {
            openScreen("netmail");
         }
         if (currentScreen.compareTo("db_db") == 0)
         {
            openScreen("database");
         }
         if (currentScreen.compareTo("db_library") == 0)
         {
            openScreen("lib");
         }
         if (currentScreen.compareTo("db_wiki") == 0)
         {
            openScreen("wiki");
         }
         if (currentScreen.compareTo("db_dicts") == 0)
         {
            openScreen("dicts");
         }
         if (currentScreen.compareTo("db_tv") == 0)
         {
            openScreen("tv");
         }
         if (currentScreen.compareTo("fun_music") == 0)
         {
            openScreen("music");
         }
         if (currentScreen.compareTo("fun_games") == 0)
         {
            openScreen("fun_games");
         }
         if (currentScreen.compareTo("fun_soft") == 0)
         {
            openScreen("fun_soft");
         }
         if (currentScreen.compareTo("twitter") == 0)
         {
            openScreen("twitter");
         }
         if (currentScreen.compareTo("fun_slide") == 0)
         {
            openScreen("slide");
         }
         if (currentScreen.compareTo("fun_chat") == 0)
         {
            openScreen("chat");
            // The chat section is followed by applySettings, which sets fonts, theme, touch and
            // tab from the digits again.
            applySettings();
         }
         if (currentScreen.compareTo("info_news") == 0)
         {
            openScreen("news");
         }
         if (currentScreen.compareTo("info_weather") == 0)
         {
            openScreen("weather");
         }
         if (currentScreen.compareTo("info_currency") == 0)
         {
            openScreen("currency");
         }
         if (currentScreen.compareTo("info_horo") == 0)
         {
            openScreen("horo");
         }
         if (currentScreen.compareTo("info_rss") == 0)
         {
            openScreen("rss");
         }
         if (currentScreen.compareTo("way_maps") == 0)
         {
            openScreen("maps");
         }
         if (currentScreen.compareTo("way_webcams") == 0)
         {
            openScreen("webcams");
         }
         if (currentScreen.compareTo("way_jam") == 0)
         {
            openScreen("jams");
         }
         if (currentScreen.compareTo("way_route") == 0)
         {
            openScreen("route");
         }
         if (currentScreen.compareTo("way_rails") == 0)
         {
            openScreen("rails");
         }
         if (currentScreen.compareTo("fun_forum") == 0)
         {
            openScreen("forum");
         }
         if (currentScreen.compareTo("fun_text") == 0)
         {
            openScreen("fun_text");
         }
         if (currentScreen.compareTo("fun_sms") == 0)
         {
            openScreen("sms");
         }
      }
      while (currentScreen.compareTo("exit") != 0);
   }

   /**
    * Starts the application. It resets the static fields and reports startup stages while it opens
    * the store and reads or creates its records. It then applies the settings, loads the tables
    * and runs the state machine from the chosen start screen. When that returns, the MIDlet is
    * destroyed.
    */
   public static void initialize()
      throws Exception
   {
      random = new Random();
      slots = new int[0x19];
      lastKey = 0;
      keyState = 0;
      response = new String();
      lastLink = new String();
      tempCount = 0;
      menuOffset = 0;
      loadCount = 0;
      settingsCode = new String();
      imageExt = new String();
      iconSet = 0;
      grafgetFlag = 0;
      hours24 = 0;
      selectedIndex = 0;
      blankImage = Image.createImage(1, 1);
      tabIndex = 0;
      profileData = new String();
      mailboxList = new String();
      tempIndex = 0;
      replyIndex = 0;
      deleteIndex = 0;
      sortMode = 0;
      hitCount = 0;
      missCount = 0;
      iconList = new String();
      pageBody = new String();
      menuCodes = new String();
      extraCodes = new String();
      returnAction = new String();
      nextScreen = new String();
      iconImage = Image.createImage(1, 1);
      maxIconSize = 0;
      bgMode = 0;
      gridSize = 0;
      version = new String();
      language = new String();
      retryCount = 0;
      newMsgCount = 0;
      phase = 0;
      listSize = 0;
      currentScreen = new String();
      returnScreen = new String();
      startScreen = new String();
      paymentResult = 0;
      contactCount = 0;
      loadRetries = 0;
      aboutStream = null;
      pageIndex = 0;
      focusIndex = 0;
      itemsPerPage = 0;
      cursorX = 0;
      columnCount = 0;
      rowCount = 0;
      marginSize = 0;
      cursorY = 0;
      frameCount = 0;
      pendingCount = 0;
      unreadMail = 0;
      updateState = 0;
      vipStatus = new String();
      vipLevel = new String();
      vipDays = 0;
      dirtyFlag = 0;
      currentItem = new String();
      mailboxType = 0;
      fileSize = 0;
      bytesRead = 0;
      inputText = new String();
      pendingTitle = new String();
      pendingUrl = new String();
      pendingOps = 0;
      fontFace = 0;
      fontSize = 0;
      sendCount = 0;
      loginFlag = 0;
      unreadCount = 0;
      imageFormat = 0;
      theme = 0;
      hintText = new String();
      labelText = new String();
      titleText = new String();
      touchMode = 0;
      lastSoundMode = 0;
      returnIndex = 0;
      codeIndex = 0;
      menuItems = new String();
      sessionToken = new String();
      username = new String();
      cookie = new String();
      // Stages 1 to 100 go to Screen as startup progress, and the first one is painted at once.
      Screen.refresh();
      Screen.setStage(1);
      instance.repaint();
      instance.serviceRepaints();
      Screen.setStage(5);
      dirtyFlag = 1;
      if (dirtyFlag == 0)
      {
         imageExt = new String("png");
      }
      else
      {
         imageExt = new String("jpg");
      }
      maxIconSize = 64;
      gridSize = 8;
      bgMode = 0;
      // The version comes from the MIDlet-Version application property; the language is set to
      // "rus" here.
      String ver = PlatformHelper.getProperty("MIDlet-Version");
      version = new String(ver);
      language = new String("rus");
      Screen.setStage(15);
      // returnIndex starts at -1, and vipStatus and vipLevel get fixed start values built from
      // characters until vip_pay2 parses stored data.
      returnIndex = -1;
      vipStatus = new String(String.valueOf('4'));
      vipStatus = new String(vipStatus + vipStatus + vipStatus + (char)57);
      vipLevel = new String(String.valueOf('A'));
      vipLevel = new String(vipLevel + (char)76 + (char)84 + vipLevel);
      Screen.setStage(20);
      store = RecordStoreHelper.openStore("global");
      Screen.setStage(30);
      // A next record id of 1 means the store is empty. Records 1 to 7 are created in order: empty
      // profile, region "X", empty VIP data, empty country, an empty record, default settings and
      // an empty record 7, which loadMailboxes skips. Then come one 'e' mailbox and, in "rus", 'v'
      // and 'o' mailboxes, followed by the first-run screen.
      if (RecordStoreHelper.getNextId(store) == 1)
      {
         graphics.setClip(0, 0, screenImage.getWidth(), screenImage.getHeight());
         tempIndex = RecordStoreIo.addString(store, "");
         tempIndex = RecordStoreIo.addString(store, String.valueOf('X'));
         PageLoader.setRegion(String.valueOf('X'));
         Screen.setStage(40);
         tempIndex = RecordStoreIo.addString(store, "");
         tempIndex = RecordStoreIo.addString(store, "");
         Screen.setStage(45);
         tempIndex = RecordStoreIo.addString(store, "");
         tempIndex = RecordStoreIo.addString(store, "1211110011011111");
         tempIndex = RecordStoreIo.addString(store, "");
         Screen.setStage(45);
         currentItem = new String(String.valueOf('e') + Screen.toStr((int)(System.currentTimeMillis() / 1000)));
         tempIndex = RecordStoreIo.addString(store, currentItem);
         if (language.compareTo("rus") == 0)
         {
            currentItem = new String(String.valueOf('v') + Screen.toStr((int)(System.currentTimeMillis() / 1000)));
            tempIndex = RecordStoreIo.addString(store, currentItem);
            currentItem = new String(String.valueOf('o') + Screen.toStr((int)(System.currentTimeMillis() / 1000)));
            tempIndex = RecordStoreIo.addString(store, currentItem);
         }
         Screen.setStage(50);
         startScreen = new String("svyaznoy_start");
      }
      else
      {
         // For an existing store, profile, region and settings are read back.
         profileData = new String(RecordStoreIo.getString(store, 1));
         currentItem = new String("");
         startScreen = new String("main_screen");
         Screen.setStage(40);
         PageLoader.setRegion(RecordStoreIo.getString(store, 2));
         settingsCode = new String(RecordStoreIo.getString(store, 6));
         Screen.setStage(40);
         // Region "0" is resolved from the profile length: up to 10 characters repeats first-run
         // setup, exactly 50 gives region "Z", and more than 50 gives region "A" and the payment
         // step.
         if (PageLoader.getRegion().compareTo(String.valueOf('0')) == 0)
         {
            if (profileData.length() <= 10)
            {
               startScreen = new String("svyaznoy_start");
            }
            if (profileData.length() == 50)
            {
               PageLoader.setRegion(String.valueOf('Z'));
               RecordStoreIo.setString(store, String.valueOf('Z'), 2);
            }
            if (profileData.length() > 50)
            {
               PageLoader.setRegion(String.valueOf('A'));
               RecordStoreIo.setString(store, PageLoader.getRegion(), 2);
               startScreen = new String("vip_pay2");
            }
         }
         else
         {
            // Region "!" ends the application at once, and joining the current thread then blocks
            // this thread.
            if (PageLoader.getRegion().compareTo(String.valueOf('!')) == 0)
            {
               FW.instance.destroyApp(true);
               Thread.currentThread().join();
               Thread.sleep(1000);
            }
            // Regions other than "X", "Z" and "0" start at the payment step with that VIP region.
            boolean hasVip = PageLoader.getRegion().compareTo(String.valueOf('X')) != 0;
            hasVip &= PageLoader.getRegion().compareTo(String.valueOf('Z')) != 0;
            hasVip &= PageLoader.getRegion().compareTo(String.valueOf('0')) != 0;
            if (hasVip)
            {
               Screen.setVipRegion(PageLoader.getRegion());
               startScreen = new String("vip_pay2");
            }
         }
         Screen.setStage(45);
         // readAppId takes the id from the profile. An id shorter than 9 characters is replaced
         // after setCode('A') and put, followed by one space, in front of the profile text from
         // character 10 on.
         iconList = new String(Screen.readAppId(profileData));
         if (Screen.getAppId().length() < 9)
         {
            Screen.setCode(String.valueOf('A'));
            profileData = new String(Screen.getAppId() + ' ' + profileData.substring(10, profileData.length()));
         }
         Screen.setStage(50);
      }
      // Settings are applied for both new and existing stores.
      applySettings();
      Screen.setStage(60);
      Screen.refresh();
      Screen.setStage(80);
      Screen.loadTables();
      Screen.setStage(95);
      mailboxList = new String("");
      returnScreen = new String("main_screen");
      // updateState -1 makes the first openScreen run the registration check; the country saved in
      // record 4 reaches the loader before the loop starts.
      updateState = -1;
      unreadMail = 0;
      if (65 == 90)
      {
         startScreen = new String("main_screen");
      }
      PageLoader.setCountry(RecordStoreIo.getString(store, 4));
      Screen.setStage(100);
      runStateMachine(startScreen);
      // Reached once the state machine ends on "exit".
      FW.instance.destroyApp(true);
   }
}
