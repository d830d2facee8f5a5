package com.elrerix.mengine.entity;

/**
 * Face landmarks of one person, interleaved x,y.
 */
public class LanmarkList {
    public float[] points;
}
