// Stand-in for the org.swfx SWF/FLV library (no registry serves it): only what the SWF viewer calls.
package org.swfx.swf;

/** 一个SWF标记: 代码和数据长度 */
public class SwfTag {

    private final int code;
    private final int length;

    SwfTag(int code, int length) {
        this.code = code;
        this.length = length;
    }

    public int getCode() {
        return code;
    }

    public int getLength() {
        return length;
    }

    @Override
    public String toString() {
        return "Tag " + code + " (" + length + " bytes)";
    }
}
