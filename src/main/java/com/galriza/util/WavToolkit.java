package com.galriza.util;

import java.net.URL;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;

//-----------------------------------------------------------------------------
// WavToolkit: short WAV sound effects on Java Sound Clips
//-----------------------------------------------------------------------------
public class WavToolkit {

	// opens the WAV at aURL on a Clip; null (and why, printed) where it can't
	public static Clip getSoundClip(URL aURL) {
		if (aURL == null) {
			System.out.println("Sound clip not found");
			return null;
		}
		try {
			AudioInputStream in = AudioSystem.getAudioInputStream(aURL);
			Clip clip = AudioSystem.getClip();
			clip.open(in);
			in.close();
			return clip;
		} catch (Exception e) {
			System.out.println("Error loading sound clip "+aURL.toString()+" - "+e);
			return null;
		}
	}

	public static void playSoundClip(Clip aClip) {
		if (aClip == null) return;
		if (aClip.isRunning()) aClip.stop();
		aClip.setFramePosition(0);
		aClip.start();
	}

	public static void stopSoundClip(Clip aClip) {
		if (aClip == null) return;
		aClip.stop();
	}
}
