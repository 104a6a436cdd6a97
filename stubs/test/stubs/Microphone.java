// Stand-in for the phone's microphone: a Robolectric shadow of MediaRecorder whose getMaxAmplitude
// returns the largest absolute sample of the next half second of a 16-bit PCM WAV file, named by
// the system property "microphone" (default stubs/test/microphone.wav), looping at its end. prepare
// fails when that file can't be read, and getMaxAmplitude when the recorder was not started.
package stubs;

import android.media.MediaRecorder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

@Implements(MediaRecorder.class)
public class Microphone extends ShadowMediaRecorder {
	private short[] samples;
	private int halfSecond;
	private int position;

	@Override
	@Implementation
	protected void prepare() {
		load(System.getProperty("microphone", "stubs/test/microphone.wav"));
		super.prepare();
	}

	@Implementation
	protected int getMaxAmplitude() {
		if (getState() != STATE_RECORDING) {
			throw new IllegalStateException("getMaxAmplitude called in state " + getState());
		}
		int max = 0;
		for (int i = 0; i < halfSecond; i++) {
			max = Math.max(max, Math.abs(samples[position]));
			position = (position + 1) % samples.length;
		}
		return max;
	}

	private void load(String path) {
		try {
			ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(Paths.get(path))).order(ByteOrder.LITTLE_ENDIAN);
			int at = 12;
			while (samples == null) {
				String id = new String(wav.array(), at, 4, "US-ASCII");
				int size = wav.getInt(at + 4);
				if (id.equals("fmt ")) {
					halfSecond = wav.getShort(at + 10) * wav.getInt(at + 12) / 2;
				} else if (id.equals("data")) {
					samples = new short[size / 2];
					wav.position(at + 8);
					wav.asShortBuffer().get(samples);
				}
				at += 8 + size + size % 2;
			}
		} catch (IOException | RuntimeException e) {
			throw new IllegalStateException("microphone: not a 16-bit PCM WAV file: " + path, e);
		}
	}
}
