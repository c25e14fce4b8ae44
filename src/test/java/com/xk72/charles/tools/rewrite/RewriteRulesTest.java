package com.xk72.charles.tools.rewrite;

import com.xk72.charles.gui.GuiTestSupport;
import com.xk72.charles.lib.DefaultLocationMatch;
import com.xk72.net.Location;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.http.HttpFields;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.net.URL;
import java.nio.charset.StandardCharsets;

import static com.xk72.charles.tools.rewrite.RewriteRule.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Every Rewrite rule type through the tool's filter. */
class RewriteRulesTest {
    private static RewriteTool tool;

    @BeforeAll
    static void context() throws Exception {
        GuiTestSupport.context();
        // The context is set up before the tool is built.
        tool = new RewriteTool();
    }

    private static RewriteRule rule(int type) {
        // Active and matching requests only; response rules switch request matching off
        // themselves.
        return new RewriteRule().ruleType(type).active(true).matchRequest(true);
    }

    private static RewriteToolFilter filter(RewriteSet... sets) {
        RewriteConfiguration config = new RewriteConfiguration();
        config.setToolEnabled(true);
        for (RewriteSet set : sets) {
            // Sets are activated here, so callers need not; the filter sees them only through
            // update.
            set.setActive(true);
            config.getSets().add(set);
        }
        RewriteToolFilter filter = new RewriteToolFilter(tool);
        filter.update(config);
        return filter;
    }

    private static ProxyEvent request(String url) throws Exception {
        URL u = new URL(url);
        ProxyEvent ev = new ProxyEvent(null);
        ev.setMethod("POST");
        ev.setProtocol(u.getProtocol());
        ev.setHost(u.getHost());
        ev.setPort(u.getPort());
        // URL gives -1 as port when the URL names none, and 80 as the default for http.
        ev.setDefaultPort(u.getDefaultPort());
        ev.setFile(u.getFile());
        HttpFields headers = new HttpFields();
        headers.setRequestFields("POST", u.getProtocol(), u.getHost(), u.getPort(), u.getFile(), "HTTP/1.1", false);
        headers.addField("Host", u.getAuthority());
        headers.addField("User-Agent", "agent/1");
        headers.addField("Cookie", "a=b");
        headers.addField("Content-Type", "text/plain; charset=UTF-8");
        ev.setRequestHeader(headers);
        return ev;
    }

    private static void body(ProxyEvent ev, String text) {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        // Buffer and length go together: readers take only the first length bytes.
        ev.setReceivingBuffer(b);
        ev.setReceivingBufferLength(b.length);
    }

    private static String body(ProxyEvent ev) {
        return new String(ev.getReceivingBuffer(), 0, ev.getReceivingBufferLength(), StandardCharsets.UTF_8);
    }

    @Test
    void requestRulesRewriteHeadersHostPathQueryAndBody() throws Exception {
        RewriteSet set = new RewriteSet();
        set.getRules().add(rule(TYPE_HEADER_ADD).newHeader("X-Added").newValue("yes"));
        set.getRules().add(rule(TYPE_HEADER_MODIFY).matchHeader("User-Agent").newValue("agent/2"));
        set.getRules().add(rule(TYPE_HEADER_REMOVE).matchHeader("Cookie"));
        // The host rule changes both the event's host and the Host header, as the asserts below
        // check.
        set.getRules().add(rule(TYPE_URL_HOST).matchValue("old.test").newValue("new.test"));
        set.getRules().add(rule(TYPE_URL_PATH).matchValue("/p/").newValue("/q/"));
        set.getRules().add(rule(TYPE_URL_QUERY_ADD).newHeader("added").newValue("1"));
        set.getRules().add(rule(TYPE_URL_QUERY_MODIFY).matchHeader("a").newValue("2"));
        set.getRules().add(rule(TYPE_URL_QUERY_REMOVE).matchHeader("b"));
        set.getRules().add(rule(TYPE_BODY).matchValue("hello").newValue("bye"));
        RewriteToolFilter filter = filter(set);

        ProxyEvent ev = request("http://old.test/p/x?a=1&b=2");
        // a removed field shifts the later ones: both Cookie fields go, and only they
        ev.getRequestHeader().addField("Cookie", "c=d");
        filter.receivedRequestHeader(ev);
        assertEquals("yes", ev.getRequestHeader().getField("X-Added"));
        assertEquals("agent/2", ev.getRequestHeader().getField("User-Agent"));
        assertNull(ev.getRequestHeader().getField("Cookie"));
        assertEquals("text/plain; charset=UTF-8", ev.getRequestHeader().getField("Content-Type"));
        assertEquals("new.test", ev.getHost());
        assertEquals("new.test", ev.getRequestHeader().getHost());
        // Query rules on "a=1&b=2": a becomes 2, b goes, and added=1 is appended, giving
        // "a=2&added=1".
        assertEquals("/q/x?a=2&added=1", ev.getFile());
        // A request body rule makes the filter ask for the body to be buffered before it arrives.
        assertTrue(ev.isBufferRequestBody());
        body(ev, "hello world");
        filter.receivedRequest(ev);
        assertEquals("bye world", body(ev));
        // A rewritten request is tagged with the tool's name.
        assertTrue(ev.getTags().contains(tool.getName()));
    }

    @Test
    void urlRuleAppliesOnlyToTheSetsLocations() throws Exception {
        RewriteSet set = new RewriteSet();
        // The set applies only to url.test, so the second request below keeps its host.
        set.getHosts().addLocationPattern(new DefaultLocationMatch(new Location("url.test")));
        set.getRules().add(rule(TYPE_URL).matchValue("http://url.test/old").newValue("https://secure.test:8443/new"));
        RewriteToolFilter filter = filter(set);

        ProxyEvent ev = request("http://url.test/old");
        filter.receivedRequestHeader(ev);
        // The URL rule replaces scheme, host, port and path together.
        assertEquals("https://secure.test:8443/new", ev.toURL().toString());
        ev = request("http://elsewhere.test/old");
        filter.receivedRequestHeader(ev);
        assertEquals("elsewhere.test", ev.getHost());
    }

    @Test
    void responseRulesRewriteStatusHeadersAndBody() throws Exception {
        RewriteSet set = new RewriteSet();
        // The status rule matches "200 OK" and sets both the code and the description.
        set.getRules().add(rule(TYPE_RESPONSE_STATUS).matchValue("200 OK").newValue("201 Created"));
        set.getRules().add(rule(TYPE_HEADER_ADD).matchRequest(false).matchResponse(true).newHeader("X-Res").newValue("1"));
        // As a regex, "a+" takes the whole run "aaa" in "caaat" at once, giving "cbt" rather than
        // "cbbbt".
        set.getRules().add(rule(TYPE_BODY).matchRequest(false).matchResponse(true).matchValue("a+").matchValueRegex(true).newValue("b"));
        RewriteToolFilter filter = filter(set);

        ProxyEvent ev = request("http://res.test/");
        filter.receivedRequestHeader(ev);
        HttpFields response = new HttpFields();
        response.setFirstLine("HTTP/1.1 200 OK");
        response.addField("Content-Type", "text/plain");
        ev.setResponseHeader(response);
        filter.receivedResponseHeader(ev);
        assertEquals(201, response.getResponseStatus());
        assertEquals("Created", response.getResponseStatusDescription());
        assertEquals("1", response.getField("X-Res"));
        body(ev, "caaat");
        filter.receivedResponse(ev);
        assertEquals("cbt", body(ev));
    }
}
