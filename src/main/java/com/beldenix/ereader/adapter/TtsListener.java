/*
 * Handles text-to-speech engine setup and utterance progress through the shared
 * Global.TextToSpeech state. onInit registers this object as the progress listener and collects
 * the locales the engine fully supports. On first use with the default engine it shows a language
 * picker, and picking an entry starts reading through JavaScript in Global.webView. onDone counts
 * down pending utterances and turns the page at zero; onError switches reading off and resets the
 * count.
 */
package com.beldenix.ereader.adapter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.widget.Toast;

import com.beldenix.ereader.Global;
import com.beldenix.ereader.R;

import java.util.ArrayList;
import java.util.Locale;

public class TtsListener extends UtteranceProgressListener implements TextToSpeech.OnInitListener {

	@Override
	public void onDone(String utteranceId) {

		// turn the page once every pending utterance has been spoken
		if (Global.TextToSpeech.enabled) {
			// speakIndex counts utterances still pending; it is decremented here, outside the UI
			// thread post.
			Global.TextToSpeech.speakIndex--;

			try {
				Thread thread = new Thread() {
					@Override
					public void run() {
						try {
							Global.activity.runOnUiThread(() -> {
								// The zero check runs later on the UI thread, so it sees the count
								// at that moment, not the value just decremented.
								if(Global.TextToSpeech.speakIndex == 0)
									Global.webView.loadUrl("javascript:textToSpeech=true;ChangePage(parseInt(pageTransitionRTL), 'left');");
							});

						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				};
				thread.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onError(String utteranceId) {
		try {
			Thread thread = new Thread() {
				@Override
				public void run() {
					try {
						Global.activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// Resets the shared state, stops the engine, tells the page that
								// reading is off, and reports the failure.
								Global.TextToSpeech.enabled = false;
								Global.TextToSpeech.speakIndex = 0;
								Global.TextToSpeech.engine.stop();
								Global.webView.loadUrl("javascript:textToSpeech=false;");
								Global.ShowToast(R.string.error_reading_text, Toast.LENGTH_LONG);
							}

						});

					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			thread.start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onStart(String utteranceId) {
	}

	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
			Global.TextToSpeech.engine.setOnUtteranceProgressListener(this);

			Locale[] allLocales = Locale.getAvailableLocales();

			Global.TextToSpeech.languages = new ArrayList<String>();
			Global.TextToSpeech.locales = new ArrayList<Locale>();

			// check which languages
			// are available on the device
			for (Locale locale : allLocales) {
				try {
					// Only an exact LANG_COUNTRY_AVAILABLE result counts, so language-only and
					// variant-level matches are left out. A locale whose check throws is skipped.
					if (Global.TextToSpeech.engine.isLanguageAvailable(locale) == TextToSpeech.LANG_COUNTRY_AVAILABLE) {
						Global.TextToSpeech.languages.add(locale.getDisplayName());
						// languages and locales stay index-aligned, so the picker's position
						// selects the matching Locale.
						Global.TextToSpeech.locales.add(locale);
					}
				} catch (Exception e) {
					;
				}
			}

			// defaultEngine is cleared before the dialog appears, so the picker shows only once.
			if (Global.TextToSpeech.defaultEngine && !Global.TextToSpeech.engineReady) {
				if (Global.TextToSpeech.locales != null && Global.TextToSpeech.locales.size() != 0) {
					Global.TextToSpeech.defaultEngine = false;
					AlertDialog.Builder AlertBuilder;

					if (Global.nightMode)
						AlertBuilder = new AlertDialog.Builder(Global.activity, AlertDialog.THEME_HOLO_DARK);
					else
						AlertBuilder = new AlertDialog.Builder(Global.activity);

					AlertAdapter adapter = new AlertAdapter(Global.activity, Global.loadItemsFromList(Global.TextToSpeech.languages));

					AlertBuilder.setAdapter(adapter, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int position) {
							Global.TextToSpeech.engine.setLanguage(Global.TextToSpeech.locales.get(position));

							Global.TextToSpeech.enabled = true;
							Global.TextToSpeech.languageSelected = true;
							Global.webView.loadUrl("javascript:textToSpeech=true;TextToSpeech();");
						}
					});
					AlertBuilder.show();
				} else {
					Global.TextToSpeech.engineReady = true;
					Global.ShowToast(R.string.error_reading_text, Toast.LENGTH_LONG);
				}
			}
		}
	}
}
