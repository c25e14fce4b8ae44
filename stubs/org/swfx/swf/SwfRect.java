// Stand-in for the org.swfx SWF/FLV library (no registry serves it): only what the SWF viewer calls.
package org.swfx.swf;

/** SWF的RECT, 单位为twip(1/20像素) */
public class SwfRect {

    private final int xMin;
    private final int xMax;
    private final int yMin;
    private final int yMax;

    SwfRect(int xMin, int xMax, int yMin, int yMax) {
        this.xMin = xMin;
        this.xMax = xMax;
        this.yMin = yMin;
        this.yMax = yMax;
    }

    public int getWidth() {
        return xMax - xMin;
    }

    public int getHeight() {
        return yMax - yMin;
    }
}
