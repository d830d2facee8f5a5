/*
 * Effect settings: an enabled flag, three type codes, and the effect directory under the SD card
 * path, which ends in a separator so file names can be appended.
 */
package com.pribelor.elrerix.avatar.config;

import com.prirara.basic.utils.SDCardUtil;

import java.io.File;

public class EffectConfig  {
    public static final boolean ENABLED = true;

    public static String EFFECT_DIR = SDCardUtil.getSDCardPath() + File.separator + "effect" + File.separator;
    public static final int TYPE_FIRST = 1;
    public static final int TYPE_SECOND = 2;
    public static final int TYPE_THIRD = 3;
}
