/*
 * Keeps the three default values of the last parsed effect for each scene and effect type in one
 * map. parse finds the effect folder and reads config.json there: an absolute path is used
 * directly, and a relative one is looked up under the search paths in the order they were added.
 * Any missing file, unreadable text, JSON error or absent key falls back to the defaults. Every
 * non-private method holds the object's lock, so parse and the getters can run on different
 * threads.
 */
package com.elrerix.mengine.fm2;

import com.elrerix.mengine.utils.FileTool;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the default values of a loaded effect from the config.json in its folder, found under the
 * search paths: "intensity" (0..1), "adjust" (0..1) and "smooth" (0..10). They are kept per scene
 * and effect type until the next effect of that type is parsed.
 */
class FM2Parse {
    private static final float DEFAULT_INTENSITY = 1f;
    private static final float DEFAULT_ADJUST = 1f;
    private static final float DEFAULT_SMOOTH = 0f;

    private final List<String> mSearchPaths = new ArrayList<>();
    /**
     * Each entry is {intensity, adjust, smooth}, at the indexes 0, 1 and 2 that the getters pass
     * to value.
     */
    private final Map<String, float[]> mValues = new HashMap<>();

    synchronized void addSearchPath(String path) {
        if (path != null && !mSearchPaths.contains(path)) {
            mSearchPaths.add(path);
        }
    }

    synchronized void release() {
        mSearchPaths.clear();
        mValues.clear();
    }

    synchronized void parse(String scene, int effectType, String effectPath) {
        float[] values = new float[]{DEFAULT_INTENSITY, DEFAULT_ADJUST, DEFAULT_SMOOTH};
        File config = findConfig(effectPath);
        // A null text, from no config found or from FileTool, keeps the defaults.
        String text = config == null ? null : FileTool.fileToString(config.getPath());
        if (text != null) {
            try {
                JSONObject jo = new JSONObject(text);
                values[0] = (float) jo.optDouble("intensity", DEFAULT_INTENSITY);
                values[1] = (float) jo.optDouble("adjust", DEFAULT_ADJUST);
                values[2] = (float) jo.optDouble("smooth", DEFAULT_SMOOTH);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The entry is stored even when it holds only defaults, and it replaces any earlier values
        // for that scene and type.
        mValues.put(key(scene, effectType), values);
    }

    synchronized float getIntensity(String scene, int effectType) {
        return value(scene, effectType, 0, DEFAULT_INTENSITY);
    }

    synchronized float getAdjust(String scene, int effectType) {
        return value(scene, effectType, 1, DEFAULT_ADJUST);
    }

    synchronized float getFaceBeautifySmooth(String scene, int effectType) {
        return value(scene, effectType, 2, DEFAULT_SMOOTH);
    }

    private float value(String scene, int effectType, int index, float def) {
        float[] values = mValues.get(key(scene, effectType));
        return values == null ? def : values[index];
    }

    private File findConfig(String effectPath) {
        if (effectPath == null) {
            return null;
        }
        File effect = new File(effectPath);
        if (!effect.isAbsolute()) {
            effect = null;
            // The first search path under which the relative path exists wins, and later paths are
            // not checked.
            for (String path : mSearchPaths) {
                File candidate = new File(path, effectPath);
                if (candidate.exists()) {
                    effect = candidate;
                    break;
                }
            }
        }
        if (effect == null) {
            return null;
        }
        File config = new File(effect, "config.json");
        return config.isFile() ? config : null;
    }

    private static String key(String scene, int effectType) {
        // For example, scene "main" with type 2 gives "main#2".
        return scene + "#" + effectType;
    }
}
