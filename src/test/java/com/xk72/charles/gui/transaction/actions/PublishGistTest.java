package com.xk72.charles.gui.transaction.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.xk72.charles.GistApiStandIn;
import com.xk72.charles.config.GistIntegrationConfiguration;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.http.HttpFields;

import java.net.URL;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** Publishing posts the transaction to the Gist API named by the Enterprise location (the stand-in). */
class PublishGistTest {
    @Test
    void postsRequestAndResponse() throws Exception {
        // Created with port 0, so every URL below is built from the port it reports.
        GistApiStandIn standIn = new GistApiStandIn(0);
        try {
            Transaction t = new Transaction();
            t.setURL(new URL("http://127.0.0.1:9/hello"));
            t.setMethod("GET");
            HttpFields request = new HttpFields();
            request.setFirstLine("GET /hello HTTP/1.1");
            request.addField("Host", "127.0.0.1:9");
            t.setRequestHeader(request);
            HttpFields response = new HttpFields();
            response.setFirstLine("HTTP/1.1 200 OK");
            t.setResponseHeader(response);
            t.setResponseBody("world".getBytes());

            GistIntegrationConfiguration config = new GistIntegrationConfiguration();
            // Enterprise mode sends the publish to the local server's URL instead of a public API
            // host.
            config.setAuthToken("t0ken");
            config.setEnterpriseGitHub(true);
            config.setEnterpriseURL("http://127.0.0.1:" + standIn.getPort());
            String url = PublishGistAction.publish(List.of(t), config);

            assertTrue(url.startsWith("http://127.0.0.1:" + standIn.getPort() + "/gist/"), url);
            JSONObject gist = standIn.getGists().values().iterator().next();
            // The gist is posted as not public.
            assertFalse(gist.getBoolean("public"));
            assertTrue(gist.getJSONObject("files").getJSONObject("request.txt").getString("content").startsWith("GET /hello HTTP/1.1"));
            // The response has no header fields, so its text is the status line, an empty line,
            // then the body.
            assertEquals("HTTP/1.1 200 OK\r\n\r\nworld", gist.getJSONObject("files").getJSONObject("response.txt").getString("content"));
        } finally {
            standIn.stop();
        }
    }
}
