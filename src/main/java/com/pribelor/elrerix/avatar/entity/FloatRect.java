/*
 * A plain holder of four float edges; nothing keeps left below right or top below bottom.
 */
package com.pribelor.elrerix.avatar.entity;

/**
 * 用于表示一个浮点数矩形
 */

public class FloatRect {

    public float left;
    public float top;
    public float right;
    public float bottom;
}
