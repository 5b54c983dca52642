// Stand-in for iFlytek MSC's SpeechSynthesizer (com.iflytek.cloud), a text-to-speech engine that is
// not rebuilt here. createSynthesizer answers null before SpeechUtility.createUtility (as the SDK
// does), else a synthesizer whose InitListener hears ErrorCode.SUCCESS on the main thread after the
// call returns. startSpeaking "speaks" by logging the text (android.util.Log, tag
// "SpeechSynthesizer", level INFO), then tells its listener onSpeakBegin and onCompleted(null).
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class SpeechSynthesizer {

    private static final String TAG = "SpeechSynthesizer";

    private final Map<String, String> params = new HashMap<>();

    private SpeechSynthesizer() {
    }

    public static SpeechSynthesizer createSynthesizer(Context context, InitListener listener) {
        if (!SpeechUtility.isCreated()) {
            return null;
        }
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onInit(ErrorCode.SUCCESS));
        }
        return new SpeechSynthesizer();
    }

    /** SpeechConstant.PARAMS with a null value clears all parameters. */
    public boolean setParameter(String key, String value) {
        if (SpeechConstant.PARAMS.equals(key) && value == null) {
            params.clear();
        } else {
            params.put(key, value);
        }
        return true;
    }

    /**
     * Calls onSpeakBegin and onCompleted before returning. The SDK speaks asynchronously and
     * reports them later.
     */
    public int startSpeaking(String text, SynthesizerListener listener) {
        Log.i(TAG, text);
        if (listener != null) {
            listener.onSpeakBegin();
            listener.onCompleted(null);
        }
        return ErrorCode.SUCCESS;
    }

    public void stopSpeaking() {
    }

    public boolean destroy() {
        return true;
    }
}
