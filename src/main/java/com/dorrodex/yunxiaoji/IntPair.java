/*
 * Mutable holder for two public int values, width and height, both zero by default.
 */
package com.dorrodex.yunxiaoji;

public class IntPair {

    public int width, height;

    public IntPair() {
        this.width = this.height = 0;
    }

    public IntPair(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
