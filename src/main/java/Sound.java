import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * The sounds of /sound.pak, one playing at a time. Any failure of the media system (a machine
 * without an audio device, say) only leaves the game silent.
 */
public final class Sound implements PlayerListener {
	private static final Sound LISTENER = new Sound();
	public static Player[] sounds = new Player[0];
	/** Id of the sound last started, -1 for none. */
	public static int current = -1;
	private static byte[][] data = new byte[0][];
	private static int[] priorities = new int[0];
	private static int[] loops = new int[0];
	private static int volume = 100;
	private static int pausedId = -1;
	/** Between pauseAll and resumeAll no sound starts. */
	private static boolean held;

	private static void ensure(int id) {
		if (id < sounds.length)
			return;
		Player[] p = new Player[id + 1];
		int[] pr = new int[id + 1];
		int[] l = new int[id + 1];
		byte[][] d = new byte[id + 1][];
		System.arraycopy(data, 0, d, 0, data.length);
		System.arraycopy(sounds, 0, p, 0, sounds.length);
		System.arraycopy(priorities, 0, pr, 0, priorities.length);
		System.arraycopy(loops, 0, l, 0, loops.length);
		// Sounds that are never configured, such as the music, loop for ever.
		for (int i = sounds.length; i <= id; i++)
			l[i] = -1;
		sounds = p;
		data = d;
		priorities = pr;
		loops = l;
	}

	/** A new player for sound id; one whose clip has ended or stopped may be closed by its host. */
	private static Player create(int id) {
		try {
			Player p = Manager.createPlayer(new ByteArrayInputStream(data[id]), "audio/x-wav");
			p.addPlayerListener(LISTENER);
			p.realize();
			p.prefetch();
			return p;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Sets up sound id from the open pak. A sound of higher priority is not cut off by one of
	 * lower priority; a loop count of -1 loops for ever.
	 */
	public static void configure(int id, int priority, int loopCount) {
		ensure(id);
		if (data[id] == null)
			data[id] = GameUtil.readData(id);
		priorities[id] = priority;
		loops[id] = loopCount;
	}

	/** Starting the sound that is still playing does nothing. */
	public static void play(int id) {
		if (held || volume == 0 || id == current)
			return;
		ensure(id);
		if (current >= 0 && priorities[current] > priorities[id])
			return;
		stop();
		try {
			if (data[id] == null)
				data[id] = GameUtil.loadBytes("/sound.pak", id);
			if (sounds[id] == null || sounds[id].getState() == Player.CLOSED)
				sounds[id] = create(id);
			current = id;
			sounds[id].setLoopCount(loops[id]);
			setLevel(sounds[id]);
			sounds[id].start();
		} catch (Exception e) {
			current = -1;
		}
	}

	public static void stop() {
		int id = current;
		current = -1;
		try {
			if (id >= 0)
				sounds[id].stop();
		} catch (Exception e) {
		}
	}

	/** The sound that ends, or whose player closes, is no longer current. */
	public void playerUpdate(Player player, String event, Object eventData) {
		if (current >= 0 && player == sounds[current]
				&& (PlayerListener.END_OF_MEDIA.equals(event) || PlayerListener.CLOSED.equals(event)))
			current = -1;
	}

	/** Stops the sound, remembers it for resumeAll and starts none until then. */
	public static void pauseAll() {
		if (current >= 0)
			pausedId = current;
		stop();
		held = true;
	}

	public static void resumeAll() {
		held = false;
		if (pausedId >= 0)
			play(pausedId);
		pausedId = -1;
	}

	/** Levels 0, 33, 66 and 100; 0 stops the sound. */
	public static void setVolume(int level) {
		volume = level;
		for (int i = 0; i < sounds.length; i++)
			setLevel(sounds[i]);
		if (level == 0)
			stop();
	}

	private static void setLevel(Player p) {
		try {
			((VolumeControl) p.getControl("VolumeControl")).setLevel(volume);
		} catch (Exception e) {
		}
	}
}
