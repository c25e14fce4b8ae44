package com.elnera;

/**
 * 反序列化得到的AMF值(容器、日期、XML、未定义等)的公共接口。
 */
public interface AMFValue {

    /** 显示给用户的类型名称 */
    String getType();
}
