// Stand-in for iFlytek MSC's SpeechUtility (com.iflytek.cloud), the speech service's set-up, which is
// not rebuilt here: createUtility keeps its parameters ("appid=...,engine_mode=msc"); as in the SDK,
// SpeechSynthesizer.createSynthesizer answers null until it has been called.
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {

    private static SpeechUtility utility;

    private final String params;

    private SpeechUtility(String params) {
        this.params = params;
    }

    public static SpeechUtility createUtility(Context context, String params) {
        utility = new SpeechUtility(params);
        return utility;
    }

    static boolean isCreated() {
        return utility != null;
    }
}
