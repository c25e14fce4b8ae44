/*
 * Proxy listener that holds matching requests and responses until the user acts on them in the
 * breakpoint window. update splits the enabled rules that have a location into a request list and
 * a response list; a rule with both flags goes into both. The header callbacks check the lists,
 * mark the event with an attribute and tag, and ask for the body to be buffered. The matching body
 * callback sees the mark and clears it. It copies the event into a new Transaction wrapped in a
 * Breakpoint (index 1 for a request, 2 for a response), shows it through the tool and blocks in
 * waitForResume. Afterwards the edits are copied back into the event, or a ProxyException is
 * thrown if the breakpoint is resolved. A breakpoint that is cancelled but not resolved lets the
 * event go on unchanged.
 */
package com.xk72.charles.tools.breakpoints;

import com.xk72.charles.config.Configuration;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionUtils;
import com.xk72.charles.tools.CharlesToolFilter;
import com.xk72.net.LocationMatcher;
import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyAdapter;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.http2.Http2Fields;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

final class BreakpointsFilter extends ProxyAdapter implements CharlesToolFilter {

	private final BreakpointsTool tool;
	/**
	 * Event attribute key. markEvent sets it in the header callback, and the matching body
	 * callback reads and removes it, which links the two callbacks for one event.
	 */
	private final static String FILTER_MARK_ATTRIBUTE = "断点过滤标记";
	/**
	 * update replaces these lists with new ones; it does not change them in place.
	 */
	private List<BreakpointsTool$BreakpointsConfiguration$Breakpoint> requestBreakpoints;
	private List<BreakpointsTool$BreakpointsConfiguration$Breakpoint> responseBreakpoints;

	public BreakpointsFilter(BreakpointsTool tool) {
		this.tool = tool;
    }

    @Override
    public final void update(Configuration configuration) {
		BreakpointsTool$BreakpointsConfiguration$Breakpoint rule;

        BreakpointsTool$BreakpointsConfiguration cfg = (BreakpointsTool$BreakpointsConfiguration) configuration;
        requestBreakpoints = new ArrayList<>();
        responseBreakpoints = new ArrayList<>();

        for (BreakpointsTool$BreakpointsConfiguration$Breakpoint breakpoint : cfg.getBreakpoints()) {
            // Rules without a location are dropped because matching works by location. A rule with
            // neither flag set is in no list.
            if ((rule = breakpoint).isEnabled() && rule.getLocation() != null) {
	            if (rule.isRequest())
                    requestBreakpoints.add(rule);
	            if (rule.isResponse())
	                responseBreakpoints.add(rule);
            }
        }
    }

    @Override
    public final int getOrder() {
        return Integer.MAX_VALUE - 1;
    }

	/**
	 * Copies back edited content from the breakpoint window into the proxy event.
	 */
	private void applyBreakpointEdits(Breakpoint breakpoint, ProxyEvent event) {
		Transaction transaction = breakpoint.getTransaction();

		byte[] body;
		// index 1 is a request breakpoint, anything else a response breakpoint
		if (breakpoint.getIndex() == 1) {
			// If the request line was absolute, the header is rebuilt from the event's protocol,
			// host and port with the absolute flag set. Otherwise the edited transaction's values
			// are used.
			boolean absoluteProxy = isAbsoluteUrlRequest(event);
			// If the request is an absolute URI, then we must set it as such in the header.
			((HttpFields) transaction.getRequestHeader()).setRequestFields(transaction.getMethod(), absoluteProxy? event.getProtocol() : transaction.getProtocol(), absoluteProxy? event.getHost() : transaction.getHost(), absoluteProxy? event.getPort() : transaction.getPort(), transaction.getFile(), transaction.getProtocolVersion(), absoluteProxy);
			body = transaction.getRequestBody();
		} else {
			body = transaction.getResponseBody();
        }
		event.setMethod(transaction.getMethod());
		event.setFile(transaction.getFile());
		event.setProtocolVersion(transaction.getProtocolVersion());
		// The headers are cloned so the event gets its own header objects, not the transaction's.
		event.setRequestHeader(transaction.getRequestHeader() != null? transaction.getRequestHeader().clone() : null);
		event.setResponseHeader(transaction.getResponseHeader() != null? transaction.getResponseHeader().clone() : null);
		// The editors keep the body decoded and leave the head as it was: fit it to the body.
		if (breakpoint.getIndex() == 1) {
			if (event.getRequestHeader() != null)
				TransactionUtils.fitBodyHeaders(event.getRequestHeader(), transaction.getMethod(), body, transaction.isRequestBodyDecoded());
		} else if (event.getResponseHeader() != null) {
			TransactionUtils.fitBodyHeaders(event.getResponseHeader(), transaction.getMethod(), body, transaction.isResponseBodyDecoded());
		}
		// A null body gives the event a null buffer of length 0, so the old buffer is not left in
		// place.
		if (body != null) {
			event.setReceivingBuffer(body);
			event.setReceivingBufferLength(body.length);
		} else {
			event.setReceivingBuffer(null);
			event.setReceivingBufferLength(0);
        }
    }

    private static boolean isAbsoluteUrlRequest(ProxyEvent event) {
		Fields fields;
		if (!((fields = event.getRequestHeader()) instanceof HttpFields) || fields instanceof Http2Fields)
			return false;
		try {
			// Any request string that does not start with '/' counts as absolute. An exception
			// while reading it counts as not absolute.
			String request = ((HttpFields) fields).getRequestString();
			if (!request.startsWith("/"))
				return true;
		} catch (Exception x) {
			// ignore
		}
		return false;
	}

	/**
	 * Checks whether a breakpoint matches the event's location and, if the breakpoint has a scheme, its method.
     */
    private static boolean matchesBreakpoint(ProxyEvent event, List<BreakpointsTool$BreakpointsConfiguration$Breakpoint> breakpoints) {
		Collection<BreakpointsTool$BreakpointsConfiguration$Breakpoint> matching;
        // Example with two location matches: a match with a null or empty scheme returns true at
        // once. A match with scheme POST returns true only if the event method equals POST,
        // ignoring case. So a GET event matched only by a POST rule returns false.
        if (!(matching = LocationMatcher.findMatches(event.toLocation(), breakpoints)).isEmpty()) {
            for (BreakpointsTool$BreakpointsConfiguration$Breakpoint breakpoint : matching) {
				BreakpointsTool$BreakpointsConfiguration$Breakpoint breakpoint1;
				if ((breakpoint1 = breakpoint).getScheme() != null && breakpoint1.getScheme().length() > 0) {
					if (event.getMethod() != null && event.getMethod().equalsIgnoreCase(breakpoint1.getScheme()))
						return true;
				} else {
					return true;
                }
			}
		}
		return false;
    }

    /**
     * Populates a proxy event with values from a transaction.
     */
    private static void copyTransactionInto(Transaction transaction, ProxyEvent event) {
    	event.setMethod(transaction.getMethod());
		event.setFile(transaction.getFile());
		event.setProtocolVersion(transaction.getProtocolVersion());
		event.setRequestHeader(transaction.getRequestHeader() != null? transaction.getRequestHeader().clone() : null);
		event.setResponseHeader(transaction.getResponseHeader() != null? transaction.getResponseHeader().clone() : null);
    }

	@Override
	public final void receivedRequestHeader(ProxyEvent event) {
		if (matchesBreakpoint(event, requestBreakpoints)) {
			markEvent(event);
			// The body is buffered so that receivedRequest gets it from the receiving buffer.
			event.setBufferRequestBody();
        }
    }

    @Override
    public final void receivedRequest(ProxyEvent event) throws ProxyException {
		Breakpoint breakpoint;
		Transaction transaction;
		if (isMarked(event)) {
			clearMark(event);
			TransactionUtils.copyFromEvent(transaction = new Transaction(), event);
			transaction.setRequestBody(event.getReceivingBuffer());
			breakpoint = new Breakpoint(transaction, 1);
			// Callback to UI thread
			tool.showFrame(breakpoint);
			// Blocks this proxy thread until the breakpoint's changed flag is set, as
			// BreakpointViewPanel.resumeTransaction does.
			waitForResume(breakpoint);
			if (!breakpoint.isCancelled() && !breakpoint.isResolved()) {
				applyBreakpointEdits(breakpoint, event);
			} else if (breakpoint.isResolved()) {
				throw new ProxyException("请求被断点中止");
            }
    	}
    }

    @Override
    public final void receivedResponseHeader(ProxyEvent event) {
		if (matchesBreakpoint(event, responseBreakpoints)) {
    		markEvent(event);
			event.setBufferResponseBody();
			// The body is requested decoded. receivedResponse copies this flag into the
			// transaction, and applyBreakpointEdits passes it on when fitting the response
			// headers.
			event.setWantResponseBodyDecoded();
        }
    }

    @Override
    public final void receivedResponse(ProxyEvent event) throws ProxyException {
		Breakpoint breakpoint;
		Transaction transaction;
		if (isMarked(event)) {
			clearMark(event);
			TransactionUtils.copyFromEvent(transaction = new Transaction(), event);
			transaction.setResponseBody(event.getReceivingBuffer());
			transaction.setResponseBodyDecoded(event.isWantResponseBodyDecoded());
			breakpoint = new Breakpoint(transaction, 2);
			// Callback to UI thread
			tool.showFrame(breakpoint);
			waitForResume(breakpoint);
			if (!breakpoint.isCancelled() && !breakpoint.isResolved()) {
				applyBreakpointEdits(breakpoint, event);
			} else if (breakpoint.isResolved()) {
				throw new ProxyException("响应被断点中止");
            }
        }
    }

	/**
	 * Waits until the specified breakpoint UI signals a continuation of the proxy request.
     */
    private static void waitForResume(Breakpoint breakpoint) {
		synchronized (breakpoint) {
			// The loop on isChanged means a spurious wake-up or an interrupt just waits again. The
			// thread leaves only after the flag is set under this monitor.
			while (!breakpoint.isChanged()) {
				try {
					breakpoint.wait();
				} catch (InterruptedException ignored) {
				}
            }
        }
    }

    private void markEvent(ProxyEvent event) {
    	event.setAttribute(FILTER_MARK_ATTRIBUTE, Boolean.TRUE);
		event.addTag(tool.getName());
    }

    private static void clearMark(ProxyEvent event) {
    	event.removeAttribute(FILTER_MARK_ATTRIBUTE);
	}

	private static boolean isMarked(ProxyEvent event) {
		return Boolean.TRUE.equals(event.getAttribute(FILTER_MARK_ATTRIBUTE));
    }

}
