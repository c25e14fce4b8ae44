package com.elnera;

public interface AMFReferenceHolder {

    int getIndex();

    void setIndex(int index);

    AMFValue getValue();
}
