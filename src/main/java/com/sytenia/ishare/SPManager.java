/*
 * Lazily created singleton over the app's default SharedPreferences, with typed save and read
 * pairs for user identity, sound and vibration settings, collected card ids, first-run flags, last
 * location and list filter choices. Every writer commits synchronously, so a value is on disk when
 * the call returns. Collected card ids live in one string set, and every change to it reads a
 * copy, changes the copy and writes the whole set back. The preferences object is fetched on first
 * use from IShareContext.mContext, so that context must be set before any call here.
 */
package com.sytenia.ishare;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.sytenia.ishare.model.UserLocation;
import com.sytenia.ishare.utils.DeviceUtil;

import java.util.HashSet;
import java.util.Set;

public class SPManager {

    /**
     * Filled on the first getInstance call; it is public and non-final, so other code can also
     * replace it.
     */
    public static SPManager instance;
    private SharedPreferences mSharedPreference;
    /**
     * Cached answer of firstLogin: null until first asked, then kept for the life of this
     * instance.
     */
    private Boolean isFirstLogin;

    public static SPManager getInstance() {
        if (instance == null) {
            instance = new SPManager();
        }
        return instance;
    }

    /**
     * Fetched once and reused. On that first fetch, "versionCode" is set to
     * DeviceUtil.VERSION_CODE when the stored value is missing (read as 0) or lower. For example,
     * stored 17 and current 18 writes 18, while stored 19 is left alone.
     */
    public SharedPreferences getSharedPreference() {
        if (mSharedPreference == null) {
            mSharedPreference = PreferenceManager.getDefaultSharedPreferences(IShareContext.mContext);
            int storedVersionCode = mSharedPreference.getInt("versionCode", 0);
            int currentVersionCode = DeviceUtil.VERSION_CODE;
            if (storedVersionCode == 0 || storedVersionCode < currentVersionCode) {
                SharedPreferences.Editor editor = mSharedPreference.edit();
                editor.putInt("versionCode", currentVersionCode);
                editor.commit();
            }
        }
        return mSharedPreference;
    }

    /**
     * Also updates Global.userId so in-memory code sees the new id at once; saveUserKey below
     * stores the key but does not touch Global.key.
     */
    public void saveUserId(String userId) {
        Global.userId = userId;
        SharedPreferences.Editor editor = getSharedPreference().edit();
        editor.putString("userId", userId);
        editor.commit();

    }

    public String getUserId() {
        // Null until an id has been saved.
        return getSharedPreference().getString("userId", null);
    }

    public boolean isClosedCardDetailHint() {
        return getSharedPreference().getBoolean("close_hint", false);
    }

    public void closeCardDetailHint() {
        SharedPreferences.Editor editor = getSharedPreference().edit();
        editor.putBoolean("close_hint", true);
        editor.commit();
    }

    public void saveUserKey(String key) {
        SharedPreferences.Editor editor = getSharedPreference().edit();
        editor.putString("key", key);
        editor.commit();
    }

    public String getUserKey() {
        return getSharedPreference().getString("key", null);
    }

    public void setOpenVoiceSetting(boolean enable) {
        SharedPreferences.Editor editor = getSharedPreference().edit();
        editor.putBoolean("openVoice", enable);
        editor.commit();
    }

    public boolean getIsOpenVoice() {
        // Voice is on by default when never set.
        return getSharedPreference().getBoolean("openVoice", true);
    }

    public void setShockSetting(boolean enable) {
        SharedPreferences.Editor editor = getSharedPreference().edit();
        editor.putBoolean("openShork", enable);
        editor.commit();
    }

    public boolean getIsShork() {
        // Reads the same "openShork" key that setShockSetting writes, so both must keep this
        // spelling; defaults to true.
        return getSharedPreference().getBoolean("openShork", true);
    }

    /**
     * Replaces the whole stored set; each entry is a card id written as a decimal string.
     */
    public void saveCollectCardIds(HashSet<String> cardIds) {
        SharedPreferences.Editor editor = getSharedPreference().edit();
        editor.putStringSet("collectIds", cardIds);
        editor.commit();
    }

    /**
     * With stored {"3"} and cardId 7, this saves {"3","7"}. Adding an id that is already present
     * leaves the set the same but still commits.
     */
    public void addCardCollection(int cardId) {
        HashSet<String> cardIdSet = getCollectCardIds();
        cardIdSet.add(cardId + "");
        saveCollectCardIds(cardIdSet);
    }

    /**
     * Adds all ids in one commit; repeated ids collapse into one entry, and an empty array writes
     * back the current set unchanged.
     */
    public void addCardCollectCardList(int[] cardIds) {
        HashSet<String> ids = getCollectCardIds();
        for (int id : cardIds) {
            ids.add(id + "");
        }
        saveCollectCardIds(ids);
    }

    /**
     * Removing an id that is not stored still commits the unchanged set.
     */
    public void removeCardCollection(int cardId) {
        HashSet<String> cardIdSet = getCollectCardIds();
        cardIdSet.remove(cardId + "");
        saveCollectCardIds(cardIdSet);
    }

    public void clearCardCollection() {
        SharedPreferences.Editor editor = getSharedPreference().edit();
        editor.remove("collectIds");
        editor.commit();
    }

    /**
     * Gives an empty set when nothing has been stored yet.
     */
    public HashSet<String> getCollectCardIds() {
        Set<String> set = getSharedPreference().getStringSet("collectIds", new HashSet<String>());
        // copy, so changes to the set are detected and persisted when saved
        return new HashSet<String>(set);
    }

    /**
     * Matches on the decimal string, so cardId 7 is found as "7".
     */
    public boolean isCardCollected(int cardId) {
        HashSet<String> collectCardSet = getCollectCardIds();
        if (collectCardSet.contains(cardId + "")) {
            return true;
        } else {
            return false;
        }
    }

    public boolean firstEnterChat() {
        // True until putFirstEnterChatFalse has been called once.
        return getSharedPreference().getBoolean("firstChat", true);
    }

    public void putFirstEnterChatFalse() {
        getSharedPreference().edit().putBoolean("firstChat", false).commit();
    }

    /**
     * Reads "firstLogin" (default true) only on the first call; after that the cached value is
     * returned without touching preferences.
     */
    public boolean firstLogin() {
        if (isFirstLogin != null) {
            return isFirstLogin;
        }
        isFirstLogin = false;
        if (getSharedPreference().getBoolean("firstLogin", true)) {
            isFirstLogin = true;
        }
        return isFirstLogin;
    }

    public void putFirstLoginFalse() {
        // Writes only while the cached flag is true. The cache is not reset, so firstLogin still
        // returns true for the rest of this instance's life.
        if (firstLogin()) {
            getSharedPreference().edit().putBoolean("firstLogin", false).commit();
        }
    }

    public void saveUserLocation(String city, String province, String district, String address, double longitude, double latitude) {
        SharedPreferences.Editor editor = getSharedPreference().edit();
        editor.putString("city", city);
        editor.putString("province", province);
        editor.putString("district", district);
        editor.putString("address", address);
        // Coordinates are narrowed to float. Near 116 degrees the float step is about 0.0000076,
        // so the digits after that are lost.
        editor.putFloat("longitude", (float) longitude);
        editor.putFloat("latitude", (float) latitude);
        editor.commit();
    }

    public UserLocation getUserLocation() {
        // Missing strings read as "" and missing coordinates as 0.0, so a location that was never
        // saved looks like empty names at 0,0.
        UserLocation ul = new UserLocation();
        ul.city = getSharedPreference().getString("city", "");
        ul.province = getSharedPreference().getString("province", "");
        ul.district = getSharedPreference().getString("district", "");
        ul.address = getSharedPreference().getString("address", "");
        ul.longitude = getSharedPreference().getFloat("longitude", (float) 0.0);
        ul.latitude = getSharedPreference().getFloat("latitude", (float) 0.0);
        return ul;
    }

    public void saveUserAvatar(String avatarPath) {
        SharedPreferences.Editor editor = getSharedPreference().edit();
        editor.putString("avatar", avatarPath);
        editor.commit();
    }

    public String getUserAvatar() {
        return getSharedPreference().getString("avatar", null);
    }

    public void saveLastChooseLocationId(int id) {
        SharedPreferences.Editor editor = getSharedPreference().edit();
        editor.putInt("lastChooseLocationId", id);
        editor.commit();
    }

    public int getLastChooseLocationId() {
        // 0 when never saved.
        return getSharedPreference().getInt("lastChooseLocationId", 0);
    }

    public void saveUserPhone(String phone) {
        SharedPreferences.Editor editor = getSharedPreference().edit();
        editor.putString("phone", phone);
        editor.commit();
    }

    public void clearUserPhone() {
        SharedPreferences.Editor editor = getSharedPreference().edit();
        editor.remove("phone");
        editor.commit();
    }

    public String getUserPhone() {
        return getSharedPreference().getString("phone", null);
    }

    public void saveDistanceType(int distanceType) {
        SharedPreferences.Editor editor = getSharedPreference().edit();
        editor.putInt("distanceType", distanceType);
        editor.commit();
    }

    public int getDistanceType() {
        // This and the two filter getters below return -1 when no value has been saved.
        return getSharedPreference().getInt("distanceType", -1);
    }

    /**
     * The value is stored under the "discountType" key, and getSortType reads that same key.
     */
    public void saveSortType(int discountType) {
        SharedPreferences.Editor editor = getSharedPreference().edit();
        editor.putInt("discountType", discountType);
        editor.commit();
    }

    public int getSortType() {
        return getSharedPreference().getInt("discountType", -1);
    }

    public void saveCategoryType(int categoryType) {
        SharedPreferences.Editor editor = getSharedPreference().edit();
        editor.putInt("categoryType", categoryType);
        editor.commit();
    }

    public int getCategoryType() {
        return getSharedPreference().getInt("categoryType", -1);
    }
}
