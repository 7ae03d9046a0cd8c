/*
 * Speaks the latest text passed in a start intent once the Text-to-Speech engine has initialised.
 * The text may arrive before or after initialisation, so both onStartCommand and onInit call
 * speak. speak only acts when the engine is ready and the text is non-empty, so whichever event
 * comes second starts the speech.
 */
package com.fensavo.TravelHawaiiAppFree;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.speech.tts.TextToSpeech;
import android.util.Log;

/** Speaks the text it is given with the phone's Text-to-Speech engine */
public class TTSService extends Service implements TextToSpeech.OnInitListener {
	public static boolean TTSisRunning = false;
	private TextToSpeech mTts;
	private boolean ttsReady = false;
	private String textToSpeak = "";

	@Override
	public void onCreate() {
		super.onCreate();
		mTts = new TextToSpeech(this, this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		TTSisRunning = true;
		if (intent != null && intent.getStringExtra("textToSpeak") != null) {
			textToSpeak = intent.getStringExtra("textToSpeak");
		}
		speak();
		return START_NOT_STICKY;
	}

	public void onInit(int status) {
		Log.d("TTSService", "onInit: " + status);
		ttsReady = (status == TextToSpeech.SUCCESS);
		speak();
	}

	private void speak() {
		if (ttsReady && !textToSpeak.equals("")) {
			// QUEUE_FLUSH drops anything still being spoken, so new text replaces the old text
			// rather than queuing after it.
			mTts.speak(textToSpeak, TextToSpeech.QUEUE_FLUSH, null);
		}
	}

	@Override
	public void onDestroy() {
		mTts.stop();
		mTts.shutdown();
		TTSisRunning = false;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
