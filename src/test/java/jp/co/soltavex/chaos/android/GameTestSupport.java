package jp.co.soltavex.chaos.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;

import org.robolectric.Robolectric;

/**
 * Starts chaos as Android does and reads the lines the native stand-in prints to System.err.
 */
class GameTestSupport {
	static chaos startChaos() {
		return Robolectric.buildActivity(chaos.class).setup().get();
	}

	/** Runs the action, lets the main looper run for the given time, and returns what native code printed. */
	static String nativeLines(Runnable action, long idleMillis) {
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setErr(new PrintStream(out, true));
		try {
			action.run();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(idleMillis));
		} finally {
			System.setErr(err);
		}
		return out.toString();
	}
}
