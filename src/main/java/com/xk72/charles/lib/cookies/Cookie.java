/*
 * Models a single cookie as a validated name and value, and converts lists of cookies to and from
 * request Cookie header values. Parsing reads every Cookie header from the fields, splits each
 * into name/value pairs through NameValueList, and builds one Cookie per pair. Formatting runs the
 * same path in reverse. The setters check each name or value before storing it. A separate group
 * of static helpers computes how many bits are needed to hold the largest magnitude among several
 * longs.
 */
package com.xk72.charles.lib.cookies;

import com.xk72.proxy.Fields;

import java.util.ArrayList;
import java.util.List;

public class Cookie {
   private static String cookieHeader = "Cookie";
   private String name;
   private String value;

   public Cookie(String name, String value) {
      this.setName(name);
      this.setValue(value);
   }

   /**
    * A null value passes without checks. For both names and values, ';' and ISO control characters
    * are rejected, and names also reject '='. The exception message reports the index of the first
    * offending character.
    */
   public static void validate(String value, boolean nameToken) {
      if (value != null) {
         for(int i = 0; i < value.length(); ++i) {
            char ch = value.charAt(i);
            if (nameToken && ch == '=') {
               throw new IllegalCookieValueException(value, "值在位置处包含等于 " + i);
            }

            if (ch == ';') {
               throw new IllegalCookieValueException(value, "值在位置处包含分号 " + i);
            }

            if (Character.isISOControl(ch)) {
               throw new IllegalCookieValueException(value, "值在位置处包含CTL字符 " + i);
            }
         }
      }

   }

   /**
    * Values from several Cookie headers are joined in header order into one list. With no Cookie
    * header the list is empty.
    */
   public static List<Cookie> parseCookies(Fields fields) {
      List<Cookie> cookies = new ArrayList<>();
      String[] headerValues;
      if ((headerValues = fields.getFieldValues(cookieHeader)) != null) {
         for (String header : headerValues) {
            cookies.addAll(parseHeader(header));
         }
      }

      return cookies;
   }

   private static List<Cookie> parseHeader(String header) {
      NameValueList nvl = NameValueList.parse(header);
      List<Cookie> output = new ArrayList();
      int count = nvl.size();

      for(int i = 0; i < count; ++i) {
         NameValue nv = nvl.get(i);
         output.add(new Cookie(nv.getName(), nv.getValue()));
      }

      return output;
   }

   /**
    * Cookies are written in list order as name/value pairs through NameValueList.format, the
    * inverse of parseHeader.
    */
   public static String formatHeader(List<Cookie> cookies) {
      NameValueList nvList = new NameValueList();

      for (Cookie cookie : cookies) {
         nvList.add(new NameValue(cookie.name, cookie.value));
      }

      return NameValueList.format(nvList);
   }

   public final String getName() {
      return this.name;
   }

   public final void setName(String name) {
      validate(name, true);
      this.name = name;
   }

   public final String getValue() {
      return this.value;
   }

   public final void setValue(String value) {
      validate(value, false);
      this.value = value;
   }

   @Override
   public String toString() {
      return this.name;
   }

   /**
    * Leaves name and value null without going through validate.
    */
   public Cookie() {
   }

   // Number of bits needed to hold n, plus one for the sign when requested
   public static int bitWidth(boolean signed, long n) {
      if (n == 0L) {
         return 0;
      } else {
         int n2;
         // For example, n = 5 gives ceil(log2(6)) = ceil(2.585) = 3 bits, and 4 when signed.
         if ((n2 = (int)Math.ceil(Math.log(n + 1L) / Math.log(2.0D)) + (signed ? 1 : 0)) < 0) {
            return 0;
         } else {
            return n2;
         }
      }
   }

   public static int bitWidthOf4(boolean signed, long n, long n2, long n3, long n4) {
      long lastValue = Math.max(Math.abs(n), Math.abs(n2));
      long lastValue2 = Math.max(lastValue, Math.abs(n3));
      long maxValue = Math.max(lastValue2, Math.abs(n4));
      // This passes the signed argument, so the result includes the sign bit only when requested.
      return bitWidth(signed, maxValue);
   }

   private static int bitWidthOf6(boolean signed, long n, long n2, long n3, long n4, long n5, long n6) {
      long lastValue = Math.max(Math.abs(n), Math.abs(n2));
      long lastValue2 = Math.max(lastValue, Math.abs(n3));
      long lastValue3 = Math.max(lastValue2, Math.abs(n4));
      long lastValue4 = Math.max(lastValue3, Math.abs(n5));
      long maxValue = Math.max(lastValue4, Math.abs(n6));
      return bitWidth(signed, maxValue);
   }

   private static int bitWidthOf8(boolean signed, long n, long n2, long n3, long n4, long n5, long n6, long n7, long n8) {
      long lastValue = Math.max(Math.abs(n), Math.abs(n2));
      long lastValue2 = Math.max(lastValue, Math.abs(n3));
      long lastValue3 = Math.max(lastValue2, Math.abs(n4));
      long lastValue4 = Math.max(lastValue3, Math.abs(n5));
      long lastValue5 = Math.max(lastValue4, Math.abs(n6));
      long lastValue6 = Math.max(lastValue5, Math.abs(n7));
      long maxValue = Math.max(lastValue6, Math.abs(n8));
      return bitWidth(signed, maxValue);
   }

   /**
    * For example, (true, -5, 2) takes the larger magnitude 5 and returns 3 + 1 = 4.
    */
   private static int bitWidthOf2(boolean signed, long n, long n2) {
      long maxValue = Math.max(Math.abs(n), Math.abs(n2));
      return bitWidth(signed, maxValue);
   }
}
