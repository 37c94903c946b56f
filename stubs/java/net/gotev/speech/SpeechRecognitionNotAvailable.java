// Stand-in for the net.gotev.speech (Android Speech) library: thrown by Speech.startListening when the
// device has no speech recognition service.
package net.gotev.speech;

public class SpeechRecognitionNotAvailable extends Exception {

    public SpeechRecognitionNotAvailable() {
        super("Speech recognition is not available on this device");
    }
}
