package com.elnera;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期值; 时区偏移以毫秒计(AMF0写入时换算回分钟)。
 */
public final class AMFDate implements AMFValue {

    private static final String FORMAT = "yyyy-MM-dd HH:mm:ss.SSS Z";

    private Date date;
    private final int timeZoneOffset;

    public AMFDate(Date date) {
        this(date, 0);
    }

    /**
     * The offset is in milliseconds. AMF0 writes -offset / 60000, so 3600000 becomes -60.
     */
    public AMFDate(Date date, int timeZoneOffset) {
        this.date = date;
        this.timeZoneOffset = timeZoneOffset;
    }

    /** 解析 toString 的格式, 也接受不带毫秒或时区的写法 */
    public static AMFDate valueOf(String text) throws ParseException {
        String s = text.trim();
        ParseException first = null;
        // Patterns run from most to least precise and are non-lenient. Patterns without a zone use
        // the JVM default time zone. If every pattern fails, the error from the full format is
        // thrown.
        for (String pattern : new String[] {FORMAT, "yyyy-MM-dd HH:mm:ss Z", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd"}) {
            try {
                SimpleDateFormat f = new SimpleDateFormat(pattern);
                f.setLenient(false);
                return new AMFDate(f.parse(s));
            } catch (ParseException e) {
                if (first == null) {
                    first = e;
                }
            }
        }
        throw first;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public int getTimeZoneOffset() {
        return timeZoneOffset;
    }

    @Override
    public String getType() {
        return "Date";
    }

    @Override
    public String toString() {
        // The date is formatted in the JVM default time zone, and timeZoneOffset is ignored.
        return new SimpleDateFormat(FORMAT).format(date);
    }
}
