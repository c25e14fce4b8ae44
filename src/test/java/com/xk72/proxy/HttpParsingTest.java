package com.xk72.proxy;

import com.xk72.net.Location;
import com.xk72.net.LocationMatcher;
import com.xk72.net.RewriteTool;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.io.InputReader;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class HttpParsingTest {

    private static InputReader reader(String s) {
        return new InputReader(new ByteArrayInputStream(s.getBytes(StandardCharsets.ISO_8859_1)));
    }

    @Test
    void readsRequestHeadThenLeavesBody() throws Exception {
        InputReader in = reader("GET http://example.com/a?b=1 HTTP/1.1\r\nHost: example.com\r\n"
                + "X-Long: one\r\n two\r\nContent-Length: 2\r\n\r\nhi");
        HttpFields head = in.readHeaders(true);
        assertEquals("GET", head.getRequestMethod());
        assertEquals("http://example.com/a?b=1", head.getRequestString());
        assertEquals("HTTP/1.1", head.getRequestProtocolVersion());
        assertEquals("example.com", head.getHost());
        assertEquals("one two", head.getField("x-long"));
        assertEquals(2, head.getLongField("Content-Length"));
        assertEquals('h', in.read());
        assertEquals('i', in.read());
        assertEquals(-1, in.read());
        assertThrows(EOFException.class, () -> in.readHeaders(true));
    }

    @Test
    void readsResponseHeadAndWritesItBack() throws Exception {
        String text = "HTTP/1.1 404 Not Found\r\nSet-Cookie: a=1\r\nSet-Cookie: b=2\r\n\r\n";
        HttpFields head = new HttpFields();
        head.read(reader(text), false);
        assertEquals(404, head.getResponseStatus());
        assertEquals("Not Found", head.getResponseStatusDescription());
        assertArrayEquals(new String[]{"a=1", "b=2"}, head.getFieldValues("set-cookie"));
        assertEquals(text, new String(head.toByteArray(), StandardCharsets.ISO_8859_1));
        head.setResponseStatus(200, "OK");
        assertEquals("HTTP/1.1 200 OK", head.getFirstLine());
    }

    @Test
    void unreadBytesAreReadAgain() throws Exception {
        InputReader in = reader("line one\nline two\n");
        byte[] buf = new byte[100];
        int n = in.readLine(buf, 0, buf.length);
        assertEquals("line one\n", new String(buf, 0, n, StandardCharsets.ISO_8859_1));
        in.unread(buf, 0, n);
        assertEquals("line one", in.readLine());
        assertEquals("line two", in.readLine());
        assertNull(in.readLine());
    }

    private record Item(Location location, boolean enabled) implements RewriteTool {
        public Location getLocation() {
            return location;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
        }
    }

    @Test
    void matchesWildcardLocations() {
        Location request = new Location("https", "api.example.com", null, "/v1/users", "id=7");
        assertTrue(LocationMatcher.matches(request, new Location("*.example.com")));
        assertTrue(LocationMatcher.matches(request, new Location("https://API.example.com:443/v1/*")));
        assertTrue(LocationMatcher.matches(request, new Location(null, "*", null, "/v?/users", "id=*")));
        assertFalse(LocationMatcher.matches(request, new Location("example.com")));
        assertFalse(LocationMatcher.matches(request, new Location("*.example.com:80")));
        assertFalse(LocationMatcher.matches(request, new Location("http://*")));

        Item off = new Item(new Location("*"), false);
        Item on = new Item(new Location("api.example.com/v1/*"), true);
        assertSame(on, LocationMatcher.findMatch(request, List.of(off, on)));
        assertSame(off, LocationMatcher.findMatch(request, List.of(off, on), false));
        assertEquals(List.of(on), LocationMatcher.findMatches(request, List.of(off, on)));
        assertEquals("users", LocationMatcher.remainingPath(on.getLocation(), true, "/V1/users"));
    }
}
