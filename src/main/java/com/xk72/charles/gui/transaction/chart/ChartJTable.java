/*
 * Base table for the chart tabs that offers saving its contents as a .jpg file. It raises the row
 * height to at least 20 pixels and installs a chart mouse listener. Export opens a save dialog
 * named after the enclosing tab and hands this table to the callback. Separately, renderImage
 * paints the header, up to 500 rows and a credit footer into one image. Tooltips come from the
 * model value under the cursor, using a ToolTipSource's own text when the value is one.
 */
package com.xk72.charles.gui.transaction.chart;

import com.xk72.charles.gui.lib.FileChooserFactory;
import com.xk72.charles.gui.lib.MemoryJTable;
import com.xk72.charles.lib.ExtensionFileFilter;
import com.xk72.charles.model.Transaction;

import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

public abstract class ChartJTable extends MemoryJTable {
   public ChartJTable(TableModel tableModel, String columnStatesKey) {
      super(tableModel, columnStatesKey);
      // Keeps the look-and-feel height when it is already taller than 20.
      this.setRowHeight(Math.max(this.getRowHeight(), 20));
      this.addMouseListener(new ChartJTableMouseListener(this));
   }

   public void 导出() {
      JFileChooser fc = FileChooserFactory.createFileChooser();
      // Only the jpg filter is offered, so the dialog cannot switch to all files.
      fc.setAcceptAllFileFilterUsed(false);
      ExtensionFileFilter filter = new ExtensionFileFilter();
      filter.addExtension("jpg");
      filter.setDescription("JPG 文件");
      fc.addChoosableFileFilter(filter);
      fc.setFileFilter(filter);
      fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
      String tabTitle = this.findTabTitle();
      // The suggested name is the tab title plus .jpg; for example, a tab titled 大小 suggests
      // 大小.jpg.
      FileChooserFactory.showSaveDialog(fc, tabTitle + ".jpg", new ChartExportCallback(this));
   }

   /**
    * Walks up from the table to its scroll pane, then to the tabbed pane that holds it, and
    * returns that tab's title; it falls back to 图表 when any step finds nothing.
    */
   private String findTabTitle() {
      JScrollPane sp;
      if ((sp = (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, this)) != null) {
         JTabbedPane tabPane;
         if ((tabPane = (JTabbedPane)SwingUtilities.getAncestorOfClass(JTabbedPane.class, sp)) != null) {
            int idx;
            if ((idx = tabPane.indexOfComponent(sp)) >= 0) {
               return tabPane.getTitleAt(idx);
            }
         }
      }

      return "图表";
   }

   /**
    * Builds the same single-filter chooser that 导出 configures inline.
    */
   private static JFileChooser createJpegChooser() {
      JFileChooser fc = FileChooserFactory.createFileChooser();
      fc.setAcceptAllFileFilterUsed(false);
      ExtensionFileFilter filter = new ExtensionFileFilter();
      filter.addExtension("jpg");
      filter.setDescription("JPG 文件");
      fc.addChoosableFileFilter(filter);
      fc.setFileFilter(filter);
      fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
      return fc;
   }

   BufferedImage renderImage() {
      BufferedImage bf;
      JTableHeader th;
      int width = (th = this.getTableHeader()).getWidth();
      int height;
      String footerText;
      int headerHeight;
      // At most 500 rows are rendered; the footer tells how many were left out
      if (this.getRowCount() > 500) {
         // The height is the header plus 500 rows at the fixed row height; for example, 20-pixel
         // rows give the header height plus 10000.
         headerHeight = th.getHeight();
         int spm = this.getRowHeight();
         height = headerHeight + 500 * spm;
         footerText = this.getRowCount() - 500 + " 更多事务.  由Charles Proxy生成";
      } else {
         height = th.getHeight();
         // Otherwise the table's preferred height covers every row.
         height += this.getPreferredSize().height;
         footerText = "由Charles Proxy生成";
      }

      JLabel footer = new JLabel(footerText);
      footer.setOpaque(true);
      footer.setBorder(new EmptyBorder(2, 0, 2, 0));
      footer.setHorizontalAlignment(SwingConstants.CENTER);
      // Sized to the table width and to the label's own preferred height.
      footer.setSize(this.getWidth(), footer.getPreferredSize().height);
      // The image width follows the header, and the image height adds the footer below the header
      // and the rows.
      bf = new BufferedImage(width, height + footer.getHeight(), BufferedImage.TYPE_INT_RGB);
      Graphics2D g = bf.createGraphics();
      th.printAll(g);
      // Moves the origin below the header so the rows start there.
      g.translate(0, th.getHeight());
      // Rows past the computed height fall outside the image and are not drawn.
      this.printAll(g);
      // The origin is already past the header, so shifting by height minus the header height lands
      // just below the rows.
      g.translate(0, height - th.getHeight());
      footer.printAll(g);
      g.dispose();
      return bf;
   }

   @Override
   public String getToolTipText(MouseEvent event) {
      Point p = event.getPoint();
      int row;
      // When no row is under the pointer, for example below the last row, there is no tooltip.
      if ((row = this.rowAtPoint(p)) < 0) {
         return null;
      } else {
         // The view column is converted to a model index so reordered columns still read the right
         // value; the row index is passed unconverted.
         int col = this.convertColumnIndexToModel(this.columnAtPoint(p));
         Object value;
         if ((value = this.getModel().getValueAt(row, col)) instanceof Transaction) {
            return value.toString();
         } else if (value instanceof ToolTipSource) {
            return ((ToolTipSource)value).getToolTip();
         } else {
            return value != null ? value.toString() : null;
         }
      }
   }
}
