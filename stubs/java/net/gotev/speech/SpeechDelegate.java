// Stand-in for the net.gotev.speech (Android Speech) library: the callbacks that Speech.startListening
// hands the platform recognizer's events to.
package net.gotev.speech;

import java.util.List;

public interface SpeechDelegate {

    /** Recognition is active: the recognizer is ready and listening. */
    void onStartOfSpeech();

    /** New sound level (dB) reported by the recognizer. */
    void onSpeechRmsChanged(float value);

    /** Words recognized so far, while the user is still speaking. */
    void onSpeechPartialResults(List<String> results);

    /** Listening has ended; the best recognized text ("" when nothing was understood). */
    void onSpeechResult(String result);
}
