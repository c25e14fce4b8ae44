/*
 * Rewrites a transaction's phase timestamps from fixed spans in milliseconds. First a forward pass
 * sets request-complete to request-begin plus requestSpan, then response-begin to request-complete
 * plus responseSpan. If tailSpan and an end time are present, a backward pass then overrides those
 * values: response-begin becomes end minus tailSpan, and the earlier times are derived backward
 * from it. The end time itself is never changed.
 */
package com.renleto.export;

import com.xk72.charles.model.Transaction;

import java.util.Date;

public class TransactionTimeAdjuster {
	
	/**
	 * Any span may be null; that step is then skipped. The no-argument constructor leaves all
	 * three null, so applyTimes changes nothing.
	 */
	private Long requestSpan, responseSpan, tailSpan;

	public TransactionTimeAdjuster(Long requestSpan, Long responseSpan, Long tailSpan) {
		this.requestSpan = requestSpan;
		this.responseSpan = responseSpan;
		this.tailSpan = tailSpan;
	}

	public TransactionTimeAdjuster() {
	}

	private static String generatorKey = 
	"Generator"; 
	
	private static String formatVersion = "1.0";
	
	private static String versionHeaderKey = "HTTP-Trace-Version";
	
	private static String responseBodyLabel = 
	"\u54cd\u5e94\u4f53"; 
	
	private static String requestBodyLabel = 
	"\u8bf7\u6c42\u4f53"; 
	
	private static String responseHeadersLabel = 
	"\u54cd\u5e94\u5934"; 
	
	private static String requestHeadersLabel =
	"\u8bf7\u6c42\u5934"; 
	
	private static String decodedResponseBodyLabel =
	"\u54cd\u5e94\u4f53\u5df2\u89e3\u7801"; 
	
	private static String decodedRequestBodyLabel = 
	"\u8bf7\u6c42\u4f53\u5df2\u89e3\u7801"; 
	
	private static String exceptionLabel = 
	"\u5f02\u5e38"; 
	
	private static String responseBodySizeLabel = 
	"\u54cd\u5e94\u4f53\u5927\u5c0f"; 
	
	private static String requestBodySizeLabel = 
	"\u8bf7\u6c42\u4f53\u5927\u5c0f";
	
	private static String responseHeaderSizeLabel = 
	"\u54cd\u5e94\u5934\u5927\u5c0f"; 
	
	private static String requestHeaderSizeLabel = 
	"\u8bf7\u6c42\u5934\u5927\u5c0f"; 
	
	private static String endTimeLabel =
	"\u7ed3\u675f\u65f6\u95f4"; 
	
	private static String dnsDurationLabel =
	"DNS\u6301\u7eed\u65f6\u95f4"; 
	
	private static String connectDurationLabel = 
	"\u8fde\u63a5\u6301\u7eed\u65f6\u95f4"; 
	
	private static String requestStartTimeLabel =
	"\u8bf7\u6c42\u5f00\u59cb\u65f6\u95f4"; 
	
	private static String requestTimeLabel = 
	"\u8bf7\u6c42\u65f6\u95f4"; 
	
	private static String responseTimeLabel =
	"\u54cd\u5e94\u65f6\u95f4"; 
	
	private static String startTimeLabel = 
	"\u5f00\u59cb\u65f6\u95f4"; 
	
	private static String clientAddressLabel =
	"\u5ba2\u6237\u7aef\u5730\u5740"; 
	
	private static String remoteAddressLabel = 
	"\u8fdc\u7a0b\u5730\u5740"; 
	
	private static String fileLabel = 
	"\u6587\u4ef6"; 
	
	private static String portLabel = 
	"\u7aef\u53e3"; 
	
	private static String hostHeaderLabel = 
	"Host"; 
	
	private static String protocolLabel = 
	"\u534f\u8bae"; 
	
	private static String protocolVersionLabel = 
	"\u534f\u8bae\u7248\u672c"; 
	
	private static String methodLabel = 
	"\u65b9\u6cd5"; 
	
	/**
	 * Example with spans 100/50/20, begin 1000 and end 2000. The forward pass gives complete 1100
	 * and response-begin 1150. The backward pass then gives response-begin 1980, complete 1930 and
	 * begin 1830.
	 */
	public final void applyTimes (Transaction transaction) {
		
		if (requestSpan != null && transaction.getRequestBeginTime() != null)
			transaction.setRequestCompleteTime(new Date(transaction.getRequestBeginTime().getTime() + requestSpan));
		// Reads the request-complete time that the step above may have just set, so these two
		// steps must stay in this order.
		if (responseSpan != null && transaction.getRequestCompleteTime() != null)
			transaction.setResponseBeginTime(new Date(transaction.getRequestCompleteTime().getTime() + responseSpan));
		
		if (tailSpan != null && transaction.getEndTime() != null) {
			transaction.setResponseBeginTime(new Date(transaction.getEndTime().getTime() - tailSpan));
			// The backward chain stops at the first null span. With responseSpan null, only
			// response-begin is moved, and request times keep their forward-pass values.
			if (responseSpan != null) {
				transaction.setRequestCompleteTime(new Date(transaction.getResponseBeginTime().getTime() - responseSpan));
				if (requestSpan != null)
					transaction.setRequestBeginTime(new Date(transaction.getRequestCompleteTime().getTime() - requestSpan));
			}
		}
		
	}
	
}
