package com.elnera;

/**
 * 按索引对先前反序列化的对象的引用。
 */
public final class AMFReference implements AMFValue, AMFReferenceHolder{

    private int index;
    private AMFValue value;

    public AMFReference(int index) {
        this.index = index;
    }

    public AMFReference(int index, AMFValue value) {
        this(index);
        this.value = value;
    }

    @Override
    public final String getType() {
        if (value != null) {
            return value.getType() + " 引用";
        }
        return "未绑定引用";
    }

    @Override
    public final int getIndex() {
        return index;
    }

    @Override
    public final void setIndex(int index) {
        this.index = index;
    }


    @Override
    public final AMFValue getValue() {
        return value;
    }

    public final void setValue(AMFValue value) {
        this.value = value;
    }

    @Override
    public final String toString() {
        if (value != null) {
            return "<引用到 " + value.getType() + " (#" + index + ")>";
        }
        return "<未解析的引用 #" + index + ">";
    }

}
