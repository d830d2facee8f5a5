/*
 * Builds face-shaping levels from the asset file FaceShapeBeautify.json and maps slider progress
 * to values between each level's minimum and maximum. getDefaultParam turns consecutive array
 * entries into five AdjustParam levels, keyed 1 to 5, and stores deep copies of them in
 * mParamHistory. The seek methods look a level up through getParamForIndex, which loads the
 * defaults on first use. They write the interpolated values into that stored copy's mCurrFace, or
 * turn a value back into progress using eyeValue or chinSlim.
 */
package com.pribelor.elrerix.avatar.ui.main.presenter;

import android.text.TextUtils;
import android.util.SparseArray;

import com.pribelor.elrerix.avatar.app.App;
import com.pribelor.elrerix.avatar.util.AssetUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeAdjustPresenterImpl extends MainBottomBarImpl {

    //各档位的美型参数
    private SparseArray<AdjustParam> mParamHistory = new SparseArray<>();

    /**
     * One set of five face-shaping values; clone copies all of them, since they are all
     * primitives.
     */
    public class FaceShapeBeautify implements Cloneable {
        public float eyeValue;
        public float faceSlim;
        public float chinSlim;
        public float chinUpSlim;
        public float chinMidSlim;

        @Override
        protected Object clone() throws CloneNotSupportedException {
            return super.clone();
        }

        @Override
        public String toString() {
            return "FaceShapeBeautify{" +
                    "eyeValue=" + eyeValue +
                    ", faceSlim=" + faceSlim +
                    ", chinSlim=" + chinSlim +
                    ", chinUpSlim=" + chinUpSlim +
                    ", chinMidSlim=" + chinMidSlim +
                    '}';
        }
    }

    /** 美型参数（最小、当前、最大） */
    public class AdjustParam implements Cloneable {

        /**
         * Current, upper and lower values of one level; the seek methods overwrite mCurrFace and
         * read the other two.
         */
        public FaceShapeBeautify mCurrFace;
        public FaceShapeBeautify mMaxFace;
        public FaceShapeBeautify mMinFace;

        @Override
        protected Object clone() throws CloneNotSupportedException {
            // Deep copy: each of the three faces is cloned, so changing the copy leaves the source
            // untouched; all three must be non-null.
            Object ret = super.clone();
            if (ret instanceof AdjustParam) {
                AdjustParam clone = (AdjustParam) ret;
                clone.mCurrFace = (FaceShapeBeautify) mCurrFace.clone();
                clone.mMaxFace = (FaceShapeBeautify) mMaxFace.clone();
                clone.mMinFace = (FaceShapeBeautify) mMinFace.clone();
                ret = clone;
            }
            return ret;
        }
    }

    /**
     * 根据特效资源读取默认值
     */
    public List<AdjustParam> getDefaultParam() {
        // Clearing first means every call rebuilds the stored levels and discards values the seek
        // methods changed.
        mParamHistory.clear();
        String content = AssetUtil.readAssetText(App.getInstance(), "FaceShapeBeautify.json");
        if (!TextUtils.isEmpty(content)) {
            try {
                JSONArray array = new JSONArray(content);
                int count = array.length();
                List<FaceShapeBeautify> beautifies = new ArrayList<>();
                for (int i = 0; i < count; i++) {
                    JSONObject object = array.optJSONObject(i);
                    FaceShapeBeautify beautify = new FaceShapeBeautify();
                    // A missing key makes optDouble return NaN, and that NaN is stored as is.
                    beautify.chinSlim = (float) object.optDouble("chinSlim");
                    beautify.faceSlim = (float) object.optDouble("faceSlim");
                    beautify.eyeValue = (float) object.optDouble("eyeValue");
                    beautify.chinUpSlim = (float) object.optDouble("chinUpSlim");
                    beautify.chinMidSlim = (float) object.optDouble("chinMidSlim");
                    beautifies.add(beautify);
                }

                List<AdjustParam> result = new ArrayList<>();
                // Levels 1 to 5 take entries i-1, i and i+1 as min, current and max, so the array
                // needs at least seven entries; level 1 uses entries 0, 1 and 2.
                for (int i = 1; i < 6; i++) {
                    AdjustParam param = new AdjustParam();
                    param.mMinFace = beautifies.get(i - 1);
                    param.mCurrFace = beautifies.get(i);
                    param.mMaxFace = beautifies.get(i + 1);

                    // The stored level is a clone, so the returned list and the stored copies can
                    // be changed independently.
                    mParamHistory.put(i, (AdjustParam) param.clone());// 备份修改前的参数记录

                    result.add(param);
                }

                return result;
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }
        // Returned when the asset is empty or parsing fails; mParamHistory is left empty and is
        // tried again on the next lookup.
        return null;
    }

    /**
     * 根据滤镜类型和进度获取美眼的值
     */
    public float getEyeBySeekProgress(int index, float progress) {
        AdjustParam param = getParamForIndex(index);
        if (param == null) return 0;
        // Linear interpolation: with min 0.2, max 0.6 and progress 0.5, eyeValue becomes 0.2 + 0.4
        // × 0.5 = 0.4, and it is saved into the stored level.
        param.mCurrFace.eyeValue = param.mMinFace.eyeValue + (param.mMaxFace.eyeValue - param.mMinFace.eyeValue) * progress;
        return param.mCurrFace.eyeValue;
    }

    /**
     * 根据滤镜类型和进度获取美型的值
     */
    public FaceShapeBeautify getFaceBySeekProgress(int index, float progress) {
        AdjustParam param = getParamForIndex(index);
        if (param == null) return null;
        // Every value except eyeValue is interpolated with the same progress, and the stored
        // mCurrFace itself is returned.
        param.mCurrFace.chinSlim = param.mMinFace.chinSlim + (param.mMaxFace.chinSlim - param.mMinFace.chinSlim) * progress;
        param.mCurrFace.faceSlim = param.mMinFace.faceSlim + (param.mMaxFace.faceSlim - param.mMinFace.faceSlim) * progress;
        param.mCurrFace.chinUpSlim = param.mMinFace.chinUpSlim + (param.mMaxFace.chinUpSlim - param.mMinFace.chinUpSlim) * progress;
        param.mCurrFace.chinMidSlim = param.mMinFace.chinMidSlim + (param.mMaxFace.chinMidSlim - param.mMinFace.chinMidSlim) * progress;
        return param.mCurrFace;
    }

    public float getSeekProgressForEye(int index, float currentValue) {
        AdjustParam param = getParamForIndex(index);
        if (param == null) return 0;
        // Inverse of getEyeBySeekProgress: value 0.4 with min 0.2 and max 0.6 gives (0.4 − 0.2) /
        // 0.4 = 0.5.
        return (currentValue - param.mMinFace.eyeValue) / (param.mMaxFace.eyeValue - param.mMinFace.eyeValue);
    }

    public float getSeekProgressForFace(int index, HomeAdjustPresenterImpl.FaceShapeBeautify currentValue) {
        AdjustParam param = getParamForIndex(index);
        // Progress is taken from chinSlim alone, on the assumption that the other values move in
        // step with it.
        return (currentValue.chinSlim - param.mMinFace.chinSlim) / (param.mMaxFace.chinSlim - param.mMinFace.chinSlim);
    }

    public AdjustParam getParamForIndex(int index) {
        // An empty history means the defaults have not loaded yet; keys other than 1 to 5 return
        // null.
        if (mParamHistory.size() == 0) {//还没有初始过默认值
            getDefaultParam();
        }
        return mParamHistory.get(index);
    }
}
