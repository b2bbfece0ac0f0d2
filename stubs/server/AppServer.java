// Stand-in for the app's server (and for the devices and the SMS gateway behind it): a small
// working replacement that keeps users, SMS codes, devices, alerts, members, shares, history and
// feedback in memory and answers every request of the app's protocol from that state.
// TCP 127.0.0.1:9885: one request per connection, 0xAA + encoded JSON {"command", "data"}; the reply
// is one encoded line. UDP 127.0.0.1:9882: heartbeats (1246) come in; pushes go out as datagrams of
// encoded JSON to the address of the phone's last heartbeat. Encoding: UTF-8 bytes in Base64, as
// com.smart.kt.DataEncode. SMS codes are printed on the console instead of being sent. The devices
// are lines typed on the console (see USAGE). Tests run it in-process: start(), command(), smsCode(),
// stop().
package server;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppServer {
	public static final String HOST = "127.0.0.1";
	public static final int TCP_PORT = 9885;
	public static final int UDP_PORT = 9882;
	public static final String USAGE = "commands: join <ssid> | state <device_id> <0-6> | "
			+ "battery <device_id> <n> | online <device_id> 0|1 | calls <device_id> <n> | msg <text> | "
			+ "reply <phone> <text> | release <version> <url> [notes split by ；]";

	private static final String TIME = "\\d\\d:\\d\\d:\\d\\d";
	private static final int PAGE = 20;
	private static final int SMS_PER_HOUR = 5;
	private static AppServer sRunning;

	static class User {
		String id, password, mac;
	}

	static class Device {
		String id, ssid, owner, nick;
		int state = 5, battery = 100, online = 1, type, calls, frames;
		double longitude, latitude;
		List<String> members = new ArrayList<>();
		Map<String, List<JSONObject>> alerts = new HashMap<>(); // per phone number
		List<JSONObject> history = new ArrayList<>(); // oldest first

		boolean has(String phone) {
			return owner != null && (owner.equals(phone) || members.contains(phone));
		}

		List<String> users() {
			List<String> l = new ArrayList<>();
			if (owner != null) {
				l.add(owner);
				l.addAll(members);
			}
			return l;
		}

		List<JSONObject> alerts(String phone) {
			return alerts.computeIfAbsent(phone, k -> new ArrayList<>());
		}
	}

	private final Map<String, User> users = new HashMap<>();
	private final Map<String, String> codes = new HashMap<>(); // valid SMS codes, used once
	private final Map<String, String> sentSms = new HashMap<>();
	private final Map<String, List<Long>> smsTimes = new HashMap<>();
	private final Map<String, Device> devices = new LinkedHashMap<>();
	private final Set<String> shares = new HashSet<>(); // "device_id member_number" awaiting an answer
	private final Map<String, List<JSONObject>> feedback = new HashMap<>();
	private final Map<String, SocketAddress> phones = new HashMap<>(); // last heartbeat address
	private String version = "", download = "", notes = "";
	private int nextUser = 10001, nextDevice = 1;
	private long nextHistory = 1;
	private final Random random = new Random();

	private ServerSocket tcp;
	private DatagramSocket udp;
	private Thread tcpThread;

	/** Binds both ports (stopping an instance still running) and serves on daemon threads. */
	public static synchronized AppServer start() throws IOException {
		if (sRunning != null) {
			sRunning.stop();
		}
		AppServer s = new AppServer();
		s.tcp = new ServerSocket();
		s.tcp.setReuseAddress(true);
		s.tcp.bind(new InetSocketAddress(HOST, TCP_PORT));
		s.udp = new DatagramSocket(null);
		s.udp.setReuseAddress(true);
		s.udp.bind(new InetSocketAddress(HOST, UDP_PORT));
		s.tcpThread = daemon(s::serveTcp, "AppServer-tcp");
		daemon(s::serveUdp, "AppServer-udp");
		sRunning = s;
		return s;
	}

	/** Closes both sockets; the ports are free again for the next start(). */
	public void stop() {
		synchronized (AppServer.class) {
			if (sRunning == this) {
				sRunning = null;
			}
		}
		try {
			tcp.close();
			tcpThread.join(2000); // the port is free once the accepting thread has left accept()
		} catch (IOException | InterruptedException e) {
			log("close: " + e);
		}
		udp.close();
	}

	/** The last SMS code "sent" to this number, or null. */
	public synchronized String smsCode(String phone) {
		return sentSms.get(phone);
	}

	public static void main(String[] args) throws Exception {
		AppServer s = start();
		System.out.println("server stand-in on " + HOST + ": TCP " + TCP_PORT + ", UDP " + UDP_PORT);
		System.out.println(USAGE);
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null) {
			if (line.trim().length() > 0) {
				System.out.println(s.command(line));
			}
		}
		s.tcpThread.join(); // no console left: keep serving
	}

	// ---- console: the devices, the service staff, the release manager ----

	/** Runs one console line, as if typed, and returns what it did. */
	public synchronized String command(String line) {
		String[] w = line.trim().split("\\s+", 2);
		String rest = w.length > 1 ? w[1] : "";
		String[] a = rest.split("\\s+", 2);
		try {
			switch (w[0]) {
			case "join": {
				if (rest.isEmpty()) {
					return USAGE;
				}
				Device dev = new Device();
				dev.id = String.format("KT%04d", nextDevice++);
				dev.nick = "门磁" + dev.id.substring(2);
				dev.ssid = rest;
				devices.put(dev.id, dev);
				return "device " + dev.id + " joined Wi-Fi " + rest + " (state 5, not bound)";
			}
			case "state": {
				Device dev = devices.get(a[0]);
				if (dev == null) {
					return "no device " + a[0];
				}
				int state = Integer.parseInt(a[1]);
				if (state < 0 || state > 6) { // 7 and 8 are the phones' home states
					return USAGE;
				}
				dev.state = state;
				dev.online = 1;
				JSONObject e = record(dev, dev.state, "");
				int sent = 0;
				for (String p : dev.users()) {
					sent += push(p, 1244, obj("device_id", dev.id, "device_state", dev.state,
							"date_time", e.optString("date_time"), "online", dev.online));
				}
				return "device " + dev.id + " state " + dev.state + ", pushed to " + sent + " of "
						+ dev.users().size() + " phone(s)";
			}
			case "battery":
			case "online":
			case "calls": {
				Device dev = devices.get(a[0]);
				if (dev == null) {
					return "no device " + a[0];
				}
				int n = Integer.parseInt(a[1]);
				if (w[0].equals("battery")) {
					dev.battery = n;
				} else if (w[0].equals("calls")) {
					dev.calls = n;
				} else if (n == 0 || n == 1) {
					dev.online = n;
				} else {
					return USAGE;
				}
				return "device " + dev.id + " " + w[0] + " " + n;
			}
			case "msg": {
				if (rest.isEmpty()) {
					return USAGE;
				}
				int sent = 0;
				for (String p : new ArrayList<>(phones.keySet())) {
					sent += push(p, 1245, obj("message", rest));
				}
				return "message pushed to " + sent + " phone(s)";
			}
			case "reply": {
				if (a.length < 2) {
					return USAGE;
				}
				feedback(a[0]).add(obj("conversation", a[1], "user_mark", 0, "date_time", now()));
				return "reply stored for " + a[0];
			}
			case "release": {
				String[] r = rest.split("\\s+", 3);
				if (r.length < 2) {
					return USAGE;
				}
				if (rest.contains("+") || rest.contains("%")) {
					return "release: no '+' or '%' (the app URL-decodes this reply)";
				}
				version = r[0];
				download = r[1];
				notes = r.length > 2 ? r[2] : "";
				return "release " + version + " at " + download;
			}
			default:
				return USAGE;
			}
		} catch (RuntimeException e) { // a missing or non-numeric argument
			return USAGE;
		}
	}

	// ---- TCP: requests and replies ----

	private void serveTcp() {
		while (!tcp.isClosed()) {
			try {
				final Socket s = tcp.accept();
				daemon(() -> answer(s), "AppServer-request");
			} catch (IOException e) {
				if (!tcp.isClosed()) {
					log("accept: " + e);
				}
			}
		}
	}

	private void answer(Socket s) {
		try {
			s.setSoTimeout(15000);
			InputStream in = s.getInputStream();
			if (in.read() != 0xAA) {
				return;
			}
			ByteArrayOutputStream got = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			JSONObject request = null;
			while (request == null) { // no length, no terminator: read until it is one JSON object
				int n = in.read(b);
				if (n < 0) {
					return;
				}
				got.write(b, 0, n);
				request = parse(new String(got.toByteArray(), StandardCharsets.US_ASCII));
			}
			String reply = reply(request);
			if (reply != null) {
				OutputStream out = s.getOutputStream();
				out.write((reply + "\n").getBytes(StandardCharsets.US_ASCII));
				out.flush();
			}
		} catch (IOException e) {
			log("request: " + e);
		} finally {
			try {
				s.close();
			} catch (IOException e) {
				log("close: " + e);
			}
		}
	}

	private synchronized String reply(JSONObject request) {
		int cmd = request.optInt("command");
		JSONObject d = request.optJSONObject("data");
		JSONObject data = handle(cmd, d != null ? d : new JSONObject());
		if (data == null) {
			log("unknown command " + cmd);
			return null;
		}
		int answer = cmd == 1247 ? 1268 : cmd == 0x4C6 || cmd == 0x4C7 ? 0x4C8 : cmd == 1233 ? 1235 : cmd + 1;
		String text = message(answer, data);
		if (cmd == 1248 || cmd == 1270) { // only DownloadDevService sends these, and it URL-decodes
			text = text.replace("%", "%25").replace("+", "%2B");
		}
		return encode(text);
	}

	private JSONObject handle(int cmd, JSONObject d) {
		String phone = d.optString("phone_number");
		String id = d.optString("device_id");
		Device dev = devices.get(id);
		User user = users.get(phone);
		switch (cmd) {
		case 1261: // is this number registered?
			return status(user != null ? 1 : 0);
		case 1247: // SMS code
			return sendSms(phone);
		case 1218: { // register
			if (user != null) {
				return status(3);
			}
			if (!useCode(phone, d.optString("identify_code"))) {
				return status(2);
			}
			User u = new User();
			u.id = String.valueOf(nextUser++);
			u.password = d.optString("password");
			u.mac = d.optString("user_mac").trim();
			users.put(phone, u);
			log("registered " + phone + " as user " + u.id);
			return obj("status", 1, "user_id", u.id);
		}
		case 1220: { // login
			if (user == null) {
				return status(3);
			}
			if (!user.password.equals(d.optString("password"))) {
				return status(2);
			}
			String mac = d.optString("user_mac").trim();
			if (mac.length() > 0) {
				if (user.mac.length() > 0 && !user.mac.equals(mac)) { // the old phone is told
					push(phone, 1250, obj("phone_number", phone));
				}
				user.mac = mac;
			}
			return obj("status", 1, "user_id", user.id);
		}
		case 0x4C6: // change password
			if (user == null || !user.password.equals(d.optString("password"))) {
				return status(2);
			}
			user.password = d.optString("new_password");
			return status(1);
		case 0x4C7: // reset password with an SMS code
			if (user == null || !useCode(phone, d.optString("identify_code"))) {
				return status(2);
			}
			user.password = d.optString("password");
			return status(1);
		case 1266: // logout: no more pushes to that phone
			if (user == null) {
				return status(3);
			}
			phones.remove(phone);
			return status(1);
		case 1242:
			return obj("status", 1, "version", version, "download", download, "message", notes);
		case 1248: {
			JSONArray list = new JSONArray();
			for (Device v : devices.values()) {
				if (v.has(phone)) {
					list.put(info(v, phone));
				}
			}
			return obj("status", 1, "device_info", list);
		}
		case 0x4C9: { // bind the device that joined this Wi-Fi
			String ssid = d.optString("ssid");
			Device free = null;
			boolean bound = false;
			for (Device v : devices.values()) {
				if (v.ssid.equals(ssid)) {
					if (v.owner == null) {
						free = v;
					} else {
						bound = true;
					}
				}
			}
			if (free == null) {
				return status(bound ? 2 : 3);
			}
			free.owner = phone;
			free.longitude = d.optDouble("longitude", 0);
			free.latitude = d.optDouble("latitude", 0);
			log("device " + free.id + " bound to " + phone);
			return obj("status", 1, "device_id", free.id);
		}
		case 0x4FD: // rebind: the owner's device moved to another Wi-Fi
			if (dev == null) {
				return status(3);
			}
			if (!phone.equals(dev.owner)) {
				return status(2);
			}
			dev.ssid = d.optString("ssid");
			dev.longitude = d.optDouble("longitude", 0);
			dev.latitude = d.optDouble("latitude", 0);
			return obj("status", 1, "device_id", dev.id);
		case 1236: // state poll
			if (dev == null || !dev.has(phone)) {
				return status(2);
			}
			return obj("status", 1, "device_state", dev.state, "battery", dev.battery,
					"phone_alert_times", dev.calls, "online", dev.online);
		case 1233: // add alert
		case 1234: { // change alert
			if (user == null) {
				return status(3);
			}
			if (dev == null || !dev.has(phone)) {
				return status(2);
			}
			List<JSONObject> alerts = dev.alerts(phone);
			JSONObject old = findAlert(alerts, d.optString("alert_begin"), d.optString("alert_end"));
			String begin = d.optString(cmd == 1234 ? "alert_begin_new" : "alert_begin");
			String end = d.optString(cmd == 1234 ? "alert_end_new" : "alert_end");
			String weeks = d.optString("weeks");
			JSONObject clash = findAlert(alerts, begin, end);
			if (!begin.matches(TIME) || !end.matches(TIME) || !weeks.matches("[01]{7}")
					|| clash != null && (cmd == 1233 || clash != old)) {
				return status(2);
			}
			alerts.remove(old); // a change of an alert the server lacks (the app's default) adds it
			alerts.add(obj("alert_begin", begin, "alert_end", end, "alert_type", d.optInt("alert_type"),
					"not_disturb_at_home", d.optInt("not_disturb_at_home"), "weeks", weeks));
			return status(1);
		}
		case 1280: // delete alert
			if (dev == null || !dev.has(phone)) {
				return status(2);
			}
			dev.alerts(phone).remove(findAlert(dev.alerts(phone), d.optString("alert_begin"),
					d.optString("alert_end")));
			return status(1);
		case 0x4CD: { // rename
			String name = d.optString("nick_name");
			if (dev == null || dev.owner == null || name.isEmpty()) {
				return status(2);
			}
			dev.nick = name;
			return status(1);
		}
		case 0x4CF: { // type: 0 door, 1 window, 2 drawer, 3 other
			int type = d.optInt("type", -1);
			if (dev == null || dev.owner == null || type < 0 || type > 3) {
				return status(2);
			}
			dev.type = type;
			return status(1);
		}
		case 0x4E9: // the owner unbinds: the device is free to be bound again
			if (dev == null || !phone.equals(dev.owner)) {
				return status(2);
			}
			for (String m : dev.members) {
				push(m, 1275, obj("device_id", id));
			}
			dev.owner = null;
			dev.members.clear();
			dev.alerts.clear();
			dev.history.clear();
			shares.removeIf(s -> s.startsWith(id + " "));
			log("device " + id + " unbound by " + phone);
			return status(1);
		case 0x4F0: { // a member leaves (phone_number is the owner)
			String member = d.optString("member_number");
			if (dev == null || !phone.equals(dev.owner) || !dev.members.remove(member)) {
				return status(2);
			}
			dev.alerts.remove(member);
			push(dev.owner, 1274, obj("member_number", member, "device_id", id));
			return status(1);
		}
		case 1240: { // share request
			String master = d.optString("master_number");
			String member = d.optString("member_number");
			if (dev == null || !master.equals(dev.owner)) {
				return status(2);
			}
			if (!users.containsKey(member)) {
				return status(3);
			}
			if (member.equals(master) || dev.members.contains(member)) {
				return status(4);
			}
			if (dev.members.size() > 3) {
				return status(2);
			}
			shares.add(id + " " + member);
			push(member, 1269, obj("master_number", master, "device_id", id));
			return status(1);
		}
		case 1270: { // the member answers a share request
			String member = d.optString("member_number");
			if (dev == null || dev.owner == null || !shares.remove(id + " " + member)) {
				return status(2);
			}
			boolean accepted = d.optInt("status") == 1;
			if (accepted && !dev.members.contains(member)) {
				dev.members.add(member);
			}
			push(dev.owner, 1241, obj("status", accepted ? 1 : 5, "device_id", id, "member_number", member));
			return status(1);
		}
		case 1259: { // the owner cancels a share
			String member = d.optString("client_number");
			if (dev == null || !phone.equals(dev.owner) || !dev.members.remove(member)) {
				return status(2);
			}
			dev.alerts.remove(member);
			push(member, 1263, obj("device_id", id));
			return status(1);
		}
		case 1252: { // the phone's user left (7) or came home (8)
			JSONArray in = d.optJSONArray("status_list");
			JSONArray out = new JSONArray();
			for (int i = 0; in != null && i < in.length(); i++) {
				JSONObject e = in.optJSONObject(i);
				Device v = e == null ? null : devices.get(e.optString("device_id"));
				int userStatus = e == null ? 0 : e.optInt("user_status");
				if (v == null || !v.has(phone) || userStatus != 7 && userStatus != 8) {
					continue;
				}
				record(v, userStatus, phone);
				boolean forgot = userStatus == 7 && v.state == 1;
				out.put(obj("device_id", v.id, "device_status", forgot ? 1 : 0));
				for (String p : v.users()) {
					if (forgot && !p.equals(phone)) { // the reporter learns it from this reply
						push(p, 1279, obj("device_state", v.state, "device_id", v.id));
					}
				}
			}
			return obj("status", 1, "status_list", out);
		}
		case 0x4D6: { // history page, newest first, from start_time back
			if (dev == null || !dev.has(phone)) {
				return status(2);
			}
			String from = d.optString("start_time");
			boolean newest = from.startsWith("0000");
			JSONArray page = new JSONArray();
			for (int i = dev.history.size() - 1; i >= 0 && page.length() < PAGE; i--) {
				JSONObject e = dev.history.get(i);
				if (newest || e.optString("date_time").compareTo(from) <= 0) {
					page.put(e);
				}
			}
			return obj("status", 1, "history", page);
		}
		case 0x4F8: { // delete history entries
			JSONArray ids = d.optJSONArray("history_id");
			if (dev == null || ids == null) {
				return status(2);
			}
			Set<Long> gone = new HashSet<>();
			for (int i = 0; i < ids.length(); i++) {
				gone.add(ids.optLong(i));
			}
			dev.history.removeIf(e -> gone.contains(e.optLong("history_id")));
			return status(1);
		}
		case 0x506: { // delete a day of history
			String day = d.optString("date_time");
			if (dev == null || day.isEmpty()) {
				return status(2);
			}
			dev.history.removeIf(e -> e.optString("date_time").startsWith(day + " "));
			return status(1);
		}
		case 0x504: { // feedback conversation up to date_time
			String until = d.optString("date_time");
			JSONArray list = new JSONArray();
			for (JSONObject e : feedback(phone)) {
				if (until.isEmpty() || e.optString("date_time").compareTo(until) <= 0) {
					list.put(e);
				}
			}
			return obj("status", 1, "feedback_list", list);
		}
		case 0x502: // send feedback
			feedback(phone).add(obj("conversation", d.optString("conversation"), "user_mark", 1, "date_time", now()));
			log("feedback from " + phone + ": " + d.optString("conversation"));
			return status(1);
		default:
			return null;
		}
	}

	private JSONObject sendSms(String phone) {
		long t = System.currentTimeMillis();
		List<Long> times = smsTimes.computeIfAbsent(phone, k -> new ArrayList<>());
		times.removeIf(s -> t - s > 3600 * 1000);
		if (times.size() >= SMS_PER_HOUR) {
			return status(2);
		}
		times.add(t);
		String code = String.format("%06d", random.nextInt(1000000));
		codes.put(phone, code);
		sentSms.put(phone, code);
		System.out.println("SMS to " + phone + ": " + code);
		return status(1);
	}

	private boolean useCode(String phone, String code) {
		if (code.length() > 0 && code.equals(codes.get(phone))) {
			codes.remove(phone);
			return true;
		}
		return false;
	}

	private JSONObject info(Device v, String phone) {
		return obj("device_id", v.id, "nick_name", v.nick, "battery", v.battery, "master_user", v.owner,
				"charge_service_time", v.calls, "longitude", v.longitude, "latitude", v.latitude,
				"device_state", v.state, "type", v.type, "ssid", v.ssid, "online", v.online,
				"alert_list", new JSONArray(v.alerts(phone)), "member_list", new JSONArray(v.members));
	}

	private static JSONObject findAlert(List<JSONObject> alerts, String begin, String end) {
		for (JSONObject a : alerts) {
			if (a.optString("alert_begin").equals(begin) && a.optString("alert_end").equals(end)) {
				return a;
			}
		}
		return null;
	}

	private JSONObject record(Device v, int status, String phone) {
		JSONObject e = obj("date_time", now(), "status", status, "phone_number", phone,
				"history_id", nextHistory++, "frame_counts", ++v.frames);
		v.history.add(e);
		return e;
	}

	private List<JSONObject> feedback(String phone) {
		return feedback.computeIfAbsent(phone, k -> new ArrayList<>());
	}

	// ---- UDP: heartbeats in, pushes out ----

	private void serveUdp() {
		byte[] b = new byte[10240];
		while (!udp.isClosed()) {
			DatagramPacket p = new DatagramPacket(b, b.length);
			try {
				udp.receive(p);
			} catch (IOException e) {
				continue; // closed: the loop ends
			}
			if (p.getLength() < 2 || (b[0] & 0xFF) != 0xAA) {
				continue;
			}
			JSONObject m = parse(new String(b, 1, p.getLength() - 1, StandardCharsets.US_ASCII));
			JSONObject d = m == null ? null : m.optJSONObject("data");
			if (m != null && m.optInt("command") == 1246 && d != null) {
				heartbeat(d.optString("phone_number"), p.getSocketAddress());
			}
		}
	}

	private synchronized void heartbeat(String phone, SocketAddress from) {
		if (phone.length() > 0) {
			phones.put(phone, from);
		}
	}

	/** Sends a push to the phone's last heartbeat address; returns 1 if sent, 0 if not reachable. */
	private int push(String phone, int cmd, JSONObject data) {
		SocketAddress to = phones.get(phone);
		if (to == null) {
			log("push " + cmd + " to " + phone + ": no heartbeat from that phone yet");
			return 0;
		}
		byte[] b = encode(message(cmd, data)).getBytes(StandardCharsets.US_ASCII);
		try {
			udp.send(new DatagramPacket(b, b.length, to));
		} catch (IOException e) {
			log("push " + cmd + " to " + phone + ": " + e);
			return 0;
		}
		log("push " + cmd + " to " + phone);
		return 1;
	}

	// ---- helpers ----

	private static String message(int cmd, JSONObject data) {
		return obj("command", cmd, "data", data).toString();
	}

	private static JSONObject status(int s) {
		return obj("status", s);
	}

	private static JSONObject obj(Object... pairs) {
		JSONObject o = new JSONObject();
		try {
			for (int i = 0; i < pairs.length; i += 2) {
				o.put((String) pairs[i], pairs[i + 1]);
			}
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		return o;
	}

	static String encode(String s) {
		return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
	}

	/** The JSON object in an encoded text, or null while it is not (yet) a whole one. */
	static JSONObject parse(String encoded) {
		try {
			return new JSONObject(new String(Base64.getDecoder().decode(encoded.trim()), StandardCharsets.UTF_8));
		} catch (IllegalArgumentException | JSONException e) {
			return null;
		}
	}

	private static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	private static void log(String s) {
		System.out.println("[server] " + s);
	}

	private static Thread daemon(Runnable r, String name) {
		Thread t = new Thread(r, name);
		t.setDaemon(true);
		t.start();
		return t;
	}
}
