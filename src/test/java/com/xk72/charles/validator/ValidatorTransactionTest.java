package com.xk72.charles.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.xk72.charles.ValidatorServiceStandIn;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.http.HttpFields;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** The validator stand-in reports what is wrong in a response body, as the service would. */
class ValidatorTransactionTest {
    private static ValidatorTransaction validate(String service, String contentType, String body) {
        Transaction t = new Transaction();
        t.setMethod("GET");
        t.setProtocol("http");
        t.setHost("127.0.0.1");
        t.setPath("/page");
        HttpFields response = new HttpFields();
        response.setFirstLine("HTTP/1.1 200 OK");
        response.addField("Content-Type", contentType);
        t.setResponseHeader(response);
        t.setResponseBody(body.getBytes(StandardCharsets.UTF_8));
        ValidatorTransaction v = new ValidatorTransaction(t);
        v.validate(service);
        return v;
    }

    @Test
    void reportsMalformedXml() throws Exception {
        HttpServer standIn = ValidatorServiceStandIn.start(0, null);
        try {
            String service = "http://127.0.0.1:" + standIn.getAddress().getPort() + "/nu/?out=json";
            ValidatorTransaction broken = validate(service, "application/xml", "<a>\n  <b>text</a>\n");
            assertTrue(broken.isComplete());
            assertFalse(broken.isFailed());
            assertFalse(broken.isValid());
            assertEquals(2, (int) broken.getErrors().get(0).getLine());

            assertTrue(validate(service, "application/xml", "<a><b>text</b></a>").isValid());
            assertEquals(1, validate(service, "text/html", "<!DOCTYPE html><html><body><div><p>x</body></html>").getErrorCount());
            assertEquals(1, validate(service, "text/css", "a { color: red; }\nb { color }\n").getErrorCount());
        } finally {
            standIn.stop(0);
        }
    }
}
