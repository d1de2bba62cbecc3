/*
 * Stand-in for the game's server and its relay, which cannot be had. A plain server on 127.0.0.1
 * only: the relay's TCP framing (a 6-byte token on the downstream port 15171, echoed by the client
 * on the upstream port 15169, then length-prefixed packets) and a plain game behind it that
 * answers what the two clients send from in-memory accounts, characters, items and quests, a
 * small generated map and blank placeholder PNGs. It is not the real game's rules.
 * Start: java -cp target/classes server.GameServer [downPort upPort]
 */
package server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.imageio.ImageIO;

public class GameServer {
	public static final String HOST = "127.0.0.1", WORLD = "Meadow";
	public static final int MAX_CHARS = 4, BAG = 22, MAP_W = 16, MAP_H = 12;
	static final String[] CLASSES = {"Human", "Elf", "Dwarf", "Orc"};
	/** Tenths gained per attribute point, in the clients' stat order: health, mana, attack, defense, skill, magic, damage. */
	static final int[] GAIN = {10, 10, 5, 5, 5, 5, 5};
	static final String[] CREDITS = {"Stand-in server\nfor local play", "It answers from\nmemory only"};

	public static class Account {
		public int id;
		public String name, password;
		public final List<Player> chars = new ArrayList<Player>();
	}

	/** A character; kind 0 is a player, 1 an NPC. */
	public static class Player {
		public int id, kind, cls, x = 50, y = 50, dir, hp = 100, maxHp = 100, mana = 50, maxMana = 50;
		public int attack = 10, defense = 4, skill = 10, magic = 10, damage = 10, gold = 100, level = 1, points, exp;
		public String name, info;
		public final List<Item> items = new ArrayList<Item>();
		public final List<Quest> quests = new ArrayList<Quest>();
	}

	public static class Item {
		public int id, type, image, price, attack, defense, damage, speed, range, useId, count = 1, equipped, forSale, x, y;
		public String name, info;
	}

	public static class Quest {
		public int id;
		public String title, text, location;
	}

	public final int downPort, upPort;
	public final List<Account> accounts = new ArrayList<Account>();
	public final List<Session> sessions = new ArrayList<Session>();
	/** Items lying in the world. */
	public final List<Item> ground = new ArrayList<Item>();
	/** The one other player always in the world (fights back when attacked), and the NPC who talks, gives a quest and sells. */
	public final Player guard, npc;
	/** Tile bytes by [row][column]: low 4 bits tile, 0x10 peaceful, 0x20 blocked, 0x40 trigger, 0x80 second tile set. */
	public final byte[][] map = new byte[MAP_H][MAP_W];
	int nextId = 100, worldId;
	ServerSocket downServer, upServer;
	Thread downThread, upThread;
	final Map<String, Socket> pending = new HashMap<String, Socket>();
	final Map<String, byte[]> images = new HashMap<String, byte[]>();
	/** The client version that 'sgi' asks for: the major part, then the minor one (or minor * 10 + patch). */
	public final byte[] version = { 1, 2 };
	final Random random = new Random();

	public GameServer(int downPort, int upPort) {
		this.downPort = downPort;
		this.upPort = upPort;
		for (int r = 0; r < MAP_H; r++) {
			for (int c = 0; c < MAP_W; c++) {
				if (r == 0 || c == 0 || r == MAP_H - 1 || c == MAP_W - 1 || c == 9 && (r == 4 || r == 5) || c == 10 && r == 5) {
					map[r][c] = (byte) (0x80 | 0x20 | 1);
				} else if (c <= 4 && r >= 7) {
					map[r][c] = 0x10 | 2;
				} else if (c == 6 && r == 2) {
					map[r][c] = 0x40 | 3;
				}
			}
		}
		guard = newPlayer("Guard", 3);
		guard.y = 86;
		guard.hp = guard.maxHp = 30;
		guard.damage = 6;
		guard.level = 2;
		npc = newPlayer("Elder", 0);
		npc.kind = 1;
		npc.info = "Quest giver";
		npc.x = 90;
		npc.level = 5;
		npc.items.clear();
		npc.items.add(newItem("Axe", 2, 40, 1));
		npc.items.get(0).attack = 15;
		npc.items.get(0).speed = 4;
		npc.items.get(0).range = 45;
		npc.items.add(newItem("Potion", 1, 10, 1));
		npc.items.add(newItem("Helmet", 5, 500, 1));
		npc.items.get(2).defense = 10;
		Item herb = newItem("Herb", 1, 5, 2);
		herb.x = 50;
		herb.y = 72;
		ground.add(herb);
	}

	public Account addAccount(String name, String password) {
		Account a = new Account();
		a.id = nextId++;
		a.name = name;
		a.password = password;
		accounts.add(a);
		return a;
	}

	public Account account(String name) {
		for (Account a : accounts) {
			if (a.name.equals(name)) return a;
		}
		return null;
	}

	public Player newPlayer(String name, int cls) {
		Player p = new Player();
		p.id = nextId++;
		p.cls = cls;
		p.name = name;
		p.info = CLASSES[cls];
		p.items.add(newItem("Potion", 1, 10, 3));
		p.items.add(newItem("Sword", 2, 50, 1));
		p.items.get(1).damage = 10;
		p.items.get(1).speed = 6;
		p.items.get(1).range = 50;
		return p;
	}

	public Item newItem(String name, int type, int price, int count) {
		Item it = new Item();
		it.id = nextId++;
		it.name = name;
		it.info = type == 1 ? "Heals 10" : "Gear";
		it.type = type;
		it.price = price;
		it.count = count;
		it.useId = type == 1 ? 1 : 0;
		it.image = type * 3;
		return it;
	}

	// ---- relay ----

	public void start() throws IOException {
		downServer = listen(downPort);
		upServer = listen(upPort);
		downThread = new Thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						Socket s = downServer.accept();
						byte[] token = new byte[6];
						random.nextBytes(token);
						synchronized (pending) {
							pending.put(new String(token, StandardCharsets.ISO_8859_1), s);
						}
						s.getOutputStream().write(token);
						s.getOutputStream().flush();
					}
				} catch (IOException e) {
					// closed by stop()
				}
			}
		});
		upThread = new Thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						Thread t = new Thread(new Session(upServer.accept()));
						t.setDaemon(true);
						t.start();
					}
				} catch (IOException e) {
					// closed by stop()
				}
			}
		});
		downThread.setDaemon(true);
		upThread.setDaemon(true);
		downThread.start();
		upThread.start();
	}

	private static ServerSocket listen(int port) throws IOException {
		ServerSocket s = new ServerSocket();
		s.setReuseAddress(true);
		s.bind(new InetSocketAddress(InetAddress.getByName(HOST), port));
		return s;
	}

	/** Closes everything and waits for the ports to be free again. */
	public void stop() throws InterruptedException {
		try {
			downServer.close();
			upServer.close();
		} catch (IOException e) {
			// nothing to do
		}
		downThread.join();
		upThread.join();
		for (Session s : new ArrayList<Session>(sessions)) {
			s.close();
		}
		synchronized (pending) {
			for (Socket s : pending.values()) {
				try {
					s.close();
				} catch (IOException e) {
					// nothing to do
				}
			}
			pending.clear();
		}
	}

	/** One client: its upstream socket (read), paired by the echoed token with its downstream socket (written). */
	public class Session implements Runnable {
		final Socket up;
		Socket down;
		OutputStream out;
		public Account account;
		public Player player;
		public boolean inWorld;

		Session(Socket up) {
			this.up = up;
		}

		public void run() {
			try {
				DataInputStream in = new DataInputStream(up.getInputStream());
				byte[] token = new byte[6];
				in.readFully(token);
				synchronized (pending) {
					down = pending.remove(new String(token, StandardCharsets.ISO_8859_1));
				}
				if (down == null) return;
				out = down.getOutputStream();
				synchronized (GameServer.this) {
					sessions.add(this);
				}
				int len;
				while ((len = in.read()) > 0 && len < 128) {
					byte[] p = new byte[len];
					p[0] = (byte) len;
					in.readFully(p, 1, len - 1);
					if (len >= 4) {
						try {
							handle(this, p);
						} catch (RuntimeException e) {
							// a packet shorter than its message, or one out of turn: ignored
						}
					}
				}
			} catch (IOException e) {
				// the client went away
			} finally {
				drop(this);
			}
		}

		synchronized void send(byte[] p) {
			try {
				out.write(p);
				out.flush();
			} catch (IOException e) {
				close();
			}
		}

		void close() {
			try {
				up.close();
				if (down != null) down.close();
			} catch (IOException e) {
				// nothing to do
			}
		}
	}

	synchronized void drop(Session s) {
		leave(s);
		sessions.remove(s);
		s.close();
	}

	// ---- packets: [0] length, [1..3] opcode, big-endian fields, strings as length byte + bytes ----

	static final class P {
		final byte[] buf = new byte[128];
		int n = 1;

		P(String op) {
			t(op);
		}

		P b(int v) {
			buf[n++] = (byte) v;
			return this;
		}

		P s(int v) {
			return b(v >> 8).b(v);
		}

		P i(int v) {
			return s(v >> 16).s(v);
		}

		P t(String s) {
			for (int k = 0; k < s.length(); k++) b(s.charAt(k));
			return this;
		}

		byte[] done() {
			buf[0] = (byte) n;
			return Arrays.copyOf(buf, n);
		}
	}

	static int in(byte[] p, int o) {
		return p[o] << 24 | (p[o + 1] & 255) << 16 | (p[o + 2] & 255) << 8 | p[o + 3] & 255;
	}

	static int sh(byte[] p, int o) {
		return (short) (p[o] << 8 | p[o + 1] & 255);
	}

	static String str(byte[] p, int o, int len, boolean xor) {
		byte[] b = Arrays.copyOfRange(p, o, Math.max(o, Math.min(o + len, p.length)));
		for (int k = 0; xor && k < b.length; k++) {
			b[k] ^= k % 2 == 0 ? 0xAC : 0xB9; // the clients' login XOR (decryptPacket / xorBuffer, key 0xACB9)
		}
		return new String(b, StandardCharsets.ISO_8859_1);
	}

	static byte[] fao(Player c) {
		return new P("fao").i(c.id).b(c.kind).b(c.kind == 1 ? 0 : -1).i(0).b(0).b(0).b(c.kind == 1 ? 0 : 4 * c.cls).b(4)
				.s(c.x).s(c.y).b(c.level).b(c.name.length()).b(c.info.length()).t(c.name).t(c.info).done();
	}

	static byte[] fao(Item it) {
		return new P("fao").i(it.id).b(2).b(0).i(0).b(0).b(it.image).b(0).b(3).s(it.x).s(it.y).b(0)
				.b(it.name.length()).b(it.info.length()).t(it.name).t(it.info).done();
	}

	/** The item record shared by fai and fbl: [4..49]; equipment (nothing to use) counts as -2 in [42..43]. */
	static P item(String op, Item it, int count) {
		return new P(op).i(it.id).b(it.type).b(0).i(it.price).b(it.image).b(0).s(0).s(0).b(0).s(0).s(0).b(0)
				.s(it.attack).s(it.defense).s(0).s(0).s(it.damage).i(it.useId).s(1).s(it.useId == 0 ? -2 : count).b(it.speed).s(0).s(0).b(it.range);
	}

	static byte[] fai(Item it) {
		return item("fai", it, it.count).b(it.equipped).b(1).b(it.name.length()).b(it.info.length()).t(it.name).t(it.info).done();
	}

	static byte[] fca(Player c) {
		return new P("fca").i(c.id).b(c.cls).s(0).s(c.x).s(c.y).b(0).b(4 * c.cls).s(c.hp).s(c.maxHp).b(1).s(c.mana).s(c.maxMana).b(1)
				.s(c.attack).s(c.defense).s(c.skill).s(c.magic).s(c.damage).i(c.gold).b(c.level).s(c.points).i(c.exp)
				.b(c.name.length()).b(c.info.length()).t(c.name).t(c.info).done();
	}

	static byte[] fhp(Player from, Player to, int damage) {
		return new P("fhp").i(from.id).i(to.id).s(damage).s(to.hp).s(to.maxHp).done();
	}

	static byte[] fbp(String text) {
		return new P("fbp").b(text.length()).t(text).done();
	}

	static byte[] fcp(int count, int row, int next, String text) {
		return new P("fcp").b(count).b(row).i(next).b(text.length()).t(text).done();
	}

	static byte[] op(String op, int id, int v) {
		return new P(op).i(id).s(v).done();
	}

	static Item find(List<Item> items, int id) {
		for (Item it : items) {
			if (it.id == id) return it;
		}
		return null;
	}

	/** A character in the world: online players, the guard, the NPC. */
	Player actor(int id) {
		for (Session o : sessions) {
			if (o.inWorld && o.player.id == id) return o.player;
		}
		return guard.id == id ? guard : npc.id == id ? npc : null;
	}

	Session sessionOf(Player c) {
		for (Session o : sessions) {
			if (o.inWorld && o.player == c) return o;
		}
		return null;
	}

	/** To everyone in the world except skip (null: everyone). */
	void broadcast(byte[] p, Session skip) {
		for (Session o : sessions) {
			if (o.inWorld && o != skip) o.send(p);
		}
	}

	void leave(Session s) {
		if (s.inWorld) {
			s.inWorld = false;
			broadcast(new P("fro").i(s.player.id).b(0).done(), s);
		}
	}

	/** Into the bag: a usable item onto a stack of the same name (fuic), anything else as a new entry (fai). */
	void give(Session s, Item it) {
		for (Item own : it.useId == 0 ? new ArrayList<Item>() : s.player.items) {
			if (own.name.equals(it.name) && own.useId == it.useId) {
				own.count += it.count;
				s.send(new P("fuic").i(own.id).s(it.count).done());
				return;
			}
		}
		s.player.items.add(it);
		s.send(fai(it));
	}

	boolean bagFull(Player c, Item it) {
		if (c.items.size() < BAG) return false;
		for (Item own : c.items) {
			if (it.useId != 0 && own.name.equals(it.name) && own.useId == it.useId) return false;
		}
		return true;
	}

	byte[] png(String name) throws IOException {
		byte[] png = images.get(name);
		if (png == null) {
			boolean back = name.startsWith("back");
			// tile sets: 4x4 tiles of 24 px; enemy sheets: 2 frames of 20 px (size 4) for each of 4 directions
			BufferedImage img = new BufferedImage(back ? 96 : name.startsWith("enemy") ? 160 : 16, back ? 96 : 20,
					BufferedImage.TYPE_INT_ARGB);
			for (int x = 0; back && x < 96; x++) {
				for (int y = 0; y < 96; y++) img.setRGB(x, y, name.equals("back1.png") ? 0xFF606060 : 0xFF406040);
			}
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ImageIO.write(img, "png", bytes);
			images.put(name, png = bytes.toByteArray());
		}
		return png;
	}

	// ---- the game ----

	/** A tell from one character to a player in the world (fts, forwarded as it came). */
	public synchronized void tell(int fromId, int toId, String text) {
		Session to = sessionOf(actor(toId));
		if (to != null) to.send(new P("fts").i(fromId).i(toId).b(text.length()).t(text).done());
	}

	synchronized void handle(Session s, byte[] p) throws IOException {
		String op = new String(p, 1, 3, StandardCharsets.ISO_8859_1);
		if (op.equals("frt")) op += (char) p[4];
		Account a = s.account;
		Player me = s.player;
		switch (op) {
		case "sgs":
			s.send(new P("sgs").b(127).b(0).b(0).b(1).b(5).t("Local").done());
			break;
		case "sgg":
			s.send(new P("sgi").i(0).b(version[0]).b(version[1]).done());
			break;
		case "sli":
			s.send(new P("slg").done());
			break;
		case "gjg":
			s.send(new P("gjo").done());
			break;
		case "glg":
			s.send(new P("glg").done());
			break;
		case "spi":
			s.send(new P("fuo").done());
			break;
		case "slo":
			drop(s);
			break;
		case "flp": {
			Account found = account(str(p, 6, p[4], true));
			if (found != null && found.password.equals(str(p, 6 + p[4], p[5], true))) {
				s.account = found;
				s.send(new P("flg").i(found.id).done());
			} else {
				s.send(new P("fld").b(0).done());
			}
			break;
		}
		case "frp": {
			String name = str(p, 6, p[4], false);
			if (account(name) != null) {
				s.send(new P("frf").done());
			} else {
				addAccount(name, str(p, 6 + p[4], p[5], false));
				s.send(new P("frs").done());
			}
			break;
		}
		case "fcg":
			for (int k = 0; a != null && k < a.chars.size(); k++) s.send(fca(a.chars.get(k)));
			break;
		case "fcp":
			if (a != null) s.send(a.chars.size() >= MAX_CHARS ? new P("fcf").b(MAX_CHARS).done() : new P("fco").done());
			break;
		case "fcn":
			if (a != null && a.chars.size() < MAX_CHARS) a.chars.add(newPlayer(str(p, 10, p[9], false), p[8] & 3));
			break;
		case "fcr":
		case "fcd":
		case "fcc":
			for (Player c : a == null ? new ArrayList<Player>() : new ArrayList<Player>(a.chars)) {
				if (c.id != in(p, 4)) continue;
				if (op.equals("fcr")) {
					c.name = str(p, 9, p[8], false);
				} else if (op.equals("fcd")) {
					a.chars.remove(c);
					s.send(new P("fcd").done());
				} else {
					// a new world id on every entry, so the client loads the world afresh
					leave(s);
					s.player = c;
					worldId = worldId % 30000 + 1;
					s.send(new P("apci").s(worldId).b(0).b(1).b(MAP_W).b(MAP_H).s(c.x).s(c.y).b(WORLD.length()).t(WORLD)
							.b(HOST.length()).t(HOST).b(1).b(0).done());
				}
			}
			break;
		case "ais": {
			byte[] png = png(str(p, 5, p[4], false));
			s.send(new P("ail").s(png.length).done());
			for (int o = 0, n; o < png.length; o += n) {
				n = Math.min(200, png.length - o);
				byte[] c = new byte[6 + n];
				c[1] = (byte) ((6 + n) >> 8 & 0x7F);
				c[2] = (byte) (6 + n);
				c[3] = 'a';
				c[4] = 'c';
				c[5] = 'i';
				System.arraycopy(png, o, c, 6, n);
				s.send(c);
			}
			break;
		}
		case "apr":
			for (int r = 0; r < MAP_H; r++) {
				P row = new P("apd").b(r);
				for (int c = 0; c < MAP_W; c++) row.b(map[r][c]);
				s.send(row.done());
			}
			break;
		case "fam":
			if (me == null) break;
			s.inWorld = true;
			s.send(fao(me));
			s.send(new P("fma").b(GAIN[0]).b(GAIN[1]).b(GAIN[2]).b(GAIN[3]).b(GAIN[4]).b(GAIN[5]).b(GAIN[6]).done());
			for (Session o : sessions) {
				if (o != s && o.inWorld) s.send(fao(o.player));
			}
			broadcast(fao(me), s);
			s.send(fao(guard));
			s.send(fao(npc));
			for (Item it : ground) s.send(fao(it));
			break;
		case "fri":
			for (Item it : me.items) s.send(fai(it));
			break;
		case "fqg":
			for (Quest q : me.quests) s.send(new P("fqo").i(q.id).b(0).b(q.title.length()).t(q.title).done());
			break;
		case "fmo":
			me.dir = p[8];
			me.x = sh(p, 9);
			me.y = sh(p, 11);
			broadcast(new P("fmo").i(me.id).b(me.dir).s(me.x).s(me.y).done(), s);
			break;
		case "frtp":
			s.send(new P("ftt").s(p[5] >= 0 && p[5] < MAP_W && p[6] >= 0 && p[6] < MAP_H && (map[p[6]][p[5]] & 0x40) != 0 ? 500 : 8).done());
			break;
		case "fgo": {
			Player c = actor(in(p, 4));
			Item it = find(ground, in(p, 4));
			if (c != null) s.send(fao(c));
			else if (it != null) s.send(fao(it));
			break;
		}
		case "fti": {
			Item it = find(ground, in(p, 5));
			if (it == null || p[4] == 1 || bagFull(me, it)) {
				s.send(new P("faf").i(in(p, 5)).b(it == null ? 0 : 1).done());
			} else {
				ground.remove(it);
				broadcast(new P("fro").i(it.id).b(2).done(), null);
				give(s, it);
			}
			break;
		}
		case "fap": {
			Player t = actor(in(p, 8));
			if (me.hp <= 0 || t == null || t == me || t.hp <= 0) break;
			int dmg = t.kind == 1 ? 0 : Math.max(1, me.damage - t.defense / 2);
			t.hp = Math.max(0, t.hp - dmg);
			broadcast(fhp(me, t, dmg), null);
			if (t.hp == 0) {
				broadcast(new P("fck").i(t.id).done(), null);
				int gain = 150 * t.level, levels = 0;
				me.exp += gain;
				s.send(new P("fpi").s(gain).s(0).s(0).b(1).done());
				for (; me.exp >= (me.level + 1) * (me.level + 2) * 50; levels++) me.level++;
				if (levels > 0) {
					me.points += 5 * levels;
					s.send(new P("fil").b(levels).b(5 * levels).b(1).done());
				}
				if (t == guard) t.hp = t.maxHp; // stands again at the next entry
			} else if (t == guard) {
				int back = Math.max(1, t.damage - me.defense / 2);
				me.hp = Math.max(0, me.hp - back);
				broadcast(fhp(t, me, back), null);
				if (me.hp == 0) broadcast(new P("fck").i(me.id).done(), null);
			}
			break;
		}
		case "frr":
			me.hp = me.maxHp;
			me.mana = me.maxMana;
			s.send(new P("fpr").i(me.exp).s(me.hp).s(me.mana).done());
			break;
		case "frti": {
			Item it = find(me.items, in(p, 9));
			if (it == null || it.useId == 0 || it.useId != in(p, 5)) break;
			if (--it.count <= 0) me.items.remove(it);
			else s.send(op("fic", it.id, it.count));
			int heal = Math.min(10, me.maxHp - me.hp);
			me.hp += heal;
			s.send(new P("fpi").s(0).s(heal).s(0).b(0).done());
			break;
		}
		case "fqa":
		case "fqr": {
			Item it = find(me.items, in(p, 4));
			if (it != null) it.equipped = op.equals("fqa") ? 1 : 0;
			break;
		}
		case "fqc":
			for (Item it : me.items) it.equipped = 0;
			break;
		case "fdi": {
			Item it = find(me.items, in(p, 4));
			int amount = sh(p, 12);
			if (it == null) break;
			Item dropped = it;
			if (amount <= 0 || amount >= it.count) {
				me.items.remove(it);
				it.equipped = it.forSale = 0;
			} else {
				it.count -= amount;
				s.send(op("fic", it.id, it.count));
				dropped = newItem(it.name, it.type, it.price, amount);
			}
			dropped.x = sh(p, 8);
			dropped.y = sh(p, 10);
			ground.add(dropped);
			broadcast(fao(dropped), null);
			break;
		}
		case "fio": {
			Item it = find(me.items, in(p, 8));
			int units = in(p, 12);
			if (it != null && (units <= 0 || units > it.count)) s.send(op("fof", it.id, it.count));
			else if (it != null) it.forSale = units;
			break;
		}
		case "foc": {
			Item it = find(me.items, in(p, 4));
			if (it != null) {
				it.forSale = 0;
				s.send(op("fic", it.id, it.useId == 0 ? -2 : it.count));
			}
			break;
		}
		case "fia":
			if (me.points > 0 && p[4] >= 0 && p[4] < 7) {
				me.points--;
				int g = GAIN[p[4]];
				switch (p[4]) {
				case 0: me.maxHp += g; break;
				case 1: me.maxMana += g; break;
				case 2: me.attack += g; break;
				case 3: me.defense += g; break;
				case 4: me.skill += g; break;
				case 5: me.magic += g; break;
				default: me.damage += g; break;
				}
				s.send(new P("fma").b(GAIN[0]).b(GAIN[1]).b(GAIN[2]).b(GAIN[3]).b(GAIN[4]).b(GAIN[5]).b(GAIN[6]).done());
			}
			break;
		case "fbr": {
			Player owner = actor(in(p, 4));
			for (Item it : owner == null ? new ArrayList<Item>() : owner.items) {
				if (owner == npc || it.forSale > 0) {
					s.send(item("fbl", it, owner == npc ? it.count : it.forSale).b(it.name.length()).b(it.info.length()).t(it.name).t(it.info).done());
				}
			}
			s.send(new P("fle").done());
			break;
		}
		case "fbo": {
			Player owner = actor(in(p, 8));
			Item it = owner == null ? null : find(owner.items, in(p, 4));
			int paid = in(p, 12), units = in(p, 16);
			if (it == null || owner != npc && it.forSale <= 0) {
				s.send(new P("fbs").b(2).i(paid).done());
			} else if (me.gold < it.price || bagFull(me, it)) {
				s.send(new P("fbs").b(1).i(paid).done());
			} else {
				int available = owner == npc ? it.count : it.forSale;
				units = units <= 0 || units > available ? available : units;
				me.gold -= it.price;
				if (owner != npc) {
					owner.gold += it.price;
					it.count -= units;
					it.forSale = 0;
					if (it.count <= 0) owner.items.remove(it);
					Session seller = sessionOf(owner);
					if (seller != null) seller.send(new P("fci").i(it.id).i(it.price).s(Math.max(0, it.count)).done());
				}
				Item bought = newItem(it.name, it.type, it.price, units);
				bought.attack = it.attack;
				bought.defense = it.defense;
				bought.damage = it.damage;
				give(s, bought);
			}
			break;
		}
		case "fta": {
			String text = str(p, 10, p[9], false);
			broadcast(new P("fta").i(me.id).b(1).b(text.length()).t(text).done(), null);
			break;
		}
		case "fts":
			tell(me.id, in(p, 8), str(p, 13, p[12], false));
			break;
		case "fdg":
			if (in(p, 4) != npc.id) {
				s.send(new P("fdf").done());
			} else if (in(p, 8) == 1) {
				Quest q = null;
				for (Quest own : me.quests) {
					if (own.title.equals("Guard duty")) q = own;
				}
				if (q == null && me.quests.size() >= 10) {
					s.send(new P("fqf").done());
				} else if (q == null) {
					q = new Quest();
					q.id = nextId++;
					q.title = "Guard duty";
					q.text = "Beat the guard near the gate.";
					q.location = WORLD;
					me.quests.add(q);
					s.send(new P("fqo").i(q.id).b(1).b(q.title.length()).t(q.title).done());
				}
				s.send(fbp("Beat the guard, then come back."));
				s.send(fcp(1, 0, -1, "Farewell."));
			} else {
				s.send(fbp("Greetings, traveller."));
				s.send(fcp(2, 0, 1, "Any work for me?"));
				s.send(fcp(2, 1, -1, "Farewell."));
			}
			break;
		case "fqd":
		case "fql":
			for (Quest q : new ArrayList<Quest>(me.quests)) {
				if (q.id != in(p, 4)) continue;
				if (op.equals("fqd")) {
					s.send(new P("fqd").i(q.id).b(10).i(0).i(0).b(q.text.length()).b(q.location.length()).t(q.text).t(q.location).done());
				} else {
					me.quests.remove(q);
					s.send(new P("fql").i(q.id).b(1).done());
				}
				return;
			}
			if (op.equals("fql")) s.send(new P("fql").i(in(p, 4)).b(2).done());
			break;
		case "fgc": {
			int page = p[4] >= 0 && p[4] < CREDITS.length ? p[4] : 0;
			s.send(new P("fsc").b((page + 1) % CREDITS.length).b(CREDITS[page].length()).t(CREDITS[page]).done());
			break;
		}
		case "fhr": {
			List<Player> all = new ArrayList<Player>();
			for (Account o : accounts) all.addAll(o.chars);
			all.sort((x, y) -> y.exp - x.exp);
			for (int k = 0; k < all.size() && k < p[5] && k < 5; k++) {
				String name = all.get(k).name.length() > 10 ? all.get(k).name.substring(0, 10) : all.get(k).name;
				s.send(new P("fhl").s(0).b(k + 1).i(all.get(k).exp).b(name.length()).t(name).done());
			}
			break;
		}
		default:
			break; // ftp (periodic) and anything else: no answer
		}
	}

	public static void main(String[] args) throws Exception {
		GameServer server = new GameServer(args.length > 1 ? Integer.parseInt(args[0]) : 15171,
				args.length > 1 ? Integer.parseInt(args[1]) : 15169);
		server.start();
		System.out.println("Stand-in game server on " + HOST + ", ports " + server.downPort + " and " + server.upPort);
		server.downThread.join();
	}
}
