package com.elvefen.calllog.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;

import com.elvefen.calllog.AppPrefereces;

/**
 * DTMF feedback for the dialer keypad. onCreate attaches the tone generator, onDestroy releases it
 * (safe to call twice); playTone does nothing while none is attached or the keypad tone setting is
 * off.
 */
public final class KeypadTone {

	private static final int TONE_LENGTH_MS = 150;
	private static final int TONE_VOLUME = 80;

	private ToneGenerator mToneGenerator = null;

	public KeypadTone(Context context) {
	}

	public void onCreate() {
		try {
			if (mToneGenerator == null)
				mToneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, TONE_VOLUME);
		} catch (Exception ex) {
			ExceptionHandling.handleException(ex);
			mToneGenerator = null;
		}
	}

	public void onDestroy() {
		if (mToneGenerator != null) {
			mToneGenerator.release();
			mToneGenerator = null;
		}
	}

	/**
	 * tone is a ToneGenerator.TONE_DTMF_* constant.
	 */
	public void playTone(int tone) {
		if (mToneGenerator == null || AppPrefereces.getIntPref(AppPrefereces.PrefKey.DIALER_KEYPADTONE, 1) <= 0)
			return;

		mToneGenerator.startTone(tone, TONE_LENGTH_MS);
	}
}
