package com.xk72.charles.lib.cookies;

import com.xk72.proxy.Fields;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class CookieFormatTest {

    @Test
    void parsesCookieAndSetCookieHeaders() {
        Fields fields = new Fields();
        fields.addField("Cookie", "a=1; b=2");
        fields.addField("Set-Cookie", "sid=abc; Max-Age=60; path=/; HttpOnly; SameSite=Lax");
        // Only the Cookie header counts here: its two pairs give two cookies in header order, and
        // the Set-Cookie header adds none.
        List<Cookie> cookies = Cookie.parseCookies(fields);
        assertEquals(2, cookies.size());
        assertEquals("b", cookies.get(1).getName());
        assertEquals("2", cookies.get(1).getValue());

        SetCookie c = SetCookie.parseSetCookieHeaders(fields).get(0);
        assertEquals("sid", c.getName());
        assertEquals("abc", c.getValue());
        assertEquals("60", c.getMaxAge());
        assertEquals("/", c.getPath());
        assertTrue(c.isHttpOnly());
        assertFalse(c.isSecure());
        assertEquals("SameSite", c.getExtraAttributes().get(0).getName());
        c.setSecure(true);
        // Secure is added after parsing, so it comes after the attributes kept from the header,
        // which keep their order and case ("path" stays lowercase).
        assertEquals("sid=abc; Max-Age=60; path=/; HttpOnly; SameSite=Lax; Secure", SetCookie.format(c));
        // A semicolon would split the value into another pair, so the constructor refuses it.
        assertThrows(IllegalCookieValueException.class, () -> new Cookie("x", "a;b"));
    }
}
