// Stand-in for the barcode-reader library (com.notbytes.barcode_reader): the camera is a device, so
// this androidx Fragment shows a placeholder where the camera preview would be. A barcode handed to
// onBarcodeScanned (by tests or code) goes to the listener's onScanned while scanning is not paused.
package com.notbytes.barcode_reader;

import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.vision.barcode.Barcode;

import java.util.List;

public class BarcodeReaderFragment extends Fragment {

    private static final String TAG = "BarcodeReaderFragment";

    public interface BarcodeReaderListener {
        void onScanned(Barcode barcode);

        void onScannedMultiple(List<Barcode> barcodes);

        void onBitmapScanned(SparseArray<Barcode> sparseArray);

        void onScanError(String errorMessage);

        void onCameraPermissionDenied();
    }

    private BarcodeReaderListener listener;
    private boolean scanning = true;

    public BarcodeReaderFragment() {
    }

    public void setListener(BarcodeReaderListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        scanning = true;
        FrameLayout preview = new FrameLayout(requireContext());
        preview.setBackgroundColor(Color.BLACK);
        TextView placeholder = new TextView(requireContext());
        placeholder.setText("Camera preview");
        placeholder.setTextColor(Color.LTGRAY);
        preview.addView(placeholder, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return preview;
    }

    /** A barcode was read: the listener gets it unless scanning is paused. */
    public void onBarcodeScanned(Barcode barcode) {
        if (scanning && listener != null) {
            listener.onScanned(barcode);
        }
    }

    /** Stops handing barcodes to the listener until the preview is shown again. */
    public void pauseScanning() {
        scanning = false;
    }

    /** Hands barcodes to the listener again. */
    public void resumeScanning() {
        scanning = true;
    }

    /** Short beep to confirm a read; a failure to play is only logged. */
    public void playBeep() {
        try {
            ToneGenerator tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
            tone.startTone(ToneGenerator.TONE_PROP_BEEP, 150);
            new Handler(Looper.getMainLooper()).postDelayed(tone::release, 300);
        } catch (RuntimeException e) {
            Log.w(TAG, "beep failed", e);
        }
    }
}
