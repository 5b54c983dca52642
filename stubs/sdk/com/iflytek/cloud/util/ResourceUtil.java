// Stand-in for iFlytek MSC's ResourceUtil (com.iflytek.cloud): names an offline voice resource for
// the synthesizer's parameters. The stand-in's synthesizer loads none, so the name is only
// "<type>|<path>", e.g. "assets|tts/common.jet".
package com.iflytek.cloud.util;

import android.content.Context;

public final class ResourceUtil {

    public enum RESOURCE_TYPE {
        assets
    }

    private ResourceUtil() {
    }

    public static String generateResourcePath(Context context, RESOURCE_TYPE type, String path) {
        return type.name() + "|" + path;
    }
}
