package com.xk72.charles.model;

import com.xk72.proxy.ProxyAdapter;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyEventStatus;
import com.xk72.proxy.websocket.WebSocketListener;
import com.xk72.proxy.websocket.WebSocketMessage;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Records each exchange through the proxy as a Transaction of a session. The transaction is
 * filed under its Host and Path as soon as its URL is known, updated as the exchange goes on,
 * and completed with the bodies when it ends. Which exchanges reach this listener (recording
 * on/off, the exclude list) is up to whoever adds it; the size limit is applied here.
 */
public class SessionProxyListener extends ProxyAdapter {
    private final Session session;
    /**
     * -1 keeps every message. Volatile, because it is set while proxy threads read it.
     */
    private volatile int maxWebSocketMessages = -1;
    /**
     * 0 means no limit.
     */
    private volatile long limit;

    public SessionProxyListener(Session session) {
        this.session = session;
    }

    /** How many WebSocket messages a transaction keeps, the newest; -1 keeps all. */
    public void setMaxWebSocketMessages(int maxWebSocketMessages) {
        this.maxWebSocketMessages = maxWebSocketMessages;
    }

    /**
     * The most body bytes the session keeps in all, 0 for no limit: past it the oldest
     * transactions are dropped, and the bodies of one exchange larger than it are not kept.
     */
    public void setLimit(long limit) {
        this.limit = limit;
    }

    /** The per-exchange state, kept on the event under this listener. */
    private static final class Recording {
        final Transaction transaction = new Transaction();
        final ByteArrayOutputStream requestBody = new ByteArrayOutputStream();
        final ByteArrayOutputStream responseBody = new ByteArrayOutputStream();
        boolean hasRequestBody, hasResponseBody, overLimit;
        /**
         * The place the transaction was last filed, null until it is first filed.
         */
        String filedUnder;
    }

    private Recording recording(ProxyEvent event) {
        // The listener itself is the attribute key, so each listener on an event keeps its own
        // recording.
        Recording r = (Recording) event.getAttribute(this);
        // No recording starts until the event knows its host. Events before that are ignored.
        if (r == null && event.getHost() != null) {
            r = new Recording();
            event.setAttribute(this, r);
        }
        return r;
    }

    /** Copies the event onto the transaction and files it, again when its URL moved. */
    private Recording update(ProxyEvent event) {
        Recording r = recording(event);
        if (r == null) {
            return null;
        }
        Transaction t = r.transaction;
        TransactionUtils.copyFromEvent(t, event);
        // The query is not part of the key, because filing is by host and path only. A query
        // change alone does not refile.
        String where = t.getProtocol() + "://" + t.getHost() + ":" + t.getPort() + t.getPath();
        if (!where.equals(r.filedUnder)) {
            r.filedUnder = where;
            // Taken out of its old place before it is filed again, so it never appears twice in
            // the tree.
            t.remove();
            session.addTransaction(t);
        } else {
            // Same place: only tell the views the transaction changed.
            t.fireChanged();
        }
        return r;
    }

    @Override
    public void receivedRequestURL(ProxyEvent event) {
        update(event);
    }

    @Override
    public void receivingRequestBody(ProxyEvent event, byte[] buffer, int length) {
        Recording r = recording(event);
        if (r != null) {
            collect(r, r.requestBody, buffer, length);
            r.hasRequestBody = true;
            long now = System.currentTimeMillis();
            // Each chunk goes into the flow as a point at its arrival time.
            r.transaction.getRequestFlow().add(now, now, length);
        }
    }

    /** Buffers body bytes until the exchange passes the limit; from then on it keeps none. */
    private void collect(Recording r, ByteArrayOutputStream body, byte[] buffer, int length) {
        // Read once, so a concurrent setLimit cannot change the limit partway through the check.
        long max = limit;
        // The sum is widened to long before it is compared. Once over the limit, both bodies are
        // dropped and stay dropped. With a limit of 1000, a 600-byte request followed by a
        // 500-byte response chunk drops both.
        if (r.overLimit || max > 0 && r.requestBody.size() + r.responseBody.size() + (long) length > max) {
            r.overLimit = true;
            r.requestBody.reset();
            r.responseBody.reset();
        } else {
            body.write(buffer, 0, length);
        }
    }

    @Override
    public void receivedRequest(ProxyEvent event) {
        Recording r = update(event);
        // The buffer may be longer than its content, so only the valid length is copied.
        if (r != null && event.isBufferRequestBody() && event.getReceivingBuffer() != null) {
            // A buffered body may have been changed by a listener; record what was sent on.
            r.transaction.setRequestBody(Arrays.copyOf(event.getReceivingBuffer(), event.getReceivingBufferLength()));
        }
    }

    @Override
    public void connectedToRemote(ProxyEvent event) {
        update(event);
    }

    /**
     * On a switch to WebSocket (101), leaves a WebSocketListener on the event under
     * WebSocketListener.class; the relay hands it each message it parses.
     */
    @Override
    public void receivedResponseHeader(ProxyEvent event) {
        Recording r = update(event);
        // 101 is the switch to WebSocket.
        if (r != null && r.transaction.getResponseStatus() == 101) {
            final Transaction t = r.transaction;
            event.setAttribute(WebSocketListener.class, new WebSocketListener() {
                @Override
                public void onMessage(WebSocketMessage message) {
                    // The limit is read per message, so a new setting reaches connections that are
                    // already open.
                    t.addWebSocketMessage(message, maxWebSocketMessages);
                }

                @Override
                public void onFailure() {
                }
            });
        }
    }

    @Override
    public void receivingResponseBody(ProxyEvent event, byte[] buffer, int length) {
        Recording r = recording(event);
        if (r != null) {
            collect(r, r.responseBody, buffer, length);
            r.hasResponseBody = true;
            long now = System.currentTimeMillis();
            r.transaction.getResponseFlow().add(now, now, length);
        }
    }

    @Override
    public void receivedResponse(ProxyEvent event) {
        Recording r = recording(event);
        if (r != null && event.isBufferResponseBody() && event.getReceivingBuffer() != null) {
            // A buffered body may have been changed by a listener; record what was sent on.
            r.responseBody.reset();
            r.responseBody.write(event.getReceivingBuffer(), 0, event.getReceivingBufferLength());
            r.hasResponseBody = true;
            r.transaction.setResponseBodyDecoded(event.isWantResponseBodyDecoded());
        }
        update(event);
    }

    @Override
    public void transactionComplete(ProxyEvent event) {
        finish(event, ProxyEventStatus.COMPLETE);
    }

    @Override
    public void transactionException(ProxyEvent event) {
        finish(event, ProxyEventStatus.EXCEPTION);
    }

    @Override
    public void transactionBlocked(ProxyEvent event) {
        finish(event, ProxyEventStatus.BLOCKED);
    }

    /** An exchange that never began is not recorded. */
    @Override
    public void cancelTransaction(ProxyEvent event) {
        Recording r = (Recording) event.removeAttribute(this);
        if (r != null) {
            r.transaction.remove();
        }
    }

    private void finish(ProxyEvent event, ProxyEventStatus status) {
        // Updated first, so the last state of the event is copied and the filing is current before
        // the bodies are set.
        Recording r = update(event);
        if (r == null) {
            return;
        }
        event.removeAttribute(this);
        Transaction t = r.transaction;
        t.setStatus(status);
        // A request body set already in receivedRequest wins over the collected chunks.
        // setRequestBody and setResponseBody overwrite the sizes, so the sizes are set only after
        // them.
        if (t.getRequestBody() == null && r.hasRequestBody) {
            t.setRequestBody(r.requestBody.toByteArray());
        }
        // Null when no response chunk arrived at all, as distinct from an empty body.
        t.setResponseBody(r.hasResponseBody ? r.responseBody.toByteArray() : null);
        long max = limit;
        // An exchange that alone passed the limit keeps no bodies. Its sizes are still set below
        // from the engine's counts.
        if (max > 0 && (r.overLimit || bodySize(t) > max)) {
            t.setRequestBody(null);
            t.setResponseBody(null);
        }
        // The sizes the engine counted on the wire win over the lengths of the recorded bodies.
        t.setRequestSize(event.getRequestSize() > 0 ? event.getRequestSize() : length(t.getRequestBody()));
        t.setResponseSize(event.getResponseSize() > 0 ? event.getResponseSize() : length(t.getResponseBody()));
        // Done after the sizes are final, since a replaced flow carries them.
        fixFlow(t.getRequestFlow(), t.getRequestBeginTime(), t.getRequestCompleteTime(), t.getRequestSize());
        fixFlow(t.getResponseFlow(), t.getResponseBeginTime(), t.getEndTime(), t.getResponseSize());
        t.setInterruptableChannel(null);
        t.fireChanged();
        // Trimmed after the finished transaction has been shown as changed.
        if (max > 0) {
            trim(t, max);
        }
    }

    /** Drops the oldest transactions, never the one just finished, until the bodies fit the limit. */
    private void trim(Transaction latest, long max) {
        // The whole session is walked on each finish, so this costs more as the session grows.
        List<Transaction> all = new NodeCollector().collect(new ModelNode[]{session});
        long total = 0;
        for (Transaction t : all) {
            total += bodySize(t);
        }
        if (total > max) {
            // Oldest first, so the earliest are dropped first.
            all.sort(new TransactionStartComparator());
            for (Transaction t : all) {
                // The finished transaction's bodies fit the limit, because finish dropped them if
                // not. So removing the others can always bring the total down. With a limit of 10
                // MB and 12 MB held, the two oldest 1 MB transactions go.
                if (total <= max) {
                    break;
                }
                if (t != latest) {
                    total -= bodySize(t);
                    t.remove();
                }
            }
        }
    }

    private static long bodySize(Transaction t) {
        // Summed as long, so two large bodies cannot overflow int.
        return (long) length(t.getRequestBody()) + length(t.getResponseBody());
    }

    private static int length(byte[] body) {
        return body != null ? body.length : 0;
    }

    /**
     * A flow measured at other times than the exchange's (an offline import replays the bytes
     * long after they were captured) is replaced by one span over the exchange's own times.
     */
    private static void fixFlow(Flow flow, Date begin, Date end, long bytes) {
        if (begin == null || end == null) {
            return;
        }
        // Replaced when empty, or when its first point starts more than a second after the
        // exchange ended.
        if (flow.getData().isEmpty() || flow.getData().get(0).startTime > end.getTime() + 1000) {
            // The byte count is clamped to the int range the flow takes.
            flow.reset(begin.getTime(), end.getTime(), (int) Math.min(bytes, Integer.MAX_VALUE));
        }
    }
}
