import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * A silent sound device for the tests (what xvfb is to a display): a Java Sound mixer, listed in
 * META-INF/services, whose clips play nothing but tell whether they are running. MicroEmulator
 * plays the game's sounds through Java Sound clips, so a test can ask whether the music runs.
 */
public class TestAudio extends MixerProvider {
	static final String NAME = "Test audio";
	static final Mixer.Info INFO = new Mixer.Info(NAME, "tests", "silent clips that report their state", "1") {
	};
	static final Mixer MIXER = (Mixer) line(Mixer.class);

	/** Makes this device the one Java Sound picks for clips; call before any sound is made. */
	static void install() {
		System.setProperty("javax.sound.sampled.Clip", TestAudio.class.getName() + "#" + NAME);
	}

	@Override
	public Mixer.Info[] getMixerInfo() {
		return new Mixer.Info[] { INFO };
	}

	@Override
	public Mixer getMixer(Mixer.Info info) {
		if (info != null && !info.equals(INFO))
			throw new IllegalArgumentException("not " + NAME);
		return MIXER;
	}

	/** Whether the line (a clip of this device) is running. */
	static boolean running(Object line) {
		return line instanceof Clip && ((Clip) line).isRunning();
	}

	private static Object line(Class<?> type) {
		boolean[] state = new boolean[2]; // open, running
		return Proxy.newProxyInstance(TestAudio.class.getClassLoader(), new Class<?>[] { type }, (p, m, a) -> {
			switch (m.getName()) {
			case "getMixerInfo": return INFO;
			case "getLineInfo": return new Line.Info(type);
			case "isLineSupported": return ((Line.Info) a[0]).getLineClass().isAssignableFrom(Clip.class);
			case "getLine": return line(Clip.class);
			case "getMaxLines": return AudioSystem.NOT_SPECIFIED;
			case "getSourceLineInfo": return new Line.Info[] { new DataLine.Info(Clip.class, null) };
			case "getTargetLineInfo": return new Line.Info[0];
			case "getSourceLines":
			case "getTargetLines": return new Line[0];
			case "getControls": return new Control[0];
			case "getControl": throw new IllegalArgumentException("no controls");
			case "open": state[0] = true; return null;
			case "close": state[0] = state[1] = false; return null;
			case "isOpen": return state[0];
			case "start":
			case "loop": state[1] = true; return null;
			case "stop": state[1] = false; return null;
			case "isRunning":
			case "isActive": return state[1];
			case "equals": return p == a[0];
			case "hashCode": return System.identityHashCode(p);
			case "toString": return NAME + " " + type.getSimpleName();
			}
			Class<?> r = m.getReturnType();
			return r == boolean.class ? Boolean.FALSE : r == int.class ? (Object) 0 : r == long.class ? (Object) 0L
					: r == float.class ? (Object) 0f : null;
		});
	}
}
