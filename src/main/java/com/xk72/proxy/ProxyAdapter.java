package com.xk72.proxy;

/**
 * A ProxyListener that does nothing; subclasses override the callbacks they need.
 */
public class ProxyAdapter implements ProxyListener {

    /**
     * Every callback is empty and throws nothing. An event a subclass does not override has no
     * effect.
     */
    public void connectionEstablished(Connection connection) throws ProxyException {
    }

    public void receivedRequestHeader(ProxyEvent event) throws ProxyException {
    }

    public void receivedRequestURL(ProxyEvent event) throws ProxyException {
    }

    public void receivedRequestAddress(ProxyEvent event) throws ProxyException {
    }

    public void receivingRequestBody(ProxyEvent event, byte[] buffer, int length) throws ProxyException {
    }

    public void receivedRequest(ProxyEvent event) throws ProxyException {
    }

    public void connectedToRemote(ProxyEvent event) throws ProxyException {
    }

    public void transactionConnect(ProxyEvent event) throws ProxyException {
    }

    public void receivedResponseHeader(ProxyEvent event) throws ProxyException {
    }

    public void receivingResponseBody(ProxyEvent event, byte[] buffer, int length) throws ProxyException {
    }

    public void receivedResponse(ProxyEvent event) throws ProxyException {
    }

    public void transactionComplete(ProxyEvent event) throws ProxyException {
    }

    public void transactionException(ProxyEvent event) throws ProxyException {
    }

    public void transactionBlocked(ProxyEvent event) throws ProxyException {
    }

    public void cancelTransaction(ProxyEvent event) throws ProxyException {
    }

    public void connectionTerminated(Connection connection) throws ProxyException {
    }
}
