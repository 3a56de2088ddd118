/*
 * Fetches pages and images over HTTP through the Http helper and draws a status box with an
 * animated spinner on MainCanvas while it waits. loadUrl builds the full request URL, stores it in
 * the shared url field, starts Worker and polls status, the key state and a 60-second limit until
 * status turns positive. fetchPage reads url, fills response and status, sets frame to -1 and
 * stops Worker. Static fields such as url, response, status, busy and frame are the only channel
 * between these steps. postForm sends its own POST, and loadRemoteImage keeps the last image body
 * in a one-entry cache.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PageLoader
{

	/**
	 * Prefix for relative URLs in loadUrl and loadRemoteImage, and for every postForm URL; set by
	 * initBaseUrl at class load, and fetchPage may replace its host part.
	 */
	public static String baseUrl = new String();
	/**
	 * lastUrl and startTime get a copy of url and the millisecond clock, truncated to int, at the
	 * start of each fetchPage.
	 */
	public static String lastUrl;
	public static int startTime;
	public static int mode;
	/**
	 * Request URL that loadUrl writes and fetchPage reads.
	 */
	public static String url;
	/**
	 * Body of the last fetch: loadUrl clears it before each start, fetchPage fills it, and it is
	 * blanked when it holds any of the server error markers.
	 */
	public static String response;
	/**
	 * A region of exactly "Z" makes loadUrl send zte=1; any other value sends zte=0.
	 */
	public static String region;
	public static String country;
	public static int progress;
	/**
	 * Spinner phase 0..7, advanced by loadUrl's wait loop; fetchPage sets -1, which stops the
	 * redraw, and drawStatus turns -1 back into 0.
	 */
	public static int frame;
	/**
	 * -1 while fetchPage runs, 0 idle, 1 finished or cancelled, 2 finished while busy was set;
	 * loadUrl waits for any value above 0.
	 */
	public static int status;
	/**
	 * When nonzero, loadUrl starts the fetch without waiting; fetchPage clears it and reports
	 * status 2 instead of 1.
	 */
	public static int busy;
	public static int counter;
	/**
	 * cachedUrl and cachedResponse form a one-entry cache for loadRemoteImage, keyed by the
	 * filtered URL.
	 */
	public static String cachedUrl;
	public static String label;
	public static String cachedResponse;
	public static String tempText;
	public static int ready;
	/**
	 * 1x1 image that loadRemoteImage returns when it skips or fails a load.
	 */
	public static Image blankImage;

	static
	{
		// Any throwable here, including one from initBaseUrl, is thrown on unchanged through
		// rethrow, so loading the class fails.
		try
		{
			lastUrl = new String();
			startTime = 0;
			mode = 0;
			url = new String();
			response = new String();
			region = new String();
			country = new String();
			progress = 0;
			frame = 0;
			status = 0;
			busy = 0;
			counter = 0;
			cachedUrl = new String();
			label = new String();
			cachedResponse = new String();
			tempText = new String();
			ready = 0;
			blankImage = Image.createImage(1, 1);
			progress = 0;
			mode = 0;
			frame = 0;
			busy = 0;
			counter = 0;
			lastUrl = new String("");
			startTime = 0;
			ready = 1;
			// The base URL is built only after all fields are reset, since initBaseUrl calls
			// resolveUrl and reads no other field.
			initBaseUrl(1);
		} catch (Throwable thrown)
		{
			throw PageLoader.<RuntimeException>rethrow(thrown);
		}
	}

	/**
	 * Runs one GET for url: opens the connection, follows one 302, reads the body on 200, blanks
	 * bodies that carry error markers, then sets status by busy, frame to -1 and stops Worker.
	 */
	public static void fetchPage() throws Exception
	{
		int responseCode = 0;
		int statusCode = 0;
		lastUrl = new String(url);
		startTime = (int) System.currentTimeMillis();
		status = -1;
		response = new String("");
		int maxWait = 20;
		// Wait for the connection, extending the wait by 5 steps whenever it runs out
		for (int tryCount = 0; tryCount <= maxWait; ++tryCount)
		{
			// True on the first pass and on every pass after the counter is reset to -1, so each
			// extension of the wait opens the URL again.
			int useRefresh = tryCount != 0 ? 0 : -1;
			if (useRefresh != 0)
			{
				Http.openUrl(url);
			}
			// The loop ends only when getState returns -1; no other state stops it.
			int isConnecting = Http.getState() != -1 ? 0 : -1;
			if (isConnecting != 0)
			{
				tryCount = maxWait + 1;
			} else
			{
				int isFinalChance = tryCount != maxWait - 1 ? 0 : -1;
				if (isFinalChance != 0)
				{
					// With maxWait 20, pass 19 resets the counter to -1 and maxWait to 25; the
					// next pass has tryCount 0, reopens the URL and may wait up to 26 more passes.
					tryCount = -1;
					maxWait += 5;
				}
			}
			// The sleep runs on the exit pass too, so each connection costs at least 100 ms.
			Thread.sleep(100);
		}
		Http.setRequestMethod("GET");
		responseCode = Http.readResponseCode();
		int isRedirect = responseCode != 302 ? 0 : -1;
		// Only a 302 is followed, and only once; the code read after the redirect is not checked
		// for another 302.
		if (isRedirect != 0)
		{
			String location = Http.getHeader("Location");
			String locUrl = new String(location);
			int notEmpty = locUrl.compareTo("") == 0 ? 0 : -1;
			if (notEmpty != 0)
			{
				// An empty Location leaves the first connection and its 302 code in place, so the
				// body is not read.
				Http.cancel();
				Http.close();
				Http.openUrl(locUrl);
				// Polls every 100 ms with no limit until getState returns -1.
				for (; (Http.getState() == -1 ? 0 : -1) != 0; Thread.sleep(100))
				{
				}
				Http.setRequestMethod("GET");
				responseCode = Http.readResponseCode();
			}
		}
		int isOk = responseCode != 200 ? 0 : -1;
		if (isOk != 0)
		{
			String contentLen = Http.getHeader("total-length");
			statusCode = TextUtil.parseInt(contentLen);
			// indexOf must be above 0, so the marker at the very start of url does not count.
			int hasModule = url.indexOf("&module=b0&appid=") <= 0 ? 0 : -1;
			if (hasModule != 0)
			{
				String extra = Http.getHeader("wapalta-rulez");
				extra = Codec.trim(extra);
				String extraUrl = new String(extra);
				int hasExtra = extraUrl.compareTo("") == 0 ? 0 : -1;
				if (hasExtra != 0)
				{
					// Replace the host part of the base URL with the one from the header
					String prefix = baseUrl.substring(0, 7);
					prefix = new StringBuffer().append(prefix).append(extraUrl)
							.toString();
					String newPrefix = new String(prefix);
					String rest = baseUrl.substring(7, baseUrl.length());
					baseUrl = new String(rest);
					rest = baseUrl.substring(
							baseUrl.indexOf(String.valueOf('/')),
							baseUrl.length());
					baseUrl = new String(rest);
					String fullUrl = new StringBuffer().append(newPrefix)
							.append(baseUrl).toString();
					String fullUrlStr = new String(fullUrl);
					baseUrl = new String(fullUrlStr);
				}
			}
			// The body is read only on a 200.
			String content = Http.readBody();
			response = new String(content);
		} else
		{
			// Any other code, a failed redirect included, cancels instead of reading, so response
			// stays empty.
			Http.cancel();
		}
		Http.close();
		// Each marker counts only at an index above 0, so a body starting with it is kept; after
		// any match the rest of the checks search an empty string.
		int hasError1 = response.indexOf("java.lang.") <= 0 ? 0 : -1;
		if (hasError1 != 0)
		{
			response = new String("");
		}
		int hasError2 = response.indexOf("NullPointerException") <= 0 ? 0 : -1;
		if (hasError2 != 0)
		{
			response = new String("");
		}
		int hasError3 = response.indexOf("OutOfMemoryError") <= 0 ? 0 : -1;
		if (hasError3 != 0)
		{
			response = new String("");
		}
		int hasError4 = response.indexOf("java/io/IOException") <= 0 ? 0 : -1;
		if (hasError4 != 0)
		{
			response = new String("");
		}
		int hasError5 = response.indexOf("Not in GZIP format") <= 0 ? 0 : -1;
		if (hasError5 != 0)
		{
			response = new String("");
		}
		int hasError6 = response.indexOf("<b>Parse error</b>") <= 0 ? 0 : -1;
		if (hasError6 != 0)
		{
			response = new String("");
		}
		int hasError7 = response.indexOf("<b>Warning</b>") <= 0 ? 0 : -1;
		if (hasError7 != 0)
		{
			response = new String("");
		}
		int hasError8 = response.indexOf("<b>Fatal error</b>") <= 0 ? 0 : -1;
		if (hasError8 != 0)
		{
			response = new String("");
		}
		// busy is consumed here, so each nonzero setBusy affects one fetch.
		if (busy != 0)
		{
			busy = 0;
			status = 2;
		} else
		{
			status = 1;
		}
		// frame -1 stops loadUrl's spinner redraw before Worker is stopped.
		frame = -1;
		Worker.stop();
	}

	/**
	 * Builds the full URL, cancels any fetch still running, starts Worker and, unless busy is set,
	 * waits for status to go positive; returns the body, or "" when cancelled by a key or by the
	 * 60-second limit.
	 */
	public static String loadUrl(String requestUrl, int forceReload)
			throws Exception
	{
		// operatorMode is 1 when region equals "Z" exactly, otherwise 0.
		int operatorMode = region.compareTo(String.valueOf('Z')) != 0 ? 0 : -1;
		if (operatorMode != 0)
		{
			operatorMode = 1;
		}
		int cancelled = 0;
		int isRelative = requestUrl.indexOf("http://") != -1 ? 0 : -1;
		if (isRelative != 0)
		{
			String base = PageLoader.baseUrl;
			String merged = new StringBuffer().append(base)
					.append(requestUrl).toString();
			String mergedStr = new String(merged);
			requestUrl = mergedStr;
		}
		// status -1 means an earlier fetchPage has not finished; it is cancelled and closed, with
		// pauses, before the new start.
		int pending = status != -1 ? 0 : -1;
		if (pending != 0)
		{
			Http.cancel();
			Thread.sleep(200);
			Http.close();
			Thread.sleep(500);
			status = 0;
		}
		// Only URLs with '&' past index 0 get the extras: "...?a=1&b=2" with region "Z" and
		// country "XX" gains "&zte=1&cur_country=XX".
		int hasQuery = requestUrl.indexOf(String.valueOf('&')) <= 0 ? 0 : -1;
		if (hasQuery != 0)
		{
			String modePart = new StringBuffer().append(requestUrl)
					.append("&zte=").toString();
			modePart = new StringBuffer().append(modePart)
					.append(operatorMode).toString();
			String countryPart = new StringBuffer().append(modePart)
					.append("&cur_country=").toString();
			countryPart = new StringBuffer().append(countryPart)
					.append(country).toString();
			String finalUrl = new String(countryPart);
			requestUrl = finalUrl;
		}
		url = new String(requestUrl);
		response = new String("");
		// the last fetch's status must not end the wait before this fetch starts
		status = 0;
		Worker.init();
		Worker.start();
		// Waits only when busy is 0; otherwise it returns at once with response as it stands at
		// that moment.
		int waitForResult = busy != 0 ? 0 : -1;
		if (waitForResult != 0)
		{
			Thread.sleep(100);
			int startSecond = (int) (System.currentTimeMillis() / 1000);
			// Wait until the worker is done, a cancel key is pressed or 60 seconds pass
			while (((status > 0 ? 0 : -1) & (cancelled != 0 ? 0 : -1)) != 0)
			{
				// While frame is not -1, each 130 ms pass redraws the spinner and steps frame
				// through 0..7.
				if ((frame == -1 ? 0 : -1) != 0)
				{
					drawStatus(String.valueOf('3'));
					frame++;
					if ((frame != 8 ? 0 : -1) != 0)
					{
						frame = 0;
					}
				}
				Thread.sleep(130);
				int key = MainCanvas.lastKey;
				MainCanvas.lastKey = 0;
				// Any of the four key codes cancels; lastKey is zeroed each pass, so a press is
				// seen once.
				if (((key != -8 ? 0 : -1) | (key != -11 ? 0 : -1)
						| (key != -7 ? 0 : -1) | (key != 22 ? 0 : -1)) != 0)
				{
					Http.cancel();
					status = 1;
					cancelled = 1;
				}
				// Counts whole seconds since the wait began; more than 60 cancels.
				if (((int) (System.currentTimeMillis() / 1000) - startSecond <= 60 ? 0 : -1) != 0)
				{
					Http.cancel();
					status = 1;
					cancelled = 1;
				}
			}
		} else
		{
			cancelled = 0;
		}
		String result;
		// A cancelled wait returns "" even if a body arrived meanwhile.
		if ((cancelled != 1 ? 0 : -1) != 0)
		{
			result = new String("");
		} else
		{
			String content = PageLoader.response;
			result = new String(content);
		}
		return result;
	}

	/**
	 * Sets a gray level for spoke phase from (frame + phase) * 40, folded back into 0..255.
	 */
	public static void setShade(int phase) throws Exception
	{
		int r = 0;
		int g = 0;
		int b = 0;

		// Example: frame 3, phase 7 gives 400, minus 255 is 145; frame 7, phase 7 gives 560, then
		// 305, then 50.
		int shade = (PageLoader.frame + phase) * 40;
		int overLimit = shade <= 255 ? 0 : -1;
		if (overLimit != 0)
		{
			shade -= 255;
		}
		overLimit = shade <= 255 ? 0 : -1;
		if (overLimit != 0)
		{
			shade -= 255;
		}
		// Only frame -1 with phase 0 goes negative: -40 is clamped to 0.
		int underLimit = shade >= 0 ? 0 : -1;
		if (underLimit != 0)
		{
			shade = 0;
		}
		overLimit = shade <= 255 ? 0 : -1;
		if (overLimit != 0)
		{
			shade = 255;
		}
		r = shade;
		g = shade;
		b = shade;
		MainCanvas.graphics.setColor(r, g, b);
	}

	/**
	 * Draws a white status box across the screen with text and, when there is room, the spinner to
	 * its left, then repaints only that strip.
	 */
	public static void drawStatus(String code) throws Exception
	{
		int textWidth = 0;
		int iconSize = 40;
		int iconOffset = 28;
		int spaceBetween = 2;
		String text = new String(code);
		// Codes '0' to '4' map to fixed texts; any other code is drawn as given.
		if ((code.compareTo(String.valueOf('0')) != 0 ? 0 : -1) != 0)
		{
			text = new String("\u0416\u0434\u0438\u0442\u0435...");
		}
		if ((code.compareTo(String.valueOf('1')) != 0 ? 0 : -1) != 0)
		{
			text = new String("\u041e\u0442\u043f\u0440\u0430\u0432\u043a\u0430...");
		}
		if ((code.compareTo(String.valueOf('2')) != 0 ? 0 : -1) != 0)
		{
			text = new String("\u041e\u0431\u0440\u0430\u0431\u043e\u0442\u043a\u0430...");
		}
		if ((code.compareTo(String.valueOf('3')) != 0 ? 0 : -1) != 0)
		{
			text = new String("\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430...");
		}
		if ((code.compareTo(String.valueOf('4')) != 0 ? 0 : -1) != 0)
		{
			text = new String("\u041f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0435...");
		}
		// Turning -1 into 0 lets a following loadUrl wait animate the spinner, as in
		// showImagePage.
		if ((PageLoader.frame != -1 ? 0 : -1) != 0)
		{
			PageLoader.frame = 0;
		}
		int iconVisible = 0;
		int screenH = MainCanvas.screenImage.getHeight();
		int screenW = MainCanvas.screenImage.getWidth();
		// Vertical position of the status box, computed in fixed-point arithmetic
		int y = Scale.roundToInt(Scale.divide(Scale.multiply(Scale.fromIntAndFraction(0, 89999),
				Scale.toFixed(screenH)) - Scale.toFixed(iconSize), Scale.toFixed(2)));
		// For text "%", neither box nor text is drawn, only the spinner over what is already on
		// screen.
		if ((text.compareTo(String.valueOf('%')) == 0 ? 0 : -1) != 0)
		{
			int bgY = y;
			MainCanvas.graphics.setColor(255, 255, 255);
			MainCanvas.graphics.setClip(0, bgY, screenW, iconSize);
			MainCanvas.graphics.fillRect(0, bgY, screenW, iconSize);
			MainCanvas.graphics.setColor(0, 0, 0);
			MainCanvas.graphics.drawRect(0, bgY, screenW - 1, iconSize - 1);
		}
		MainCanvas.graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
				Font.STYLE_PLAIN, Font.SIZE_SMALL));
		textWidth = MainCanvas.graphics.getFont().stringWidth(text);
		// Example: screen width 176 and text width 60 leave 116 > 28, so the width becomes 88,
		// startX is 44, text starts at 74 and the spinner at 39.
		if (screenW - textWidth > iconOffset)
		{
			textWidth += iconOffset;
			iconVisible = 1;
		}
		// The halving is integer division before Scale, so odd widths round down.
		int startX = Scale.roundToInt(Scale.toFixed((screenW - textWidth) / 2));
		if (iconVisible == 1)
		{
			if ((text.compareTo(String.valueOf('%')) == 0 ? 0 : -1) != 0)
			{
				int textX = startX + iconOffset + spaceBetween;
				// Centers the text in the 40-pixel box: (40 - font height) / 2.
				int textY = y
						+ Scale.roundToInt(Scale.toFixed(
								(iconSize - MainCanvas.graphics.getFont().getHeight())
										/ 2));
				MainCanvas.graphics.drawString(text, textX, textY,
						Graphics.TOP | Graphics.LEFT);
			}
			// Spinner of eight two-pixel spokes, each shaded by the current frame
			int logoX = startX - 5;
			int logoY = y + 10;
			// Phases 7 down to 0 around the circle give neighbouring spokes shades 40 apart; as
			// frame grows, the brightest spoke moves one place. Each spoke is two lines one pixel
			// apart.
			setShade(7);
			MainCanvas.graphics.drawLine(logoX + 2, logoY + 2, logoX + 7, logoY + 7);
			MainCanvas.graphics.drawLine(logoX + 2 + 1, logoY + 2, logoX + 7 + 1, logoY + 7);
			setShade(6);
			MainCanvas.graphics.drawLine(logoX + 11, logoY, logoX + 11, logoY + 6);
			MainCanvas.graphics.drawLine(logoX + 11 + 1, logoY, logoX + 11 + 1, logoY + 6);
			setShade(5);
			MainCanvas.graphics.drawLine(logoX + 20, logoY + 2, logoX + 15, logoY + 7);
			MainCanvas.graphics.drawLine(logoX + 20 + 1, logoY + 2, logoX + 15 + 1, logoY + 7);
			setShade(4);
			MainCanvas.graphics.drawLine(logoX + 23, logoY + 10, logoX + 16, logoY + 10);
			MainCanvas.graphics.drawLine(logoX + 23, logoY + 10 + 1, logoX + 16, logoY + 10 + 1);
			setShade(3);
			MainCanvas.graphics.drawLine(logoX + 20, logoY + 18, logoX + 15, logoY + 13);
			MainCanvas.graphics.drawLine(logoX + 20 + 1, logoY + 18, logoX + 15 + 1, logoY + 13);
			setShade(2);
			MainCanvas.graphics.drawLine(logoX + 11, logoY + 20, logoX + 11, logoY + 14);
			MainCanvas.graphics.drawLine(logoX + 11 + 1, logoY + 20, logoX + 11 + 1, logoY + 14);
			setShade(1);
			MainCanvas.graphics.drawLine(logoX + 2, logoY + 18, logoX + 7, logoY + 13);
			MainCanvas.graphics.drawLine(logoX + 2 + 1, logoY + 18, logoX + 7 + 1, logoY + 13);
			setShade(0);
			MainCanvas.graphics.drawLine(logoX, logoY + 10, logoX + 6, logoY + 10);
			MainCanvas.graphics.drawLine(logoX, logoY + 10 + 1, logoX + 6, logoY + 10 + 1);
		} else
		{
			// No room for the spinner: the text alone is centered in the box.
			int centerY = y + Scale.roundToInt(Scale.toFixed(
					(iconSize - MainCanvas.graphics.getFont().getHeight()) / 2));
			MainCanvas.graphics.drawString(text, startX, centerY,
					Graphics.TOP | Graphics.LEFT);
		}
		Painter.repaintRegion(0, y, screenW, iconSize);
	}

	public static String getRegion() throws Exception
	{
		// Getters return a new String, so callers never hold the field's own object.
		String str = new String(PageLoader.region);
		return str;
	}

	public static void setRegion(String str) throws Exception
	{
		// Setting "Z" switches loadUrl's zte value to 1.
		PageLoader.region = new String(str);
	}

	public static String getCountry() throws Exception
	{
		String str = new String(PageLoader.country);
		return str;
	}

	public static void setCountry(String str) throws Exception
	{
		PageLoader.country = new String(str);
	}

	/**
	 * Posts data to the base URL plus urlPath and "&nopack=1", with the same connect-and-retry
	 * loop as fetchPage; returns the body on 200, else "".
	 */
	public static String postForm(String urlPath, String data) throws Exception
	{
		String responseStr = new String();
		// This local shadows the status field, so a post leaves PageLoader.status unchanged.
		int status = 0;

		String fullUrl = PageLoader.baseUrl + urlPath + "&nopack=1";
		int maxWait = 20;
		for (int i = 0; i <= maxWait; ++i)
		{
			if ((i != 0 ? 0 : -1) != 0)
			{
				Http.openUrl(fullUrl);
			}
			Thread.sleep(100);
			status = Http.getState();
			if ((status != -1 ? 0 : -1) != 0)
			{
				// Set to maxWait, then ++ ends the loop.
				i = maxWait;
			} else if ((i != maxWait - 1 ? 0 : -1) != 0)
			{
				// As in fetchPage, -1 makes the next pass index 0, which reopens the URL with a
				// wait five passes longer.
				i = -1;
				maxWait += 5;
			}
		}
		Http.setRequestMethod("POST");
		Http.writeBody(data);
		Thread.sleep(300);
		status = Http.readResponseCode();
		// Any code other than 200 returns the empty string.
		if ((status != 200 ? 0 : -1) != 0)
		{
			Thread.sleep(200);
			responseStr = Http.readBody();
		}
		Http.close();
		return responseStr;
	}

	/**
	 * A nonzero value makes the next loadUrl return without waiting and the next fetchPage report
	 * status 2.
	 */
	public static void setBusy(int val) throws Exception
	{
		PageLoader.busy = val;
	}

	/**
	 * Aborts the connection, stops Worker if it reports running, and sets status and response to
	 * their idle values.
	 */
	public static void reset() throws Exception
	{
		Http.cancel();
		Thread.sleep(200);
		Http.close();
		// Worker is stopped only when isRunning returns exactly 1.
		int running = Worker.isRunning() != 1 ? 0 : -1;
		if (running != 0)
		{
			Worker.stop();
		}
		PageLoader.status = 0;
		PageLoader.response = new String("");
	}

	public static void clearStatus() throws Exception
	{
		PageLoader.status = 0;
	}

	public static int getStatus() throws Exception
	{
		int status = 0;
		status = PageLoader.status;
		return status;
	}

	public static String getResponse() throws Exception
	{
		String str = new String(PageLoader.response);
		return str;
	}

	/**
	 * Hatches a rectangle with black lines two pixels apart, then centers a status text in it with
	 * a one-pixel shadow.
	 */
	public static void drawPlaceholder(int x, int y, int w, int h, String msg)
			throws Exception
	{
		int i = 0;
		int stepX = 0;
		int stepY = 0;
		int textX = 0;
		int textY = 0;

		// Loops run to the count inclusive: w = 10 gives 5, so six lines at x, x+2 .. x+10.
		int numVertical = Scale.roundToInt(Scale.toFixed(w / 2));
		int numHorizontal = Scale.roundToInt(Scale.toFixed(h / 2));
		MainCanvas.graphics.setColor(0, 0, 0);
		MainCanvas.graphics.setClip(0, 0, MainCanvas.screenImage.getWidth(),
				MainCanvas.screenImage.getHeight());
		for (i = 0; i <= numHorizontal; ++i)
		{
			stepY = i * 2;
			MainCanvas.graphics.drawLine(x, y + stepY, x + w, y + stepY);
		}
		for (i = 0; i <= numVertical; ++i)
		{
			stepX = i * 2;
			MainCanvas.graphics.drawLine(x + stepX, y, x + stepX, y + h);
		}
		String text = msg;
		// Codes '0' to '3' map to fixed texts; the replacements are not single digits, so later
		// checks never fire again.
		if ((text.compareTo(String.valueOf('0')) != 0 ? 0 : -1) != 0)
		{
			text = new String("\u0416\u0434\u0438\u0442\u0435...");
		}
		if ((text.compareTo(String.valueOf('1')) != 0 ? 0 : -1) != 0)
		{
			text = new String("\u041e\u0442\u043f\u0440\u0430\u0432\u043a\u0430...");
		}
		if ((text.compareTo(String.valueOf('2')) != 0 ? 0 : -1) != 0)
		{
			text = new String("\u041e\u0431\u0440\u0430\u0431\u043e\u0442\u043a\u0430...");
		}
		if ((text.compareTo(String.valueOf('3')) != 0 ? 0 : -1) != 0)
		{
			text = new String("\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430...");
		}
		MainCanvas.graphics.setFont(Font.getFont(Font.FACE_SYSTEM,
				Font.STYLE_BOLD, Font.SIZE_SMALL));
		textX = Scale.roundToInt(
				Scale.toFixed((w - MainCanvas.graphics.getFont().stringWidth(text)) / 2));
		textY = Scale.roundToInt(
				Scale.toFixed((h - MainCanvas.graphics.getFont().getHeight()) / 2));
		// Text with a one-pixel shadow
		MainCanvas.graphics.drawString(text, textX + x + 1, textY + y + 1,
				Graphics.TOP | Graphics.LEFT);
		// The shadow above used the black set for the hatch; the white text is drawn over it one
		// pixel up and left.
		MainCanvas.graphics.setColor(255, 255, 255);
		MainCanvas.graphics.drawString(text, textX + x, textY + y,
				Graphics.TOP | Graphics.LEFT);
	}

	public static int isBusy() throws Exception
	{
		int busy = 0;
		busy = PageLoader.busy;
		return busy;
	}

	public static String decodeText(String str) throws Exception
	{
		// Delegates to Decoder.convert.
		str = Decoder.convert(str);
		return str;
	}

	public static String resolveUrl(String str) throws Exception
	{
		// Trims, then passes the string through Decoder.decode.
		str = Codec.trim(str);
		str = Decoder.decode(str);
		return str;
	}

	public static Image loadImage(String urlstr) throws Exception
	{
		// An empty URL yields a fresh 1x1 image, not the shared blankImage.
		Image img = Image.createImage(1, 1);
		int notEmpty = urlstr.compareTo("") == 0 ? 0 : -1;
		if (notEmpty != 0)
		{
			img = ImageLoader.loadImage(urlstr);
		}
		return img;
	}

	/**
	 * Resolves and filters the URL, then returns blankImage, the cached body or a fresh load,
	 * turned into an image by ImageLoader.
	 */
	public static Image loadRemoteImage(String urlstr) throws Exception
	{
		Image img = null;
		int i = 0;
		int j = 0;
		j = urlstr.indexOf("http://") != -1 ? 0 : -1;
		if (j != 0)
		{
			urlstr = new String(PageLoader.baseUrl + urlstr);
		}
		String tempStr = new String("");

		// Drop control characters and spaces from the URL
		for (i = 0; i <= urlstr.length(); ++i)
		{
			// The index runs to length inclusive, one past the last character.
			int charCode = TextUtil.charAtOrZero(urlstr, i);
			// Only codes above 32 are kept, so "a b\n" becomes "ab".
			if ((charCode <= 32 ? 0 : -1) != 0)
			{
				tempStr = new StringBuffer().append(tempStr)
						.append((char) charCode).toString();
			}
		}
		// "&format=0" past index 0 means no network call and the blank image.
		if ((tempStr.indexOf("&format=0") <= 0 ? 0 : -1) != 0)
		{
			img = blankImage;
		} else
		{
			String data;
			// An exact match with the last fetched URL reuses its body without a request.
			j = cachedUrl.compareTo(tempStr) != 0 ? 0 : -1;
			if (j != 0)
			{
				data = new String(PageLoader.cachedResponse);
			} else
			{
				// busy 0 makes loadUrl wait for the body instead of returning at once.
				PageLoader.busy = 0;
				data = PageLoader.loadUrl(tempStr, -1);
				// a cancelled or failed load is not kept, so the picture is fetched again
				if (data.length() > 0)
				{
					cachedUrl = new String(tempStr);
					PageLoader.cachedResponse = new String(data);
				}
			}
			// A non-empty body goes to ImageLoader; an empty one gives blankImage.
			j = data.compareTo("") == 0 ? 0 : -1;
			if (j != 0)
			{
				img = ImageLoader.loadImage(data);
			} else
			{
				img = blankImage;
			}
		}
		return img;
	}

	public static String getBaseUrl() throws Exception
	{
		String aRootUrl = new String(PageLoader.baseUrl);
		return aRootUrl;
	}

	/**
	 * Assembles the base URL from pieces through resolveUrl; hide selects one of two assembled
	 * strings, and the static initializer passes 1.
	 */
	public static void initBaseUrl(int hide) throws Exception
	{
		PageLoader.baseUrl = "aHR";
		PageLoader.baseUrl = new StringBuffer().append(PageLoader.baseUrl)
				.append("0cDov").toString();
		PageLoader.baseUrl = new StringBuffer().append(PageLoader.baseUrl)
				.append("L3dhcGF").toString();
		PageLoader.baseUrl = new StringBuffer().append(PageLoader.baseUrl)
				.append("sdGEuZ").toString();
		PageLoader.baseUrl = new StringBuffer().append(PageLoader.baseUrl)
				.append((char) 50).toString();
		PageLoader.baseUrl = new StringBuffer().append(PageLoader.baseUrl)
				.append("VuZ").toString();
		PageLoader.baseUrl = new StringBuffer().append(PageLoader.baseUrl)
				.append("XJhdHVtLmNvbS8").toString();
		PageLoader.baseUrl = new StringBuffer().append(PageLoader.baseUrl)
				.append((char) 61).toString();
		PageLoader.baseUrl = new String(PageLoader.baseUrl);
		String temp = Codec.trim(PageLoader.baseUrl);
		PageLoader.baseUrl = new String(temp);
		PageLoader.baseUrl = resolveUrl(PageLoader.baseUrl);
		PageLoader.baseUrl = new String(PageLoader.baseUrl);
		if ((hide != 1 ? 0 : -1) != 0)
		{
			PageLoader.baseUrl = String.valueOf('a');
			PageLoader.baseUrl = new StringBuffer().append(PageLoader.baseUrl)
					.append("HR0c").toString();
			PageLoader.baseUrl = new StringBuffer().append(PageLoader.baseUrl)
					.append("DovL3dhc").toString();
			PageLoader.baseUrl = new StringBuffer().append(PageLoader.baseUrl)
					.append("GFsdGEuZ2VuZXJh").toString();
			PageLoader.baseUrl = new StringBuffer().append(PageLoader.baseUrl)
					.append((char) 100).toString();
			PageLoader.baseUrl = new StringBuffer().append(PageLoader.baseUrl)
					.append("HVtL").toString();
			PageLoader.baseUrl = new StringBuffer().append(PageLoader.baseUrl)
					.append((char) 109).toString();
			PageLoader.baseUrl = new StringBuffer().append(PageLoader.baseUrl)
					.append("NvbS").toString();
			PageLoader.baseUrl = new StringBuffer().append(PageLoader.baseUrl)
					.append(9).toString();
			PageLoader.baseUrl = new StringBuffer().append(PageLoader.baseUrl)
					.append("pbm").toString();
			PageLoader.baseUrl = new StringBuffer().append(PageLoader.baseUrl)
					.append("RleDQucGhw").toString();
			PageLoader.baseUrl = resolveUrl(PageLoader.baseUrl);
			PageLoader.baseUrl = new String(PageLoader.baseUrl);
		} else
		{
			PageLoader.baseUrl = String.valueOf('a');
			PageLoader.baseUrl = new StringBuffer().append(PageLoader.baseUrl)
					.append("HR0cDovL").toString();
			PageLoader.baseUrl = new StringBuffer().append(PageLoader.baseUrl)
					.append(3).toString();
			PageLoader.baseUrl = new StringBuffer().append(PageLoader.baseUrl)
					.append("MwMS").toString();
			PageLoader.baseUrl = new StringBuffer().append(PageLoader.baseUrl)
					.append(53).toString();
			PageLoader.baseUrl = new StringBuffer().append(PageLoader.baseUrl)
					.append((char) 89).toString();
			PageLoader.baseUrl = new StringBuffer().append(PageLoader.baseUrl)
					.append((char) 88).toString();
			PageLoader.baseUrl = new StringBuffer().append(PageLoader.baseUrl)
					.append("BhbHRhL").toString();
			PageLoader.baseUrl = new StringBuffer().append(PageLoader.baseUrl)
					.append((char) 110).toString();
			PageLoader.baseUrl = new StringBuffer().append(PageLoader.baseUrl)
					.append("J1L").toString();
			PageLoader.baseUrl = new StringBuffer().append(PageLoader.baseUrl)
					.append(2).toString();
			PageLoader.baseUrl = new StringBuffer().append(PageLoader.baseUrl)
					.append((char) 108).toString();
			PageLoader.baseUrl = new StringBuffer().append(PageLoader.baseUrl)
					.append("uZGV").toString();
			PageLoader.baseUrl = new StringBuffer().append(PageLoader.baseUrl)
					.append(4).toString();
			PageLoader.baseUrl = new StringBuffer().append(PageLoader.baseUrl)
					.append("LnBocA==").toString();
			PageLoader.baseUrl = resolveUrl(PageLoader.baseUrl);
			PageLoader.baseUrl = new String(PageLoader.baseUrl);
		}
		// A non-null "Server-URL" property replaces whatever was built above.
		String serverUrl = PlatformHelper.getProperty("Server-URL");
		if (serverUrl != null)
		{
			PageLoader.baseUrl = serverUrl;
		}
	}

	// Maps single-byte Cyrillic character codes to their Unicode letters
	public static String fixCyrillic(String str) throws Exception
	{
		String outStr = new String();
		int i = 0;
		int intChar = 0;
		int offset = 848;
		int newChar = 0;
		outStr = new String("");
		for (i = 0; (i <= str.length() - 1); ++i)
		{
			intChar = TextUtil.charAtOrZero(str, i);
			// Example: code 192 becomes 1040, inside 1025..1105, so it is replaced; code 65
			// becomes 913, outside, so 'A' is kept.
			newChar = intChar + offset;
			// These two checks test the sum before the subtraction below: inputs 65448 and 65464
			// land on 1025 and 1105.
			if ((newChar != 66296 ? 0 : -1) != 0)
			{
				newChar = 1025;
			}
			if ((newChar != 66312 ? 0 : -1) != 0)
			{
				newChar = 1105;
			}
			if ((newChar != 1016 ? 0 : -1) != 0)
			{
				newChar = 1025;
			}
			// Sums above 65000 drop by 65280: input 65472 gives 66320, then 1040.
			if ((newChar <= 65000 ? 0 : -1) != 0)
			{
				newChar -= 65280;
			}
			// Inputs 184 and 177 override everything above with 1105 and 1025.
			if ((intChar != 184 ? 0 : -1) != 0)
			{
				newChar = 1105;
			}
			if ((intChar != 177 ? 0 : -1) != 0)
			{
				newChar = 1025;
			}
			// Only results in 1025..1105 are used; any other character passes through unchanged,
			// and an empty string returns "".
			if (((newChar < 1025 ? 0 : -1) & (newChar > 1105 ? 0 : -1)) != 0)
			{
				outStr = new StringBuffer().append(outStr)
						.append((char) newChar).toString();
			} else
			{
				outStr = new StringBuffer().append(outStr)
						.append((char) intChar).toString();
			}
		}
		return new String(outStr);
	}

	/**
	 * Covers the whole screen with black lines two pixels apart both ways; inclusive loops reach
	 * the far edges.
	 */
	public static void drawGrid() throws Exception
	{
		int i = 0;
		int j = 0;
		int k = 0;
		int l = 0;
		int gridSize = 2;
		int maxX = Scale.roundToInt(Scale.toFixed(MainCanvas.screenImage.getWidth() / gridSize));
		int maxY = Scale.roundToInt(Scale.toFixed(MainCanvas.screenImage.getHeight() / gridSize));
		MainCanvas.graphics.setColor(0, 0, 0);
		MainCanvas.graphics.setClip(0, 0, MainCanvas.screenImage.getWidth(),
				MainCanvas.screenImage.getHeight());
		for (i = 0; i <= maxY; ++i)
		{
			k = i * gridSize;
			MainCanvas.graphics.drawLine(0, k, MainCanvas.screenImage.getWidth(), k);
		}
		for (j = 0; j <= maxX; ++j)
		{
			l = j * gridSize;
			MainCanvas.graphics.drawLine(l, 0, l, MainCanvas.screenImage.getHeight());
		}
	}

	/**
	 * Shows the image named after the first '*' centered on a hatched screen with a white frame,
	 * and blocks until a key is pressed.
	 */
	public static void showImagePage(String srcUrl) throws Exception
	{
		Image img = Image.createImage(1, 1);
		String tempStr = new String();
		// Without '*', indexOf gives -1, so the whole string is used.
		tempStr = srcUrl.substring(srcUrl.indexOf(String.valueOf('*')) + 1,
				srcUrl.length());
		drawStatus(String.valueOf('0'));
		// Only a '?' past index 0 gets the screen size added, for example "&cx=176&cy=208".
		if ((tempStr.indexOf(String.valueOf('?')) <= 0 ? 0 : -1) != 0)
		{
			tempStr = new StringBuffer().append(tempStr).append("&cx=")
					.toString();
			tempStr = new StringBuffer().append(tempStr)
					.append((MainCanvas.screenImage.getWidth())).toString();
			tempStr = new StringBuffer().append(tempStr).append("&cy=")
					.toString();
			tempStr = new StringBuffer().append(tempStr)
					.append((MainCanvas.screenImage.getHeight())).toString();
		}
		img = loadRemoteImage(tempStr);
		MainCanvas.graphics.setClip(0, 0, MainCanvas.screenImage.getWidth(),
				MainCanvas.screenImage.getHeight());
		drawGrid();
		MainCanvas.graphics.setClip(0, 0, MainCanvas.screenImage.getWidth(),
				MainCanvas.screenImage.getHeight());
		int px = Scale.roundToInt(Scale.toFixed(
				(MainCanvas.screenImage.getWidth() - img.getWidth()) / 2));
		int py = Scale.roundToInt(Scale.toFixed(
				(MainCanvas.screenImage.getHeight() - img.getHeight()) / 2));
		MainCanvas.graphics.drawImage(img, px, py, Graphics.TOP | Graphics.LEFT);
		int pad = 1;
		MainCanvas.graphics.setColor(255, 255, 255);
		// The white frame starts one pixel outside the image's top-left corner.
		MainCanvas.graphics.drawRect(px - pad, py - pad, img.getWidth() + pad + 1,
				img.getHeight() + pad + 1);
		MainCanvas.instance.repaint();
		MainCanvas.instance.serviceRepaints();
		int key = 0;
		// Wait for any key press
		do
		{
			// Polls every 100 ms with no time limit; the key is consumed by zeroing lastKey.
			Thread.sleep(100);
			key = MainCanvas.lastKey;
			MainCanvas.lastKey = 0;
		} while (key == 0);
	}

	/**
	 * The unchecked cast to T lets any throwable, checked ones included, leave a method that
	 * declares none.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
