/*
 * Process-wide store of string settings kept in four maps chosen by a numeric type, with a dirty
 * flag raised when a stored value is new or changed. getInstance creates the shared instance
 * lazily under double-checked locking, which relies on instance being volatile. putValue does not
 * check keys against the key-name arrays.
 */
package app.beauty;

import java.util.HashMap;
import java.util.Map;

public class EffectParamStore {

    public static final String beautyKeys[] = {
            "touchSmoothStrength",
            "whitenStrength",
            "filterType",
            "filterStrength",
            "stickerType",
            "faceStrength",
            "eyeStrength"
    };

    public static final String imageKeys[] = {
            "imgFormat",
            "rotation",
            "width",
            "height",
            "venusEnabled",
            "bvtResult",
            "inImgLength",
            "outImgLength"
    };

    public static final String callMethodNames[] = {
            "toYuv",
            "toRender",
            "transData",
            "getOutData"
    };

    public static final String textureMethodNames[] = {
            "filterTextureLoad"
    };
    public static volatile EffectParamStore instance;
    public Map<String, String> beautyValues;
    public Map<String, String> imageValues;
    public Map<String, String> stickerValues;
    public Map<String, String> bridgeValues;
    /**
     * Set by putValue; nothing in this class clears it.
     */
    public boolean dirty = false;

    public EffectParamStore() {
        beautyValues = new HashMap<>();
        imageValues = new HashMap<>();
        stickerValues = new HashMap<>();
        bridgeValues = new HashMap<>();
    }

    public static EffectParamStore getInstance() {
        if (instance == null) {
            synchronized (EffectParamStore.class) {
                if (instance == null) {
                    instance = new EffectParamStore();
                }
            }
        }
        return instance;
    }

    /**
     * Type 0 picks beauty, 1 image, 2 sticker and 3 bridge values, and any other type returns
     * without a change. Example: storing "5" under whitenStrength when it is absent sets dirty,
     * storing "5" again leaves dirty as it was, and storing "6" sets it.
     */
    public void putValue(int type, String key, String value) {
        synchronized (this) {
            Map<String, String> map = null;
            switch (type) {
                case 0:
                    map = beautyValues;
                    break;
                case 1:
                    map = imageValues;
                    break;
                case 2:
                    map = stickerValues;
                    break;
                case 3:
                    map = bridgeValues;
                    break;
                default:
                    return;
            }
            if (map != null) {
                String oldValue = map.put(key, value);
                // A null old value also covers a key previously stored with null, so storing null
                // again marks the store dirty.
                if (oldValue == null) {
                    dirty = true;
                } else {
                    dirty = (dirty || !oldValue.equals(value));
                }
            }
        }
    }

}
