/*
 * Decides whether a message body is FLV and summarises it in a read-only name/value table.
 * isViewable accepts three FLV content types and otherwise sniffs the first three body bytes for
 * the FLV signature. createViewerComponent parses the body stream with FLVReader, then adds rows
 * for the header flags, declared and recorded length, AMF-decoded script metadata, the first video
 * codec, tag count and duration. When fewer bytes were recorded than Content-Length declares, tag
 * count and duration are also extrapolated in proportion. Read failures are logged and shown as an
 * error panel.
 */
package com.xk72.charles.gui.transaction.viewers.gen;

import com.xk72.amf.io.AMFDeserializer;
import com.xk72.charles.gui.lib.TableMouseListener;
import com.xk72.charles.gui.transaction.viewers.lib.AbstractTransactionViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerPanel;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerUtils;
import com.xk72.charles.lib.EncodingFactory;
import com.xk72.charles.lib.EncodingRatioCalculator;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.Fields;
import com.xk72.util.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.swfx.flv.FLVHeader;
import org.swfx.flv.FLVReader;
import org.swfx.flv.FLVTag;
import org.swfx.flv.io.FLVInputStream;

public final class FLVBodyViewer extends AbstractTransactionViewer
{
    private static final Logger logger = Logger.getLogger("com.xk72.charles.gui.transaction.viewers.gen.FLVBodyViewer");
    private JTable table;
    /**
     * Formats the byte sizes and the recorded-fraction percentage shown in the table.
     */
    private final EncodingRatioCalculator formatter = new EncodingFactory();

    @Override
    public final String getTitle()
    {
        return "FLV";
    }

    @Override
    public final boolean isViewable(Transaction transaction, int index)
    {
        String contentType = ViewerUtils.getContentType(transaction, index);
        InputStream bodyInputStream = getBodyStream(transaction, index);
        // A missing content type rejects the body even if it is FLV, because sniffing only runs
        // when a content type exists.
        if (contentType == null || bodyInputStream == null)
            return false;
        if (contentType.equals("video/x-flv") || contentType.equals("video/flv") || contentType.equals("flv-application/octet-stream"))
            return true;
        // Unknown content type: check the FLV signature in the first bytes
        try
        {
            byte bytes[] = new byte[3];
            // This consumes the first three bytes of this stream; createViewerComponent requests
            // its own stream instead of reusing this one. Any IOException falls through to false.
            IOUtils.readFully(bodyInputStream, bytes);
            return FLVHeader.matchesSignature(bytes);
        }
        catch (IOException e)
        {
        }
        return false;
    }

    @Override
    public final ViewerPanel createViewerComponent(Transaction transaction, int index)
    {
        Fields responseHeaders = ViewerUtils.getHeaders(transaction, index);
        InputStream bodyInputStream = getBodyStream(transaction, index);
        // Without a body stream the method returns null rather than an error panel.
        if (bodyInputStream != null)
            try
            {
                int length = 0;
                byte bytes[];
                // Recorded bytes come from the stored body at this index. They stay 0 when no body was
                // stored.
                if ((bytes = getBody(transaction, index)) != null)
                    length = bytes.length;
                // -1 is treated below as an unknown declared length.
                long clength = responseHeaders.getLongField("Content-Length");
                FLVReader reader = new FLVReader();
                reader.read(new FLVInputStream(bodyInputStream));
                FLVHeader header = reader.getHeader();
                List<FLVTag> tags = reader.getTags();
                FLVTag lastTag;
                // With no tags, lastTag stays null and the duration rows are skipped.
                if (!tags.isEmpty())
                    lastTag = tags.get(tags.size() - 1);
                else
                    lastTag = null;
                // Overridden only to make every cell read-only.
                DefaultTableModel model = new DefaultTableModel()
                {
                    public final boolean isCellEditable(int rowIndex, int columnIndex)
                    {
                        return false;
                    }
                };
                model.addColumn("名称");
                model.addColumn("值");
                model.addRow(new String[] {"版本:", "" + header.getVersion()});
                String contentTypes;
                // Combines the two header flags; for example, audio without video gives "Audio",
                // and neither flag gives "None".
                if (header.hasAudio())
                    if (header.hasVideo())
                        contentTypes = "Audio/Video";
                    else
                        contentTypes = "Audio";
                else if (header.hasVideo())
                    contentTypes = "Video";
                else
                    contentTypes = "None";
                model.addRow(new String[] {"内容类型:", contentTypes});
                if (clength != -1L)
                    model.addRow(new String[] {"长度:", formatter.formatSize(clength)});
                else
                    model.addRow(new String[] {"长度:", "未知"});
                model.addRow(new String[] {"记录长度:", formatter.formatSize(length)});
                // Holds the codec id of the first video tag; -1 means no video tag has been seen,
                // and later video tags are ignored.
                int videoTag = -1;
                for (Iterator<FLVTag> it = tags.iterator(); it.hasNext();)
                {
                    FLVTag tag;
                    // Tag type 9 is video (first one gives the codec), 18 is script data
                    if ((tag = it.next()).getType() == 9 && videoTag == -1)
                    {
                        videoTag = tag.getCodecId();
                    } else if (tag.getType() == 18)
                    {
                        AMFDeserializer deser = new AMFDeserializer();
                        String ser;
                        try
                        {
                            // A failed AMF decode shows the exception text as the row value
                            // instead of aborting the whole view.
                            ser = deser.deserialize(tag.getData()).toString();
                        }
                        catch (IOException e)
                        {
                            ser = e.toString();
                        }
                        if (tag.getTimestamp() == 0)
                            model.addRow(new String[] {"元数据:", ser});
                        else
                            model.addRow(new String[] {
                                "Metadata @ " + tag.getTimestamp() + ":", ser
                            });
                    }
                }

                if (videoTag != -1)
                {
                    String videoCodecs;
                    // Ids 4 and 5 share one label, and any other id is shown by its number; for
                    // example, 7 gives "Unknown (7)".
                    switch (videoTag)
                    {
                        case 2:
                            videoCodecs = "Sorenson H263";
                            break;

                        case 3:
                            videoCodecs = "ScreenVideo";
                            break;

                        case 4:
                        case 5:
                            videoCodecs = "ON2 VP6";
                            break;

                        case 6:
                            videoCodecs = "ScreenVideo V2";
                            break;

                        default:
                            videoCodecs = "Unknown (" + videoTag + ")";
                            break;
                    }
                    model.addRow(new String[] {"视频编解码器:", videoCodecs});
                }
                // partial changes the row labels to the recorded wording; estimateSize only acts
                // as a flag that turns on the extrapolated rows.
                boolean partial = false;
                // Non-zero when totals are extrapolated from a partially recorded body
                long estimateSize = 0L;
                if (clength == -1L)
                {
                    // With an unknown declared length, the view is still marked partial, but no
                    // estimate rows are added.
                    model.addRow(new String[] {
                        "预计警告:", "无法进行估算.实际长度未知."
                    });
                    partial = true;
                } else
                if (length < clength)
                {
                    model.addRow(new String[] {
                        "预计警告:", "以下估计基于 " + formatter.formatPercent((double)length / clength) + " 数据"
                    });
                    partial = true;
                    estimateSize = 1L;
                }
                model.addRow(new String[] {
                    partial ? "记录标记:" : "标签:", "" + tags.size()
                });
                if (estimateSize != 0L)
                {
                    // Scales the recorded tag count by declared over recorded bytes; for example,
                    // 40 tags in 250000 of 1000000 bytes gives 40 * 1000000 / 250000 = 160. The
                    // product is a long because clength is a long, and the division truncates.
                    long estimateSize2 = (tags.size() * clength) / length;
                    model.addRow(new String[] {
                        "预计标记:", "" + estimateSize2
                    });
                }
                if (lastTag != null)
                {
                    model.addRow(new String[] {
                        partial ? "记录持续时间:" : "持续时间:", lastTag.getTimestamp() + " ms"
                    });
                    if (estimateSize != 0L)
                    {
                        // Scales the last timestamp the same way; for example, 15000 ms at a
                        // quarter of the bytes gives 60000 ms.
                        long estimateSize3 = (lastTag.getTimestamp() * clength) / length;
                        model.addRow(new String[] {
                            "预计持续时间:", estimateSize3 + " ms"
                        });
                    }
                }
                table = new JTable(model);
                table.addMouseListener(new TableMouseListener(1, 0));
                configureTable(table);
                return new ViewerPanel(table);
            }
            catch (IOException e)
            {
                // The full stack trace goes to the log, and the panel shows only the exception
                // text.
                logger.log(Level.WARNING, e.toString(), e);
                return createErrorPanel(e.toString());
            }
        else
            return null;
    }

}
