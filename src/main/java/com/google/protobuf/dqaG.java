package com.google.protobuf;

import java.util.List;

/**
 * 名称按调用方保留。两种用途: FLV脚本标记解出的AMF值序列(toString 给出显示文本);
 * 以及 FwRs: 检查键是否是消息描述符中的字段名或字段号。
 */
public final class dqaG {

    private final List<Object> values;

    public dqaG(List<Object> values) {
        this.values = values;
    }

    public List<Object> getValues() {
        return values;
    }

    /**
     * Returns quietly when key is a field name or a number in 1..0x1fffffff, the protobuf field
     * number range; otherwise throws.
     */
    public static void FwRs(Descriptors.Descriptor descriptor, String key) {
        if (descriptor.findFieldByName(key) != null) {
            return;
        }
        try {
            int number = Integer.parseInt(key);
            // Any number in range passes, even one the descriptor does not define.
            if (number > 0 && number <= 0x1fffffff) {
                return;
            }
        } catch (NumberFormatException e) {
            // 按字段名处理
        }
        throw new IllegalArgumentException("消息 " + descriptor.getFullName() + " 中没有字段 '" + key + "'");
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Object value : values) {
            // Values are joined by single spaces, with none leading or trailing.
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(value);
        }
        return sb.toString();
    }
}
