// Stand-in for the net.gotev.speech (Android Speech) library: thrown by Speech.startListening when a
// recognition service is installed but refuses to start (voice typing disabled).
package net.gotev.speech;

public class GoogleVoiceTypingDisabledException extends Exception {

    public GoogleVoiceTypingDisabledException(Throwable cause) {
        super("The speech recognizer could not be started", cause);
    }
}
