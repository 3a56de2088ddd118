/*
 * A stand-in for the program's server, for the start command and the tests;
 * nothing real is sent anywhere. It answers the phone client on 127.0.0.1 only,
 * with texts and pages from one data file and pictures drawn on the spot.
 *
 * Run: java -Djava.awt.headless=true stubs/StandInServer.java PORT stubs/standin.txt
 *
 * Data file (UTF-8): '#' lines and blank lines are skipped.
 *   key=value lines before the first header: version, vip, country, unread
 *   [text NAME]      the lines of a text answer (help, tips, traffic, ...)
 *   [page NAME N]    page N of section NAME: the title line, then entries
 *                    t|text  l|text|?query  p|text|?query  u|text|http://...  f|prompt|?query
 * In page lines {box} becomes current_mailbox=ID&current_type=TYPE of the request.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.*;
import javax.imageio.ImageIO;

public class StandInServer
{
	static final Charset CP1251 = Charset.forName("windows-1251");
	static Map<String, String> values = new HashMap<>();
	static Map<String, List<String>> blocks = new HashMap<>();
	static Map<String, List<String>> posts = new HashMap<>();
	static Map<String, Long> kindBytes = new LinkedHashMap<>();
	static long requests = 0;
	static long bytes = 0;
	static int netmailPosts = 0;

	public static void main(String[] args) throws Exception
	{
		int port = Integer.parseInt(args[0]);
		load(args[1]);
		for (String kind : new String[] { "text", "page", "image", "post", "other" })
		{
			kindBytes.put(kind, 0L);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", StandInServer::handle);
		server.start();
		System.out.println("stand-in server on 127.0.0.1:" + port);
	}

	static void load(String file) throws IOException
	{
		List<String> block = null;
		for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8))
		{
			if (line.isBlank() || line.startsWith("#"))
			{
				continue;
			}
			if (line.startsWith("[") && line.endsWith("]"))
			{
				block = new ArrayList<>();
				blocks.put(line.substring(1, line.length() - 1).trim(), block);
			}
			else if (block != null)
			{
				block.add(line);
			}
			else if (line.contains("="))
			{
				values.put(line.substring(0, line.indexOf('=')).trim(), line.substring(line.indexOf('=') + 1).trim());
			}
		}
	}

	static synchronized void handle(HttpExchange ex) throws IOException
	{
		try
		{
			Map<String, String> p = new HashMap<>();
			parse(ex.getRequestURI().getRawQuery(), p);
			boolean isPost = ex.getRequestMethod().equalsIgnoreCase("POST");
			if (isPost)
			{
				parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1), p);
			}
			String module = p.getOrDefault("module", "");
			if (p.containsKey("request"))
			{
				answer(ex, p.get("request"), p);
			}
			else if (p.containsKey("image"))
			{
				send(ex, "image", "image/png", picture(module));
			}
			else if (isPost && p.containsKey("post"))
			{
				String text = p.getOrDefault("text", "").replace('\n', ' ').replace('\r', ' ').replace('|', '/');
				posts.computeIfAbsent(sectionKey(module, p), k -> new ArrayList<>()).add(0, text);
				netmailPosts += module.equals("netmail") ? 1 : 0;
				sendText(ex, "post", "ok");
			}
			else
			{
				sendText(ex, module.isEmpty() ? "other" : "page", module.isEmpty() ? "" : page(module, p));
			}
		}
		finally
		{
			ex.close();
		}
	}

	static void answer(HttpExchange ex, String request, Map<String, String> p) throws IOException
	{
		String version = values.getOrDefault("version", "");
		switch (request)
		{
			case "get_vip_text": case "payinfo": case "help": case "tips": case "help_settings":
				sendText(ex, "text", text(request));
				break;
			case "traffic":
				sendText(ex, "text", text(request) + "Запросов: " + requests + "\nБайт: " + bytes + "\n");
				break;
			case "traffic_graph":
				send(ex, "image", "image/png", graph());
				break;
			case "check_updates":
				sendText(ex, "other", version.equals(p.get("ver")) ? "0" : version);
				break;
			case "send_sms_invite":
				boolean full = !p.getOrDefault("name1", "").isEmpty() && !p.getOrDefault("name2", "").isEmpty()
					&& !p.getOrDefault("phone2", "").isEmpty();
				sendText(ex, "other", full ? "ok" : "error");
				break;
			case "check_code_super":
				sendText(ex, "other", "error");
				break;
			case "get_vip":
				sendText(ex, "other", values.getOrDefault("vip", "") + "\n" + values.getOrDefault("country", ""));
				break;
			case "new_messages":
				sendText(ex, "other", String.valueOf(netmailPosts + Integer.parseInt(values.getOrDefault("unread", "0"))));
				break;
			case "register":
				sendText(ex, "other", p.getOrDefault("current_mailbox", "") + "@mail.standin");
				break;
			default:
				sendText(ex, "other", "");
		}
	}

	static String text(String name)
	{
		return String.join("\n", blocks.getOrDefault("text " + name, List.of())) + "\n";
	}

	static String sectionKey(String module, Map<String, String> p)
	{
		return p.containsKey("current_mailbox") ? module + ":" + p.get("current_mailbox") : module;
	}

	static String page(String module, Map<String, String> p)
	{
		String number = p.getOrDefault("page", "1");
		if (!blocks.containsKey("page " + module + " " + number))
		{
			number = "1";
		}
		String box = "current_mailbox=" + p.getOrDefault("current_mailbox", "") + "&current_type=" + p.getOrDefault("current_type", "");
		StringBuilder sb = new StringBuilder();
		for (String line : blocks.get("page " + module + " " + number))
		{
			sb.append(line.replace("{box}", box)).append('\n');
		}
		if (number.equals("1"))
		{
			for (String text : posts.getOrDefault(sectionKey(module, p), List.of()))
			{
				sb.append("t|").append(text).append('\n');
			}
		}
		return sb.toString();
	}

	static byte[] picture(String module) throws IOException
	{
		BufferedImage img = new BufferedImage(120, 90, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		int h = module.hashCode();
		g.setColor(new Color(80 + (h & 0x7f), 80 + ((h >> 8) & 0x7f), 80 + ((h >> 16) & 0x7f)));
		g.fillRect(0, 0, 120, 90);
		g.setColor(Color.WHITE);
		g.fillOval(10, 10, 40, 40);
		g.setColor(Color.DARK_GRAY);
		g.fillRect(60, 20, 45, 30);
		g.drawLine(0, 60, 120, 60);
		g.setColor(Color.BLACK);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 12));
		g.drawString(module, 8, 78);
		return png(img, g);
	}

	static byte[] graph() throws IOException
	{
		BufferedImage img = new BufferedImage(160, 60, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 160, 60);
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 9));
		long max = Math.max(1, Collections.max(kindBytes.values()));
		int x = 6;
		for (Map.Entry<String, Long> e : kindBytes.entrySet())
		{
			int height = (int) (e.getValue() * 40 / max);
			g.setColor(new Color(40, 90, 180));
			g.fillRect(x, 46 - height, 22, height);
			g.setColor(Color.BLACK);
			g.drawString(e.getKey().substring(0, 3), x, 57);
			x += 31;
		}
		g.drawLine(0, 46, 160, 46);
		return png(img, g);
	}

	static byte[] png(BufferedImage img, Graphics2D g) throws IOException
	{
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return out.toByteArray();
	}

	static void sendText(HttpExchange ex, String kind, String body) throws IOException
	{
		send(ex, kind, "text/plain; charset=windows-1251", body.getBytes(CP1251));
	}

	/* Every answer is 200; its bytes are counted for traffic and traffic_graph. */
	static void send(HttpExchange ex, String kind, String type, byte[] body) throws IOException
	{
		requests++;
		bytes += body.length;
		kindBytes.merge(kind, (long) body.length, Long::sum);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
	}

	/* Percent-encoded windows-1251 bytes: %XX to a byte, + to a space; the first value of a name wins. */
	static void parse(String query, Map<String, String> p)
	{
		for (String pair : Objects.toString(query, "").split("&"))
		{
			int i = pair.indexOf('=');
			String name = decode(i < 0 ? pair : pair.substring(0, i));
			if (!name.isEmpty())
			{
				p.putIfAbsent(name, i < 0 ? "" : decode(pair.substring(i + 1)));
			}
		}
	}

	static String decode(String s)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (c == '%' && i + 2 < s.length() && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0)
			{
				out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
				i += 2;
			}
			else
			{
				out.write(c == '+' ? ' ' : c);
			}
		}
		return new String(out.toByteArray(), CP1251);
	}
}
