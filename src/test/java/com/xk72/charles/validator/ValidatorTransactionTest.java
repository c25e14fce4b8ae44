package com.xk72.charles.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.http.HttpFields;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** What ValidatorTransaction makes of the service's JSON reply. */
class ValidatorTransactionTest {
    private static ValidatorTransaction validate(String reply) throws Exception {
        // Port 0 lets the system pick a free loopback port, read back for the validator URL below.
        HttpServer service = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        service.createContext("/", exchange -> {
            // The posted document is read to the end before the canned reply goes out.
            exchange.getRequestBody().readAllBytes();
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        service.start();
        try {
            Transaction t = new Transaction();
            t.setMethod("GET");
            t.setProtocol("http");
            t.setHost("127.0.0.1");
            t.setPath("/page");
            HttpFields response = new HttpFields();
            response.setFirstLine("HTTP/1.1 200 OK");
            response.addField("Content-Type", "application/xml");
            t.setResponseHeader(response);
            // Malformed XML, though the verdict here comes only from the canned reply.
            t.setResponseBody("<a>\n  <b>text</a>\n".getBytes(StandardCharsets.UTF_8));
            ValidatorTransaction v = new ValidatorTransaction(t);
            v.validate("http://127.0.0.1:" + service.getAddress().getPort() + "/nu/?out=json");
            return v;
        } finally {
            service.stop(0);
        }
    }

    @Test
    void readsErrorsAndWarningsOfTheReply() throws Exception {
        // "error" counts as an error, "info" with subType "warning" as a warning, plain "info" as
        // neither; lastLine and firstColumn give line and column.
        ValidatorTransaction v = validate("{\"messages\":[{\"type\":\"error\",\"lastLine\":2,\"firstColumn\":5,\"message\":\"end tag\"},"
                + "{\"type\":\"info\",\"subType\":\"warning\",\"lastLine\":1,\"message\":\"w\"},{\"type\":\"info\",\"message\":\"i\"}]}");
        assertTrue(v.isComplete());
        assertFalse(v.isFailed());
        assertFalse(v.isValid());
        assertEquals(1, v.getErrorCount());
        assertEquals(2, (int) v.getErrors().get(0).getLine());
        assertEquals(5, (int) v.getErrors().get(0).getCol());
        assertEquals("end tag", v.getErrors().get(0).getMessage());
        assertEquals(1, v.getWarningCount());
        // No messages means valid.
        assertTrue(validate("{\"messages\":[]}").isValid());
        // A "non-document-error" marks the validation itself as failed.
        assertTrue(validate("{\"messages\":[{\"type\":\"non-document-error\",\"message\":\"down\"}]}").isFailed());
    }
}
