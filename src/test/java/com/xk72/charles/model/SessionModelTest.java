package com.xk72.charles.model;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyEventStatus;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SessionModelTest {

    /**
     * Sets only the URL parts. A port of -1 means none was given.
     */
    private static Transaction transaction(String protocol, String host, int port, String file) {
        Transaction t = new Transaction();
        t.setProtocol(protocol);
        t.setHost(host);
        t.setPort(port);
        t.setFile(file);
        return t;
    }

    @Test
    void addingTransactionsBuildsHostsAndPathsAndFiresEvents() {
        Session session = new Session();
        List<ModelNode> added = new ArrayList<>();
        List<ModelNode> removed = new ArrayList<>();
        session.addModelDescendantListener(new ModelDescendantListener() {
            public void modelDescendantAdded(ModelEvent e) { added.add(e.getSubject()); }
            public void modelDescendantRemoved(ModelEvent e) { removed.add(e.getSubject()); }
            public void modelDescendantChanged(ModelEvent e) { }
        });

        Transaction a = transaction("http", "example.com", -1, "/a/b/c.html?x=1");
        Transaction b = transaction("http", "example.com", 80, "/a/d");
        Transaction root = transaction("https", "example.com", -1, "/");
        session.addTransaction(a);
        session.addTransaction(b);
        session.addTransaction(root);

        // port 80 is http's default, so both land on one host; https is another host
        List<ModelNode> hosts = session.getChildren();
        assertEquals(2, hosts.size());
        Host http = (Host) hosts.get(0);
        assertEquals("http://example.com", http.toString());
        Path pathA = (Path) http.getChildren().get(0);
        assertEquals("/a", pathA.getFullPathName());
        // The tree is /a, then /a/b, then /a/b/c.html. The query is no path node; it stays with
        // the transaction.
        Path pathC = (Path) ((Path) pathA.getChildren().get(0)).getChildren().get(0);
        assertEquals("/a/b/c.html", pathC.getFullPathName());
        assertSame(a, pathC.getChildren().get(0));
        assertSame(http, pathC.getHost());
        assertSame(root, hosts.get(1).getChildren().get(0));
        // No port is written when none was given.
        assertEquals("http://example.com/a/b/c.html?x=1", a.toString());
        // The file name keeps its query.
        assertEquals("c.html?x=1", a.getFileName());

        // one event per node, parents first: host, a, b, c.html, a; d, b; https host, root
        assertEquals(9, added.size());
        assertSame(http, added.get(0));
        assertSame(a, added.get(4));
        assertTrue(session.isDirty());

        // Only the transaction is reported removed. c.html is left without children.
        a.remove();
        assertEquals(List.of(a), removed);
        assertTrue(pathC.getChildren().isEmpty());

        NodeCollector collector = new NodeCollector();
        // Transactions come in tree order: the http host's b before the https root.
        assertEquals(List.of(b, root), collector.collect(new ModelNode[]{session}));

        session.clear();
        assertTrue(session.getChildren().isEmpty());
        // clear resets the dirty flag set by adding transactions.
        assertFalse(session.isDirty());
    }

    @Test
    void proxyListenerRecordsCompletedExchange() throws Exception {
        Session session = new Session();
        SessionProxyListener listener = new SessionProxyListener(session);
        ProxyEvent event = new ProxyEvent(null);
        event.setMethod("GET");
        event.setProtocol("http");
        event.setHost("127.0.0.1");
        event.setPort(8080);
        event.setFile("/index.html");
        event.addTag("t");
        // The calls follow the order in which the proxy makes them for one exchange.
        listener.receivedRequestURL(event);
        listener.receivedRequest(event);
        listener.receivedResponseHeader(event);
        byte[] body = "hello".getBytes("UTF-8");
        // The body arrives as a buffer plus a count of valid bytes.
        listener.receivingResponseBody(event, body, body.length);
        listener.transactionComplete(event);

        List<Transaction> recorded = new NodeCollector().collect(new ModelNode[]{session});
        assertEquals(1, recorded.size());
        Transaction t = recorded.get(0);
        assertEquals("http://127.0.0.1:8080/index.html", t.toString());
        assertEquals(ProxyEventStatus.COMPLETE, t.getStatus());
        assertArrayEquals(body, t.getResponseBody());
        assertEquals(5, t.getResponseSize());
        // A GET sent without a body leaves the request body null, not empty.
        assertNull(t.getRequestBody());
        assertEquals(List.of("t"), t.getTags());

        // a session survives Java serialization (the native .chls format) without its listeners
        session.addModelListener(new ModelListener() {
            public void modelChildAdded(ModelEvent e) { }
            public void modelChildRemoved(ModelEvent e) { }
            public void modelChanged(ModelEvent e) { }
        });
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(session);
        }
        Session copy = (Session) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        Transaction t2 = new NodeCollector().collect(new ModelNode[]{copy}).get(0);
        assertEquals(t.toString(), t2.toString());
        assertArrayEquals(body, t2.getResponseBody());
    }
}
