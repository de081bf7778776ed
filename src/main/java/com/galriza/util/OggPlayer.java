/*
 * Streams audio from a URL on the thread that calls run, converting it to 16-bit signed
 * little-endian PCM and writing it to one source line reused across loops. Other threads control
 * it through the volatile playing flag, which must be set by startPlaying before run, or no audio
 * is written.
 */
package com.galriza.util;

import java.net.URL;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

//-----------------------------------------------------------------------------
// OggPlayer: streams an Ogg Vorbis file (decoded by vorbisspi) to a line
//-----------------------------------------------------------------------------
public class OggPlayer implements Runnable {
	private URL oggURL;
	private boolean looping = false;
	private volatile boolean playing = false;

	public OggPlayer(URL aURL) {
		oggURL = aURL;
	}

	public void setLooping(boolean loop) { looping = loop; }

	public void startPlaying() { playing = true; }

	public void stopPlaying() { playing = false; }

	public boolean isPlaying() { return playing; }

	public void run() {
		SourceDataLine line = null;
		byte[] data = new byte[4096];
		try {
			do {
				AudioInputStream in = AudioSystem.getAudioInputStream(oggURL);
				AudioFormat base = in.getFormat();
				// Frame size is channels times 2 bytes for 16-bit samples, so stereo gives 4 bytes
				// per frame.
				AudioFormat pcm = new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, base.getSampleRate(), 16,
					base.getChannels(), base.getChannels() * 2, base.getSampleRate(), false);
				AudioInputStream din = AudioSystem.getAudioInputStream(pcm, in);
				if (line == null) {
					line = AudioSystem.getSourceDataLine(pcm);
					line.open(pcm);
					line.start();
				}
				int n;
				// read until -1: the decoder can return 0 before its data comes
				while (playing && (n = din.read(data, 0, data.length)) != -1) {
					line.write(data, 0, n);
				}
				din.close();
			} while (playing && looping);
			// Draining waits for buffered audio only after a natural end; after stopPlaying the
			// line closes at once.
			if (playing) line.drain();
		} catch (Exception e) {
			System.out.println("Error playing "+oggURL+" - "+e);
		}
		if (line != null) line.close();
		playing = false;
	}
}
