package com.xk72.charles.gui.transaction.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.xk72.charles.model.Transaction;
import com.xk72.proxy.http.HttpFields;

import java.awt.datatransfer.DataFlavor;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** Copy as cURL for a POST: headers as -H, the body quoted for the shell, no -X for POST. */
class CurlCommandTest {
    /**
     * Content-Length is left out of the command and Accept-Encoding turns into --compressed. The
     * single quote in the body is written as '\'' so the shell string stays closed around it.
     */
    @Test
    void postWithJsonBody() throws Exception {
        Transaction t = new Transaction();
        t.setURL(new URL("http://127.0.0.1:8080/api/items?q=1"));
        t.setMethod("POST");
        HttpFields head = new HttpFields();
        head.setFirstLine("POST /api/items?q=1 HTTP/1.1");
        head.addField("Host", "127.0.0.1:8080");
        head.addField("Content-Type", "application/json");
        head.addField("Content-Length", "14");
        head.addField("Accept-Encoding", "gzip, deflate");
        t.setRequestHeader(head);
        t.setRequestBody("{\"n\":\"it's\"}".getBytes(StandardCharsets.UTF_8));

        String command = (String) new CopyToClipboardAction$CurlCommand(t).getBody().getTransferData(DataFlavor.stringFlavor);
        assertEquals("curl -H 'Host: 127.0.0.1:8080' -H 'Content-Type: application/json' --data-binary '{\"n\":\"it'\\''s\"}' --compressed "
                + "'http://127.0.0.1:8080/api/items?q=1'", command);
    }
}
