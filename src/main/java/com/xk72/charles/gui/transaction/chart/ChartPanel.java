/*
 * Transaction tab that charts the selected nodes in a tab set placed at the bottom: timeline,
 * size, duration and type tables plus a flow panel. The constructor builds the tabs in order, and
 * setNodes forwards the same node array to each model and to the flow panel. Static helpers handle
 * content encodings. normalizeEncoding maps header names such as x-gzip onto a short canonical
 * set, wrapDecoder wraps a stream in the matching decoder, and decodeContent runs that decoder
 * over a byte array, falling back to the original bytes when decoding cannot start or yields
 * nothing.
 */
package com.xk72.charles.gui.transaction.chart;

import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.session.selection.SelectionListener;
import com.xk72.charles.gui.transaction.TransactionTab;
import com.xk72.charles.gui.transaction.lib.TransactionFileNameTableCellRenderer;
import com.xk72.charles.gui.transaction.lib.TransactionTableMouseListener;
import com.xk72.charles.model.ModelNode;
import com.xk72.gzip.GzipInputStream;
import com.xk72.proxy.io.CompressInputStream;
import com.xk72.util.DeflateInflater;
import com.xk72.util.IOUtils;

import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.zip.InflaterInputStream;

import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;

import org.brotli.dec.BrotliInputStream;

public class ChartPanel implements TransactionTab {
   private JTabbedPane tabbedPane;
   /**
    * Handed to the mouse listener of each transaction table.
    */
   private SelectionListener host;
   private ChartTimelineTableModel timelineModel;
   private ChartSizeTableModel sizeModel;
   private ChartDurationTableModel durationModel;
   private ChartTypeTableModel typeModel;
   private FlowChartPanel flowPanel;

   public ChartPanel(SelectionListener host) {
      this.host = host;
      tabbedPane = new JTabbedPane(JTabbedPane.BOTTOM);
      UIUtils.applyStyle(tabbedPane);
      // Stores this panel on the tabbed pane under a client property key so it can be read back
      // from the component.
      tabbedPane.putClientProperty("myClientProperty", this);
      // The order of these calls sets the tab order: timeline, size, duration, type, then flow.
      this.addTimelineTab();
      this.addSizeTab();
      this.addDurationTab();
      this.addTypeTab();
      this.addFlowTab();
   }

   private void addFlowTab() {
      flowPanel = new FlowChartPanel();
      final JScrollPane scroll = new JScrollPane(flowPanel);
      UIUtils.applyStyle(scroll);
      tabbedPane.add(scroll, "流");
   }

   /**
    * Unlike the other table tabs, the type table gets no TransactionTableMouseListener, and its
    * column 0 uses a MIME type renderer instead of the file name renderer.
    */
   private void addTypeTab() {
      typeModel = new ChartTypeTableModel();
      final JTable typeTable = new ChartJTable$TwoCol(typeModel, "ChartPanel.TYPE_TABLE_COLUMN_STATES");
      UIUtils.applyStyle(typeTable);
      typeTable.getColumnModel().getColumn(0).setCellRenderer(new MimeTypeTableCellRenderer());
      // The argument to DefaultChartTableCellRenderer differs by tab: 70 here, 50 for size, and
      // none for duration and timeline.
      typeTable.getColumnModel().getColumn(1).setCellRenderer(new DefaultChartTableCellRenderer(70));
      typeTable.setShowVerticalLines(false);
      TableUtils.configureTable(typeTable);
      final JScrollPane typeScrollPane = new JScrollPane(typeTable);
      UIUtils.applyStyle(typeScrollPane);
      tabbedPane.add(typeScrollPane, "类型");
   }

   private void addDurationTab() {
      durationModel = new ChartDurationTableModel();
      final JTable durationTable = new ChartJTable$ThreeCol(durationModel, "ChartPanel.DURATION_TABLE_COLUMN_STATES");
      UIUtils.applyStyle(durationTable);
      durationTable.getColumnModel().getColumn(1).setCellRenderer(new TransactionFileNameTableCellRenderer());
      durationTable.getColumnModel().getColumn(2).setCellRenderer(new DefaultChartTableCellRenderer());
      durationTable.setShowVerticalLines(false);
      TableUtils.configureTable(durationTable);
      durationTable.addMouseListener(new TransactionTableMouseListener(durationTable, host));
      final JScrollPane durationScrollPane = new JScrollPane(durationTable);
      UIUtils.applyStyle(durationScrollPane);
      tabbedPane.add(durationScrollPane, "持续时间");
   }

   private void addSizeTab() {
      sizeModel = new ChartSizeTableModel();
      final JTable sizeTable = new ChartJTable$ThreeCol(sizeModel, "ChartPanel.SIZE_TABLE_COLUMN_STATES");
      UIUtils.applyStyle(sizeTable);
      sizeTable.getColumnModel().getColumn(1).setCellRenderer(new TransactionFileNameTableCellRenderer());
      sizeTable.getColumnModel().getColumn(2).setCellRenderer(new DefaultChartTableCellRenderer(50));
      sizeTable.setShowVerticalLines(false);
      TableUtils.configureTable(sizeTable);
      sizeTable.addMouseListener(new TransactionTableMouseListener(sizeTable, host));
      final JScrollPane sizeScrollPane = new JScrollPane(sizeTable);
      UIUtils.applyStyle(sizeScrollPane);
      tabbedPane.add(sizeScrollPane, "大小");
   }

   private void addTimelineTab() {
      timelineModel = new ChartTimelineTableModel();
      final JTable timelineTable = new ChartJTable$ThreeCol(timelineModel, "ChartPanel.TIMELINE_TABLE_COLUMN_STATES");
      UIUtils.applyStyle(timelineTable);
      timelineTable.getColumnModel().getColumn(1).setCellRenderer(new TransactionFileNameTableCellRenderer());
      timelineTable.getColumnModel().getColumn(2).setCellRenderer(new DefaultChartTableCellRenderer());
      timelineTable.setShowVerticalLines(false);
      TableUtils.configureTable(timelineTable);
      timelineTable.addMouseListener(new TransactionTableMouseListener(timelineTable, host));
      final JScrollPane timelineScrollPane = new JScrollPane(timelineTable);
      UIUtils.applyStyle(timelineScrollPane);
      tabbedPane.add(timelineScrollPane, "时间线");
   }

   @Override
   public final Component getComponent() {
      return tabbedPane;
   }

   @Override
   public final void setNodes(ModelNode[] nodes) {
      // Every view receives the same array, in the same order as the tabs.
      timelineModel.view(nodes);
      sizeModel.view(nodes);
      durationModel.view(nodes);
      typeModel.view(nodes);
      flowPanel.view(nodes);
   }

   @Override
   public final void clear() {
   }

   @Override
   public final String getTitle() {
      return "图表";
   }

   @Override
   public final boolean isAvailable() {
      return true;
   }

   /**
    * Builds no tabs and sets no host, so every field stays null.
    */
   public ChartPanel() {
   }

   private static String gzipEncoding = "gzip";
   private static String compressEncoding = "compress";
   private static String deflateEncoding = "deflate";
   private static String brEncoding = "br";

   /**
    * Matches without regard to case and maps the x- aliases to the plain name, so X-GZIP becomes
    * gzip; br has no alias, and unknown values and null come back unchanged.
    */
   public static String normalizeEncoding(String encoding) {
      if (encoding != null) {
         if (encoding.equalsIgnoreCase(gzipEncoding) || encoding.equalsIgnoreCase("x-gzip")) {
            encoding = gzipEncoding;
         } else if (encoding.equalsIgnoreCase(compressEncoding) || encoding.equalsIgnoreCase("x-compress")) {
            encoding = compressEncoding;
         } else if (encoding.equalsIgnoreCase(deflateEncoding) || encoding.equalsIgnoreCase("x-deflate")) {
            encoding = deflateEncoding;
         } else if (encoding.equalsIgnoreCase(brEncoding)) {
            encoding = brEncoding;
         }
      }

      return encoding;
   }

   /**
    * If the decoder cannot be created, for example deflate input shorter than two bytes, the
    * source bytes are returned unchanged.
    */
   public static byte[] decodeContent(byte[] sourceData, String contentEncoding) throws IOException {
      InputStream decoder;
      try {
         decoder = wrapDecoder(new ByteArrayInputStream(sourceData), contentEncoding);
      } catch (IOException e) {
         return sourceData;
      }

      ByteArrayOutputStream decodedData = new ByteArrayOutputStream();

      try {
         IOUtils.copy(decoder, decodedData);
      } catch (IOException e) {
         if (decodedData.toByteArray().length == 0) {
            return sourceData;
         }
      }

      decodedData.flush();
      return decodedData.toByteArray();
   }

   /**
    * Expects a canonical name from normalizeEncoding, since comparisons are case-sensitive;
    * encoding must not be null, and any other value returns the stream unwrapped.
    */
   public static InputStream wrapDecoder(InputStream inputStream, String encoding) throws IOException {
      if (encoding.equals("gzip")) {
         return new GzipInputStream(inputStream);
      } else if (encoding.equals("compress")) {
         return new CompressInputStream(inputStream);
      } else if (encoding.equals("deflate")) {
         // A pushback capacity of 4 covers the two bytes read plus, on the raw path, two synthetic
         // header bytes.
         PushbackInputStream pis = new PushbackInputStream(inputStream, 4);
         byte[] header = new byte[2];
         if (IOUtils.readFully(pis, header) == 2) {
            // A valid zlib header is a multiple of 31; otherwise treat the data as raw deflate
            if ((((header[0] & 255) << 8) + (header[1] & 255)) % 31 == 0) {
               pis.unread(header);
               return new InflaterInputStream(pis, new DeflateInflater());
            } else {
               // Put back the bytes read, preceded by a default zlib header
               pis.unread(header);
               // 120 and 1 form 30721, which is 31 × 991, so the synthetic header passes the same
               // check; unreading it after the data puts it first.
               header[0] = 120;
               header[1] = 1;
               pis.unread(header);
               return new InflaterInputStream(pis, new DeflateInflater());
            }
         } else {
            // Fewer than two bytes cannot hold a header, and decodeContent catches this and
            // returns the source.
            throw new EOFException("无法提取流的标头字节");
         }
      } else {
         // Any other value, such as identity, returns the stream as it is.
         return encoding.equals("br") ? new BrotliInputStream(inputStream) : inputStream;
      }
   }
}
