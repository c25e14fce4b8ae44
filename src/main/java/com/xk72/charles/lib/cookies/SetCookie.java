/*
 * Represents a response Set-Cookie header as a cookie name/value plus an ordered list of attribute
 * pairs. parseHeader splits a header into pairs, uses the first pair as the cookie and keeps the
 * rest as attributes, and format writes them back in that same order. Typed getters and setters
 * read and edit the attribute list in place. Valued attributes such as Domain or Expires store a
 * string. Flags such as Secure and HttpOnly are stored as a name with a null value, and their
 * presence is what counts.
 */
package com.xk72.charles.lib.cookies;

import com.xk72.proxy.Fields;

import java.util.ArrayList;
import java.util.List;

public final class SetCookie extends Cookie {
   private static String setCookieHeader = "Set-Cookie";
   private static final String domainKey = "Domain";
   private static final String pathKey = "Path";
   private static final String commentKey = "Comment";
   private static final String maxAgeKey = "Max-Age";
   private static final String expiresKey = "Expires";
   private static final String secureKey = "Secure";
   private static final String httpOnlyKey = "HttpOnly";
   private final NameValueList attributes;

   private SetCookie(String name, String value) {
      super(name, value);
      this.attributes = new NameValueList();
   }

   /**
    * The given list is stored as is, so the setters below modify that same list object.
    */
   public SetCookie(String name, String value, NameValueList attributes) {
      super(name, value);
      this.attributes = attributes;
   }

   /**
    * Each Set-Cookie header value yields exactly one SetCookie, in header order. With no such
    * header the list is empty.
    */
   public static List<SetCookie> parseSetCookieHeaders(Fields fields) {
      List<SetCookie> output = new ArrayList<>();
      String[] values;
      if ((values = fields.getFieldValues(setCookieHeader)) != null) {
         for (String value : values) {
            output.add(parseHeader(value));
         }
      }

      return output;
   }

   public static SetCookie parseHeader(String header) {
      // The first pair is the cookie itself, the remaining pairs are its attributes
      NameValueList nameValueList = NameValueList.parse(header);
      NameValue firstProperty = nameValueList.get(0);
      nameValueList.remove(firstProperty);
      return new SetCookie(firstProperty.getName(), firstProperty.getValue(), nameValueList);
   }

   /**
    * The cookie pair goes first, then every attribute in stored order, including flags with null
    * values.
    */
   public static String format(SetCookie cookie) {
      NameValueList n;
      (n = new NameValueList()).add(new NameValue(cookie.getName(), cookie.getValue()));
      n.addAll(cookie.attributes);
      return NameValueList.format(n);
   }

   /**
    * Replaces Cookie's name-only string with the full header text.
    */
   @Override
   public final String toString() {
      return format(this);
   }

   private static SetCookie parseLine(String header) {
      return parseHeader(header);
   }

   /**
    * Returns null both when the attribute is absent and when it is a flag with a null value, so
    * flags are read through hasAttribute instead.
    */
   private String getAttribute(String name) {
      if (!this.attributes.isEmpty()) {
         NameValue nv;
         if ((nv = this.attributes.findByName(name)) != null) {
            return nv.getValue();
         } else {
            return null;
         }
      } else {
         return null;
      }
   }

   /**
    * A null value removes the attribute. An existing attribute is updated in place and keeps its
    * position, and a new one is appended at the end.
    */
   private void setAttribute(String key, String value) {
      NameValue nameValue = this.attributes.findByName(key);
      if (value != null) {
         if (nameValue != null) {
            nameValue.setValue(value);
         } else {
            this.attributes.add(new NameValue(key, value));
         }
      } else if (nameValue != null) {
         this.attributes.remove(nameValue);
      }

   }

   private boolean hasAttribute(String name) {
      if (!this.attributes.isEmpty()) {
         if (this.attributes.findByName(name) != null) {
            return true;
         } else {
            return false;
         }
      } else {
         return false;
      }
   }

   /**
    * Setting a flag to true stores the name with a null value. Setting it to false removes the
    * attribute.
    */
   private void setFlag(String key, boolean value) {
      NameValue nameValue = this.attributes.findByName(key);
      if (value) {
         if (nameValue != null) {
            nameValue.setValue((String)null);
         } else {
            this.attributes.add(new NameValue(key, (String)null));
         }
      } else if (nameValue != null) {
         this.attributes.remove(nameValue);
      }

   }

   public final String getDomain() {
      return this.getAttribute("Domain");
   }

   public final void setDomain(String domain) {
      this.setAttribute("Domain", domain);
   }

   private SetCookie withDomain(String domain) {
      this.setAttribute("Domain", domain);
      return this;
   }

   public final String getPath() {
      return this.getAttribute("Path");
   }

   public final void setPath(String path) {
      this.setAttribute("Path", path);
   }

   private SetCookie withPath(String path) {
      this.setAttribute("Path", path);
      return this;
   }

   public final String getComment() {
      return this.getAttribute("Comment");
   }

   public final void setComment(String comment) {
      this.setAttribute("Comment", comment);
   }

   private SetCookie withComment(String comment) {
      this.setAttribute("Comment", comment);
      return this;
   }

   public final String getMaxAge() {
      return this.getAttribute("Max-Age");
   }

   public final void setMaxAge(String maxAge) {
      this.setAttribute("Max-Age", maxAge);
   }

   private SetCookie withMaxAge(String maxAge) {
      this.setAttribute("Max-Age", maxAge);
      return this;
   }

   public final String getExpires() {
      return this.getAttribute("Expires");
   }

   public final void setExpires(String expires) {
      this.setAttribute("Expires", expires);
   }

   private SetCookie withExpires(String expires) {
      this.setAttribute("Expires", expires);
      return this;
   }

   public final boolean isSecure() {
      return this.hasAttribute("Secure");
   }

   public final void setSecure(boolean secure) {
      this.setFlag("Secure", secure);
   }

   private SetCookie withSecure(boolean secure) {
      this.setFlag("Secure", secure);
      return this;
   }

   public final boolean isHttpOnly() {
      return this.hasAttribute("HttpOnly");
   }

   public final void setHttpOnly(boolean httpOnly) {
      this.setFlag("HttpOnly", httpOnly);
   }

   private SetCookie withHttpOnly(boolean httpOnly) {
      this.setFlag("HttpOnly", httpOnly);
      return this;
   }

   /**
    * True only when neither Max-Age nor Expires is present, whatever their values.
    */
   public final boolean isSession() {
      return this.getAttribute("Max-Age") == null && this.getAttribute("Expires") == null;
   }

   /**
    * Collects attributes whose names, compared case-insensitively, are none of the seven handled
    * by the typed accessors. Returns null rather than an empty list when there are none. The
    * collected NameValue objects are the same instances held in this cookie's list.
    */
   public final NameValueList getExtraAttributes() {
      NameValueList extraAttributes = null;

      for(int i = 0; i < this.attributes.size(); ++i) {
         NameValue nv;
         if (!(nv = this.attributes.get(i)).getName().equalsIgnoreCase("Expires") && !nv.getName().equalsIgnoreCase("Max-Age") && !nv.getName().equalsIgnoreCase("Domain") && !nv.getName().equalsIgnoreCase("Path") && !nv.getName().equalsIgnoreCase("Secure") && !nv.getName().equalsIgnoreCase("HttpOnly") && !nv.getName().equalsIgnoreCase("Comment")) {
            if (extraAttributes == null) {
               extraAttributes = new NameValueList();
            }

            extraAttributes.add(nv);
         }
      }

      return extraAttributes;
   }
}
