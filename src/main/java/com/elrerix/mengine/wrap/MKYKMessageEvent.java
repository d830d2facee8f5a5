/*
 * Relays engine callbacks, which nativeRegisterEvent hooks up, to an OnEffectListener and keeps
 * per-engine play state for effects. parse reads configDir/config.json, forwards its prompt and
 * audio, records distortion or morph ids in specialEffects according to mode, and rebuilds the
 * engine's list of MKMessageEventEntity from the config's effect ids. onTouchTriggered and
 * onEffectBoutPlayComplete raise finishCount on matching entries, and the bout callback reaches
 * the listener only once every entry counts as finished. onEffectPlayComplete drops the engine's
 * list, and remove unregisters natively and clears all state together with the listener.
 */
package com.elrerix.mengine.wrap;

import android.text.TextUtils;

import com.elrerix.mengine.entity.MKMessageEventEntity;
import com.elrerix.mengine.utils.YKEffectIdParse;
import com.elrerix.mengine.yingke.OnEffectListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MKYKMessageEvent {
    private OnEffectListener onEffectListener = null;
    private boolean isRegister = false;
    /**
     * Maps an engine name to one entity per effect id from its last parse; the bout callback reads
     * it under its own monitor.
     */
    private final Map<String, List<MKMessageEventEntity>> effectPlayStateData = new HashMap<>();
    /**
     * Maps mode 201 or 202 to id strings; parse only appends to it, so entries build up across
     * calls until remove clears it.
     */
    public final Map<Integer, List<String>> specialEffects = new HashMap<>();

    /**
     * A timeout is reported to the listener as a load error.
     */
    public void onEffectTimeout(String engineName) {
        if (onEffectListener != null) {
            onEffectListener.onEffectLoadError(engineName);
        }
    }

    public void onEffectLoadComplete(String engineName) {
        if (onEffectListener != null) {
            onEffectListener.onEffectLoadComplete(engineName);
        }
    }

    public void onEffectLoadError(String engineName) {
        if (onEffectListener != null) {
            onEffectListener.onEffectLoadError(engineName);
        }
    }

    public void onMessage(String engineName, String message) {
        if (onEffectListener != null) {
            onEffectListener.onMessage(engineName, message);
        }
    }

    /**
     * ret starts true, so an empty effectId or an engine parse never tracked notifies the listener
     * at once. Otherwise each entry matching effectId is marked, and the callback fires only when
     * every entry is marked. Example: list [a, b] with b already marked by a touch; a bout for a
     * gives count 1 then 2, which equals size 2, so the list is cleared and the listener is
     * called. An empty list sets ret false and nothing fires.
     */
    public void onEffectBoutPlayComplete(String engineName, String effectId, int roundNum, int currentRound) {
        if (onEffectListener == null || TextUtils.isEmpty(engineName))
            return;

        boolean ret = true;
        if (!TextUtils.isEmpty(effectId) && effectPlayStateData.containsKey(engineName)) {
            synchronized (effectPlayStateData) {
                List<MKMessageEventEntity> entityList = effectPlayStateData.get(engineName);
                if (entityList.size() > 0) {
                    int count = 0;
                    for (MKMessageEventEntity entity : entityList) {
                        if (effectId.equals(entity.effectId)) {
                            entity.finishCount++;
                        }
                        if (entity.finishCount > 0) {
                            ++count;
                        }

                        // count can reach the list size only at the last element, so ret is true
                        // only after the whole list has been scanned.
                        ret = (count == entityList.size());
                        if (ret) {
                            // Once cleared, later bouts for this engine find an empty list and
                            // fire nothing until parse fills it again.
                            entityList.clear();
                            break;
                        }
                    }
                } else {
                    ret = false;
                }
            }
        }
        if (ret) {
            onEffectListener.onEffectBoutPlayComplete(engineName);
        }
    }

    /**
     * The listener is called only for engines that parse registered and that are still tracked.
     */
    public void onEffectPlayComplete(String engineName) {
        if (effectPlayStateData.containsKey(engineName)) {
            List<MKMessageEventEntity> entityList = effectPlayStateData.remove(engineName);
            entityList.clear();
            if (onEffectListener != null) {
                onEffectListener.onEffectPlayComplete(engineName);
            }
        }
    }

    public void onTouchTriggered(String engineName, String touchInfo, int touchType) {
        if (onEffectListener == null) {
            return;
        }
        if (effectPlayStateData.containsKey(engineName)) {
            List<MKMessageEventEntity> entityList = effectPlayStateData.get(engineName);
            for (MKMessageEventEntity entity : entityList) {
                // Only entries not yet finished whose id equals touchInfo are marked (a null
                // touchInfo becomes the text "null"). Each entry therefore reports its metadata
                // once, and the mark also counts toward bout completion.
                if (entity.finishCount <= 0 && String.valueOf(touchInfo).equals(entity.effectId)) {
                    entity.finishCount++;
                    onEffectListener.onTouchTriggered(engineName, touchType, entity.metadata);
                }
            }
        }
    }

    /**
     * 嘴巴是否张开
     */
    public void onPersonActionMouthOpen(String engineName, int personId, int isOpen) {
        if (onEffectListener != null) {
            // Only the value 1 counts as open; any other value is passed on as false.
            onEffectListener.onPersonActionMouthOpen(engineName, personId, isOpen == 1);
        }
    }

    /**
     * 是否眨眼
     */
    public void onPersonActionEyeBlink(String engineName, int personId, int isEyeClose) {
        if (onEffectListener != null) {
            // Only the value 1 counts as closed; any other value is passed on as false.
            onEffectListener.onPersonActionEyeBlink(engineName, personId, isEyeClose == 1);
        }
    }

    /**
     * When the config cannot be read, nothing changes. The prompt and audio are looked up only if
     * a listener is set, but the ids are recorded either way.
     */
    public void parse(String engineName, int mode, String configDir) {
        String config = YKEffectIdParse.fileToString(configDir + "/config.json");
        if (config != null) {
            String prompt = null;
            if (onEffectListener != null) {
                prompt = YKEffectIdParse.getYKPrompt(config);
                if (!TextUtils.isEmpty(prompt)) {
                    onEffectListener.onMessage(engineName, prompt);
                }
                String audio = YKEffectIdParse.getAudio(config);
                if (!TextUtils.isEmpty(audio)) {
                    onEffectListener.onAudio(engineName, audio);
                }
            }

            // distortion effects
            if (mode == 201) {
                List<YKEffectIdParse.SpecialEffectParam> distortionParams = YKEffectIdParse.getDistortionIds(config);
                if (distortionParams.size() > 0) {
                    for (YKEffectIdParse.SpecialEffectParam distortionParam : distortionParams) {
                        if (distortionParam.personId == 0) {
                            // personId 0 expands to suffixes 1 to 4. For example, id "x" with
                            // personId 0 stores x_1, x_2, x_3 and x_4, while personId 2 stores
                            // only x_2.
                            for (int k = 1; k < 5; k++) {
                                putSpecialEffect(201, distortionParam.id + "_" + k);
                            }
                        } else {
                            putSpecialEffect(201, distortionParam.id + "_" + distortionParam.personId);
                        }
                    }
                }
            }
            // morph effects
            if (mode == 202) {
                List<YKEffectIdParse.SpecialEffectParam> morphParams = YKEffectIdParse.getMorphIds(config);
                if (morphParams.size() > 0) {
                    for (YKEffectIdParse.SpecialEffectParam morphParam : morphParams) {
                        // Morph ids always get the suffix _0 whatever their personId.
                        putSpecialEffect(202, morphParam.id + "_0");
                    }
                }
            }

            List<YKEffectIdParse.EffectParam> effectIds = YKEffectIdParse.getEffectIds(config);
            // When the config has no effect ids, any list left by an earlier parse is kept
            // unchanged.
            if (effectIds != null && effectIds.size() > 0) {
                List<MKMessageEventEntity> entityList;
                if (effectPlayStateData.containsKey(engineName)) {
                    // The old list is emptied and reused, so a new parse replaces the earlier
                    // entries instead of merging with them.
                    entityList = effectPlayStateData.remove(engineName);
                    entityList.clear();
                } else {
                    entityList = new ArrayList<>();
                }
                for (YKEffectIdParse.EffectParam effectParam : effectIds) {
                    MKMessageEventEntity entity = new MKMessageEventEntity(engineName, 0, effectParam.id);
                    entity.metadata = effectParam.metadata;
                    entityList.add(entity);
                }
                effectPlayStateData.put(engineName, entityList);
            }
        }
    }

    /**
     * Creates the list for a type on first use; duplicate ids are kept.
     */
    private void putSpecialEffect(int type, String id) {
        List<String> list = specialEffects.get(type);
        if (list == null) {
            list = new ArrayList<>();
            specialEffects.put(type, list);
        }
        list.add(id);
    }

    public boolean isRegister() {
        return isRegister;
    }

    public void setOnEffectListener(OnEffectListener onEffectListener) {
        this.onEffectListener = onEffectListener;
    }

    public void register(long engineHandle) {
        // Only the first call reaches native code; isRegister is not reset anywhere in this class.
        if (!isRegister) {
            nativeRegisterEvent(engineHandle);
            isRegister = true;
        }
    }

    /**
     * After this, callbacks that check the listener return early, and onEffectPlayComplete finds
     * no tracked engines.
     */
    public void remove(long engineHandle) {
        nativeRemoveEvent(engineHandle);
        effectPlayStateData.clear();
        specialEffects.clear();
        onEffectListener = null;
    }


    public native void nativeRegisterEvent(long engineHandle);

    public native void nativeRemoveEvent(long engineHandle);
}
