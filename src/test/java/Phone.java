import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs GameMIDlet in MicroEmulator without a window, the way org.microemu.app.Headless does
 * (a Common with an EmulatorContext, initParams, initMIDlet), but each start in a class loader
 * of its own: the game and the emulator keep much static state, and this way every test starts
 * the game afresh in any JVM. The test reaches the game through reflection: keys go to
 * MainCanvas.instance, waits count GameUtil.frameCounter, screens and their fields are read by
 * name, records through GameUtil.readRecord, frames from the emulator's display image.
 */
final class Phone implements AutoCloseable {
	static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	/** Addresses the game asked the host to open (MIDlet.platformRequest). */
	final List<String> requests = Collections.synchronizedList(new ArrayList<>());
	final File home;
	private final URLClassLoader hostLoader;
	private ClassLoader loader;
	private final Object display;
	private boolean ownHome;
	private int lastCounter;
	private long counted;

	/** Starts the game with a record store in memory. */
	static Phone start() throws Exception {
		Phone p = new Phone(Files.createTempDirectory("phone").toFile(), false);
		p.ownHome = true;
		return p;
	}

	/** Starts the game with MicroEmulator's file record store under home (kept between starts). */
	static Phone start(File home) throws Exception {
		return new Phone(home, true);
	}

	private Phone(File home, boolean files) throws Exception {
		System.setProperty("java.awt.headless", "true");
		TestAudio.install();
		this.home = home;
		List<URL> urls = new ArrayList<>();
		String path = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		for (String s : path.split(File.pathSeparator))
			if (!s.isEmpty())
				urls.add(new File(s).toURI().toURL());
		hostLoader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getSystemClassLoader().getParent());
		loader = hostLoader;
		// MicroEmulator keeps its configuration and file record stores under this folder.
		set("org.microemu.app.Config.meHome", home);
		Class<?> contextType = type("org.microemu.EmulatorContext");
		Object[] parts = new Object[4];
		Object context = Proxy.newProxyInstance(hostLoader, new Class<?>[] { contextType }, (p, m, a) -> {
			switch (m.getName()) {
			case "getDisplayComponent": return parts[0];
			case "getDeviceInputMethod": return parts[1];
			case "getDeviceDisplay": return parts[2];
			case "getDeviceFontManager": return parts[3];
			case "getResourceAsStream":
				return call("org.microemu.MIDletBridge.getCurrentMIDlet").getClass().getResourceAsStream((String) a[0]);
			case "platformRequest":
				requests.add((String) a[0]);
				return false;
			case "equals": return p == a[0];
			case "hashCode": return System.identityHashCode(p);
			default: return "phone";
			}
		});
		parts[0] = type("org.microemu.app.ui.noui.NoUiDisplayComponent").getConstructor().newInstance();
		parts[1] = type("org.microemu.device.j2se.J2SEInputMethod").getConstructor().newInstance();
		parts[2] = type("org.microemu.device.j2se.J2SEDeviceDisplay").getConstructor(contextType).newInstance(context);
		parts[3] = type("org.microemu.device.j2se.J2SEFontManager").getConstructor().newInstance();
		display = parts[0];
		Class<?> entryType = type("org.microemu.app.util.DeviceEntry");
		Object entry = entryType.getConstructor(String.class, String.class, String.class, boolean.class, boolean.class)
				.newInstance("Default device", null, "org/microemu/device/default/device.xml", true, false);
		Object common = type("org.microemu.app.Common").getConstructor(contextType).newInstance(context);
		List<String> args = new ArrayList<>(Arrays.asList("--rms", files ? "file" : "memory", "--resizableDevice", "240", "320", "GameMIDlet"));
		common.getClass().getMethod("initParams", List.class, entryType, Class.class)
				.invoke(common, args, entry, type("org.microemu.device.j2se.J2SEDevice"));
		common.getClass().getMethod("initMIDlet", boolean.class).invoke(common, true);
		Object midlet = call("org.microemu.MIDletBridge.getCurrentMIDlet");
		if (midlet == null || !midlet.getClass().getName().equals("GameMIDlet"))
			throw new AssertionError("MicroEmulator did not start GameMIDlet");
		loader = midlet.getClass().getClassLoader();
		lastCounter = num("GameUtil.frameCounter");
	}

	// ---- reflection: "Class.member" names a static member, (object, "member") an instance one

	/** A class of the game (its MIDlet class loader) or of MicroEmulator (org.microemu.*). */
	Class<?> type(String name) {
		try {
			return Class.forName(name, false, name.startsWith("org.microemu.") ? hostLoader : loader);
		} catch (ClassNotFoundException e) {
			throw new AssertionError("no class " + name, e);
		}
	}

	private static Field field(Class<?> c, String name) {
		for (Class<?> k = c; k != null; k = k.getSuperclass())
			for (Field f : k.getDeclaredFields())
				if (f.getName().equals(name)) {
					f.setAccessible(true);
					return f;
				}
		throw new AssertionError("no field " + name + " in " + c.getName());
	}

	private Object[] split(String path) {
		int dot = path.lastIndexOf('.');
		return new Object[] { type(path.substring(0, dot)), path.substring(dot + 1) };
	}

	Object get(String path) {
		Object[] s = split(path);
		return get((Class<?>) s[0], null, (String) s[1]);
	}

	Object get(Object target, String name) {
		return get(target.getClass(), target, name);
	}

	private static Object get(Class<?> c, Object target, String name) {
		try {
			return field(c, name).get(target);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	void set(String path, Object value) {
		Object[] s = split(path);
		set((Class<?>) s[0], null, (String) s[1], value);
	}

	void set(Object target, String name, Object value) {
		set(target.getClass(), target, name, value);
	}

	private static void set(Class<?> c, Object target, String name, Object value) {
		try {
			field(c, name).set(target, value);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}

	int num(String path) {
		return ((Number) get(path)).intValue();
	}

	int num(Object target, String name) {
		return ((Number) get(target, name)).intValue();
	}

	boolean is(String path) {
		return (Boolean) get(path);
	}

	boolean is(Object target, String name) {
		return (Boolean) get(target, name);
	}

	Object call(String path, Object... args) {
		Object[] s = split(path);
		return call((Class<?>) s[0], null, (String) s[1], args);
	}

	Object invoke(Object target, String name, Object... args) {
		return call(target.getClass(), target, name, args);
	}

	/**
	 * Method handles, not Method.invoke: after a few calls the JDK spins an accessor class into
	 * the game's loader, which MicroEmulator's MIDlet class loader cannot link.
	 */
	private static Object call(Class<?> c, Object target, String name, Object[] args) {
		for (Class<?> k = c; k != null; k = k.getSuperclass())
			for (Method m : k.getDeclaredMethods())
				if (m.getName().equals(name) && m.getParameterCount() == args.length
						&& (target == null) == Modifier.isStatic(m.getModifiers())) {
					List<Object> all = new ArrayList<>();
					if (target != null)
						all.add(target);
					all.addAll(Arrays.asList(args));
					MethodHandle h;
					try {
						m.setAccessible(true);
						h = MethodHandles.lookup().unreflect(m);
					} catch (IllegalAccessException e) {
						throw new AssertionError(e);
					}
					try {
						return h.invokeWithArguments(all);
					} catch (ClassCastException | WrongMethodTypeException e) {
						continue;
					} catch (Throwable e) {
						throw new AssertionError(name + " failed", e);
					}
				}
		throw new AssertionError("no method " + name + " in " + c.getName());
	}

	// ---- frames and keys

	/** Frames run since the start; GameUtil.frameCounter is reset by the game, so count steps. */
	synchronized long counted() {
		int v = num("GameUtil.frameCounter");
		if (v != lastCounter) {
			counted += v > lastCounter ? v - lastCounter : Math.max(v, 1);
			lastCounter = v;
		}
		return counted;
	}

	/**
	 * Waits until the condition holds, for about the given number of frames (66 ms each, with a
	 * wide margin for slow machines). Fails when the game loop stops counting frames.
	 */
	boolean until(BooleanSupplier condition, int frames) {
		long end = System.currentTimeMillis() + frames * 200L + 5000;
		long seen = counted(), stillSince = System.currentTimeMillis();
		while (!condition.getAsBoolean()) {
			long now = System.currentTimeMillis();
			if (now > end)
				return false;
			long c = counted();
			if (c != seen) {
				seen = c;
				stillSince = now;
			} else if (now - stillSince > 20000 && !is("MainCanvas.transitioning"))
				throw new AssertionError("the game loop stopped on " + screenName());
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		return true;
	}

	void frames(int n) {
		long target = counted() + n;
		if (!until(() -> counted() >= target, n))
			throw new AssertionError("the game loop stopped on " + screenName());
	}

	/**
	 * No transition or loading bar running, so the game takes keys. Between a fade-out and the
	 * fade-in that follows, the next screen is being set up: that is not settled either.
	 */
	boolean settled() {
		return !is("MainCanvas.transitioning") && num("MainCanvas.transitionDirection") != 1 && !is("MainCanvas.loadingActive")
				&& screen() != null;
	}

	Object canvas() {
		return get("MainCanvas.instance");
	}

	void down(int key) {
		invoke(canvas(), "keyPressed", key);
	}

	void up(int key) {
		invoke(canvas(), "keyReleased", key);
	}

	/** Press, hold for two frames (keys are latched once a frame), release, one frame more. */
	void press(int key) {
		until(this::settled, 300);
		down(key);
		frames(2);
		up(key);
		frames(1);
	}

	void press(int key, int times) {
		for (int i = 0; i < times; i++)
			press(key);
	}

	// ---- what the game shows

	Object screen() {
		return get("MainCanvas.currentScreen");
	}

	String screenName() {
		Object s = screen();
		return s == null ? "none" : s.getClass().getName();
	}

	/** Waits for the named screen to be shown and its transition to end. */
	boolean reach(String name, int frames) {
		return until(() -> screenName().equals(name) && settled(), frames);
	}

	/** A copy of what the phone's display shows now (black before the first frame is drawn). */
	BufferedImage frame() {
		Object shown = invoke(display, "getDisplayImage");
		if (shown == null)
			return new BufferedImage(240, 320, BufferedImage.TYPE_INT_RGB);
		Image img = (Image) invoke(shown, "getImage");
		BufferedImage copy = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_RGB);
		Graphics2D g = copy.createGraphics();
		g.drawImage(img, 0, 0, null);
		g.dispose();
		return copy;
	}

	/** Whether sound id's player is running on the test sound device. */
	boolean playing(int id) {
		Object[] sounds = (Object[]) get("Sound.sounds");
		return id < sounds.length && sounds[id] != null && TestAudio.running(get(sounds[id], "clip"));
	}

	/** Ids of the sounds whose players run. */
	List<Integer> playing() {
		List<Integer> ids = new ArrayList<>();
		for (int i = 0; i < ((Object[]) get("Sound.sounds")).length; i++)
			if (playing(i))
				ids.add(i);
		return ids;
	}

	// ---- what the game stores: record 0 = 13 ints, 5 bytes, 12 strings; slots = 7 ints, 6 bytes

	byte[] record(int id) {
		return (byte[]) call("GameUtil.readRecord", id);
	}

	int setting(int b) {
		return record(0)[13 * 4 + b];
	}

	int settingInt(int i) {
		return ByteBuffer.wrap(record(0)).getInt(4 * i);
	}

	int slotByte(int slot, int b) {
		return record(1 + slot)[7 * 4 + b];
	}

	int slotInt(int slot, int i) {
		return ByteBuffer.wrap(record(1 + slot)).getInt(4 * i);
	}

	// ---- the usual way in

	/** From the start through the logo pages (a key each) and the loading bar to the title. */
	Phone toTitle() {
		until(() -> screenName().equals("LogoScreen"), 100);
		while (screenName().equals("LogoScreen"))
			if (settled())
				press(FIRE);
			else
				frames(1);
		if (!reach("GameScreen", 1500))
			throw new AssertionError("no title screen, showing " + screenName());
		return this;
	}

	/** On the title (group 0 waits for any key), a key opens the ring of six items. */
	Phone openRing() {
		press(FIRE);
		if (!until(() -> num("MainCanvas.currentGroup") == 1 && num("MainCanvas.menuState") == 0, 100))
			throw new AssertionError("the ring did not open");
		return this;
	}

	Phone toRing() {
		return toTitle().openRing();
	}

	byte[] ring() {
		return ((byte[][]) get("MainCanvas.menuItems"))[num("MainCanvas.currentGroup")];
	}

	int menuItem() {
		return ring()[num("MainCanvas.currentItem")];
	}

	/**
	 * Turns the ring the short way until the item is in front, then fires it. The keys that turn
	 * it follow the ring's layout (the view's turn in play): 0 left, 3 right, 5 up, 6 down = next.
	 */
	void choose(int item) {
		byte[] ring = ring();
		int at = -1;
		for (int i = 0; i < ring.length; i++)
			if (ring[i] == item)
				at = i;
		if (at < 0)
			throw new AssertionError("no ring item " + item);
		int layout = num("MainCanvas.menuLayout"), steps = (at - num("MainCanvas.currentItem") + ring.length) % ring.length;
		int next = layout == 3 ? RIGHT : layout == 5 ? UP : layout == 6 ? DOWN : LEFT;
		int back = layout == 3 ? LEFT : layout == 5 ? DOWN : layout == 6 ? UP : RIGHT;
		if (steps <= ring.length / 2)
			press(next, steps);
		else
			press(back, ring.length - steps);
		if (menuItem() != item)
			throw new AssertionError("ring item " + item + " not in front");
		press(FIRE);
	}

	/** From the title's ring, item 2 opens the three save slots (GameScreen mode 1). */
	Phone toSlots() {
		choose(2);
		if (!until(() -> num(screen(), "mode") == 1, 50))
			throw new AssertionError("no save slots");
		return this;
	}

	// ---- records as an earlier session of the game left them

	/** A slot: stage, act (-1 between stages), last stage reached, lives, health, score, best per stage. */
	static byte[] slot(int stage, int act, int reached, int lives, int health, int score, int... best) {
		ByteBuffer b = ByteBuffer.allocate(7 * 4 + 6).putInt(score);
		for (int i = 0; i < 6; i++)
			b.putInt(i < best.length ? best[i] : 0);
		return b.put((byte) stage).put((byte) act).put((byte) reached).put((byte) lives).put((byte) health).array();
	}

	/** Record 0: launch count, sound level 0-3, chosen slot, offers taken; the twelve strings empty. */
	static byte[] settings(int launches, int level, int chosen, int offers) {
		ByteBuffer b = ByteBuffer.allocate(13 * 4 + 5 + 12 * 2).putInt(launches);
		b.position(13 * 4);
		return b.put((byte) level).put((byte) 1).put((byte) chosen).put((byte) 1).put((byte) offers).array();
	}

	/**
	 * Writes a record through the game's own record API (GameUtil.writeRecord) while the logo
	 * shows, before the loading bar reads the records: a saved game from an earlier session.
	 */
	Phone seed(int record, byte[] data) {
		if (!screenName().matches("LogoScreen|none"))
			throw new AssertionError("seed before the loading bar");
		call("GameUtil.writeRecord", record, data);
		return this;
	}

	/** From now on the offer of extra lives is paid (test code only: see PaidBilling). */
	void pay() throws Exception {
		set("Billing.service", type("PaidBilling").getConstructor().newInstance());
	}

	/** Ends the game loop and lets the emulator go. */
	@Override
	public void close() throws Exception {
		try {
			set("GameUtil.exitRequested", true);
			frames(2);
		} catch (Throwable e) {
			// already gone
		}
		hostLoader.close();
		if (ownHome)
			delete(home);
	}

	static void delete(File f) {
		File[] inside = f.listFiles();
		for (int i = 0; inside != null && i < inside.length; i++)
			delete(inside[i]);
		f.delete();
	}
}
