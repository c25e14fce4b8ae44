package com.xk72.proxy;

/**
 * Callbacks on each exchange through the proxy, in the order listed, and on client connections.
 * A ProxyException thrown from a request callback stops the exchange (ProxyDenyException answers
 * with an error, ProxyAbortException drops the connection).
 */
public interface ProxyListener {

    /**
     * Called through the logging path: a throw is logged, the remaining listeners still run, and
     * the connection goes on.
     */
    void connectionEstablished(Connection connection) throws ProxyException;

    /** The request head is read; the URL parts are set on the event. */
    void receivedRequestHeader(ProxyEvent event) throws ProxyException;

    /** The URL is final (after any listener changed it); called again when a listener changes it. */
    void receivedRequestURL(ProxyEvent event) throws ProxyException;

    /** Before the remote address is resolved; a listener may set it. */
    void receivedRequestAddress(ProxyEvent event) throws ProxyException;

    /**
     * Listeners run in list order, and a throw from one skips the listeners after it for this
     * callback.
     */
    void receivingRequestBody(ProxyEvent event, byte[] buffer, int length) throws ProxyException;

    /** The whole request is read (the body too, when it was buffered). */
    void receivedRequest(ProxyEvent event) throws ProxyException;

    void connectedToRemote(ProxyEvent event) throws ProxyException;

    /** The request is on its way to the remote server. */
    void transactionConnect(ProxyEvent event) throws ProxyException;

    void receivedResponseHeader(ProxyEvent event) throws ProxyException;

    void receivingResponseBody(ProxyEvent event, byte[] buffer, int length) throws ProxyException;

    void receivedResponse(ProxyEvent event) throws ProxyException;

    void transactionComplete(ProxyEvent event) throws ProxyException;

    void transactionException(ProxyEvent event) throws ProxyException;

    /** A listener denied or aborted the request. */
    void transactionBlocked(ProxyEvent event) throws ProxyException;

    /** The exchange ended before it began, e.g. the client closed a kept-alive connection. */
    void cancelTransaction(ProxyEvent event) throws ProxyException;

    /**
     * Fired after the client socket is closed, with failures logged as for connectionEstablished.
     */
    void connectionTerminated(Connection connection) throws ProxyException;
}
