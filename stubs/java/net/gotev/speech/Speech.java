// Stand-in for the net.gotev.speech (Android Speech) library: voice input on top of the platform's
// android.speech.SpeechRecognizer. One shared instance (init/getInstance); startListening runs one
// recognition session and hands its events to a SpeechDelegate and a SpeechProgressView.
package net.gotev.speech;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import net.gotev.speech.ui.SpeechProgressView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * This stub does recognition only. The library's Speech can also speak text through TextToSpeech
 * with say, and it offers stopListening; this stub has neither.
 */
public class Speech {

    private static final String TAG = "Speech";

    private static Speech instance;

    private final Context context;
    private final String callingPackage;
    private boolean getPartialResults;

    private SpeechRecognizer recognizer;
    private SpeechDelegate delegate;
    private SpeechProgressView progressView;
    private String partialText = "";

    private Speech(Context context, String callingPackage) {
        this.context = context;
        this.callingPackage = callingPackage;
    }

    /** Creates the shared instance (releasing a previous one). */
    public static Speech init(Context context, String callingPackage) {
        if (instance != null) {
            instance.shutdown();
        }
        instance = new Speech(context.getApplicationContext(), callingPackage);
        return instance;
    }

    public static Speech getInstance() {
        // This stub returns null when init has not run yet, whereas the library's getInstance
        // throws an IllegalStateException in that case.
        return instance;
    }

    public Speech setGetPartialResults(boolean getPartialResults) {
        this.getPartialResults = getPartialResults;
        return this;
    }

    /**
     * Starts a recognition session (cancelling one still running). Must run on the main thread.
     */
    public void startListening(SpeechProgressView progressView, SpeechDelegate delegate)
            throws SpeechRecognitionNotAvailable, GoogleVoiceTypingDisabledException {
        if (!SpeechRecognizer.isRecognitionAvailable(context)) {
            throw new SpeechRecognitionNotAvailable();
        }

        this.delegate = delegate;
        this.progressView = progressView;
        this.partialText = "";

        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag());
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, getPartialResults);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, callingPackage);
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);

        try {
            if (recognizer == null) {
                recognizer = SpeechRecognizer.createSpeechRecognizer(context);
                recognizer.setRecognitionListener(new Listener());
            } else {
                recognizer.cancel();
            }
            recognizer.startListening(intent);
        } catch (RuntimeException e) {
            release();
            throw new GoogleVoiceTypingDisabledException(e);
        }
        Logger.debug(TAG, "listening started");
    }

    /** Stops any session and frees the platform recognizer. */
    public void shutdown() {
        release();
        Logger.debug(TAG, "shut down");
    }

    private void release() {
        if (recognizer != null) {
            recognizer.destroy();
            recognizer = null;
        }
        if (progressView != null) {
            progressView.onEndOfSpeech();
        }
        delegate = null;
        progressView = null;
    }

    /** Ends the session: the delegate gets the final text once, later events are ignored. */
    private void finish(String result) {
        SpeechDelegate d = delegate;
        delegate = null;
        if (progressView != null) {
            progressView.onEndOfSpeech();
        }
        if (d != null) {
            d.onSpeechResult(result);
        }
    }

    private static String firstResult(Bundle bundle) {
        if (bundle == null) {
            return "";
        }
        ArrayList<String> results = bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (results == null || results.isEmpty() || results.get(0) == null) {
            return "";
        }
        return results.get(0).trim();
    }

    private class Listener implements RecognitionListener {

        @Override
        public void onReadyForSpeech(Bundle params) {
            if (progressView != null) {
                progressView.onReadyForSpeech();
            }
            if (delegate != null) {
                delegate.onStartOfSpeech();
            }
        }

        @Override
        public void onBeginningOfSpeech() {
            Logger.debug(TAG, "speech begins");
        }

        @Override
        public void onRmsChanged(float rmsdB) {
            if (progressView != null) {
                progressView.onRmsChanged(rmsdB);
            }
            if (delegate != null) {
                delegate.onSpeechRmsChanged(rmsdB);
            }
        }

        @Override
        public void onBufferReceived(byte[] buffer) {
        }

        @Override
        public void onEndOfSpeech() {
            if (progressView != null) {
                progressView.onEndOfSpeech();
            }
        }

        @Override
        public void onError(int error) {
            // The delegate has no error callback: the session ends with what was heard so far.
            Logger.error(TAG, "recognizer error " + error);
            finish(partialText);
        }

        @Override
        public void onResults(Bundle results) {
            String text = firstResult(results);
            Logger.info(TAG, "result: " + text);
            finish(text);
        }

        @Override
        public void onPartialResults(Bundle partialResults) {
            String text = firstResult(partialResults);
            if (text.isEmpty() || delegate == null) {
                return;
            }
            partialText = text;
            // The best hypothesis so far, word by word.
            List<String> words = new ArrayList<>(Arrays.asList(text.split("\\s+")));
            delegate.onSpeechPartialResults(Collections.unmodifiableList(words));
        }

        @Override
        public void onEvent(int eventType, Bundle params) {
        }
    }
}
