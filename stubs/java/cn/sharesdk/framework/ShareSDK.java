// Stand-in for ShareSDK (not served by any registry): hands out the platforms by name.
package cn.sharesdk.framework;

import android.content.Context;

public class ShareSDK {
    public static Platform getPlatform(String name) {
        return new Platform(name);
    }

    public static void stopSDK(Context context) {
    }
}
