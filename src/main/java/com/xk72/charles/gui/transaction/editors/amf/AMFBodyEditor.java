/*
 * Builds an editable tree-table view of an AMF message body and writes the edits back into the
 * transaction. createViewerComponent deserializes the body of the given row and keeps the
 * transaction, the row index and the message in fields. It wraps the message in an
 * AMFValueAdapter, which a JTreeTable shows with a text editor and a type combo. commitChanges has
 * to run after that: it ends any cell edit still open, serializes the same message object again
 * and stores the bytes as the row's body.
 */
package com.xk72.charles.gui.transaction.editors.amf;

import com.elnera.AMFDeserializer2;
import com.elnera.AMFMessage;
import com.elnera.AMFSerializer;
import com.elnera.AMFStreamSerializer;
import com.elnera.NotAMFException;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.lib.CharlesBasicTreeCellRenderer;
import com.xk72.charles.gui.lib.TableUtils;
import com.xk72.charles.gui.lib.TreeExpandListener;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.lib.treetable.TreeTableCell;
import com.xk72.charles.gui.transaction.viewers.amf.AMFBodyViewer;
import com.xk72.charles.gui.transaction.viewers.amf.AMFTableMouseListener;
import com.xk72.charles.gui.transaction.viewers.lib.RootViewerNode;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerPanel;
import com.xk72.charles.model.Transaction;

import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTextField;

public final class
AMFBodyEditor extends AMFBodyViewer
{
	private static final Logger LOG = Logger.getLogger(AMFBodyEditor.class.getName());
	private JTreeTable table;
	/**
	 * Set by createViewerComponent and read by commitChanges; while it is null, commitChanges
	 * writes nothing back and reports success.
	 */
	private Transaction transaction;
	private int rowIndex;
	/**
	 * The adapter edits this tree in place, so commitChanges serializes this same object and edits
	 * reach the body only through it.
	 */
	private AMFMessage message;

	@Override
	public final String getTitle()
	{
		return "AMF";
	}

	@Override
	public final ViewerPanel createViewerComponent(final Transaction transaction, int rowIndex)
	{
		this.transaction = transaction;
		this.rowIndex = rowIndex;
		// A null stream means there is no body, and the method then returns null instead of a
		// panel.
		InputStream body = getBodyStream(transaction, rowIndex);
		if (body != null)
		{
			try
			{
				message = new AMFDeserializer2().deserialize(body);
				final AMFValueAdapter adapter = new AMFValueAdapter(new RootViewerNode("AMF消息", message));
				table = new JTreeTable(adapter)
				{
					// Shows column 2, the value, of the row under the pointer, so a long value can
					// be read without widening the column.
					public String getToolTipText(MouseEvent e)
					{
						int row = rowAtPoint(e.getPoint());
						if (row > -1)
						{
							Object value = adapter.getCellValue(getTree().getPathForRow(row).getLastPathComponent(), 2);
							return value != null ? value.toString() : null;
						}
						return null;
					}
				};
				table.getTree().addTreeExpansionListener(new TreeExpandListener());
				// Cells of the TreeTableCell class are edited as plain text; the type column
				// overrides this with a combo below.
				table.setDefaultEditor(TreeTableCell.class, new DefaultCellEditor(new JTextField()));
				// These labels are the exact strings that AMFValueAdapter.setValue compares for
				// column 1, so a label renamed here must also be renamed there.
				JComboBox typeCombo = new JComboBox(new String[]
				{
					"Boolean", "Number", "String", "Date", "Null", "未定义"
				});
				table.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(typeCombo));

				// Expand nodes
				table.getTree().expandRow(2);
				// Walks from the last row upward, because expanding row i inserts rows only below
				// it and leaves the lower indices still to be visited in place; each pass also
				// expands row i + 3.
				for (int i = table.getTree().getRowCount() - 1; i >= 3; i--)
				{
					table.getTree().expandRow(i);
					table.getTree().expandRow(i + 3);
				}

				table.addMouseListener(new AMFTableMouseListener(adapter, transaction));
				table.getTree().setCellRenderer(new CharlesBasicTreeCellRenderer());
				// Packing after expansion sizes the columns to the rows that are now visible.
				TableUtils.packColumns(table);

				return new ViewerPanel(table);
			}
			catch (NotAMFException e)
			{
				// Data that is not AMF gets its own message; any other failure goes to the generic
				// error panel.
				return createErrorPanel("无效AMF数据.请检查文本视图是否包含异常数据");
			}
			catch (Throwable e)
			{
				return createErrorPanel(transaction, rowIndex, e);
			}
		}
		return null;
	}

	@Override
	public final boolean commitChanges(boolean silent)
	{
		if (!super.commitChanges(silent))
		{
			return false;
		}

		// Ends any open cell edit first, so that text still being typed reaches the message
		// through setValue before it is serialized.
		TableUtils.stopEditing(table);

		if (transaction != null)
		{
			AMFSerializer serialiser = new AMFStreamSerializer();
			try
			{
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				serialiser.serialize(message, os);
				byte[] data = os.toByteArray();
				setBody(transaction, rowIndex, data);
			}
			catch (IOException e)
			{
				// The failure is always logged, but the dialog appears only when not silent;
				// returning false tells the caller the body was left unchanged.
				LOG.log(Level.WARNING, e.toString(), e);
				if (!silent)
				{
					CharlesContext.getInstance().error("无法序列化AMF树: " + e.getMessage());
				}
				return false;
			}
		}

		return true;
	}
}
