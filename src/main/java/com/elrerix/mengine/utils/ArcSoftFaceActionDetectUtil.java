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
     * 眨眼检测：任一只眼上下参考点之间的距离不大于8即判定为闭眼
     */
    public static boolean personEyeAction(LanmarkList landmarks) {
        // Distances are measured between the two points, wherever the face is. For example, top
        // (3,4) and bottom (6,8) are 5 apart, which counts as closed.
        double rightEyeGap = Math.hypot((double) landmarks.points[FACE_EYES_RIGHT_BOTTOM_X] - landmarks.points[FACE_EYES_RIGHT_TOP_X], (double) landmarks.points[FACE_EYES_RIGHT_BOTTOM_Y] - landmarks.points[FACE_EYES_RIGHT_TOP_Y]);

        double leftEyeGap = Math.hypot((double) landmarks.points[FACE_EYES_LEFT_BOTTOM_X] - landmarks.points[FACE_EYES_LEFT_TOP_X], (double) landmarks.points[FACE_EYES_LEFT_BOTTOM_Y] - landmarks.points[FACE_EYES_LEFT_TOP_Y]);
        // Either eye within 8 is enough, so a single closed eye reports a blink.
        return Math.abs(rightEyeGap) <= 8 || Math.abs(leftEyeGap) <= 8;
    }

    /**
     * 张嘴检测：上嘴唇参考点(178,179)与下嘴唇参考点(186,187)之间的距离不小于10即判定为张嘴
     */
    public static boolean personMouthAction(LanmarkList landmarks) {
        // This uses the same distance between the two points as the eye check, but it needs at
        // least 10, so a gap of 9 counts as a closed mouth.
        double mouthGap = Math.hypot((double) landmarks.points[FACE_MOUTH_BOTTOM_X] - landmarks.points[FACE_MOUTH_TOP_X], (double) landmarks.points[FACE_MOUTH_BOTTOM_Y] - landmarks.points[FACE_MOUTH_TOP_Y]);
        return Math.abs(mouthGap) >= 10;
    }
}
