/*
 * Stand-in for the two servers that the app talks to and that cannot be had here: the vendor
 * service (device activation, PIN check, cloud lookup) and the clinics' cloud servers (device
 * registration, alerts, QR logins, one-time codes, video calls, EHR). One HTTPS server on a
 * loopback port that its starter chooses, answering the app's form POSTs as its callers read them.
 * The clouds that it knows, their databases and their patients' user codes come from
 * stubs/server/clouds.txt; the methods under "Clinic staff" are what the staff does by hand.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Security;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {

	static class Device {
		final String pin, number, signature;

		Device(String pin, String number, String signature) {
			this.pin = pin;
			this.number = number;
			this.signature = signature;
		}
	}

	static class Registration {
		final String keycodeHash, deviceNumber;
		String keycode, keypass;

		Registration(String keycodeHash, String deviceNumber) {
			this.keycodeHash = keycodeHash;
			this.deviceNumber = deviceNumber;
		}
	}

	static class Cloud {
		final String code, database;
		final boolean videoCalls;
		final Set<String> patients = new HashSet<>(), alerts = new HashSet<>(), qrCodes = new HashSet<>(),
				ehrActive = new HashSet<>(), loggedIn = new HashSet<>();
		final Map<String, Registration> preregistered = new HashMap<>(), registered = new HashMap<>();

		Cloud(String[] fields) {
			code = fields[0];
			database = fields[1];
			videoCalls = fields[2].equals("yes");
			patients.addAll(Arrays.asList(fields).subList(3, fields.length));
		}
	}

	private final HttpsServer server;
	private final String host;
	private final Map<String, Device> devices = new HashMap<>();
	private final Map<String, Cloud> clouds = new HashMap<>();
	private final SecureRandom random = new SecureRandom();
	private int lastDeviceNumber = 1000;

	/** Starts on a free loopback port with the key that the system property standin.keystore names. */
	public static StandInServer start() throws Exception {
		return new StandInServer();
	}

	private StandInServer() throws Exception {
		for (String line : Files.readAllLines(Paths.get("stubs/server/clouds.txt"))) {
			if (!line.isBlank() && !line.startsWith("#")) {
				Cloud cloud = new Cloud(line.trim().split("\\s+"));
				clouds.put(cloud.code, cloud);
			}
		}
		char[] password = System.getProperty("standin.password").toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
		try (InputStream in = new FileInputStream(System.getProperty("standin.keystore"))) {
			keys.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		// Under Robolectric, Conscrypt is the first provider, and the JDK's own TLS then fails to set
		// up its EC groups: take Conscrypt where it is, else set the JDK's up at once.
		SSLContext tls = Security.getProvider("Conscrypt") != null ? SSLContext.getInstance("TLS", "Conscrypt")
				: SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), null, null);
		tls.createSSLEngine();
		server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		server.createContext("/", this::handle);
		server.start();
		host = "localhost:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The vendor service's address, which the app stores as its galratra_url. */
	public String vendorUrl() {
		return "https://" + host + "/service/";
	}

	// ----- Clinic staff -----

	public synchronized void raiseAlert(String cloud, String userCode) {
		clouds.get(cloud).alerts.add(userCode);
	}

	public synchronized void clearAlert(String cloud, String userCode) {
		clouds.get(cloud).alerts.remove(userCode);
	}

	/** Issues a QR login code, which one autologin can use. */
	public synchronized String issueQrCode(String cloud) {
		String code = randomHex(12);
		clouds.get(cloud).qrCodes.add(code);
		return code;
	}

	public synchronized void activateEhr(String cloud, String userCode) {
		clouds.get(cloud).ehrActive.add(userCode);
	}

	// ----- The servers -----

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		String path = exchange.getRequestURI().getPath();
		String body;
		synchronized (this) {
			if (path.equals("/service/"))
				body = vendor(form);
			else if (path.startsWith("/cloud/") && clouds.containsKey(path.substring(7)))
				body = cloud(clouds.get(path.substring(7)), form);
			else
				body = null;
		}
		byte[] bytes = (body == null ? "not found" : body).getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private String vendor(Map<String, String> form) {
		String option = form.getOrDefault("option", "");
		String idKey = form.getOrDefault("id_key", "");
		Device device = devices.get(idKey);
		if (option.equals("activation")) {
			String pin = form.getOrDefault("password", "");
			if (idKey.isEmpty() || device != null || !pin.matches("[0-9]{5,20}"))
				return "activation=false";
			device = new Device(pin, Integer.toString(++lastDeviceNumber), randomHex(16));
			devices.put(idKey, device);
			return tag("device_number", device.number) + tag("device_signature", device.signature);
		}
		if (option.equals("cloud")) {
			StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?><dataroot>");
			if (device == null)
				return xml.append(tag("device_status", "KO")).append("</dataroot>").toString();
			xml.append(tag("device_status", "OK"));
			if (device.pin.equals(form.get("password")))
				xml.append(tag("device_signature", device.signature));
			Cloud cloud = clouds.get(form.getOrDefault("cloud", ""));
			if (cloud != null)
				xml.append(tag("url", host + "/cloud/" + cloud.code)).append(tag("database", cloud.database))
						.append(tag("url_website", host + "/website/" + cloud.code));
			return xml.append("</dataroot>").toString();
		}
		return "";
	}

	private String cloud(Cloud cloud, Map<String, String> form) {
		String option = form.getOrDefault("option", "");
		String userCode = form.getOrDefault("user_code", "");
		String deviceNumber = form.getOrDefault("device_number", "");
		String keycode = form.getOrDefault("keycode", "");
		boolean ownDatabase = cloud.database.equals(form.get("database"));
		if (option.equals("preregister")) {
			if (!ownDatabase || devices.values().stream().noneMatch(d -> d.number.equals(deviceNumber)))
				return "preregister=null";
			if (!cloud.patients.contains(userCode))
				return "preregister=false";
			cloud.preregistered.put(userCode, new Registration(keycode, deviceNumber));
			return "preregister=true" + tag("user_code", userCode);
		}
		if (option.equals("register")) {
			Registration registration = cloud.preregistered.get(userCode);
			if (!ownDatabase || registration == null || !registration.deviceNumber.equals(deviceNumber)
					|| !registration.keycodeHash.equals(md5(keycode)))
				return "register=false";
			cloud.preregistered.remove(userCode);
			registration.keycode = keycode;
			registration.keypass = form.getOrDefault("keypass", "");
			cloud.registered.put(userCode, registration);
			return "register=true";
		}
		Registration registration = cloud.registered.get(userCode);
		boolean registered = ownDatabase && registration != null && registration.deviceNumber.equals(deviceNumber)
				&& registration.keycode.equals(keycode) && registration.keypass.equals(form.get("keypass"));
		if (option.isEmpty() || option.equals("cloud"))
			return "";
		if (!registered)
			return "error";
		switch (option) {
		case "checkalert":
			return "checkalert=" + cloud.alerts.contains(userCode);
		case "autologin":
			boolean loggedIn = cloud.qrCodes.remove(form.getOrDefault("qrcode", ""));
			if (loggedIn)
				cloud.loggedIn.add(userCode);
			return "autologin=" + loggedIn;
		case "autologout":
			return "autologout=" + cloud.loggedIn.remove(userCode);
		case "ehr_activation":
			return "ehr_activation=" + cloud.ehrActive.contains(userCode);
		case "otp":
			return "otp=" + randomHex(8);
		case "webrtc":
			return cloud.videoCalls ? "webrtc=https://" + host + "/videocall/" + randomHex(8) : "error";
		default:
			return "error";
		}
	}

	private static String tag(String name, String value) {
		return "<" + name + ">" + value + "</" + name + ">";
	}

	private String randomHex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		return hex(b);
	}

	static String md5(String s) {
		try {
			return hex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String hex(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte x : bytes)
			hex.append(String.format("%02x", x));
		return hex.toString();
	}
}
