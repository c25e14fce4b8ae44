/*
 * Shows one captured HTTP transaction as a two-column name/value tree table. The constructor
 * builds a fixed tree of labelled rows once, and each update call writes new values into those
 * rows from the first selected Transaction. Rows that only apply to some transactions are detached
 * and put back instead of blanked: the TLS session-ID pair, the proxy-side TLS rows, the alert,
 * failure and notes rows, and two of the extension groups. The helpers that do this report each
 * insert, removal or structure change to the shared tree model. Certificates, TLS extensions and
 * connection attributes are rebuilt as child lists on every update, and absent values show as a
 * dash.
 */
package com.xk72.charles.gui.transaction.general;

import com.xk72.charles.gui.lib.treetable.DefaultTreeTableNode;
import com.xk72.charles.gui.lib.treetable.TreeTableCell;
import com.xk72.charles.gui.lib.treetable.DefaultTreeTableModel;
import com.xk72.charles.gui.transaction.viewers.TransactionTimings;
import com.xk72.charles.lib.ErrorMessages;
import com.xk72.charles.lib.HeaderFormatter;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.http.HttpFields;
import com.xk72.proxy.http.RemoteServerClosedConnectionException;
import com.xk72.proxy.ssl.SSLExtension;
import com.xk72.proxy.ssl.TlsAlert;
import com.xk72.proxy.ssl.TlsAlertDescription;

import java.net.InetAddress;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Map;

import javax.swing.tree.MutableTreeNode;

/**
 * Every row is kept in a field so update can reach it directly, and so a detached optional row
 * keeps its identity and can later be re-inserted at the same place next to a sibling that is
 * still attached.
 */
public final class TransactionDetailsViewer
        extends SummaryBase {
    /**
     * Placeholder text for a missing value; the WebSocket rows use this constant, while the rest
     * of update writes the same dash literally.
     */
    private static final String DASH = "-";
    /**
     * Hidden root of the model. Its direct children are the top-level rows, and setNodeValue is
     * given it as the parent when the failure and notes rows are shown or hidden.
     */
    private DefaultTreeTableNode root = new DefaultTreeTableNode();
    /**
     * The model exposed by getTreeTableModel. The tree is changed in place, so each change to the
     * nodes must also be announced through this model for the view to stay in step.
     */
    private final DefaultTreeTableModel treeModel = new DefaultTreeTableModel(root);
    private DefaultTreeTableNode urlNode;
    private DefaultTreeTableNode notesNode;
    private DefaultTreeTableNode statusNode;
    /**
     * Optional top-level row: attached after statusNode only while the transaction carries an
     * exception, and detached otherwise.
     */
    private DefaultTreeTableNode failureNode;
    private DefaultTreeTableNode responseCodeNode;
    private DefaultTreeTableNode protocolNode;
    private DefaultTreeTableNode tlsNode;
    private DefaultTreeTableNode sessionResumeNode;
    private DefaultTreeTableNode clientRequestedNode;
    private DefaultTreeTableNode serverSessionIdNode;
    private DefaultTreeTableNode clientSessionIdNode;
    /**
     * Optional row under sessionResumeNode, shown only when the client-side session ID or the
     * proxy-proposed session ID exists; it is always re-inserted after clientSessionIdNode.
     */
    private DefaultTreeTableNode charlesRequestNode;
    private DefaultTreeTableNode tlsProtocolNode;
    private DefaultTreeTableNode serverSelectionNode;
    private DefaultTreeTableNode clientSupportNode;
    /**
     * Optional row under tlsProtocolNode, present only when the client-side leg reports its own
     * negotiated protocol.
     */
    private DefaultTreeTableNode charlesToClientNode;
    private DefaultTreeTableNode cipherSuiteNode;
    private DefaultTreeTableNode clientCipherNode;
    private DefaultTreeTableNode serverCipherNode;
    private DefaultTreeTableNode charlesToClientCipherNode;
    private DefaultTreeTableNode alpnNode;
    private DefaultTreeTableNode clientAlpnNode;
    private DefaultTreeTableNode charlesAlpnNode;
    private DefaultTreeTableNode serverAlpnNode;
    private DefaultTreeTableNode clientCertificatesNode;
    private DefaultTreeTableNode serverCertificatesNode;
    private DefaultTreeTableNode extensionsNode;
    private DefaultTreeTableNode clientExtensionNode;
    /**
     * Extension groups for the proxy's own two legs are optional and are removed when empty; the
     * client and server groups always stay and show a dash instead.
     */
    private DefaultTreeTableNode charlesToClientExtensionNode;
    private DefaultTreeTableNode charlesToServerExtensionNode;
    private DefaultTreeTableNode serverExtensionNode;
    /**
     * Optional TLS row; it is anchored after tlsProtocolNode and exists only when alertDescription
     * returns text.
     */
    private DefaultTreeTableNode alertCodeNode;
    private DefaultTreeTableNode methodNode;
    private DefaultTreeTableNode contentTypeNode;
    private DefaultTreeTableNode clientAddressNode;
    private DefaultTreeTableNode remoteAddressNode;
    private DefaultTreeTableNode requestStartTimeNode;
    private DefaultTreeTableNode requestEndTimeNode;
    private DefaultTreeTableNode responseStartTimeNode;
    private DefaultTreeTableNode responseEndTimeNode;
    private DefaultTreeTableNode requestSizeNode;
    private DefaultTreeTableNode responseSizeNode;
    private DefaultTreeTableNode requestHeaderSizeNode;
    private DefaultTreeTableNode responseHeaderSizeNode;
    private DefaultTreeTableNode requestTlsSizeNode;
    private DefaultTreeTableNode responseTlsSizeNode;
    private DefaultTreeTableNode querySizeNode;
    private DefaultTreeTableNode cookiesSizeNode;
    private DefaultTreeTableNode requestBodySizeNode;
    private DefaultTreeTableNode setCookieSizeNode;
    private DefaultTreeTableNode responseBodySizeNode;
    private DefaultTreeTableNode totalSizeNode;
    private DefaultTreeTableNode durationNode;
    private DefaultTreeTableNode latencyNode;
    private DefaultTreeTableNode dnsNode;
    private DefaultTreeTableNode connectNode;
    private DefaultTreeTableNode tlsHandshakeNode;
    private DefaultTreeTableNode requestTimeNode;
    private DefaultTreeTableNode responseTimeNode;
    private DefaultTreeTableNode speedNode;
    private DefaultTreeTableNode requestSpeedNode;
    private DefaultTreeTableNode responseSpeedNode;
    private DefaultTreeTableNode requestCompressionNode;
    private DefaultTreeTableNode responseCompressionNode;
    private DefaultTreeTableNode uncompressedRequestNode;
    private DefaultTreeTableNode uncompressedResponseNode;
    private DefaultTreeTableNode keepAliveNode;
    /**
     * Children of this row are rebuilt from the transaction's connection attributes at the end of
     * every update.
     */
    private DefaultTreeTableNode connectionNode;
    private DefaultTreeTableNode tagsNode;
    /**
     * This row sums the message counts, and its children hold the handshake headers and
     * per-direction counters; all of them are dashes for non-WebSocket transactions.
     */
    private DefaultTreeTableNode webSocketNode;
    private DefaultTreeTableNode originNode;
    private DefaultTreeTableNode webSocketVersionNode;
    private DefaultTreeTableNode webSocketProtocolNode;
    private DefaultTreeTableNode webSocketExtensionsNode;
    private DefaultTreeTableNode messagesSentNode;
    private DefaultTreeTableNode messagesReceivedNode;
    private DefaultTreeTableNode controlFramesSentNode;
    private DefaultTreeTableNode controlFramesReceivedNode;

    /**
     * Builds the full skeleton with every optional row attached. The order of the add calls is the
     * display order, and it also sets the sibling anchors that insertNodeAfter and setNodeValue
     * later rely on when a detached row comes back.
     */
    public TransactionDetailsViewer() {
        // Column 0 holds each node's label and column 1 its value; the value column is declared
        // with String as its class.
        treeModel.addColumn("名称");
        treeModel.addColumn("值", String.class);
        // The top-level rows come in this order: URL, status, failure, notes, response code,
        // protocol, TLS. Re-insertion keeps that order by placing failure after status and notes
        // after failure, or after status while failure is hidden.
        this.root.add(this.urlNode = new DefaultTreeTableNode("URL"));
        this.root.add(this.statusNode = new DefaultTreeTableNode("状态"));
        this.root.add(this.failureNode = new DefaultTreeTableNode("失败"));
        this.root.add(this.notesNode = new DefaultTreeTableNode("注释"));
        this.root.add(this.responseCodeNode = new DefaultTreeTableNode("响应代码"));
        this.root.add(this.protocolNode = new DefaultTreeTableNode("协议"));
        this.root.add(this.tlsNode = new DefaultTreeTableNode("TLS"));
        // Each TLS group has three children: client offer, proxy to client, server selection. Only
        // the middle one is optional, so it is re-inserted after the first child or before the
        // last one.
        this.tlsNode.add(this.tlsProtocolNode = new DefaultTreeTableNode("协议"));
        this.tlsProtocolNode.add(this.clientSupportNode = new DefaultTreeTableNode("客户端支持"));
        this.tlsProtocolNode.add(this.charlesToClientNode = new DefaultTreeTableNode("Charles 到客户端"));
        this.tlsProtocolNode.add(this.serverSelectionNode = new DefaultTreeTableNode("服务器选择"));
        this.tlsNode.add(this.alertCodeNode = new DefaultTreeTableNode("警告代码"));
        // Session resumption has four children. The two middle rows are dropped when the proxy has
        // no separate client-leg or proposed session ID, and the outer two are then relabelled.
        this.tlsNode.add(this.sessionResumeNode = new DefaultTreeTableNode("会话恢复"));
        this.sessionResumeNode.add(this.clientRequestedNode = new DefaultTreeTableNode("客户端已请求"));
        this.sessionResumeNode.add(this.clientSessionIdNode = new DefaultTreeTableNode("客户端会话ID"));
        this.sessionResumeNode.add(this.charlesRequestNode = new DefaultTreeTableNode("Charles 请求"));
        this.sessionResumeNode.add(this.serverSessionIdNode = new DefaultTreeTableNode("服务器会话ID"));
        this.tlsNode.add(this.cipherSuiteNode = new DefaultTreeTableNode("加密套件"));
        this.cipherSuiteNode.add(this.clientCipherNode = new DefaultTreeTableNode("客户端支持"));
        this.cipherSuiteNode.add(this.charlesToClientCipherNode = new DefaultTreeTableNode("Charles 到客户端"));
        this.cipherSuiteNode.add(this.serverCipherNode = new DefaultTreeTableNode("服务器选择"));
        this.tlsNode.add(this.alpnNode = new DefaultTreeTableNode("ALPN"));
        this.alpnNode.add(this.clientAlpnNode = new DefaultTreeTableNode("客户端支持"));
        this.alpnNode.add(this.charlesAlpnNode = new DefaultTreeTableNode("Charles 支持"));
        this.alpnNode.add(this.serverAlpnNode = new DefaultTreeTableNode("服务器选择"));
        this.tlsNode.add(this.clientCertificatesNode = new DefaultTreeTableNode("客户端证书"));
        this.tlsNode.add(this.serverCertificatesNode = new DefaultTreeTableNode("服务器证书"));
        // The server group is added last and must stay last, because updateExtensions inserts
        // returning groups at index childCount - 1, which is just before it.
        this.tlsNode.add(this.extensionsNode = new DefaultTreeTableNode("扩展"));
        this.extensionsNode.add(this.clientExtensionNode = new DefaultTreeTableNode("客户端"));
        this.extensionsNode.add(this.charlesToClientExtensionNode = new DefaultTreeTableNode("Charles 到客户端"));
        this.extensionsNode.add(this.charlesToServerExtensionNode = new DefaultTreeTableNode("Charles 到服务器"));
        this.extensionsNode.add(this.serverExtensionNode = new DefaultTreeTableNode("Server"));
        this.root.add(this.methodNode = new DefaultTreeTableNode("方法"));
        this.root.add(this.keepAliveNode = new DefaultTreeTableNode("保持活动"));
        this.root.add(this.contentTypeNode = new DefaultTreeTableNode("Content-Type"));
        this.root.add(this.clientAddressNode = new DefaultTreeTableNode("客户地址"));
        this.root.add(this.remoteAddressNode = new DefaultTreeTableNode("远程地址"));
        this.root.add(this.tagsNode = new DefaultTreeTableNode("标记"));
        this.root.add(this.connectionNode = new DefaultTreeTableNode("Connection"));
        // The WebSocket subtree is completed before it is attached to root. The time and size
        // group nodes below stay local variables because update never reads or writes their own
        // values.
        this.webSocketNode = new DefaultTreeTableNode("WebSockets");
        this.webSocketNode.add(this.originNode = new DefaultTreeTableNode("起源"));
        this.webSocketNode.add(this.webSocketVersionNode = new DefaultTreeTableNode("版本"));
        this.webSocketNode.add(this.webSocketProtocolNode = new DefaultTreeTableNode("协议"));
        this.webSocketNode.add(this.webSocketExtensionsNode = new DefaultTreeTableNode("扩展"));
        this.webSocketNode.add(this.messagesSentNode = new DefaultTreeTableNode("已发送消息"));
        this.webSocketNode.add(this.messagesReceivedNode = new DefaultTreeTableNode("已收到消息"));
        this.webSocketNode.add(this.controlFramesSentNode = new DefaultTreeTableNode("控制帧已发送"));
        this.webSocketNode.add(this.controlFramesReceivedNode = new DefaultTreeTableNode("控制帧已接收"));
        this.root.add(this.webSocketNode);
        final DefaultTreeTableNode timeNode = new DefaultTreeTableNode("时间");
        timeNode.add(this.requestStartTimeNode = new DefaultTreeTableNode("请求开始时间"));
        timeNode.add(this.requestEndTimeNode = new DefaultTreeTableNode("请求结束时间"));
        timeNode.add(this.responseStartTimeNode = new DefaultTreeTableNode("响应开始时间"));
        timeNode.add(this.responseEndTimeNode = new DefaultTreeTableNode("响应结束时间"));
        timeNode.add(this.durationNode = new DefaultTreeTableNode("持续时间"));
        timeNode.add(this.dnsNode = new DefaultTreeTableNode("DNS"));
        timeNode.add(this.connectNode = new DefaultTreeTableNode("连接"));
        timeNode.add(this.tlsHandshakeNode = new DefaultTreeTableNode("TLS 握手"));
        timeNode.add(this.requestTimeNode = new DefaultTreeTableNode("请求"));
        timeNode.add(this.responseTimeNode = new DefaultTreeTableNode("响应"));
        timeNode.add(this.latencyNode = new DefaultTreeTableNode("延迟"));
        timeNode.add(this.speedNode = new DefaultTreeTableNode("速度"));
        timeNode.add(this.requestSpeedNode = new DefaultTreeTableNode("请求速度"));
        timeNode.add(this.responseSpeedNode = new DefaultTreeTableNode("响应速度"));
        this.root.add(timeNode);
        // Request and response each have a total row with detail children; the total row holds the
        // combined figure while its children break it down into handshake, headers, cookies and
        // body.
        final DefaultTreeTableNode sizeNode = new DefaultTreeTableNode("大小");
        sizeNode.add(this.requestSizeNode = new DefaultTreeTableNode("请求"));
        this.requestSizeNode.add(this.requestTlsSizeNode = new DefaultTreeTableNode("TLS 握手"));
        this.requestSizeNode.add(this.requestHeaderSizeNode = new DefaultTreeTableNode("标头"));
        this.requestSizeNode.add(this.querySizeNode = new DefaultTreeTableNode("查询字符串"));
        this.requestSizeNode.add(this.cookiesSizeNode = new DefaultTreeTableNode("Cookies"));
        this.requestSizeNode.add(this.requestBodySizeNode = new DefaultTreeTableNode("Body"));
        this.requestSizeNode.add(this.uncompressedRequestNode = new DefaultTreeTableNode("未压缩正文"));
        this.requestSizeNode.add(this.requestCompressionNode = new DefaultTreeTableNode("压缩"));
        sizeNode.add(this.responseSizeNode = new DefaultTreeTableNode("响应"));
        this.responseSizeNode.add(this.responseTlsSizeNode = new DefaultTreeTableNode("TLS 握手"));
        this.responseSizeNode.add(this.responseHeaderSizeNode = new DefaultTreeTableNode("标头"));
        this.responseSizeNode.add(this.setCookieSizeNode = new DefaultTreeTableNode("Cookies"));
        this.responseSizeNode.add(this.responseBodySizeNode = new DefaultTreeTableNode("Body"));
        this.responseSizeNode.add(this.uncompressedResponseNode = new DefaultTreeTableNode("未压缩正文"));
        this.responseSizeNode.add(this.responseCompressionNode = new DefaultTreeTableNode("压缩"));
        sizeNode.add(this.totalSizeNode = new DefaultTreeTableNode("合计"));
        this.root.add(sizeNode);
    }

    /**
     * Returns the same model instance on every call, and update changes that instance in place. A
     * view built on it therefore sees each later transaction without needing the model again.
     */
    @Override
    public final TreeTableCell getTreeTableModel() {
        return treeModel;
    }

    /**
     * Appends the same skeleton as the constructor and points every field at the new nodes. It
     * does not clear root first, so root must be empty for the resulting layout to match the one
     * the constructor makes.
     */
    private void buildTree() {
        this.root.add(this.urlNode = new DefaultTreeTableNode("URL"));
        this.root.add(this.statusNode = new DefaultTreeTableNode("状态"));
        this.root.add(this.failureNode = new DefaultTreeTableNode("失败"));
        this.root.add(this.notesNode = new DefaultTreeTableNode("注释"));
        this.root.add(this.responseCodeNode = new DefaultTreeTableNode("响应代码"));
        this.root.add(this.protocolNode = new DefaultTreeTableNode("协议"));
        this.root.add(this.tlsNode = new DefaultTreeTableNode("TLS"));
        this.tlsNode.add(this.tlsProtocolNode = new DefaultTreeTableNode("协议"));
        this.tlsProtocolNode.add(this.clientSupportNode = new DefaultTreeTableNode("客户端支持"));
        this.tlsProtocolNode.add(this.charlesToClientNode = new DefaultTreeTableNode("Charles 到客户端"));
        this.tlsProtocolNode.add(this.serverSelectionNode = new DefaultTreeTableNode("服务器选择"));
        this.tlsNode.add(this.alertCodeNode = new DefaultTreeTableNode("警告代码"));
        this.tlsNode.add(this.sessionResumeNode = new DefaultTreeTableNode("会话恢复"));
        this.sessionResumeNode.add(this.clientRequestedNode = new DefaultTreeTableNode("客户端已请求"));
        this.sessionResumeNode.add(this.clientSessionIdNode = new DefaultTreeTableNode("客户端会话ID"));
        this.sessionResumeNode.add(this.charlesRequestNode = new DefaultTreeTableNode("Charles 请求"));
        this.sessionResumeNode.add(this.serverSessionIdNode = new DefaultTreeTableNode("服务器会话ID"));
        this.tlsNode.add(this.cipherSuiteNode = new DefaultTreeTableNode("加密套件"));
        this.cipherSuiteNode.add(this.clientCipherNode = new DefaultTreeTableNode("客户端支持"));
        this.cipherSuiteNode.add(this.charlesToClientCipherNode = new DefaultTreeTableNode("Charles 到客户端"));
        this.cipherSuiteNode.add(this.serverCipherNode = new DefaultTreeTableNode("服务器选择"));
        this.tlsNode.add(this.alpnNode = new DefaultTreeTableNode("ALPN"));
        this.alpnNode.add(this.clientAlpnNode = new DefaultTreeTableNode("客户端支持"));
        this.alpnNode.add(this.charlesAlpnNode = new DefaultTreeTableNode("Charles 支持"));
        this.alpnNode.add(this.serverAlpnNode = new DefaultTreeTableNode("服务器选择"));
        this.tlsNode.add(this.clientCertificatesNode = new DefaultTreeTableNode("客户端证书"));
        this.tlsNode.add(this.serverCertificatesNode = new DefaultTreeTableNode("服务器证书"));
        this.tlsNode.add(this.extensionsNode = new DefaultTreeTableNode("扩展"));
        this.extensionsNode.add(this.clientExtensionNode = new DefaultTreeTableNode("客户端"));
        this.extensionsNode.add(this.charlesToClientExtensionNode = new DefaultTreeTableNode("Charles 到客户端"));
        this.extensionsNode.add(this.charlesToServerExtensionNode = new DefaultTreeTableNode("Charles 到服务器"));
        this.extensionsNode.add(this.serverExtensionNode = new DefaultTreeTableNode("Server"));
        this.root.add(this.methodNode = new DefaultTreeTableNode("方法"));
        this.root.add(this.keepAliveNode = new DefaultTreeTableNode("保持活动"));
        this.root.add(this.contentTypeNode = new DefaultTreeTableNode("Content-Type"));
        this.root.add(this.clientAddressNode = new DefaultTreeTableNode("客户地址"));
        this.root.add(this.remoteAddressNode = new DefaultTreeTableNode("远程地址"));
        this.root.add(this.tagsNode = new DefaultTreeTableNode("标记"));
        this.root.add(this.connectionNode = new DefaultTreeTableNode("Connection"));
        this.webSocketNode = new DefaultTreeTableNode("WebSockets");
        this.webSocketNode.add(this.originNode = new DefaultTreeTableNode("起源"));
        this.webSocketNode.add(this.webSocketVersionNode = new DefaultTreeTableNode("版本"));
        this.webSocketNode.add(this.webSocketProtocolNode = new DefaultTreeTableNode("协议"));
        this.webSocketNode.add(this.webSocketExtensionsNode = new DefaultTreeTableNode("扩展"));
        this.webSocketNode.add(this.messagesSentNode = new DefaultTreeTableNode("已发送消息"));
        this.webSocketNode.add(this.messagesReceivedNode = new DefaultTreeTableNode("已收到消息"));
        this.webSocketNode.add(this.controlFramesSentNode = new DefaultTreeTableNode("控制帧已发送"));
        this.webSocketNode.add(this.controlFramesReceivedNode = new DefaultTreeTableNode("控制帧已接收"));
        this.root.add(this.webSocketNode);
        final DefaultTreeTableNode timeNode = new DefaultTreeTableNode("时间");
        timeNode.add(this.requestStartTimeNode = new DefaultTreeTableNode("请求开始时间"));
        timeNode.add(this.requestEndTimeNode = new DefaultTreeTableNode("请求结束时间"));
        timeNode.add(this.responseStartTimeNode = new DefaultTreeTableNode("响应开始时间"));
        timeNode.add(this.responseEndTimeNode = new DefaultTreeTableNode("响应结束时间"));
        timeNode.add(this.durationNode = new DefaultTreeTableNode("持续时间"));
        timeNode.add(this.dnsNode = new DefaultTreeTableNode("DNS"));
        timeNode.add(this.connectNode = new DefaultTreeTableNode("连接"));
        timeNode.add(this.tlsHandshakeNode = new DefaultTreeTableNode("TLS 握手"));
        timeNode.add(this.requestTimeNode = new DefaultTreeTableNode("请求"));
        timeNode.add(this.responseTimeNode = new DefaultTreeTableNode("响应"));
        timeNode.add(this.latencyNode = new DefaultTreeTableNode("延迟"));
        timeNode.add(this.speedNode = new DefaultTreeTableNode("速度"));
        timeNode.add(this.requestSpeedNode = new DefaultTreeTableNode("请求速度"));
        timeNode.add(this.responseSpeedNode = new DefaultTreeTableNode("响应速度"));
        this.root.add(timeNode);
        final DefaultTreeTableNode sizeNode = new DefaultTreeTableNode("大小");
        sizeNode.add(this.requestSizeNode = new DefaultTreeTableNode("请求"));
        this.requestSizeNode.add(this.requestTlsSizeNode = new DefaultTreeTableNode("TLS 握手"));
        this.requestSizeNode.add(this.requestHeaderSizeNode = new DefaultTreeTableNode("标头"));
        this.requestSizeNode.add(this.querySizeNode = new DefaultTreeTableNode("查询字符串"));
        this.requestSizeNode.add(this.cookiesSizeNode = new DefaultTreeTableNode("Cookies"));
        this.requestSizeNode.add(this.requestBodySizeNode = new DefaultTreeTableNode("Body"));
        this.requestSizeNode.add(this.uncompressedRequestNode = new DefaultTreeTableNode("未压缩正文"));
        this.requestSizeNode.add(this.requestCompressionNode = new DefaultTreeTableNode("压缩"));
        sizeNode.add(this.responseSizeNode = new DefaultTreeTableNode("响应"));
        this.responseSizeNode.add(this.responseTlsSizeNode = new DefaultTreeTableNode("TLS 握手"));
        this.responseSizeNode.add(this.responseHeaderSizeNode = new DefaultTreeTableNode("标头"));
        this.responseSizeNode.add(this.setCookieSizeNode = new DefaultTreeTableNode("Cookies"));
        this.responseSizeNode.add(this.responseBodySizeNode = new DefaultTreeTableNode("Body"));
        this.responseSizeNode.add(this.uncompressedResponseNode = new DefaultTreeTableNode("未压缩正文"));
        this.responseSizeNode.add(this.responseCompressionNode = new DefaultTreeTableNode("压缩"));
        sizeNode.add(this.totalSizeNode = new DefaultTreeTableNode("合计"));
        this.root.add(sizeNode);
    }

    /**
     * Leaves the tree as it is; the rows keep the last transaction's values until the next update
     * writes over them.
     */
    @Override
    public final void reset() {
    }


    /**
     * Fills the tree from one transaction. Top-level and TLS values are written first, then times,
     * sizes, compression, status and failure, WebSocket data, certificates and extensions. After
     * that the model is reloaded and the connection attributes are rebuilt. Optional rows are
     * shown or hidden during the TLS and failure steps, and each such change is announced right
     * away.
     */
    @Override
    public final void update(final ModelNode[] nodes) {
        // Precondition: nodes has at least one element and the first is a Transaction. An empty
        // array throws ArrayIndexOutOfBoundsException, and any other node type throws
        // ClassCastException. Later elements are ignored.
        final Transaction transaction = (Transaction) nodes[0];
        this.urlNode.setValue(transaction.toString());
        this.protocolNode.setValue(transaction.getProtocolVersion());
        // There are three cases: TLS was negotiated (sslProtocol is set), TLS was offered by the
        // client but not completed (only the client-proposed protocol is set), or there is no TLS
        // at all. Each case must reset every TLS row, because the nodes still hold the previous
        // transaction's values.
        if (transaction.getSslProtocol() != null) {
            // Summary shown on the TLS group row, for example protocol TLSv1.3 and cipher
            // TLS_AES_128_GCM_SHA256 give "TLSv1.3 (TLS_AES_128_GCM_SHA256)".
            this.tlsNode.setValue(transaction.getSslProtocol() + " (" + transaction.getCipherSuite() + ")");
            this.sessionResumeNode.setValue(sessionResumptionText(transaction));
            // The values are written before the labels are chosen below. The same two nodes serve
            // both layouts, and only their label text changes.
            this.clientRequestedNode.setValue(ClientCertificate.toHexString(transaction.getClientProposedSslSessionID()));
            this.serverSessionIdNode.setValue(ClientCertificate.toHexString(transaction.getSslSessionID()));
            // With neither a client-leg session ID nor a proxy-proposed one there is nothing to
            // compare, so the four-row layout collapses to a plain request/session ID pair.
            if (transaction.getClientSslSessionID() == null && transaction.getProposedSslSessionID() == null) {
                // setUserObject replaces the label column; the nodeChanged call right after is
                // what makes the view repaint that row.
                this.clientRequestedNode.setUserObject("请求");
                this.treeModel.nodeChanged(this.clientRequestedNode);
                this.serverSessionIdNode.setUserObject("会话ID");
                this.treeModel.nodeChanged(this.serverSessionIdNode);
                // removeNode does nothing for a row that is already detached, so calling it on
                // every update is harmless.
                this.removeNode(this.clientSessionIdNode);
                this.removeNode(this.charlesRequestNode);
            } else {
                // The labels must be restored here because a previous transaction may have
                // switched these reused nodes to the short labels.
                this.clientRequestedNode.setUserObject("客户端已请求");
                this.treeModel.nodeChanged(this.clientRequestedNode);
                this.serverSessionIdNode.setUserObject("服务器会话ID");
                this.treeModel.nodeChanged(this.serverSessionIdNode);
                // Order matters: clientSessionIdNode has to be attached before charlesRequestNode
                // is inserted after it, since insertNodeAfter uses it as the anchor. Each insert
                // is skipped when the row is already present.
                this.insertNodeAfter(this.sessionResumeNode, this.clientSessionIdNode, this.clientRequestedNode);
                this.clientSessionIdNode.setValue(ClientCertificate.toHexString(transaction.getClientSslSessionID()));
                this.insertNodeAfter(this.sessionResumeNode, this.charlesRequestNode, this.clientSessionIdNode);
                this.charlesRequestNode.setValue(ClientCertificate.toHexString(transaction.getProposedSslSessionID()));
            }
            this.tlsProtocolNode.setValue(transaction.getSslProtocol());
            this.clientSupportNode.setValue(displayValue(transaction.getClientProposedSslProtocol()));
            this.serverSelectionNode.setValue(transaction.getSslProtocol());
            // The proxy-to-client protocol row appears after the server selection row only when
            // getClientSslProtocol is non-null, and it is removed otherwise.
            this.setNodeValue(this.tlsProtocolNode, this.charlesToClientNode, this.serverSelectionNode, transaction.getClientSslProtocol());
            // Shows the alert row right after the protocol group when an alert byte is recorded;
            // for alert 0 alertDescription returns null and the row is removed.
            this.setNodeValue(this.tlsNode, this.alertCodeNode, this.tlsProtocolNode, alertDescription(transaction.getSslAlert()));
            //=== Ciphersuites
            this.cipherSuiteNode.setValue(transaction.getCipherSuite());
            // The client's proposed cipher suites are set as the raw value, so a list reaches the
            // cell as a list and not as text.
            this.clientCipherNode.setValue(transaction.getClientProposedCipherSuites());
            this.serverCipherNode.setValue(transaction.getCipherSuite());
            this.setNodeValue(this.cipherSuiteNode, this.charlesToClientCipherNode, this.serverCipherNode, transaction.getClientCipherSuite());
            //=== ALPN
            this.alpnNode.setValue(displayValue(transaction.getAlpnProtocol()));
            this.clientAlpnNode.setValue(displayValue(transaction.getClientProposedAlpnProtocols()));
            this.serverAlpnNode.setValue(displayValue(transaction.getAlpnProtocol()));
            // The proxy's proposed ALPN protocols get their own row only when present, placed
            // between the client and server rows.
            this.setNodeValue(this.alpnNode, this.charlesAlpnNode, this.serverAlpnNode, transaction.getProposedAlpnProtocols());
        } else if (transaction.getClientProposedSslProtocol() != null) {
            final String alertText = alertDescription(transaction.getSslAlert());
            // The failure note is appended only when there is alert text. For example, a proposed
            // "TLSv1.2" with alert byte 0 shows just "TLSv1.2".
            this.tlsNode.setValue(transaction.getClientProposedSslProtocol() + (alertText == null ? "" : " [失败: " + alertText + "]"));
            this.sessionResumeNode.setValue("-");
            this.clientRequestedNode.setValue(ClientCertificate.toHexString(transaction.getClientProposedSslSessionID()));
            this.removeNode(this.clientSessionIdNode);
            this.removeNode(this.charlesRequestNode);
            this.serverSessionIdNode.setValue(ClientCertificate.toHexString(transaction.getSslSessionID()));
            this.tlsProtocolNode.setValue(transaction.getClientProposedSslProtocol());
            this.clientSupportNode.setValue(transaction.getClientProposedSslProtocol());
            this.serverSelectionNode.setValue(displayValue(transaction.getSslProtocol()));
            // In this case the proxy-to-client protocol, cipher and ALPN rows are all detached,
            // and the session-ID pair is reduced to its two outer rows.
            this.removeNode(this.charlesToClientNode);
            // Reuses the alert text computed above, so the alert row and the bracketed note on the
            // TLS row always agree.
            this.setNodeValue(this.tlsNode, this.alertCodeNode, this.tlsProtocolNode, alertText);
            //=== Ciphersuites
            this.cipherSuiteNode.setValue(displayValue(transaction.getCipherSuite()));
            this.clientCipherNode.setValue(transaction.getClientProposedCipherSuites());
            this.serverCipherNode.setValue(displayValue(transaction.getCipherSuite()));
            this.removeNode(this.charlesToClientCipherNode);
            //=== ALPN
            this.alpnNode.setValue(displayValue(transaction.getAlpnProtocol()));
            this.clientAlpnNode.setValue(displayValue(transaction.getClientProposedAlpnProtocols()));
            this.serverAlpnNode.setValue(displayValue(transaction.getAlpnProtocol()));
            this.removeNode(this.charlesAlpnNode);
        } else {
            this.tlsNode.setValue("-");
            this.sessionResumeNode.setValue("-");
            this.clientRequestedNode.setValue("-");
            this.removeNode(this.clientSessionIdNode);
            this.removeNode(this.charlesRequestNode);
            this.serverSessionIdNode.setValue("-");
            this.tlsProtocolNode.setValue("-");
            this.clientSupportNode.setValue("-");
            this.serverSelectionNode.setValue("-");
            this.removeNode(this.charlesToClientNode);
            this.removeNode(this.alertCodeNode);
            //=== Ciphersuites
            this.cipherSuiteNode.setValue("-");
            this.clientCipherNode.setValue("-");
            this.serverCipherNode.setValue("-");
            this.removeNode(this.charlesToClientCipherNode);
            //=== ALPN
            this.alpnNode.setValue("-");
            this.clientAlpnNode.setValue("-");
            this.serverAlpnNode.setValue("-");
            this.removeNode(this.charlesAlpnNode);
        }
        this.methodNode.setValue(transaction.getMethod());
        // Keep-alive has three states. Null means unknown and shows a dash, true shows yes, and
        // false shows no, with a note when the client side of the connection was still kept alive.
        if (transaction.getKeptAlive() != null) {
            if (transaction.getKeptAlive()) {
                this.keepAliveNode.setValue("是");
            } else {
                // Boolean.TRUE.equals treats a null client keep-alive flag the same as false, so
                // no unboxing exception can occur here.
                if (Boolean.TRUE.equals(transaction.getClientKeptAlive())) {
                    this.keepAliveNode.setValue("否(客户端连接保持活动状态)");
                } else {
                    this.keepAliveNode.setValue("否");
                }
            }
        } else {
            this.keepAliveNode.setValue("-");
        }
        // Each timestamp is rendered by the inherited formatTime, and a missing timestamp shows a
        // dash instead.
        if (transaction.getStartTime() != null) {
            this.requestStartTimeNode.setValue(formatTime(transaction.getStartTime()));
        } else {
            this.requestStartTimeNode.setValue("-");
        }
        // The response code and Content-Type rows both depend on a response header; without one,
        // both show a dash.
        if (transaction.getResponseHeader() != null) {
            if (transaction.getResponseHeader() instanceof HttpFields) {
                // Status code and reason phrase are joined with a space. For example, 404 and "Not
                // Found" give "404 Not Found", and a null description leaves just "404".
                String responseCode = String.valueOf(((HttpFields) transaction.getResponseHeader()).getResponseStatus());
                // If reading the reason phrase throws ProxyException, the numeric code built above
                // is still shown on its own.
                try {
                    final String responseStatusDescription = ((HttpFields) transaction.getResponseHeader()).getResponseStatusDescription();
                    if (responseStatusDescription != null) {
                        responseCode = responseCode + " " + responseStatusDescription;
                    }
                } catch (final ProxyException e) {
                    //ignore
                }
                this.responseCodeNode.setValue(responseCode);
            } else {
                // Header fields that are not HttpFields carry no status line, so the code row
                // shows a dash while Content-Type is still read.
                this.responseCodeNode.setValue("-");
            }
            this.contentTypeNode.setValue(HeaderFormatter.getContentType(transaction.getResponseHeader(), "-"));
        } else {
            this.responseCodeNode.setValue("-");
            this.contentTypeNode.setValue("-");
        }
        if (transaction.getRequestCompleteTime() != null) {
            this.requestEndTimeNode.setValue(formatTime(transaction.getRequestCompleteTime()));
        } else {
            this.requestEndTimeNode.setValue("-");
        }
        if (transaction.getResponseBeginTime() != null) {
            this.responseStartTimeNode.setValue(formatTime(transaction.getResponseBeginTime()));
        } else {
            this.responseStartTimeNode.setValue("-");
        }
        if (transaction.getEndTime() != null) {
            this.responseEndTimeNode.setValue(formatTime(transaction.getEndTime()));
        } else {
            this.responseEndTimeNode.setValue("-");
        }
        if (transaction.getRemoteAddress() == null) {
            this.remoteAddressNode.setValue("-");
        } else if (transaction.getActualPort() < 0) {
            this.remoteAddressNode.setValue(formatAddress(transaction.getRemoteAddress()));
        } else {
            this.remoteAddressNode.setValue(formatAddress(transaction.getRemoteAddress()) + ":" + transaction.getActualPort());
        }
        if (transaction.getClientAddress() == null) {
            this.clientAddressNode.setValue("-");
        } else if (transaction.getClientPort() < 0) {
            this.clientAddressNode.setValue(formatAddress(transaction.getClientAddress()));
        } else {
            this.clientAddressNode.setValue(formatAddress(transaction.getClientAddress()) + ":" + transaction.getClientPort());
        }
        // The total request size shows when there is either a body or a header; a transaction with
        // neither shows a dash instead of a zero size.
        if (transaction.hasRequestBody() || transaction.getRequestHeader() != null) {
            this.requestSizeNode.setValue(this.formatter.formatSize(transaction.getTotalRequestSize()));
        } else {
            this.requestSizeNode.setValue("-");
        }
        if (transaction.hasResponseBody() || transaction.getResponseHeader() != null) {
            this.responseSizeNode.setValue(this.formatter.formatSize(transaction.getTotalResponseSize()));
        } else {
            this.responseSizeNode.setValue("-");
        }
        // The query row shows the byte length of the query string as given by Fields.byteLength,
        // not its character count.
        if (transaction.getQuery() != null) {
            this.querySizeNode.setValue(this.formatter.formatSize(Fields.byteLength(transaction.getQuery())));
        } else {
            this.querySizeNode.setValue("-");
        }
        // The body row uses getRequestSize, the same figure that the compression row later sets
        // against the decoded size.
        if (transaction.hasRequestBody()) {
            this.requestBodySizeNode.setValue(this.formatter.formatSize(transaction.getRequestSize()));
        } else {
            this.requestBodySizeNode.setValue("-");
        }
        if (transaction.hasResponseBody()) {
            this.responseBodySizeNode.setValue(this.formatter.formatSize(transaction.getResponseSize()));
        } else {
            this.responseBodySizeNode.setValue("-");
        }
        // Header size and cookie size are both read from the request header. When there is no
        // header, only the header-size row is reset to a dash.
        if (transaction.getRequestHeader() != null) {
            if (transaction.getRequestHeaderSize() == 0 && "CONNECT".equals(transaction.getMethod())) {
                //引申:这是一个CONNECT请求。没有为HTTP标头记录任何字节。
                this.requestHeaderSizeNode.setValue("-");
            } else {
                this.requestHeaderSizeNode.setValue(this.formatter.formatSize(transaction.getRequestHeaderSize()));
            }
            // Multiple Cookie header values are summed. For example, values "a=1" and "b=22" give
            // 3 + 4 = 7 bytes, and a header with no Cookie field shows a dash.
            final String[] cookieHeaders = transaction.getRequestHeader().getFieldValues("Cookie");
            if (cookieHeaders != null) {
                int cookieSize = 0;
                for (int i = 0; i < cookieHeaders.length; ++i) {
                    cookieSize += Fields.byteLength(cookieHeaders[i]);
                }
                this.cookiesSizeNode.setValue(this.formatter.formatSize(cookieSize));
            } else {
                this.cookiesSizeNode.setValue("-");
            }
        } else {
            this.requestHeaderSizeNode.setValue("-");
        }
        // A handshake size of zero shows a dash. This covers plain HTTP and any request where no
        // handshake bytes were counted.
        if (transaction.getRequestHandshakeSize() == 0) {
            this.requestTlsSizeNode.setValue("-");
        } else {
            this.requestTlsSizeNode.setValue(this.formatter.formatSize(transaction.getRequestHandshakeSize()));
        }
        if (transaction.getResponseHandshakeSize() == 0) {
            this.responseTlsSizeNode.setValue("-");
        } else {
            this.responseTlsSizeNode.setValue(this.formatter.formatSize(transaction.getResponseHandshakeSize()));
        }
        if (transaction.getResponseHeader() != null) {
            if (transaction.getResponseHeaderSize() == 0 && "CONNECT".equals(transaction.getMethod())) {
                //引申:这是一个CONNECT请求。没有为HTTP标头记录任何字节。
                this.responseHeaderSizeNode.setValue("-");
            } else {
                this.responseHeaderSizeNode.setValue(this.formatter.formatSize(transaction.getResponseHeaderSize()));
            }
            // Set-Cookie values are summed the same way as the request cookies, with one total for
            // all response Set-Cookie headers.
            final String[] cookieHeaders = transaction.getResponseHeader().getFieldValues("Set-Cookie");
            if (cookieHeaders != null) {
                int cookieSize = 0;
                for (int i = 0; i < cookieHeaders.length; ++i) {
                    cookieSize += Fields.byteLength(cookieHeaders[i]);
                }
                this.setCookieSizeNode.setValue(this.formatter.formatSize(cookieSize));
            } else {
                this.setCookieSizeNode.setValue("-");
            }
        } else {
            // Both the header-size row and the Set-Cookie row are cleared here, so neither keeps a
            // figure from the previous transaction.
            this.responseHeaderSizeNode.setValue("-");
            this.setCookieSizeNode.setValue("-");
        }
        // Only a positive total is formatted, so a total of 0 shows a dash just like missing data.
        final long totalSize = transaction.getTotalSize();
        if (totalSize > 0L) {
            this.totalSizeNode.setValue(this.formatter.formatSize(totalSize));
        } else {
            this.totalSizeNode.setValue("-");
        }
        // TransactionTimings returns null when the needed timestamps are missing, and each figure
        // then falls back to a dash. All of these calls pass null as the second argument.
        final Long duration = TransactionTimings.duration(transaction, null);
        if (duration != null) {
            this.durationNode.setValue(this.formatter.formatDuration(duration));
        } else {
            this.durationNode.setValue("-");
        }
        // Overall, request and response speeds are formatted with formatSpeed, and the durations
        // with formatDuration.
        final Long speed = TransactionTimings.speed(transaction, null);
        if (speed != null) {
            this.speedNode.setValue(this.formatter.formatSpeed(speed.longValue()));
        } else {
            this.speedNode.setValue("-");
        }
        final Long requestSpeed = TransactionTimings.requestSpeed(transaction, null);
        if (requestSpeed != null) {
            this.requestSpeedNode.setValue(this.formatter.formatSpeed(requestSpeed.longValue()));
        } else {
            this.requestSpeedNode.setValue("-");
        }
        final Long responseSpeed = TransactionTimings.responseSpeed(transaction, null);
        if (responseSpeed != null) {
            this.responseSpeedNode.setValue(this.formatter.formatSpeed(responseSpeed.longValue()));
        } else {
            this.responseSpeedNode.setValue("-");
        }
        final Long latency = TransactionTimings.latency(transaction, null);
        if (latency != null) {
            this.latencyNode.setValue(this.formatter.formatDuration(latency));
        } else {
            this.latencyNode.setValue("-");
        }
        // DNS, connect and TLS handshake durations come straight from the transaction and are not
        // derived by TransactionTimings.
        if (transaction.getDnsDuration() != null) {
            this.dnsNode.setValue(this.formatter.formatDuration(transaction.getDnsDuration()));
        } else {
            this.dnsNode.setValue("-");
        }
        if (transaction.getConnectDuration() != null) {
            this.connectNode.setValue(this.formatter.formatDuration(transaction.getConnectDuration()));
        } else {
            this.connectNode.setValue("-");
        }
        if (transaction.getSslDuration() != null) {
            this.tlsHandshakeNode.setValue(this.formatter.formatDuration(transaction.getSslDuration()));
        } else {
            this.tlsHandshakeNode.setValue("-");
        }
        final Long requestTime = TransactionTimings.requestDuration(transaction, null);
        if (requestTime != null) {
            this.requestTimeNode.setValue(this.formatter.formatDuration(requestTime));
        } else {
            this.requestTimeNode.setValue("-");
        }
        final Long responseTime = TransactionTimings.responseDuration(transaction, null);
        if (responseTime != null) {
            this.responseTimeNode.setValue(this.formatter.formatDuration(responseTime));
        } else {
            this.responseTimeNode.setValue("-");
        }
        // With an encoding present, the encoded body size and the decoded size go to
        // formatEncodedSize, and the encoding name follows in parentheses, for example "… (gzip)".
        // The decoded size also fills the uncompressed row.
        if (transaction.getRequestContentEncoding() != null) {
            final long uncompressedSize = transaction.getDecodedRequestSize();
            this.requestCompressionNode.setValue(this.formatEncodedSize(transaction.getRequestSize(), uncompressedSize) + " (" + transaction.getRequestContentEncoding() + ")");
            this.uncompressedRequestNode.setValue(this.formatter.formatSize(uncompressedSize));
        } else {
            this.requestCompressionNode.setValue("-");
            this.uncompressedRequestNode.setValue("-");
        }
        if (transaction.getResponseContentEncoding() != null) {
            final long uncompressedSize = transaction.getDecodedResponseSize();
            this.responseCompressionNode.setValue(this.formatEncodedSize(transaction.getResponseSize(), uncompressedSize) + " (" + transaction.getResponseContentEncoding() + ")");
            this.uncompressedResponseNode.setValue(this.formatter.formatSize(uncompressedSize));
        } else {
            this.responseCompressionNode.setValue("-");
            this.uncompressedResponseNode.setValue("-");
        }
        // Status is always set. The failure and notes rows below are positioned relative to it, so
        // it has to be written first.
        this.statusNode.setValue(Transaction.describeStatus(transaction.getStatus()));
        final Exception exception = transaction.getException();
        // Messages from ProxyException and RemoteServerClosedConnectionException are shown as they
        // are. Every other exception goes through ErrorMessages. A null exception hides the
        // failure row.
        this.setNodeValue(this.root, this.failureNode, this.statusNode, (exception == null) ? null : ((exception instanceof ProxyException || exception instanceof RemoteServerClosedConnectionException) ? exception.getMessage() : ErrorMessages.describe(exception)));
        // Notes follow the failure row when that row is attached and the status row otherwise. For
        // this reason the failure row must be settled first, and null notes remove the row.
        this.setNodeValue(this.root, this.notesNode, this.root.isNodeChild(this.failureNode) ? this.failureNode : this.statusNode, transaction.getNotes());
        //=== WebSocket Details
        if (Boolean.TRUE.equals(transaction.getWebSocket())) {
            // The total is sent plus received. For example, 3 sent and 5 received format as 8 in
            // total, followed by 3 and 5 in parentheses.
            this.webSocketNode.setValue(String.format("%d 消息 (%d 发送, %d 接收)", transaction.getMessagesSent() + transaction.getMessagesReceived(), transaction.getMessagesSent(), transaction.getMessagesReceived()));
            // Each missing field shows "-", also when there is no request header (e.g. imported
            // messages without headers).
            final Fields header = transaction.getRequestHeader() != null ? transaction.getRequestHeader() : new HttpFields();
            this.originNode.setValue(displayValue(header.getField("Origin")));
            this.webSocketVersionNode.setValue(displayValue(header.getField("Sec-WebSocket-Version")));
            this.webSocketProtocolNode.setValue(displayValue(header.getField("Sec-WebSocket-Protocol")));
            this.webSocketExtensionsNode.setValue(displayValue(header.getField("Sec-WebSocket-Extensions")));
            // Counters are stored as raw numbers and not as text, unlike the dash placeholders
            // written on the other branch.
            this.messagesSentNode.setValue(transaction.getMessagesSent());
            this.messagesReceivedNode.setValue(transaction.getMessagesReceived());
            this.controlFramesSentNode.setValue(transaction.getControlFramesSent());
            this.controlFramesReceivedNode.setValue(transaction.getControlFramesReceived());
        } else {
            this.webSocketNode.setValue(DASH);
            this.originNode.setValue(DASH);
            this.webSocketVersionNode.setValue(DASH);
            this.webSocketProtocolNode.setValue(DASH);
            this.webSocketExtensionsNode.setValue(DASH);
            this.messagesSentNode.setValue(DASH);
            this.messagesReceivedNode.setValue(DASH);
            this.controlFramesSentNode.setValue(DASH);
            this.controlFramesReceivedNode.setValue(DASH);
        }
        // Certificate rows are rebuilt from scratch. The group row shows the chain length, and
        // each child comes from ClientCertificate.buildCertificateNode with the shared formatter.
        final List<Certificate> clientCertificates = transaction.getClientCertificates();
        if (clientCertificates != null && !clientCertificates.isEmpty()) {
            // Old children are cleared first, so the previous transaction's certificates never
            // remain beneath a new count.
            this.clientCertificatesNode.removeAllChildren();
            this.clientCertificatesNode.setValue(clientCertificates.size());
            for (final Certificate certificate : clientCertificates) {
                this.clientCertificatesNode.add(ClientCertificate.buildCertificateNode(certificate, this.formatter));
            }
        } else {
            this.clientCertificatesNode.removeAllChildren();
            this.clientCertificatesNode.setValue("-");
        }
        // structureChanged is fired on both paths because the children were replaced, not just
        // relabelled.
        this.treeModel.structureChanged(this.clientCertificatesNode);
        final List<Certificate> serverCertificates = transaction.getServerCertificates();
        if (serverCertificates != null && !serverCertificates.isEmpty()) {
            this.serverCertificatesNode.removeAllChildren();
            this.serverCertificatesNode.setValue(serverCertificates.size());
            for (final Certificate certificate : serverCertificates) {
                this.serverCertificatesNode.add(ClientCertificate.buildCertificateNode(certificate, this.formatter));
            }
        } else {
            this.serverCertificatesNode.removeAllChildren();
            this.serverCertificatesNode.setValue("-");
        }
        this.treeModel.structureChanged(this.serverCertificatesNode);
        // The boolean pair is (proposed, add). Passing add=true makes the two proxy-side groups
        // optional rows that disappear when empty, while the client and server groups stay and
        // show a dash.
        this.updateExtensions(this.clientExtensionNode, true, false, transaction.getClientProposedExtensions());
        this.updateExtensions(this.charlesToClientExtensionNode, false, true, transaction.getClientExtensions());
        this.updateExtensions(this.charlesToServerExtensionNode, true, true, transaction.getProposedExtensions());
        this.updateExtensions(this.serverExtensionNode, false, false, transaction.getServerExtensions());
        // Tags are shown as stored, and null shows a dash.
        this.tagsNode.setValue(transaction.getTags() == null ? "-" : transaction.getTags());
        // A full reload refreshes every value written above in one event. The connection subtree
        // is rebuilt after this point and announced on its own.
        this.treeModel.reload();
        // retry until the attributes can be read without a concurrent modification
        while (true) {
            try {
                // Clearing at the top of each attempt throws away rows added by a pass that failed
                // partway, so a retry never leaves duplicate attributes.
                this.connectionNode.removeAllChildren();
                Map<String, ?> connectionAttributes;
                if ((connectionAttributes = transaction.getConnectionAttributes()) != null) {
                    for (Map.Entry<String, ?> entry: connectionAttributes.entrySet()) {
                        this.connectionNode.add(new DefaultTreeTableNode(entry.getKey(), entry.getValue()));
                    }
                }
            } catch (ConcurrentModificationException e) {
                // A ConcurrentModificationException from iterating the attribute map starts the
                // whole pass again; the loop ends only after one pass completes without one.
                continue;
            }
            break;
        }
        // Announced separately because the reload above ran before this subtree was rebuilt.
        this.treeModel.structureChanged(this.connectionNode);
    }

    /**
     * Fills the tree from a Transaction given directly, following the same steps as update. Here
     * the failure text comes from exceptionText. The WebSocket branch reads the request header
     * without a fallback, so that header must be non-null whenever the WebSocket flag is true.
     */
    private void updateFromTransaction(final Transaction transaction) {
        this.urlNode.setValue(transaction.toString());
        this.protocolNode.setValue(transaction.getProtocolVersion());
        // The same three-way TLS split as in update: negotiated, offered but failed, or no TLS;
        // optional rows are re-attached or removed in each case.
        if (transaction.getSslProtocol() != null) {
            this.tlsNode.setValue(transaction.getSslProtocol() + " (" + transaction.getCipherSuite() + ")");
            this.sessionResumeNode.setValue(sessionResumptionText(transaction));
            this.clientRequestedNode.setValue(ClientCertificate.toHexString(transaction.getClientProposedSslSessionID()));
            this.serverSessionIdNode.setValue(ClientCertificate.toHexString(transaction.getSslSessionID()));
            // The four-row session layout collapses when there is neither a client-leg session ID
            // nor a proxy-proposed one, and the two outer rows are relabelled to match.
            if (transaction.getClientSslSessionID() == null && transaction.getProposedSslSessionID() == null) {
                this.clientRequestedNode.setUserObject("请求");
                this.treeModel.nodeChanged(this.clientRequestedNode);
                this.serverSessionIdNode.setUserObject("会话ID");
                this.treeModel.nodeChanged(this.serverSessionIdNode);
                this.removeNode(this.clientSessionIdNode);
                this.removeNode(this.charlesRequestNode);
            } else {
                this.clientRequestedNode.setUserObject("客户端已请求");
                this.treeModel.nodeChanged(this.clientRequestedNode);
                this.serverSessionIdNode.setUserObject("服务器会话ID");
                this.treeModel.nodeChanged(this.serverSessionIdNode);
                // The client session row must be inserted before the proxy request row that uses
                // it as its anchor.
                this.insertNodeAfter(this.sessionResumeNode, this.clientSessionIdNode, this.clientRequestedNode);
                this.clientSessionIdNode.setValue(ClientCertificate.toHexString(transaction.getClientSslSessionID()));
                this.insertNodeAfter(this.sessionResumeNode, this.charlesRequestNode, this.clientSessionIdNode);
                this.charlesRequestNode.setValue(ClientCertificate.toHexString(transaction.getProposedSslSessionID()));
            }
            this.tlsProtocolNode.setValue(transaction.getSslProtocol());
            this.clientSupportNode.setValue(displayValue(transaction.getClientProposedSslProtocol()));
            this.serverSelectionNode.setValue(transaction.getSslProtocol());
            // Proxy-to-client protocol and alert rows are shown only when their values are
            // non-null.
            this.setNodeValue(this.tlsProtocolNode, this.charlesToClientNode, this.serverSelectionNode, transaction.getClientSslProtocol());
            this.setNodeValue(this.tlsNode, this.alertCodeNode, this.tlsProtocolNode, alertDescription(transaction.getSslAlert()));
            //=== Ciphersuites
            this.cipherSuiteNode.setValue(transaction.getCipherSuite());
            this.clientCipherNode.setValue(transaction.getClientProposedCipherSuites());
            this.serverCipherNode.setValue(transaction.getCipherSuite());
            this.setNodeValue(this.cipherSuiteNode, this.charlesToClientCipherNode, this.serverCipherNode, transaction.getClientCipherSuite());
            //=== ALPN
            this.alpnNode.setValue(displayValue(transaction.getAlpnProtocol()));
            this.clientAlpnNode.setValue(displayValue(transaction.getClientProposedAlpnProtocols()));
            this.serverAlpnNode.setValue(displayValue(transaction.getAlpnProtocol()));
            this.setNodeValue(this.alpnNode, this.charlesAlpnNode, this.serverAlpnNode, transaction.getProposedAlpnProtocols());
        } else if (transaction.getClientProposedSslProtocol() != null) {
            final String alertText = alertDescription(transaction.getSslAlert());
            this.tlsNode.setValue(transaction.getClientProposedSslProtocol() + (alertText == null ? "" : " [失败: " + alertText + "]"));
            this.sessionResumeNode.setValue("-");
            this.clientRequestedNode.setValue(ClientCertificate.toHexString(transaction.getClientProposedSslSessionID()));
            this.removeNode(this.clientSessionIdNode);
            this.removeNode(this.charlesRequestNode);
            this.serverSessionIdNode.setValue(ClientCertificate.toHexString(transaction.getSslSessionID()));
            this.tlsProtocolNode.setValue(transaction.getClientProposedSslProtocol());
            this.clientSupportNode.setValue(transaction.getClientProposedSslProtocol());
            this.serverSelectionNode.setValue(displayValue(transaction.getSslProtocol()));
            this.removeNode(this.charlesToClientNode);
            this.setNodeValue(this.tlsNode, this.alertCodeNode, this.tlsProtocolNode, alertText);
            //=== Ciphersuites
            this.cipherSuiteNode.setValue(displayValue(transaction.getCipherSuite()));
            this.clientCipherNode.setValue(transaction.getClientProposedCipherSuites());
            this.serverCipherNode.setValue(displayValue(transaction.getCipherSuite()));
            this.removeNode(this.charlesToClientCipherNode);
            //=== ALPN
            this.alpnNode.setValue(displayValue(transaction.getAlpnProtocol()));
            this.clientAlpnNode.setValue(displayValue(transaction.getClientProposedAlpnProtocols()));
            this.serverAlpnNode.setValue(displayValue(transaction.getAlpnProtocol()));
            this.removeNode(this.charlesAlpnNode);
        } else {
            this.tlsNode.setValue("-");
            this.sessionResumeNode.setValue("-");
            this.clientRequestedNode.setValue("-");
            this.removeNode(this.clientSessionIdNode);
            this.removeNode(this.charlesRequestNode);
            this.serverSessionIdNode.setValue("-");
            this.tlsProtocolNode.setValue("-");
            this.clientSupportNode.setValue("-");
            this.serverSelectionNode.setValue("-");
            this.removeNode(this.charlesToClientNode);
            this.removeNode(this.alertCodeNode);
            //=== Ciphersuites
            this.cipherSuiteNode.setValue("-");
            this.clientCipherNode.setValue("-");
            this.serverCipherNode.setValue("-");
            this.removeNode(this.charlesToClientCipherNode);
            //=== ALPN
            this.alpnNode.setValue("-");
            this.clientAlpnNode.setValue("-");
            this.serverAlpnNode.setValue("-");
            this.removeNode(this.charlesAlpnNode);
        }
        this.methodNode.setValue(transaction.getMethod());
        // Null keep-alive shows a dash; false adds a note when the client side stayed alive.
        if (transaction.getKeptAlive() != null) {
            if (transaction.getKeptAlive()) {
                this.keepAliveNode.setValue("是");
            } else {
                if (Boolean.TRUE.equals(transaction.getClientKeptAlive())) {
                    this.keepAliveNode.setValue("否(客户端连接保持活动状态)");
                } else {
                    this.keepAliveNode.setValue("否");
                }
            }
        } else {
            this.keepAliveNode.setValue("-");
        }
        if (transaction.getStartTime() != null) {
            this.requestStartTimeNode.setValue(formatTime(transaction.getStartTime()));
        } else {
            this.requestStartTimeNode.setValue("-");
        }
        // The numeric status is joined with its description when one is available; a
        // ProxyException from the description is swallowed.
        if (transaction.getResponseHeader() != null) {
            if (transaction.getResponseHeader() instanceof HttpFields) {
                String responseCode = String.valueOf(((HttpFields) transaction.getResponseHeader()).getResponseStatus());
                try {
                    final String responseStatusDescription = ((HttpFields) transaction.getResponseHeader()).getResponseStatusDescription();
                    if (responseStatusDescription != null) {
                        responseCode = responseCode + " " + responseStatusDescription;
                    }
                } catch (final ProxyException e) {
                    //ignore
                }
                this.responseCodeNode.setValue(responseCode);
            } else {
                this.responseCodeNode.setValue("-");
            }
            this.contentTypeNode.setValue(HeaderFormatter.getContentType(transaction.getResponseHeader(), "-"));
        } else {
            this.responseCodeNode.setValue("-");
            this.contentTypeNode.setValue("-");
        }
        if (transaction.getRequestCompleteTime() != null) {
            this.requestEndTimeNode.setValue(formatTime(transaction.getRequestCompleteTime()));
        } else {
            this.requestEndTimeNode.setValue("-");
        }
        if (transaction.getResponseBeginTime() != null) {
            this.responseStartTimeNode.setValue(formatTime(transaction.getResponseBeginTime()));
        } else {
            this.responseStartTimeNode.setValue("-");
        }
        if (transaction.getEndTime() != null) {
            this.responseEndTimeNode.setValue(formatTime(transaction.getEndTime()));
        } else {
            this.responseEndTimeNode.setValue("-");
        }
        // The port is appended only when it is zero or positive, for both the remote and the
        // client address.
        if (transaction.getRemoteAddress() == null) {
            this.remoteAddressNode.setValue("-");
        } else if (transaction.getActualPort() < 0) {
            this.remoteAddressNode.setValue(formatAddress(transaction.getRemoteAddress()));
        } else {
            this.remoteAddressNode.setValue(formatAddress(transaction.getRemoteAddress()) + ":" + transaction.getActualPort());
        }
        if (transaction.getClientAddress() == null) {
            this.clientAddressNode.setValue("-");
        } else if (transaction.getClientPort() < 0) {
            this.clientAddressNode.setValue(formatAddress(transaction.getClientAddress()));
        } else {
            this.clientAddressNode.setValue(formatAddress(transaction.getClientAddress()) + ":" + transaction.getClientPort());
        }
        // The request and response totals show when either a body or a header exists.
        if (transaction.hasRequestBody() || transaction.getRequestHeader() != null) {
            this.requestSizeNode.setValue(this.formatter.formatSize(transaction.getTotalRequestSize()));
        } else {
            this.requestSizeNode.setValue("-");
        }
        if (transaction.hasResponseBody() || transaction.getResponseHeader() != null) {
            this.responseSizeNode.setValue(this.formatter.formatSize(transaction.getTotalResponseSize()));
        } else {
            this.responseSizeNode.setValue("-");
        }
        if (transaction.getQuery() != null) {
            this.querySizeNode.setValue(this.formatter.formatSize(Fields.byteLength(transaction.getQuery())));
        } else {
            this.querySizeNode.setValue("-");
        }
        if (transaction.hasRequestBody()) {
            this.requestBodySizeNode.setValue(this.formatter.formatSize(transaction.getRequestSize()));
        } else {
            this.requestBodySizeNode.setValue("-");
        }
        if (transaction.hasResponseBody()) {
            this.responseBodySizeNode.setValue(this.formatter.formatSize(transaction.getResponseSize()));
        } else {
            this.responseBodySizeNode.setValue("-");
        }
        // A zero header size on a CONNECT request shows a dash, and Cookie values are summed by
        // byte length.
        if (transaction.getRequestHeader() != null) {
            if (transaction.getRequestHeaderSize() == 0 && "CONNECT".equals(transaction.getMethod())) {
                //引申:这是一个CONNECT请求。没有为HTTP标头记录任何字节。
                this.requestHeaderSizeNode.setValue("-");
            } else {
                this.requestHeaderSizeNode.setValue(this.formatter.formatSize(transaction.getRequestHeaderSize()));
            }
            final String[] cookieHeaders = transaction.getRequestHeader().getFieldValues("Cookie");
            if (cookieHeaders != null) {
                int cookieSize = 0;
                for (int i = 0; i < cookieHeaders.length; ++i) {
                    cookieSize += Fields.byteLength(cookieHeaders[i]);
                }
                this.cookiesSizeNode.setValue(this.formatter.formatSize(cookieSize));
            } else {
                this.cookiesSizeNode.setValue("-");
            }
        } else {
            this.requestHeaderSizeNode.setValue("-");
        }
        if (transaction.getRequestHandshakeSize() == 0) {
            this.requestTlsSizeNode.setValue("-");
        } else {
            this.requestTlsSizeNode.setValue(this.formatter.formatSize(transaction.getRequestHandshakeSize()));
        }
        if (transaction.getResponseHandshakeSize() == 0) {
            this.responseTlsSizeNode.setValue("-");
        } else {
            this.responseTlsSizeNode.setValue(this.formatter.formatSize(transaction.getResponseHandshakeSize()));
        }
        // The response header size and the Set-Cookie sum are both computed only when there is a
        // response header.
        if (transaction.getResponseHeader() != null) {
            if (transaction.getResponseHeaderSize() == 0 && "CONNECT".equals(transaction.getMethod())) {
                //引申:这是一个CONNECT请求。没有为HTTP标头记录任何字节。
                this.responseHeaderSizeNode.setValue("-");
            } else {
                this.responseHeaderSizeNode.setValue(this.formatter.formatSize(transaction.getResponseHeaderSize()));
            }
            final String[] cookieHeaders = transaction.getResponseHeader().getFieldValues("Set-Cookie");
            if (cookieHeaders != null) {
                int cookieSize = 0;
                for (int i = 0; i < cookieHeaders.length; ++i) {
                    cookieSize += Fields.byteLength(cookieHeaders[i]);
                }
                this.setCookieSizeNode.setValue(this.formatter.formatSize(cookieSize));
            } else {
                this.setCookieSizeNode.setValue("-");
            }
        } else {
            // With no response header, only the header-size row is reset here.
            this.responseHeaderSizeNode.setValue("-");
        }
        // A non-positive total size shows a dash.
        final long totalSize = transaction.getTotalSize();
        if (totalSize > 0L) {
            this.totalSizeNode.setValue(this.formatter.formatSize(totalSize));
        } else {
            this.totalSizeNode.setValue("-");
        }
        // Derived timings come from TransactionTimings, and any null result becomes a dash.
        final Long duration = TransactionTimings.duration(transaction, null);
        if (duration != null) {
            this.durationNode.setValue(this.formatter.formatDuration(duration));
        } else {
            this.durationNode.setValue("-");
        }
        final Long speed = TransactionTimings.speed(transaction, null);
        if (speed != null) {
            this.speedNode.setValue(this.formatter.formatSpeed(speed.longValue()));
        } else {
            this.speedNode.setValue("-");
        }
        final Long requestSpeed = TransactionTimings.requestSpeed(transaction, null);
        if (requestSpeed != null) {
            this.requestSpeedNode.setValue(this.formatter.formatSpeed(requestSpeed.longValue()));
        } else {
            this.requestSpeedNode.setValue("-");
        }
        final Long responseSpeed = TransactionTimings.responseSpeed(transaction, null);
        if (responseSpeed != null) {
            this.responseSpeedNode.setValue(this.formatter.formatSpeed(responseSpeed.longValue()));
        } else {
            this.responseSpeedNode.setValue("-");
        }
        final Long latency = TransactionTimings.latency(transaction, null);
        if (latency != null) {
            this.latencyNode.setValue(this.formatter.formatDuration(latency));
        } else {
            this.latencyNode.setValue("-");
        }
        if (transaction.getDnsDuration() != null) {
            this.dnsNode.setValue(this.formatter.formatDuration(transaction.getDnsDuration()));
        } else {
            this.dnsNode.setValue("-");
        }
        if (transaction.getConnectDuration() != null) {
            this.connectNode.setValue(this.formatter.formatDuration(transaction.getConnectDuration()));
        } else {
            this.connectNode.setValue("-");
        }
        if (transaction.getSslDuration() != null) {
            this.tlsHandshakeNode.setValue(this.formatter.formatDuration(transaction.getSslDuration()));
        } else {
            this.tlsHandshakeNode.setValue("-");
        }
        final Long requestTime = TransactionTimings.requestDuration(transaction, null);
        if (requestTime != null) {
            this.requestTimeNode.setValue(this.formatter.formatDuration(requestTime));
        } else {
            this.requestTimeNode.setValue("-");
        }
        final Long responseTime = TransactionTimings.responseDuration(transaction, null);
        if (responseTime != null) {
            this.responseTimeNode.setValue(this.formatter.formatDuration(responseTime));
        } else {
            this.responseTimeNode.setValue("-");
        }
        // Each compression row pairs the encoded and decoded sizes with the encoding name in
        // parentheses.
        if (transaction.getRequestContentEncoding() != null) {
            final long uncompressedSize = transaction.getDecodedRequestSize();
            this.requestCompressionNode.setValue(this.formatEncodedSize(transaction.getRequestSize(), uncompressedSize) + " (" + transaction.getRequestContentEncoding() + ")");
            this.uncompressedRequestNode.setValue(this.formatter.formatSize(uncompressedSize));
        } else {
            this.requestCompressionNode.setValue("-");
            this.uncompressedRequestNode.setValue("-");
        }
        if (transaction.getResponseContentEncoding() != null) {
            final long uncompressedSize = transaction.getDecodedResponseSize();
            this.responseCompressionNode.setValue(this.formatEncodedSize(transaction.getResponseSize(), uncompressedSize) + " (" + transaction.getResponseContentEncoding() + ")");
            this.uncompressedResponseNode.setValue(this.formatter.formatSize(uncompressedSize));
        } else {
            this.responseCompressionNode.setValue("-");
            this.uncompressedResponseNode.setValue("-");
        }
        this.statusNode.setValue(Transaction.describeStatus(transaction.getStatus()));
        // A null result from exceptionText removes the failure row; any other text shows it after
        // the status row.
        this.setNodeValue(this.root, this.failureNode, this.statusNode, exceptionText(transaction.getException()));
        // Notes are anchored after failure when failure is attached and after status otherwise, so
        // this line must run after the failure row is settled.
        this.setNodeValue(this.root, this.notesNode, this.root.isNodeChild(this.failureNode) ? this.failureNode : this.statusNode, transaction.getNotes());
        //=== WebSocket Details
        if (Boolean.TRUE.equals(transaction.getWebSocket())) {
            this.webSocketNode.setValue(String.format("%d 消息 (%d 发送, %d 接收)", transaction.getMessagesSent() + transaction.getMessagesReceived(), transaction.getMessagesSent(), transaction.getMessagesReceived()));
            // The request header is used as it is here; a WebSocket transaction without one throws
            // NullPointerException on the next line.
            final Fields header = transaction.getRequestHeader();
            this.originNode.setValue(displayValue(header.getField("Origin")));
            this.webSocketVersionNode.setValue(displayValue(header.getField("Sec-WebSocket-Version")));
            this.webSocketProtocolNode.setValue(displayValue(header.getField("Sec-WebSocket-Protocol")));
            this.webSocketExtensionsNode.setValue(displayValue(header.getField("Sec-WebSocket-Extensions")));
            this.messagesSentNode.setValue(transaction.getMessagesSent());
            this.messagesReceivedNode.setValue(transaction.getMessagesReceived());
            this.controlFramesSentNode.setValue(transaction.getControlFramesSent());
            this.controlFramesReceivedNode.setValue(transaction.getControlFramesReceived());
        } else {
            this.webSocketNode.setValue(DASH);
            this.originNode.setValue(DASH);
            this.webSocketVersionNode.setValue(DASH);
            this.webSocketProtocolNode.setValue(DASH);
            this.webSocketExtensionsNode.setValue(DASH);
            this.messagesSentNode.setValue(DASH);
            this.messagesReceivedNode.setValue(DASH);
            this.controlFramesSentNode.setValue(DASH);
            this.controlFramesReceivedNode.setValue(DASH);
        }
        // Certificate groups are cleared, refilled and then announced with structureChanged.
        final List<Certificate> clientCertificates = transaction.getClientCertificates();
        if (clientCertificates != null && !clientCertificates.isEmpty()) {
            this.clientCertificatesNode.removeAllChildren();
            this.clientCertificatesNode.setValue(clientCertificates.size());
            for (final Certificate certificate : clientCertificates) {
                this.clientCertificatesNode.add(ClientCertificate.buildCertificateNode(certificate, this.formatter));
            }
        } else {
            this.clientCertificatesNode.removeAllChildren();
            this.clientCertificatesNode.setValue("-");
        }
        this.treeModel.structureChanged(this.clientCertificatesNode);
        final List<Certificate> serverCertificates = transaction.getServerCertificates();
        if (serverCertificates != null && !serverCertificates.isEmpty()) {
            this.serverCertificatesNode.removeAllChildren();
            this.serverCertificatesNode.setValue(serverCertificates.size());
            for (final Certificate certificate : serverCertificates) {
                this.serverCertificatesNode.add(ClientCertificate.buildCertificateNode(certificate, this.formatter));
            }
        } else {
            this.serverCertificatesNode.removeAllChildren();
            this.serverCertificatesNode.setValue("-");
        }
        this.treeModel.structureChanged(this.serverCertificatesNode);
        // The proxy-side extension groups (add=true) disappear when they are empty.
        this.updateExtensions(this.clientExtensionNode, true, false, transaction.getClientProposedExtensions());
        this.updateExtensions(this.charlesToClientExtensionNode, false, true, transaction.getClientExtensions());
        this.updateExtensions(this.charlesToServerExtensionNode, true, true, transaction.getProposedExtensions());
        this.updateExtensions(this.serverExtensionNode, false, false, transaction.getServerExtensions());
        this.tagsNode.setValue(transaction.getTags() == null ? "-" : transaction.getTags());
        // The connection attributes are rebuilt after the reload and announced separately.
        this.treeModel.reload();
        // retry until the attributes can be read without a concurrent modification
        while (true) {
            // Each attempt starts by clearing the children, so a pass interrupted by
            // ConcurrentModificationException leaves nothing behind.
            try {
                this.connectionNode.removeAllChildren();
                Map<String, ?> connectionAttributes;
                if ((connectionAttributes = transaction.getConnectionAttributes()) != null) {
                    for (Map.Entry<String, ?> entry: connectionAttributes.entrySet()) {
                        this.connectionNode.add(new DefaultTreeTableNode(entry.getKey(), entry.getValue()));
                    }
                }
            } catch (ConcurrentModificationException e) {
                continue;
            }
            break;
        }
        this.treeModel.structureChanged(this.connectionNode);
    }

    /**
     * Builds the resumption summary. When there is no client-leg session ID, the server session
     * counts as resumed if it is non-empty and equals either the client-proposed or the
     * proxy-proposed ID. Otherwise the client leg and the server leg are judged separately. A
     * kept-alive connection always gives the N/A text, because no new handshake took place.
     */
    private static String sessionResumptionText(final Transaction transaction) {
        // No client-leg session ID: only the server session ID is compared, against each of the
        // two proposed IDs.
        if (transaction.getClientSslSessionID() == null) {
            if (Boolean.TRUE.equals(transaction.getKeptAlive())) {
                return "N/A (保持活动状态连接)";
            }
            // A non-empty equal ID means resumed. For example, a server ID {1,2} with a
            // client-proposed ID {1,2} gives yes. An empty array never counts, even when both IDs
            // are empty.
            if (transaction.getSslSessionID() != null && transaction.getSslSessionID().length > 0 && Arrays.equals(transaction.getSslSessionID(), transaction.getClientProposedSslSessionID())) {
                return "是";
            }
            if (transaction.getSslSessionID() != null && transaction.getSslSessionID().length > 0 && Arrays.equals(transaction.getSslSessionID(), transaction.getProposedSslSessionID())) {
                return "是";
            }
            return "否";
        } else {
            // The client leg looks resumed when the client session ID is non-empty and equals the
            // ID the client proposed.
            final boolean clientProposedLooksResumed = transaction.getClientSslSessionID() != null && transaction.getClientSslSessionID().length > 0 && Arrays.equals(transaction.getClientSslSessionID(), transaction.getClientProposedSslSessionID());
            // The server leg looks resumed when the server session ID is non-empty and equals the
            // ID the proxy proposed.
            final boolean proposedLooksResumed = transaction.getSslSessionID() != null && transaction.getSslSessionID().length > 0 && Arrays.equals(transaction.getSslSessionID(), transaction.getProposedSslSessionID());
            if (Boolean.TRUE.equals(transaction.getKeptAlive())) {
                return "N/A (保持活动状态连接)";
            }
            // When the client connection was kept alive, only the server leg is judged.
            if (Boolean.TRUE.equals(transaction.getClientKeptAlive())) {
                if (proposedLooksResumed) {
                    return "是 (服务器会话已恢复, 客户端连接保持活动)";
                }
                return "否(服务器会话已重新启动,客户端连接保持活动状态)";
            } else {
                // Four outcomes: both legs resumed gives plain yes, only the server leg gives yes
                // with a note, only the client leg gives no with a note, and neither gives plain
                // no.
                if (proposedLooksResumed) {
                    return clientProposedLooksResumed ? "是" : "是 (服务器会话已恢复, 客户端会话已重新启动)";
                }
                return clientProposedLooksResumed ? "否(客户端会话已恢复,服务器会话已重新启动)" : "否";
            }
        }
    }

    private static String formatAddress(final InetAddress address) {
        String rv = address.toString();
        if (rv.startsWith("/")) {
            rv = rv.substring(1);
        }
        return rv;
    }

    /**
     * An alert byte of 0 counts as "no alert" and returns null, which makes the callers remove the
     * alert row. Codes TlsAlert does not know are still shown along with their number.
     */
    private static String alertDescription(final byte alert) {
        if (alert == 0) {
            return null;
        }
        // Known codes are looked up in TlsAlert; a null result means the code is unknown.
        final TlsAlertDescription description = TlsAlert.findByCode(alert);
        if (description == null) {
            return "未知警告代码 (" + alert + ")";
        }
        // Formats as name, code in parentheses, then the description after a dash. For example,
        // code n gives "name (n) - description".
        return description.name + " (" + alert + ") - " + description.description;
    }

    /**
     * Refreshes one extension group. The proposed flag is passed through to createExtensionNode.
     * With add=true the group is optional: a non-empty list re-attaches it, and an empty or null
     * list detaches it. With add=false the group always stays and shows a dash when empty.
     */
    private void updateExtensions(final DefaultTreeTableNode extensionNode, final boolean proposed, final boolean add, final List<SSLExtension> sslExtensions) {
        if (sslExtensions != null && !sslExtensions.isEmpty()) {
            if (add) {
                // The group is inserted just before the last child, which is the server group.
                // Trace: children [client, server] give index 1, so the proxy-to-client group goes
                // between them. On the next call the count is 3, so the proxy-to-server group
                // lands at index 2, before server.
                this.insertNodeAt(this.extensionsNode, extensionNode, this.extensionsNode.getChildCount() - 1);
            }
            // Children are replaced wholesale, and the group's value becomes the number of
            // extensions.
            extensionNode.removeAllChildren();
            extensionNode.setValue(sslExtensions.size());
            for (final SSLExtension sslExtension : sslExtensions) {
                extensionNode.add(createExtensionNode(sslExtension, proposed));
            }
        } else if (add) {
            // Returns early because removeNode has already sent the removal event; a
            // structureChanged on the detached node would refer to a node that is no longer in the
            // tree.
            this.removeNode(extensionNode);
            return;
        } else {
            // Groups that always stay show a dash and lose their old children.
            extensionNode.setValue("-");
            extensionNode.removeAllChildren();
        }
        // The children were replaced, so a structure event is needed and not just a node-changed
        // event.
        this.treeModel.structureChanged(extensionNode);
    }

    /**
     * Each extension becomes one row. The label is the type name followed by the numeric type in
     * parentheses, for example type T gives "name (T)", and the value is whatever
     * ExtensionFormatter.formatData returns for the data.
     */
    private static MutableTreeNode createExtensionNode(final SSLExtension sslExtension, final boolean proposed) {
        final String name = ExtensionFormatter.typeName(sslExtension.getType()) + " (" + sslExtension.getType() + ")";
        final Object value = ExtensionFormatter.formatData(sslExtension.getType(), sslExtension.getData());
        return new DefaultTreeTableNode(name, value);
    }

    /**
     * Same rule as the inline text in update: proxy-side exceptions carry a message meant for the
     * user, and others are described by ErrorMessages. Null gives null, which hides the
     * failure row.
     */
    private static String exceptionText(final Exception exception) {
        if (exception == null) {
            return null;
        }
        if (exception instanceof ProxyException || exception instanceof RemoteServerClosedConnectionException) {
            return exception.getMessage();
        }
        return ErrorMessages.describe(exception);
    }

    /**
     * Attaches child right after previousSibling only if it is not already a child of parent,
     * which makes repeated calls harmless. previousSibling must currently be a child of parent.
     */
    private void insertNodeAfter(final DefaultTreeTableNode parent, final DefaultTreeTableNode child, final DefaultTreeTableNode previousSibling) {
        if (!parent.isNodeChild(child)) {
            parent.insertChildAfter(child, previousSibling);
            // The insertion event is sent with the parent's path, so an expanded view shows the
            // returned row without a full reload.
            this.treeModel.nodesInserted(parent.getPath(), new Object[]{child});
        }
    }

    /**
     * Inserts at a fixed index only when the child is absent; the index must lie between 0 and the
     * current child count.
     */
    private void insertNodeAt(final DefaultTreeTableNode parent, final DefaultTreeTableNode child, final int index) {
        if (!parent.isNodeChild(child)) {
            parent.insert(child, index);
            this.treeModel.nodesInserted(parent.getPath(), new Object[]{child});
        }
    }

    /**
     * Detaches node from its current parent and reports the index it had. A node with no parent,
     * or one its parent no longer lists, is left alone and no event is sent.
     */
    private void removeNode(final DefaultTreeTableNode node) {
        final DefaultTreeTableNode parent = (DefaultTreeTableNode) node.getParent();
        if (parent != null) {
            // The index is read before removal, because the removal event needs the old position.
            // For example, removing the third child sends index 2.
            final int index = parent.getIndex(node);
            if (index != -1) {
                parent.remove(index);
                this.treeModel.nodesRemoved(parent.getPath(), new int[]{index}, new Object[]{node});
            }
        }
    }

    /**
     * Shows or hides an optional row. A null value detaches childNode; anything else sets the
     * value and then attaches the row after previousSibling under the given parent if it is
     * missing. The value is set before insertion, so the row appears with its new value already in
     * place.
     */
    private void setNodeValue(final DefaultTreeTableNode root, final DefaultTreeTableNode childNode, final DefaultTreeTableNode previousSibling, final Object value) {
        if (value == null) {
            this.removeNode(childNode);
        } else {
            childNode.setValue(value);
            this.insertNodeAfter(root, childNode, previousSibling);
        }
    }

    /**
     * Turns null into a dash and any other non-list into its toString text. A List is returned
     * unchanged so that list values keep their type in the cell.
     */
    private static Object displayValue(final Object value) {
        if (value == null) {
            return "-";
        }
        if (value instanceof List) {
            return value;
        }
        return value.toString();
    }
}
