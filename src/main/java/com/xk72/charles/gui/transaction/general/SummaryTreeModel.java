/*
 * Builds and refreshes a two-column name/value tree table that summarizes a set of transactions.
 * The constructor lays out a fixed tree of labelled nodes once, and update then wraps the given
 * ModelNode array in a TransactionSummary. The fill helpers write formatted counts, times, sizes,
 * speeds and compression ratios into those nodes, after which the model is reloaded. Values are
 * found by child position, so each create helper must add children in the order its matching fill
 * helper reads them. Figures that cannot be computed are shown as a dash placeholder.
 */
package com.xk72.charles.gui.transaction.general;

import com.xk72.charles.gui.lib.treetable.DefaultTreeTableModel;
import com.xk72.charles.gui.lib.treetable.DefaultTreeTableNode;
import com.xk72.charles.gui.lib.treetable.TreeTableCell;
import com.xk72.charles.gui.transaction.lib.TransactionSummary;
import com.xk72.charles.lib.TextUtils;
import com.xk72.charles.model.ModelNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class SummaryTreeModel extends SummaryBase {
    /**
     * Shown in the value column wherever a figure has no data, such as a missing start time or an
     * unset minimum.
     */
    private static final String PLACEHOLDER = "-"; //$NON-NLS-1$

    private final DefaultTreeTableModel model;
    /**
     * Initialised with the field so it exists before the constructor hands it to the model; every
     * section node is added directly under it.
     */
    protected DefaultTreeTableNode root = new DefaultTreeTableNode();

    private DefaultTreeTableNode protocols;
    private DefaultTreeTableNode requests;

    /**
     * Parent of the request, response, overall and compression size nodes.
     */
    private DefaultTreeTableNode sizes;
    private DefaultTreeTableNode requestSizes;
    private DefaultTreeTableNode responseSizes;
    private DefaultTreeTableNode overall;
    private DefaultTreeTableNode compression;

    /**
     * Holds the start, end, span and rate leaves first, then the duration, DNS, connect, TLS,
     * latency and speed statistics nodes appended by buildTree.
     */
    private DefaultTreeTableNode timing;
    private DefaultTreeTableNode duration;
    private DefaultTreeTableNode latency;
    /**
     * Has only min, average and max children; the request and response speed nodes add a fourth
     * bandwidth child, which fillRatios detects by child count.
     */
    private DefaultTreeTableNode speed;
    private DefaultTreeTableNode requestSpeed;
    private DefaultTreeTableNode responseSpeed;
    private DefaultTreeTableNode dns;
    private DefaultTreeTableNode connect;
    private DefaultTreeTableNode tls;

    /**
     * The columns are added before buildTree runs, and the tree is built only here; later calls
     * change node values only.
     */
    public SummaryTreeModel() {
        model = new DefaultTreeTableModel(root);
        model.addColumn("名称"); //$NON-NLS-1$
        model.addColumn("值", String.class); //$NON-NLS-1$
        buildTree();
    }

    /**
     * Creates every node without values, which appear only after update or reset. Because it is
     * called from the constructor, an override runs before any subclass field initialisers.
     */
    protected void buildTree() {
        // 协议
        protocols = new DefaultTreeTableNode("协议"); //$NON-NLS-1$
        root.add(protocols);

        // 请求
        requests = createRequestNode();
        root.add(requests);

        // 时间
        timing = createTimingNode();
        root.add(timing);


        // 大小
        sizes = new DefaultTreeTableNode("大小"); //$NON-NLS-1$
        // Each createTotalNode child gets min, average, max and total leaves. Their order must
        // match TransactionSummary.Type ordinals, because fillSizesByType looks up child
        // type.ordinal(). The plain uncompressed leaf must stay last, since it is found as the
        // last child.
        requestSizes = new DefaultTreeTableNode("请求"); //$NON-NLS-1$
        requestSizes.add(createTotalNode("TLS握手")); //$NON-NLS-1$
        requestSizes.add(createTotalNode("标头")); //$NON-NLS-1$
        requestSizes.add(createTotalNode("Content")); //$NON-NLS-1$
        requestSizes.add(createTotalNode("合计")); //$NON-NLS-1$
        requestSizes.add(new DefaultTreeTableNode("未压缩")); //$NON-NLS-1$
        sizes.add(requestSizes);
        responseSizes = new DefaultTreeTableNode("Responses"); //$NON-NLS-1$
        responseSizes.add(createTotalNode("TLS握手")); //$NON-NLS-1$
        responseSizes.add(createTotalNode("标头")); //$NON-NLS-1$
        responseSizes.add(createTotalNode("Content")); //$NON-NLS-1$
        responseSizes.add(createTotalNode("合计")); //$NON-NLS-1$
        responseSizes.add(new DefaultTreeTableNode("未压缩")); //$NON-NLS-1$
        sizes.add(responseSizes);

        // Overall gets a fifth uncompressed leaf after min, average, max and total, which
        // fillSizes reaches as the last child.
        overall = createUncompressedNode("综合"); //$NON-NLS-1$
        compression = new DefaultTreeTableNode("压缩"); //$NON-NLS-1$

        sizes.add(requestSizes);
        sizes.add(responseSizes);
        sizes.add(overall);
        sizes.add(compression);
        root.add(sizes);

        // These statistics nodes are appended to timing after the four leaves from
        // createTimingNode, so indexes 0 to 3 in fillTiming still point at start, end, span and
        // rate.
        duration = createTotalNode("持续时间"); //$NON-NLS-1$
        dns = createTotalNode("DNS");
        connect = createTotalNode("连接");
        tls = createTotalNode("TLS 握手");
        latency = createTotalNode("延迟");
        speed = createStatsNode("速度");
        requestSpeed = createBandwidthNode("请求速度");
        responseSpeed = createBandwidthNode("响应速度");

        timing.add(duration);
        timing.add(dns);
        timing.add(connect);
        timing.add(tls);
        timing.add(latency);
        timing.add(speed);
        timing.add(requestSpeed);
        timing.add(responseSpeed);
    }

    /**
     * Returns the same final model instance every time, so a view bound to it sees the values
     * written by later updates.
     */
    @Override
    public final TreeTableCell getTreeTableModel() {
        return model;
    }

    /**
     * Recomputes every displayed value from nodes. A null array yields an empty
     * TransactionSummary, which reset relies on.
     */
    @Override
    public void update(ModelNode[] nodes) {
        final TransactionSummary summary = nodes != null ? new TransactionSummary(nodes) : new TransactionSummary();
        // Copies the transactions and sorts them by natural order before joining, so the protocol
        // line does not depend on selection order; elements that are not Comparable make the sort
        // throw.
        ArrayList list = new ArrayList(summary.getTransactions());
        Collections.sort(list);
        protocols.setValue(TextUtils.join(list));

        fillCounts(requests, summary);
        fillTiming(timing, summary);

        // Requests pass the total count for both counts, so their full statistics show whenever
        // any transaction exists. Responses pass the completed count, so with only unfinished
        // transactions they fall back to totals and maxima.
        fillSizesByType(requestSizes, summary.getRequestSizes(), summary.getRequestTotal(), summary.getTotalCount(), summary.getTotalCount());
        fillSizesByType(responseSizes, summary.getResponseSizes(), summary.getResponseTotal(), summary.getTotalCount(), summary.getCompletedCount());
        // The uncompressed figure compared for the overall node is the request total plus the
        // response total.
        fillSizes(overall, summary.getOverallSizes(), summary.getRequestTotal() + summary.getResponseTotal(), summary.getTotalCount(), summary.getCompletedCount());
        fillCompression(compression, summary);

        // Duration and latency average over completed plus incomplete transactions, while DNS,
        // connect and TLS average over their own counts.
        fillDurations(duration, summary.getTotalDuration(), summary.getMinDuration(), summary.getMaxDuration(), summary.getCompletedCount() + summary.getIncompleteCount());
        fillDurations(dns, summary.getDnsTotalDuration(), summary.getDnsMinDuration(), summary.getDnsMaxDuration(), summary.getDnsCount());
        fillDurations(connect, summary.getConnectTotalDuration(), summary.getConnectMinDuration(), summary.getConnectMaxDuration(), summary.getConnectCount());
        fillDurations(tls, summary.getTlsTotalDuration(), summary.getTlsMinDuration(), summary.getTlsMaxDuration(), summary.getTlsCount());
        fillDurations(latency, summary.getLatencyTotal(), summary.getLatencyMin(), summary.getLatencyMax(), summary.getCompletedCount() + summary.getIncompleteCount());

        // Overall speed passes zero for the last two arguments; these are never read, because the
        // speed node has no fourth child.
        fillRatios(speed, summary.getOverallSizes()[TransactionSummary.Dimension.TOTAL.ordinal()], summary.getMinRate(), summary.getMaxRate(), summary.getTotalDuration(), 0, 0);
        fillRatios(requestSpeed, summary.getRequestSizes()[TransactionSummary.Type.TOTAL.ordinal()][TransactionSummary.Dimension.TOTAL.ordinal()], summary.getRequestMinRate(), summary.getRequestMaxRate(), summary.getRequestTotalDuration(), summary.getRequestTotalCount(), summary.getRequestDivisor());
        fillRatios(responseSpeed, summary.getResponseSizes()[TransactionSummary.Type.TOTAL.ordinal()][TransactionSummary.Dimension.TOTAL.ordinal()], summary.getResponseMinRate(), summary.getResponseMaxRate(), summary.getResponseTotalDuration(), summary.getResponseTotalCount(), summary.getResponseDivisor());

        // Reloaded once, after every node has its value, so the view redraws from a fully updated
        // tree.
        model.reload();
    }

    /**
     * Clears the display by running update with an empty summary rather than resetting nodes
     * directly.
     */
    @Override
    public final void reset() {
        update(null);
    }

    private static DefaultTreeTableNode createRequestNode() {
        DefaultTreeTableNode node = new DefaultTreeTableNode("请求"); //$NON-NLS-1$
        node.add(new DefaultTreeTableNode("完成")); //$NON-NLS-1$
        node.add(new DefaultTreeTableNode("不完整")); //$NON-NLS-1$
        node.add(new DefaultTreeTableNode("失败")); //$NON-NLS-1$
        node.add(new DefaultTreeTableNode("阻止")); //$NON-NLS-1$
        node.add(new DefaultTreeTableNode("DNS")); //$NON-NLS-1$
        node.add(new DefaultTreeTableNode("Connects")); //$NON-NLS-1$
        node.add(new DefaultTreeTableNode("TLS握手")); //$NON-NLS-1$
        node.add(new DefaultTreeTableNode("保持活动")); //$NON-NLS-1$
        return node;
    }

    /**
     * Puts the total count on the parent and each child count by position, matching the order in
     * createRequestNode; reordering either side shifts labels against values.
     */
    private static void fillCounts(DefaultTreeTableNode node, TransactionSummary summary) {
        node.setValue(summary.getTotalCount());
        ((DefaultTreeTableNode) node.getChildAt(0)).setValue(summary.getCompletedCount());
        ((DefaultTreeTableNode) node.getChildAt(1)).setValue(summary.getIncompleteCount());
        ((DefaultTreeTableNode) node.getChildAt(2)).setValue(summary.getFailedCount());
        ((DefaultTreeTableNode) node.getChildAt(3)).setValue(summary.getBlockedCount());

        ((DefaultTreeTableNode) node.getChildAt(4)).setValue(summary.getDnsCount());
        ((DefaultTreeTableNode) node.getChildAt(5)).setValue(summary.getConnectCount());
        ((DefaultTreeTableNode) node.getChildAt(6)).setValue(summary.getTlsCount());

        ((DefaultTreeTableNode) node.getChildAt(7)).setValue(summary.getKeepAliveCount());
    }

    private static DefaultTreeTableNode createTimingNode() {
        DefaultTreeTableNode node = new DefaultTreeTableNode("时间"); //$NON-NLS-1$
        node.add(new DefaultTreeTableNode("开始")); //$NON-NLS-1$
        node.add(new DefaultTreeTableNode("结束")); //$NON-NLS-1$
        node.add(new DefaultTreeTableNode("时间跨度")); //$NON-NLS-1$
        node.add(new DefaultTreeTableNode("请求/秒")); //$NON-NLS-1$
        return node;
    }

    /**
     * Start and end are formatted independently, but span and rate need both. Example: a start at
     * 1000 ms and an end at 6000 ms give a 5000 ms span, and 10 completed transactions show as
     * formatRatio(10, 5000).
     */
    private void fillTiming(DefaultTreeTableNode node, TransactionSummary summary) {
        Date start = summary.getStartTime();
        if (start != null) {
            ((DefaultTreeTableNode) node.getChildAt(0)).setValue(formatDate(start));
        } else {
            ((DefaultTreeTableNode) node.getChildAt(0)).setValue(PLACEHOLDER);
        }
        Date end = summary.getEndTime();
        if (end != null) {
            ((DefaultTreeTableNode) node.getChildAt(1)).setValue(formatDate(end));
        } else {
            ((DefaultTreeTableNode) node.getChildAt(1)).setValue(PLACEHOLDER);
        }
        if (start != null && end != null) {
            ((DefaultTreeTableNode) node.getChildAt(2)).setValue(formatter.formatDuration(end.getTime() - start.getTime()));
            ((DefaultTreeTableNode) node.getChildAt(3)).setValue(formatter.formatRatio(summary.getCompletedCount(), end.getTime() - start.getTime()));
        } else {
            ((DefaultTreeTableNode) node.getChildAt(2)).setValue(PLACEHOLDER);
            ((DefaultTreeTableNode) node.getChildAt(3)).setValue(PLACEHOLDER);
        }
    }

    /**
     * Four children: min, average and max from createStatsNode plus total, the layout that
     * fillDurations and fillSizesByType index from 0 to 3.
     */
    private DefaultTreeTableNode createTotalNode(String s) {
        DefaultTreeTableNode node = createStatsNode(s);
        node.add(new DefaultTreeTableNode("合计")); //$NON-NLS-1$
        return node;
    }

    /**
     * Statistics node with a fourth bandwidth child, used only for request and response speed.
     */
    private DefaultTreeTableNode createBandwidthNode(String s) {
        DefaultTreeTableNode node = createStatsNode(s);
        node.add(new DefaultTreeTableNode("带宽"));
        return node;
    }

    /**
     * Total node with a fifth uncompressed leaf, used for the overall sizes.
     */
    private DefaultTreeTableNode createUncompressedNode(String s) {
        DefaultTreeTableNode node = createTotalNode(s);
        node.add(new DefaultTreeTableNode("未压缩")); //$NON-NLS-1$
        return node;
    }

    /**
     * Base layout shared by every statistics node: min at index 0, average at 1, max at 2.
     */
    private static DefaultTreeTableNode createStatsNode(String s) {
        DefaultTreeTableNode node = new DefaultTreeTableNode(s);
        node.add(new DefaultTreeTableNode("最小值")); //$NON-NLS-1$
        node.add(new DefaultTreeTableNode("平均值")); //$NON-NLS-1$
        node.add(new DefaultTreeTableNode("最大值")); //$NON-NLS-1$
        return node;
    }

    /**
     * sizes is indexed [type][dimension]. When responseCount is positive, every type row gets its
     * total, min, average and max. The average divides the COMPLETED dimension by responseCount
     * with integer division, so 3000 completed bytes over 4 responses show 750 bytes. Otherwise
     * every value is first reset to the placeholder, and totals and maxima are filled in only if
     * requestCount is positive.
     */
    private void fillSizesByType(DefaultTreeTableNode node, long[][] sizes, long totalBytes, int requestCount, int responseCount) {
        if (responseCount > 0) {
            node.setValue(formatter.formatSize(sizes[TransactionSummary.Type.TOTAL.ordinal()][TransactionSummary.Dimension.TOTAL.ordinal()]));

            for (TransactionSummary.Type type : TransactionSummary.Type.values()) {
                DefaultTreeTableNode subNode = (DefaultTreeTableNode) node.getChildAt(type.ordinal());
                long min = sizes[type.ordinal()][TransactionSummary.Dimension.MIN.ordinal()];
                long max = sizes[type.ordinal()][TransactionSummary.Dimension.MAX.ordinal()];
                long t = sizes[type.ordinal()][TransactionSummary.Dimension.TOTAL.ordinal()];
                long completed = sizes[type.ordinal()][TransactionSummary.Dimension.COMPLETED.ordinal()];
                // Children 0 to 3 are min, average, max and total; a zero total with a positive
                // min shows the placeholder instead of the min.
                subNode.setValue(formatter.formatSize(t));
                ((DefaultTreeTableNode) subNode.getChildAt(0)).setValue(t == 0 && min > 0 ? PLACEHOLDER : formatter.formatSize(min));
                ((DefaultTreeTableNode) subNode.getChildAt(1)).setValue(formatter.formatSize(completed / responseCount));
                ((DefaultTreeTableNode) subNode.getChildAt(2)).setValue(formatter.formatSize(max));
                ((DefaultTreeTableNode) subNode.getChildAt(3)).setValue(formatter.formatSize(t));
            }

            // The trailing uncompressed leaf shows totalBytes only when it differs from the
            // completed total across all types; equal values show the placeholder.
            if (totalBytes != sizes[TransactionSummary.Type.TOTAL.ordinal()][TransactionSummary.Dimension.COMPLETED.ordinal()]) {
                ((DefaultTreeTableNode) node.getChildAt(node.getChildCount() - 1)).setValue(formatter.formatSize(totalBytes));
            } else {
                ((DefaultTreeTableNode) node.getChildAt(node.getChildCount() - 1)).setValue(PLACEHOLDER);
            }
        } else {
            // Clearing recursively first keeps values from an earlier update out of the rows this
            // branch does not write, including the uncompressed leaf.
            clearValues(node);
            if (requestCount > 0) {
                node.setValue(formatter.formatSize(sizes[TransactionSummary.Type.TOTAL.ordinal()][TransactionSummary.Dimension.TOTAL.ordinal()]));
                for (TransactionSummary.Type type : TransactionSummary.Type.values()) {
                    DefaultTreeTableNode subNode = (DefaultTreeTableNode) node.getChildAt(type.ordinal());
                    subNode.setValue(formatter.formatSize(sizes[type.ordinal()][TransactionSummary.Dimension.TOTAL.ordinal()]));
                    ((DefaultTreeTableNode) subNode.getChildAt(0)).setValue(PLACEHOLDER);
                    ((DefaultTreeTableNode) subNode.getChildAt(1)).setValue(PLACEHOLDER);
                    ((DefaultTreeTableNode) subNode.getChildAt(2)).setValue(formatter.formatSize(sizes[type.ordinal()][TransactionSummary.Dimension.MAX.ordinal()]));
                    ((DefaultTreeTableNode) subNode.getChildAt(3)).setValue(formatter.formatSize(sizes[type.ordinal()][TransactionSummary.Dimension.TOTAL.ordinal()]));
                }
            }
        }
    }

    /**
     * Same rules as fillSizesByType, applied to a single array indexed by dimension. With no
     * responses, only the parent total is shown, and only when requestCount is positive.
     */
    private void fillSizes(DefaultTreeTableNode node, long[] sizes, long totalBytes, int requestCount, int responseCount) {
        if (responseCount > 0) {
            node.setValue(formatter.formatSize(sizes[TransactionSummary.Dimension.TOTAL.ordinal()]));
            ((DefaultTreeTableNode) node.getChildAt(0)).setValue(formatter.formatSize(sizes[TransactionSummary.Dimension.MIN.ordinal()]));
            ((DefaultTreeTableNode) node.getChildAt(1)).setValue(formatter.formatSize(sizes[TransactionSummary.Dimension.COMPLETED.ordinal()] / responseCount));
            ((DefaultTreeTableNode) node.getChildAt(2)).setValue(formatter.formatSize(sizes[TransactionSummary.Dimension.MAX.ordinal()]));
            ((DefaultTreeTableNode) node.getChildAt(3)).setValue(formatter.formatSize(sizes[TransactionSummary.Dimension.TOTAL.ordinal()]));

            if (totalBytes != sizes[TransactionSummary.Dimension.COMPLETED.ordinal()]) {
                ((DefaultTreeTableNode) node.getChildAt(node.getChildCount() - 1)).setValue(formatter.formatSize(totalBytes));
            } else {
                ((DefaultTreeTableNode) node.getChildAt(node.getChildCount() - 1)).setValue(PLACEHOLDER);
            }
        } else {
            clearValues(node);
            if (requestCount > 0) {
                node.setValue(formatter.formatSize(sizes[TransactionSummary.Dimension.TOTAL.ordinal()]));
            }
        }
    }

    /**
     * Sets the node and all its descendants to the placeholder, depth first.
     */
    private void clearValues(DefaultTreeTableNode node) {
        node.setValue(PLACEHOLDER);
        for (int i = 0; i < node.getChildCount(); i++) {
            clearValues((DefaultTreeTableNode) node.getChildAt(i));
        }
    }

    /**
     * Values show only when durationCount is positive. The average is total divided by
     * durationCount with integer division, so 900 over 4 gives 225. A min still at Long.MAX_VALUE
     * is treated as never set.
     */
    private void fillDurations(DefaultTreeTableNode node, long total, long min, long max, int durationCount) {
        if (durationCount > 0) {
            node.setValue(formatter.formatDuration(total));
            if (min < Long.MAX_VALUE) {
                ((DefaultTreeTableNode) node.getChildAt(0)).setValue(formatter.formatDuration(min));
            } else {
                ((DefaultTreeTableNode) node.getChildAt(0)).setValue(PLACEHOLDER);
            }

            ((DefaultTreeTableNode) node.getChildAt(1)).setValue(formatter.formatDuration(total / durationCount));
            ((DefaultTreeTableNode) node.getChildAt(2)).setValue(formatter.formatDuration(max));
            ((DefaultTreeTableNode) node.getChildAt(3)).setValue(formatter.formatDuration(total));
        } else {
            // With no count, the parent and all four children are reset so values from an earlier
            // update do not remain.
            node.setValue(PLACEHOLDER);
            ((DefaultTreeTableNode) node.getChildAt(0)).setValue(PLACEHOLDER);
            ((DefaultTreeTableNode) node.getChildAt(1)).setValue(PLACEHOLDER);
            ((DefaultTreeTableNode) node.getChildAt(2)).setValue(PLACEHOLDER);
            ((DefaultTreeTableNode) node.getChildAt(3)).setValue(PLACEHOLDER);
        }
    }

    /**
     * Min and max are checked separately: a min still at Float.MAX_VALUE, or a max not above zero,
     * shows the placeholder. The average is formatRatio(totalBytes, duration), set on both the
     * parent and child 1, and only when duration is positive.
     */
    private void fillRatios(DefaultTreeTableNode node, long totalBytes, float min, float max, long duration, long count, long bytes) {
        if (min < Float.MAX_VALUE) {
            ((DefaultTreeTableNode) node.getChildAt(0)).setValue(formatter.formatRate(min));
        } else {
            ((DefaultTreeTableNode) node.getChildAt(0)).setValue(PLACEHOLDER);
        }
        if (duration > 0) {
            String avg = formatter.formatRatio(totalBytes, duration);
            node.setValue(avg);
            ((DefaultTreeTableNode) node.getChildAt(1)).setValue(avg);
        } else {
            node.setValue(PLACEHOLDER);
            ((DefaultTreeTableNode) node.getChildAt(1)).setValue(PLACEHOLDER);
        }
        if (max > 0) {
            ((DefaultTreeTableNode) node.getChildAt(2)).setValue(formatter.formatRate(max));
        } else {
            ((DefaultTreeTableNode) node.getChildAt(2)).setValue(PLACEHOLDER);
        }

        // Only bandwidth nodes have a fourth child, which shows formatRatio(bytes, count) when
        // count is positive and the placeholder otherwise.
        if (node.getChildCount() > 3) {
            if (count > 0) {
                ((DefaultTreeTableNode) node.getChildAt(3)).setValue(formatter.formatRatio(bytes, count));
            } else {
                ((DefaultTreeTableNode) node.getChildAt(3)).setValue(PLACEHOLDER);
            }
        }
    }

    /**
     * Compares the request total against the request [TOTAL][TOTAL] size, and the response total
     * against the response [TOTAL][COMPLETED] size. Each differing pair contributes a ratio from
     * the inherited formatRatio, and two ratios are joined by " / ". When neither pair differs,
     * the node shows the placeholder.
     */
    private void fillCompression(DefaultTreeTableNode node, TransactionSummary summary) {
        // Compression ratio of requests, then responses, where they differ
        long totalBytes = summary.getRequestTotal();
        long compressionBytes = summary.getResponseTotal();
        long uncompressedBytes = summary.getRequestSizes()[TransactionSummary.Type.TOTAL.ordinal()][TransactionSummary.Dimension.TOTAL.ordinal()];
        long totalUncompressedBytes = summary.getResponseSizes()[TransactionSummary.Type.TOTAL.ordinal()][TransactionSummary.Dimension.COMPLETED.ordinal()];

        if (totalBytes != uncompressedBytes) {
            StringBuffer result = new StringBuffer();
            result.append(formatRatio(uncompressedBytes, totalBytes));
            if (compressionBytes != totalUncompressedBytes) {
                result.append(" / ");
                result.append(formatRatio(totalUncompressedBytes, compressionBytes));
            }
            node.setValue(result.toString());
        } else if (compressionBytes != totalUncompressedBytes) {
            node.setValue(formatRatio(totalUncompressedBytes, compressionBytes));
        } else {
            node.setValue(PLACEHOLDER);
        }
    }
}
