// Stand-in for ShareSDK (not served by any registry), a sign-in and share service that is not
// rebuilt here. showUser signs in as the account that the system property "sharesdk.account"
// names, as a JSON object of the user's fields (openid, unionid, nickname, headimgurl, sex); with
// none set it reports an error. share only logs what was shared.
package cn.sharesdk.framework;

import android.util.Log;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

public class Platform {
    public static final int ACTION_USER_INFOR = 8;
    public static final int ACTION_SHARE = 9;
    public static final int SHARE_WEBPAGE = 4;

    private final String name;
    private PlatformActionListener listener;

    public Platform(String name) {
        this.name = name;
    }

    public void removeAccount(boolean clearData) {
    }

    public void SSOSetting(boolean disable) {
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public void showUser(String account) {
        String setting = System.getProperty("sharesdk.account");
        if (setting == null) {
            listener.onError(this, ACTION_USER_INFOR, new IllegalStateException("no account signed in"));
            return;
        }
        HashMap<String, Object> res = new HashMap<String, Object>();
        try {
            JSONObject user = new JSONObject(setting);
            for (Iterator<String> keys = user.keys(); keys.hasNext(); ) {
                String key = keys.next();
                res.put(key, user.get(key));
            }
        } catch (Exception e) {
            listener.onError(this, ACTION_USER_INFOR, e);
            return;
        }
        listener.onComplete(this, ACTION_USER_INFOR, res);
    }

    public void share(ShareParams sp) {
        Log.i("ShareSDK", name + " shared: " + sp.title + " | " + sp.text + " | " + sp.url);
        if (listener != null) {
            listener.onComplete(this, ACTION_SHARE, new HashMap<String, Object>());
        }
    }

    public static class ShareParams {
        String title, text, url, imageUrl;
        int shareType;

        public void setTitle(String title) { this.title = title; }
        public void setText(String text) { this.text = text; }
        public void setUrl(String url) { this.url = url; }
        public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl; }
        public void setShareType(int shareType) { this.shareType = shareType; }
    }
}
