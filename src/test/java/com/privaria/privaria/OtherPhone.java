/*
 * Plays a second phone against the backend. Each instance makes its own random AES key and IV and
 * sends them with every form post. It uses them to encrypt the JSON body and to decrypt the reply.
 * as() must run first, because it stores the email and session token that call() adds to each
 * later request. linkAndSync is built on call().
 */
package com.privaria.privaria;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/** Another user's phone talking to the backend, for the jobs that need a second account. */
class OtherPhone {
	final String id;
	/**
	 * 16 random bytes each: an AES-128 key and the CBC IV. The same pair encrypts the request and
	 * decrypts the reply, and is posted every time as _csrftk/_fbtk so the server can decrypt _fb.
	 */
	final byte[] key = new byte[16], iv = new byte[16];
	String email, token;

	OtherPhone(String id) {
		this.id = id;
		new SecureRandom().nextBytes(key);
		new SecureRandom().nextBytes(iv);
	}

	/** Signs up (or, if the account exists, in) as email with password "secret1". */
	OtherPhone as(String email) throws Exception {
		this.email = email;
		JSONObject json = new JSONObject().put("_email", email).put("PASSWORD", "secret1").put("_src", "IPHONE")
				.put("FIRSTNAME", "Bo").put("LASTNAME", "Ray").put("DEVICENAME", "Bo's phone");
		String reply = post("create", json);
		// The server answers create with 0x205 when the email already has an account, so the same
		// JSON is sent again as a login and the phone ends up signed in either way.
		if (reply.equals("0x205"))
			reply = post("login", json);
		// A bare error code in place of a JSON object makes this throw, so a failed sign-in fails
		// the test here.
		token = new JSONObject(reply).getString("TOKEN");
		return this;
	}

	/** A signed-in request: name's reply, decrypted. */
	String call(String name, JSONObject json) throws Exception {
		// put changes the caller's object, so a JSONObject passed in comes back carrying the
		// session fields.
		return post(name, json.put("_src", "IPHONE").put("_email", email).put("TOKEN", token));
	}

	/** Links this phone and syncs contacts (the app's contact JSON) to the account. */
	OtherPhone linkAndSync(String contacts) throws Exception {
		call("link", new JSONObject().put("DEVICENAME", "Bo's phone"));
		call("sync", new JSONObject().put("DEVICENAME", "Bo's phone").put("CONTACTS", contacts));
		return this;
	}

	private String post(String name, JSONObject json) throws Exception {
		// _len is the character count of the plain JSON, not of the encrypted bytes.
		String body = "_deviceid=" + id + "&_len=" + json.toString().length() + "&_fb="
				+ URLEncoder.encode(Base64.getEncoder().encodeToString(crypt(Cipher.ENCRYPT_MODE,
						json.toString().getBytes(StandardCharsets.UTF_8))), "UTF-8")
				+ "&_csrftk=" + URLEncoder.encode(Base64.getEncoder().encodeToString(key), "UTF-8")
				+ "&_fbtk=" + URLEncoder.encode(Base64.getEncoder().encodeToString(iv), "UTF-8");
		// The backend.url property must already be set, which BackendServer.start does; the
		// request name is appended straight to it.
		HttpURLConnection http = (HttpURLConnection) new URL(System.getProperty("backend.url") + name).openConnection();
		http.setDoOutput(true);
		try (OutputStream out = http.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		byte[] reply = http.getInputStream().readAllBytes();
		// The reply is Base64 of ciphertext made with this phone's key and IV; the MIME decoder
		// also accepts line breaks in it.
		return new String(crypt(Cipher.DECRYPT_MODE, Base64.getMimeDecoder().decode(reply)), StandardCharsets.UTF_8);
	}

	private byte[] crypt(int mode, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return cipher.doFinal(data);
	}
}
