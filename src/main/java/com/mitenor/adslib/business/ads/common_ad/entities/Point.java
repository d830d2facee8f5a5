/*
 * Mutable pair of integer x and y coordinates, both set at construction.
 */
package com.mitenor.adslib.business.ads.common_ad.entities;

public class Point {

    public int x;
    public int y;

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

}
