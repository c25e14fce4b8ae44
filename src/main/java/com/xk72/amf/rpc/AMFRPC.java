/*
 * Turns decoded AMF request and response messages into a list of method calls for display, and
 * supplies a set of named session and transaction actions plus a view menu for a frame.
 * decodeMessage and decodeResponse decode raw bodies, wrapping a bare AMF value in a one-body
 * message when full decoding fails. buildMethodList then pairs each request body with the response
 * bodies whose targets start with its response index. Bodies without a usable target are
 * relabelled from a Flex remoting or command message, and acknowledge wrappers are stripped from
 * their responses. The action half keeps fixed NamedAction objects that are looked up by name and
 * cleared together by resetAll.
 */
package com.xk72.amf.rpc;

import com.elnera.AMFArray;
import com.elnera.AMFMixedArray;
import com.elnera.AMFTypedObject;
import com.elnera.AMFBody;
import com.elnera.NotAMFException;
import com.elnera.AMFMessage;
import com.elnera.AMFDecoder;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.lib.NamedAction;
import com.xk72.charles.gui.lib.SwitchingMenu;
import com.xk72.charles.gui.lib.MenuActionSource;
import com.xk72.charles.gui.lib.SavableJPanel;
import com.xk72.charles.gui.menus.ViewMenu;
import com.xk72.charles.gui.transaction.viewers.lib.NamedValue;
import com.xk72.charles.lib.EncodingRatioCalculator;
import com.xk72.charles.lib.EncodingFactory;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.ProxyEventStatus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AMFRPC implements MenuActionSource {
    /**
     * Keys matched by getAction and getMenu; the save, save-as and close keys are written inline
     * in getAction instead.
     */
    private static String clearActionName = "clear";
    private static String exportActionName = "导出";
    private static String findActionName = "find";
    private static String composeActionName = "compose";
    private static String composeNewActionName = "composeNew";
    private static String findNextActionName = "findNext";
    private static String findPreviousActionName = "findPrevious";
    private static String repeatTransactionActionName = "repeatTransactionAction";
    private static String advancedRepeatTransactionActionName = "advancedRepeatTransactionAction";
    private static String validateTransactionActionName = "validateTransactionAction";
    private static String publishTransactionActionName = "publishTransactionAction";
    private static String viewActionName = "view";

    /**
     * Actions created by the frame constructor and handed out by getAction; resetAll clears their
     * delegates.
     */
    public NamedAction clearSession;
    public NamedAction saveSession;
    public NamedAction saveSessionAs;
    public NamedAction exportSession;
    public NamedAction closeSession;
    public NamedAction find;
    public NamedAction findNext;
    public NamedAction findPrevious;
    public NamedAction compose;
    public NamedAction composeNew;
    public NamedAction repeatTransaction;
    public NamedAction advancedRepeatTransaction;
    public NamedAction validateTransaction;
    public NamedAction publishTransaction;

    /**
     * Returned by getMenu for the view key and reset by resetAll.
     */
    public ViewMenu viewMenu;

    /**
     * Frame whose selected child decides isActiveFrame; only the frame constructor sets it.
     */
    private CharlesFrame frame;

    /**
     * Creates no actions, menu or frame; only the frame constructor fills those fields.
     */
    public AMFRPC() {
    }

    /**
     * Builds one AMFMethodCall per request body in messageIn, in body order. messageOut may be
     * null; each call then gets a status text as its response target instead of a response,
     * reporting bytes received against Content-Length.
     */
    public static AMFMethodList buildMethodList(Transaction transaction, AMFMessage messageIn, AMFMessage messageOut) {
        AMFMethodList methodList = new AMFMethodList();

        for (AMFBody bodyIn : messageIn.getBodies()) {
            AMFMethodCall methodCall = new AMFMethodCall();

            methodCall.setTarget(bodyIn.getTarget());
            methodCall.setData(bodyIn.getData());

            if (messageOut != null) {
                // The request body's response index, e.g. "/1", links it to response bodies
                // targeted "/1/onResult" and the like.
                String responseIndex = bodyIn.getResponse();

                if (responseIndex != null) {
                    List<AMFBody> responses = findChildResponses(messageOut, responseIndex);
                    // Exactly one match gives a plain response target and data. Zero or several
                    // matches fall through to a mixed array, which is empty when nothing matched.
                    if (responses.size() == 1) {
                        AMFBody bodyOut = responses.get(0);
                        methodCall.setResponseTarget(bodyOut.getTarget());
                        methodCall.setResponse(bodyOut.getData());
                    } else {
                        // several responses are collected under their targets
                        AMFMixedArray responseArray = new AMFMixedArray();
                        for (int i = 0; i < responses.size(); i++) {
                            AMFBody bodyOut = responses.get(i);
                            // Each entry is keyed by its response target and labelled with its
                            // position among the matches. For example, "/1/onResult" and
                            // "/1/onStatus" become entries numbered 0 and 1.
                            responseArray.put(bodyOut.getTarget(), new NamedValue("结果 " + i, bodyOut.getData()));
                        }
                        methodCall.setResponse(responseArray);
                    }
                }
            } else {
                // Stays 0 when the transaction has no response header yet.
                long contentLength = 0;

                if (transaction.getResponseHeader() != null) {
                    contentLength = transaction.getResponseHeader().getLongField("Content-Length");
                }

                long downloadedSize = transaction.getResponseSize();

                // A transaction still receiving a body is reported as in progress. Any other
                // status means the recorded body ended short, so the text points at the recording
                // limit.
                if (transaction.getStatus() == ProxyEventStatus.RECEIVING_REQUEST_BODY ||
                        transaction.getStatus() == ProxyEventStatus.RECEIVING_RESPONSE_BODY) {
                    EncodingRatioCalculator encoding = new EncodingFactory();
                    methodCall.setResponseTarget("正在等待响应… 已下载 " + encoding.formatSize(downloadedSize) + " of " + encoding.formatSize(contentLength) + ".");
                } else {
                    EncodingRatioCalculator encoding = new EncodingFactory();
                    methodCall.setResponseTarget("AMF数据不完整 (" + encoding.formatSize(downloadedSize) + " of " + encoding.formatSize(contentLength) + "). 请检查记录设置中的录制限制.");
                }
            }

            // Only calls with no target, or the literal string "null", are relabelled from their
            // Flex message and have their response unwrapped. Calls with a real target keep both
            // untouched.
            if (methodCall.getTarget() == null || methodCall.getTarget().equals("null")) {
                AMFMethodCall tempMethodCall = methodCall;
                setTargetFromMessage(tempMethodCall);
                unwrapBody(tempMethodCall);
            }

            methodList.add(methodCall);
        }
        return methodList;
    }

    /**
     * Decodes a request body. A bare AMF value becomes one body with an empty target and response
     * index "/1", matching decodeResponse's default target "/1/onResult".
     */
    public static AMFMessage decodeMessage(byte[] body,
                                           AMFDecoder decoder) throws IOException {
        return decodeOrWrap(body, "", "/1", decoder);
    }

    /**
     * Decodes a response body and names any wrapped bare value after the first request body's
     * response index, so buildMethodList can match it. For example, index "/3" gives target
     * "/3/onResult".
     */
    public static AMFMessage decodeResponse(byte[] body,
                                            AMFMessage messageIn, AMFDecoder decoder) throws IOException {
        String target = "/1/onResult";
        if (!messageIn.getBodies().isEmpty()) {
            target = messageIn.getBodies().get(0).getResponse() + "/onResult";
        }
        return decodeOrWrap(body, target, "", decoder);
    }

    private static AMFMessage decodeOrWrap(byte[] body,
                                           String target, String response,
                                           AMFDecoder decoder) throws IOException {
        // data that is not a full AMF message is wrapped in a single body
        try {
            // Full decode is tried first. On NotAMFException a raw value decode is tried, and if
            // that also fails the first exception is rethrown so callers see the original failure.
            // Other IOExceptions propagate from either attempt.
            return decoder.decode(body);
        } catch (NotAMFException nae) {
            try {
                Object rawData = decoder.decodeRaw(body);
                AMFMessage amfMessage = new AMFMessage();
                amfMessage.addBody(new AMFBody(target, response, rawData));
                return amfMessage;
            } catch (NotAMFException nae2) {
                throw nae;
            }
        }
    }

    /**
     * Acts only when the call data is an AMFArray holding exactly one AMFTypedObject; anything
     * else leaves target and data as they were.
     */
    private static void setTargetFromMessage(AMFMethodCall methodCall) {
        if (methodCall.getData() instanceof AMFArray) {
            AMFArray array = (AMFArray) methodCall.getData();
            if (array.size() == 1 && array.get(0) instanceof AMFTypedObject) {
                AMFTypedObject typedObject = (AMFTypedObject) array.get(0);
                String source = typedObject.get("source") != null ? typedObject.get("source").toString() : null;
                String operation = typedObject.get("operation") != null ? typedObject.get("operation").toString() : null;
                String destination = typedObject.get("destination") != null ? typedObject.get("destination").toString() : null;

                // blank strings should be treated as null
                if (source != null && source.length() == 0) source = null;
                if (operation != null && operation.length() == 0) operation = null;
                if (destination != null && destination.length() == 0) destination = null;


                // For a RemotingMessage the target is source.operation, else
                // destination.operation, else operation alone, else a fixed label. For example, an
                // empty source, destination "svc" and operation "getUser" give "svc.getUser". The
                // data then becomes the message's body field, so the arguments show instead of the
                // envelope.
                if (typedObject.getClassDefinition().getName().equals("flex.messaging.messages.RemotingMessage")) {
                    if (source != null && operation != null) {
                        methodCall.setTarget(source + "." + operation);
                    } else if (destination != null && operation != null) {
                        methodCall.setTarget(destination + "." + operation);
                    } else if (operation != null) {
                        methodCall.setTarget(operation);
                    } else {
                        methodCall.setTarget("远程处理消息");
                    }
                    methodCall.setData(typedObject.get("body"));
                } else if (typedObject.getClassDefinition().getName().equals("flex.messaging.messages.CommandMessage")) {
                    if (source != null && operation != null) {
                        methodCall.setTarget(source + "." + operation);
                    } else if (destination != null && operation != null) {
                        methodCall.setTarget(destination + "." + operation);
                    } else if (operation != null) {
                        methodCall.setTarget(operation);
                    } else {
                        methodCall.setTarget("命令消息");
                    }
                    methodCall.setData(typedObject.get("body"));
                }
            }
        }
    }

    private static void unwrapBody(AMFMethodCall methodCall) {
        // Replaces the call's response with its unwrapped form, starting at top level with the
        // flag cleared.
        methodCall.setResponse(unwrapValue(methodCall.getResponse(), false));
    }

    /**
     * The flag stops recursion into mixed arrays below the top level. The top-level mixed array
     * built by buildMethodList is walked, and each entry is unwrapped with the flag set, so a
     * mixed array nested inside an entry is returned as is. NamedValue passes the flag through, so
     * the AcknowledgeMessage inside each numbered result is replaced by its body. Mixed arrays and
     * named values are changed in place and returned.
     */
    private static Object unwrapValue(Object dataValue, boolean keepParentUnwrapFlag) {
        if (dataValue instanceof AMFTypedObject) {
            return unwrapAcknowledge((AMFTypedObject) dataValue);
        } else if (!keepParentUnwrapFlag && dataValue instanceof AMFMixedArray) {
            AMFMixedArray mixedArray = (AMFMixedArray) dataValue;
            for (String key : mixedArray.getKeysInOrder()) {
                Object keyedValue = mixedArray.get(key);
                mixedArray.put(key, unwrapValue(keyedValue, true));
            }
            return dataValue;
        } else if (dataValue instanceof NamedValue) {
            NamedValue namedValue = (NamedValue) dataValue;
            namedValue.setValue(unwrapValue(namedValue.getValue(), keepParentUnwrapFlag));
            return dataValue;
        } else {
            return dataValue;
        }
    }

    /**
     * Only AcknowledgeMessage objects are replaced by their body field; other typed objects come
     * back unchanged.
     */
    private static Object unwrapAcknowledge(AMFTypedObject typedObject) {
        if (typedObject.getClassDefinition().getName().equals("flex.messaging.messages.AcknowledgeMessage")) {
            return typedObject.get("body");
        } else {
            return typedObject;
        }
    }

    /**
     * Collects, in message order, the bodies whose target starts with the index plus a slash. The
     * slash keeps "/1" from matching "/10/onResult". Bodies with null targets are skipped, and no
     * match gives an empty list.
     */
    private static List<AMFBody> findChildResponses(AMFMessage messageIn, String responseIndex) {
        String fullIndex = responseIndex + "/";

        List<AMFBody> childBodies = new ArrayList<>();
        List<AMFBody> bodiesIn = messageIn.getBodies();

        for (int i = 0; i < bodiesIn.size(); i++) {
            AMFBody bodyIn = bodiesIn.get(i);
            if (bodyIn.getTarget() != null && bodyIn.getTarget().startsWith(fullIndex)) {
                childBodies.add(bodyIn);
            }
        }

        return childBodies;
    }

    /**
     * Creates every action with its display label and description, creates the view menu, and
     * keeps the frame for isActiveFrame.
     */
    public AMFRPC(CharlesFrame frame) {
        clearSession = new NamedAction("清除会话", "清除当前会话");
        saveSession = new NamedAction("保存会话", "保存当前会话");
        saveSessionAs = new NamedAction("会话保存为…", "将当前会话保存在新文件中");
        exportSession = new NamedAction("导出会话…", "导出当前会话");
        closeSession = new NamedAction("关闭会话", "关闭当前会话");
        find = new NamedAction("查找…", "在当前会话中查找文本");
        findNext = new NamedAction("查找下一个", "转到下一个搜索结果");
        findPrevious = new NamedAction("查找上一个", "转到上一个搜索结果");
        compose = new NamedAction("撰写…", "基于所选内容撰写新请求");
        composeNew = new NamedAction("撰写新请求…", "撰写新请求");
        repeatTransaction = new NamedAction("重复", "重复所选请求");
        advancedRepeatTransaction = new NamedAction("高级重复…", "使用选项重复所选请求");
        validateTransaction = new NamedAction("验证", "验证所选响应");
        publishTransaction = new NamedAction("发布 Gist", "将选定请求和响应发布为 Gist");
        viewMenu = new ViewMenu("查看");

        this.frame = frame;
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Actions
    // ---------------------------------------------------------------------------------------------------------------

    @Override
    public NamedAction getAction(String actionName) {
        // Unknown or null names return null. Each test calls equals on the constant, so a null
        // name does not throw.
        if ("save".equals(actionName)) return saveSession;
        if ("saveas".equals(actionName)) return saveSessionAs;
        if ("close".equals(actionName)) return closeSession;
        if (AMFRPC.clearActionName.equals(actionName)) return clearSession;
        if (AMFRPC.exportActionName.equals(actionName)) return exportSession;
        if (AMFRPC.findActionName.equals(actionName)) return find;
        if (AMFRPC.findNextActionName.equals(actionName)) return findNext;
        if (AMFRPC.findPreviousActionName.equals(actionName)) return findPrevious;
        if (AMFRPC.composeActionName.equals(actionName)) return compose;
        if (AMFRPC.composeNewActionName.equals(actionName)) return composeNew;
        if (AMFRPC.repeatTransactionActionName.equals(actionName)) return repeatTransaction;
        if (AMFRPC.advancedRepeatTransactionActionName.equals(actionName)) return advancedRepeatTransaction;
        if (AMFRPC.validateTransactionActionName.equals(actionName)) return validateTransaction;
        if (AMFRPC.publishTransactionActionName.equals(actionName)) return publishTransaction;
        return null;
    }

    // ---------------------------------------------------------------------------------------------------------------
    // Menus
    // ---------------------------------------------------------------------------------------------------------------

    @Override
    public SwitchingMenu getMenu(String menuName) {
        // Only the view key yields a menu; every other name, null included, returns null.
        if (AMFRPC.viewActionName.equals(menuName)) return viewMenu;
        return null;
    }

    @Override
    public boolean isActiveFrame(SavableJPanel window) {
        // Identity comparison: the window counts as active only if it is the same object the frame
        // reports as selected.
        if (window == frame.getSelectedFrame()) {
            return true;
        }
        return false;
    }

    @Override
    public void resetAll() {
        // Clears the delegate of all fourteen actions, then resets the view menu.
        saveSession.setDelegate(null);
        saveSessionAs.setDelegate(null);
        closeSession.setDelegate(null);
        exportSession.setDelegate(null);
        clearSession.setDelegate(null);
        find.setDelegate(null);
        findNext.setDelegate(null);
        findPrevious.setDelegate(null);
        compose.setDelegate(null);
        composeNew.setDelegate(null);
        repeatTransaction.setDelegate(null);
        advancedRepeatTransaction.setDelegate(null);
        validateTransaction.setDelegate(null);
        publishTransaction.setDelegate(null);

        viewMenu.reset();
    }

}
