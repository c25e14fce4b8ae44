package com.elnera;

/**
 * This is an anonymous object, written as AMF0 marker 3 or as an AMF3 object with an empty class
 * name.
 */
public class AMFObject extends AMFMixedArray {

    @Override
    public String getType() {
        return "对象";
    }
}
