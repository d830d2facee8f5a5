package com.elrerix.mengine.utils;

import com.elrerix.mengine.entity.LanmarkList;

/**
 * Landmarks are read from LanmarkList.points as interleaved x,y pairs, so the array must hold at
 * least 188 entries.
 */
public class ArcSoftFaceActionDetectUtil {
    /**
     * 关键点数组下标（x、y依次存放）
     */
    private static final int FACE_EYES_RIGHT_TOP_X = 108;
    private static final int FACE_EYES_RIGHT_TOP_Y = 109;   //右眼参考关键点
    private static final int FACE_EYES_RIGHT_BOTTOM_X = 120;
    private static final int FACE_EYES_RIGHT_BOTTOM_Y = 121;//右眼参考关键点
    private static final int FACE_EYES_LEFT_TOP_X = 84;
    private static final int FACE_EYES_LEFT_TOP_Y = 85;//左眼参考关键点
    private static final int FACE_EYES_LEFT_BOTTOM_X = 96;
    private static final int FACE_EYES_LEFT_BOTTOM_Y = 97;//左眼参考关键点

    private static final int FACE_MOUTH_TOP_X = 178;
    private static final int FACE_MOUTH_TOP_Y = 179;//上嘴唇参考关键点
    private static final int FACE_MOUTH_BOTTOM_X = 186;
    private static final int FACE_MOUTH_BOTTOM_Y = 187;//下嘴唇

    /**
     * 眨眼检测：任一只眼上下参考点到原点距离之差的绝对值不大于8即判定为闭眼
     */
    public static boolean personEyeAction(LanmarkList lanmarkList) {
        // Distances are measured from the image origin, not between the two points. For example,
        // top (3,4) and bottom (6,8) give 5 and 10, a gap of 5, which counts as closed.
        double reight_eyes_top = Math.sqrt(((double) lanmarkList.points[FACE_EYES_RIGHT_TOP_X] * lanmarkList.points[FACE_EYES_RIGHT_TOP_X] + (double) lanmarkList.points[FACE_EYES_RIGHT_TOP_Y] * lanmarkList.points[FACE_EYES_RIGHT_TOP_Y]));
        double reight_eyes_bottom = Math.sqrt(((double) lanmarkList.points[FACE_EYES_RIGHT_BOTTOM_X] * lanmarkList.points[FACE_EYES_RIGHT_BOTTOM_X] + (double) lanmarkList.points[FACE_EYES_RIGHT_BOTTOM_Y] * lanmarkList.points[FACE_EYES_RIGHT_BOTTOM_Y]));
        double size_01_01_right = reight_eyes_bottom - reight_eyes_top;

        double left_eyes_top = Math.sqrt(((double) lanmarkList.points[FACE_EYES_LEFT_TOP_X] * lanmarkList.points[FACE_EYES_LEFT_TOP_X] + (double) lanmarkList.points[FACE_EYES_LEFT_TOP_Y] * lanmarkList.points[FACE_EYES_LEFT_TOP_Y]));
        double left_eyes_bottom = Math.sqrt(((double) lanmarkList.points[FACE_EYES_LEFT_BOTTOM_X] * lanmarkList.points[FACE_EYES_LEFT_BOTTOM_X] + (double) lanmarkList.points[FACE_EYES_LEFT_BOTTOM_Y] * lanmarkList.points[FACE_EYES_LEFT_BOTTOM_Y]));
        double Size_01_02_left = left_eyes_bottom - left_eyes_top;
        // Either eye within 8 is enough, so a single closed eye reports a blink.
        return Math.abs(size_01_01_right) <= 8 || Math.abs(Size_01_02_left) <= 8;
    }

    /**
     * 张嘴检测：上嘴唇参考点(178,179)与下嘴唇参考点(186,187)到原点距离之差的绝对值不小于10即判定为张嘴
     */
    public static boolean personMouthAction(LanmarkList lanmarkList) {
        // This uses the same origin-distance gap as the eye check, but it needs at least 10, so a
        // gap of 9 counts as a closed mouth.
        double top_mouth = Math.sqrt(((double) lanmarkList.points[FACE_MOUTH_TOP_X] * lanmarkList.points[FACE_MOUTH_TOP_X] + (double) lanmarkList.points[FACE_MOUTH_TOP_Y] * lanmarkList.points[FACE_MOUTH_TOP_Y]));
        double buttom_mouth = Math.sqrt(((double) lanmarkList.points[FACE_MOUTH_BOTTOM_Y] * lanmarkList.points[FACE_MOUTH_BOTTOM_Y] + (double) lanmarkList.points[FACE_MOUTH_BOTTOM_X] * lanmarkList.points[FACE_MOUTH_BOTTOM_X]));
        double sizemout = buttom_mouth - top_mouth;
        return Math.abs(sizemout) >= 10;
    }
}
