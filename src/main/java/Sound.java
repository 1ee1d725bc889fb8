import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The sounds of /sound.pak, one playing at a time. Any failure of the media system (a machine
 * without an audio device, say) only leaves the game silent.
 */
public final class Sound {
	public static Player[] sounds = new Player[0];
	/** Id of the sound last started, -1 for none. */
	public static int current = -1;
	private static int[] priorities = new int[0];
	private static int[] loops = new int[0];
	private static int volume = 100;
	private static int paused = -1;

	private static void ensure(int id) {
		if (id < sounds.length)
			return;
		Player[] p = new Player[id + 1];
		int[] pr = new int[id + 1];
		int[] l = new int[id + 1];
		System.arraycopy(sounds, 0, p, 0, sounds.length);
		System.arraycopy(priorities, 0, pr, 0, priorities.length);
		System.arraycopy(loops, 0, l, 0, loops.length);
		// Sounds that are never configured, such as the music, loop for ever.
		for (int i = sounds.length; i <= id; i++)
			l[i] = -1;
		sounds = p;
		priorities = pr;
		loops = l;
	}

	private static Player create(byte[] data) {
		try {
			Player p = Manager.createPlayer(new ByteArrayInputStream(data), "audio/x-wav");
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
		if (sounds[id] == null)
			sounds[id] = create(GameUtil.readData(id));
		priorities[id] = priority;
		loops[id] = loopCount;
	}

	private static boolean playing(int id) {
		return id >= 0 && sounds[id] != null && sounds[id].getState() == Player.STARTED;
	}

	/** Starting the sound that is already playing does nothing. */
	public static void play(int id) {
		if (volume == 0 || id == current && playing(id))
			return;
		ensure(id);
		if (playing(current) && priorities[current] > priorities[id])
			return;
		stop();
		try {
			if (sounds[id] == null)
				sounds[id] = create(GameUtil.loadBytes("/sound.pak", id));
			sounds[id].setLoopCount(loops[id]);
			setLevel(sounds[id]);
			sounds[id].start();
			current = id;
		} catch (Exception e) {
		}
	}

	public static void stop() {
		try {
			if (playing(current))
				sounds[current].stop();
		} catch (Exception e) {
		}
		current = -1;
	}

	/** Stops the sound and remembers it for resumeAll. */
	public static void pauseAll() {
		if (playing(current))
			paused = current;
		stop();
	}

	public static void resumeAll() {
		if (paused >= 0)
			play(paused);
		paused = -1;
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
