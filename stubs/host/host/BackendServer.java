/*
 * Stand-in for the app's backend server, which is not part of this project: a small HTTP server
 * on a free loopback port doing the backend's work in memory. It keeps accounts with their
 * passwords, a session token per signed-in phone, each phone's AES key and IV, the linked devices
 * with their contacts, shares, push tokens and the push messages it composes for them. Requests
 * are the app's form posts: _fb is Base64(AES/CBC/PKCS5 of the JSON) with the key and IV the
 * phone sent as _csrftk/_fbtk at create or login; replies are encrypted the same way. Nothing is
 * paid here: ISPREMIUM is always "0". start() points the app at it through the backend.url
 * system property.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class BackendServer {
	/** Devices an account may link at once. */
	public static final int SLOTS = 3;

	static class Account {
		String email, password, firstName, lastName;
		boolean blocked;
		final LinkedHashMap<String, Device> devices = new LinkedHashMap<>();
		final List<String> pushTokens = new ArrayList<>();
	}

	static class Device {
		String id, name, source, lastUpdated = "NULL", contacts = "{}";
		boolean linked;
	}

	static class Share {
		String host, guest, deviceId;
		boolean accepted;
	}

	private static BackendServer running;

	final Map<String, Account> accounts = new HashMap<>();
	/** phone id -> {key, iv} as the phone sent them */
	final Map<String, byte[][]> keys = new HashMap<>();
	/** phone id -> the _src it signed in with */
	final Map<String, String> sources = new HashMap<>();
	/** token -> {email, phone id} */
	final Map<String, String[]> sessions = new HashMap<>();
	final List<Share> shares = new ArrayList<>();
	final Map<String, List<String>> pushes = new HashMap<>();
	public final List<String> reports = new ArrayList<>();
	public final List<String> resets = new ArrayList<>();
	private HttpServer http;

	/** The one server of this process, started on first use; the app is pointed at it. */
	public static synchronized BackendServer start() throws Exception {
		if (running == null) {
			running = new BackendServer();
			running.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			running.http.createContext("/apis/beta/and/", running::handle);
			running.http.start();
			System.setProperty("backend.url", "http://127.0.0.1:" + running.http.getAddress().getPort()
					+ "/apis/beta/and/");
		}
		return running;
	}

	/** Blocks an account, as the backend's support staff do; its sign-ins are refused with 0x202. */
	public synchronized void block(String email) {
		accounts.get(email).blocked = true;
	}

	/** The push messages waiting for the phone that registered token, as the push service holds them. */
	public synchronized List<String> takePushes(String token) {
		List<String> waiting = pushes.remove(token);
		return waiting == null ? new ArrayList<String>() : waiting;
	}

	private void handle(HttpExchange exchange) {
		String reply;
		String phone = "";
		try (InputStream in = exchange.getRequestBody()) {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			in.transferTo(body);
			Map<String, String> form = new HashMap<>();
			for (String pair : body.toString(StandardCharsets.UTF_8).split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
							URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
			String path = exchange.getRequestURI().getPath();
			String name = path.substring(path.lastIndexOf('/') + 1);
			phone = String.valueOf(form.get("_deviceid"));
			synchronized (this) {
				if (form.containsKey("_csrftk"))
					keys.put(phone, new byte[][] { Base64.getMimeDecoder().decode(form.get("_csrftk")),
							Base64.getMimeDecoder().decode(form.get("_fbtk")) });
				if (name.equals("forgot")) {
					reply = forgot(form.get("_email"));
				} else {
					JSONObject json = new JSONObject(new String(crypt(Cipher.DECRYPT_MODE, phone,
							Base64.getMimeDecoder().decode(form.get("_fb"))), StandardCharsets.UTF_8));
					reply = answer(name, phone, json);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			reply = "0x500";
		}
		try {
			byte[] out = keys.containsKey(phone)
					? Base64.getEncoder().encode(crypt(Cipher.ENCRYPT_MODE, phone, reply.getBytes(StandardCharsets.UTF_8)))
					: reply.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, out.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(out);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		exchange.close();
	}

	private byte[] crypt(int mode, String phone, byte[] data) throws Exception {
		byte[][] key = keys.get(phone);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key[0], "AES"), new IvParameterSpec(key[1]));
		return cipher.doFinal(data);
	}

	private String forgot(String email) {
		if (!accounts.containsKey(email))
			return "0x200";
		resets.add(email);
		return "124";
	}

	private String answer(String name, String phone, JSONObject json) throws Exception {
		String email = json.optString("_email");
		if (name.equals("create") || name.equals("login")) {
			Account account = accounts.get(email);
			if (name.equals("create")) {
				if (account != null)
					return "0x205";
				account = new Account();
				account.email = email;
				account.password = json.getString("PASSWORD");
				account.firstName = json.getString("FIRSTNAME");
				account.lastName = json.getString("LASTNAME");
				accounts.put(email, account);
			} else if (account == null || !account.password.equals(json.optString("PASSWORD"))) {
				return "0x200";
			} else if (account.blocked) {
				return "0x202";
			}
			sources.put(phone, json.optString("_src"));
			String token = UUID.randomUUID().toString();
			sessions.put(token, new String[] { email, phone });
			Device here = account.devices.get(phone);
			return new JSONObject().put("RESPONSE", here != null && here.linked ? "0x101"
					: free(account) > 0 ? "0x102" : "0x103")
					.put("FIRSTNAME", account.firstName).put("ISPREMIUM", "0")
					.put("SLOTS", String.valueOf(free(account))).put("TOKEN", token).put("STATUS", "1").toString();
		}
		if (name.equals("signout")) {
			sessions.values().removeIf(s -> s[0].equals(email) && s[1].equals(phone));
			return "0x110";
		}
		String[] session = sessions.get(json.optString("TOKEN"));
		if (session == null || !session[0].equals(email))
			return "0x201";
		Account account = accounts.get(email);
		Device device = account.devices.get(phone);
		switch (name) {
		case "link":
			if (device == null || !device.linked) {
				if (free(account) == 0)
					return "0x210";
				if (device == null) {
					device = new Device();
					device.id = phone;
					device.source = sources.getOrDefault(phone, "ANDROIDPHONE");
					account.devices.put(phone, device);
				}
				device.linked = true;
			}
			device.name = json.optString("DEVICENAME", device.name);
			return "0x108";
		case "sync":
			if (device == null || !device.linked)
				return "0x210";
			device.name = json.optString("DEVICENAME", device.name);
			device.contacts = json.getString("CONTACTS");
			device.lastUpdated = String.valueOf(System.currentTimeMillis() / 1000);
			return "0x107";
		case "unlink":
			if (device == null)
				return "0x112";
			if (json.optString("GHOST").equals("0")) {
				account.devices.remove(phone);
				shares.removeIf(s -> s.host.equals(email) && s.deviceId.equals(phone));
				return "0x111";
			}
			device.linked = false;
			return "0x112";
		case "refreshdevices":
			return changed(account.devices.values(), json.optString("DEVICELIST", "[]"));
		case "sdev":
		case "refreshshared": {
			// every shared device, changed or not: the app reads an empty SHAREDDEVICES as "no shares
			// left" and skips the unchanged ones itself
			JSONArray all = new JSONArray(), ids = new JSONArray();
			for (Share s : shares) {
				Device d = accounts.get(s.host).devices.get(s.deviceId);
				if (s.accepted && s.guest.equals(email) && d != null) {
					all.put(json(d).put("HOST", s.host));
					ids.put(d.id);
				}
			}
			return name.equals("sdev") ? all.toString()
					: new JSONObject().put("SHAREDDEVICES", all).put("DEVICEIDS", ids).toString();
		}
		case "share": {
			Account guest = accounts.get(json.optString("GUEST"));
			Device shared = account.devices.get(json.optString("SHAREDDEVICEID"));
			if (guest == null || guest == account)
				return "0x114";
			if (shared == null)
				return "0x115";
			if (find(email, guest.email, shared.id) == null) {
				Share s = new Share();
				s.host = email;
				s.guest = guest.email;
				s.deviceId = shared.id;
				shares.add(s);
			}
			String message = new JSONObject().put("FIRSTNAME", account.firstName).put("LASTNAME", account.lastName)
					.put("TIMEREQUESTED", String.valueOf(System.currentTimeMillis())).put("DEVICEID", shared.id)
					.put("HOST", email).put("DEVICENAME", shared.name).toString();
			for (String token : guest.pushTokens)
				pushes.computeIfAbsent(token, t -> new ArrayList<>()).add(message);
			return "0x113";
		}
		case "response": {
			Share s = find(json.optString("HOST"), email, json.optString("SHAREDDEVICEID"));
			if (s == null)
				return "0x118";
			if (json.optString("RESPONSE").equals("1"))
				s.accepted = true;
			else
				shares.remove(s);
			return "0x116";
		}
		case "info": {
			JSONArray guests = new JSONArray();
			for (Share s : shares)
				if (s.host.equals(email) && s.deviceId.equals(json.optString("SHAREDDEVICEID"))) {
					Account guest = accounts.get(s.guest);
					guests.put(new JSONObject().put("FIRSTNAME", guest.firstName).put("LASTNAME", guest.lastName)
							.put("STATUS", s.accepted ? "1" : "0").put("GUEST", guest.email));
				}
			return guests.toString();
		}
		case "cancel": {
			// the device's owner removes a guest (ISHOST 1), or a guest leaves a share (ISHOST 0)
			boolean isHost = json.optString("ISHOST").equals("1");
			Share s = find(json.optString("HOST"), json.optString("GUEST"), json.optString("SHAREDDEVICEID"));
			if (s == null || !(isHost ? s.host : s.guest).equals(email))
				return "0x118";
			shares.remove(s);
			return "0x117";
		}
		case "cancelall":
			shares.removeIf(s -> s.host.equals(email) && s.deviceId.equals(json.optString("SHAREDDEVICEID")));
			return "0x117";
		case "push":
			if (!account.pushTokens.contains(json.getString("PUSHTOKEN")))
				account.pushTokens.add(json.getString("PUSHTOKEN"));
			return "0x109";
		case "report":
			reports.add(email + ": " + json.optString("SUBJECT") + ": " + json.optString("MESSAGE"));
			return "124";
		default:
			return "0x404";
		}
	}

	private static int free(Account account) {
		int linked = 0;
		for (Device d : account.devices.values())
			if (d.linked)
				linked++;
		return SLOTS - linked;
	}

	private Share find(String host, String guest, String deviceId) {
		for (Share s : shares)
			if (s.host.equals(host) && s.guest.equals(guest) && s.deviceId.equals(deviceId))
				return s;
		return null;
	}

	private static JSONObject json(Device d) throws Exception {
		return new JSONObject().put("DEVICEID", d.id).put("DEVICENAME", d.name).put("SOURCE", d.source)
				.put("LASTUPDATED", d.lastUpdated).put("CONTACTS", d.contacts);
	}

	/**
	 * The devices the phone lacks or holds an older LASTUPDATED of (its list is [{id: time}]), and
	 * the ids of all of them.
	 */
	private static String changed(Iterable<Device> devices, String list) throws Exception {
		Map<String, String> known = new HashMap<>();
		JSONArray array = new JSONArray(list);
		for (int i = 0; i < array.length(); i++) {
			JSONObject entry = array.getJSONObject(i);
			Iterator<String> ids = entry.keys();
			while (ids.hasNext()) {
				String id = ids.next();
				known.put(id, entry.getString(id));
			}
		}
		JSONArray out = new JSONArray(), ids = new JSONArray();
		for (Device d : devices) {
			if (!d.lastUpdated.equals(known.get(d.id)))
				out.put(json(d));
			ids.put(d.id);
		}
		return new JSONObject().put("DEVICES", out).put("DEVICEIDS", ids).toString();
	}
}
