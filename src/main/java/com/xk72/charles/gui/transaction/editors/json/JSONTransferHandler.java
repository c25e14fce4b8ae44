/*
 * Supports drag-and-drop and pasting of JSON nodes inside a JSON tree-table. An export wraps the
 * selected nodes as a list of JSONNode under FLAVOR. An import finds a JSONInsertPoint, a parent
 * plus a child index, through getDropTarget. It rejects targets whose parent is not an element or
 * property node, and moves onto a node's own subtree. It then converts each node's value and
 * inserts it. A move inserts the values in importData, and exportDone removes the source nodes
 * afterward.
 */
package com.xk72.charles.gui.transaction.editors.json;

import com.xk72.json.JSONValueConverter;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.transaction.viewers.json.JSONElementNode;
import com.xk72.charles.gui.transaction.viewers.json.JSONNode;
import com.xk72.charles.gui.transaction.viewers.json.JSONPropertyNode;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.TransferHandler;
import javax.swing.tree.TreePath;

import org.json.JSONException;

public class JSONTransferHandler extends TransferHandler
{
	private static final Logger LOG = Logger.getLogger(JSONTransferHandler.class.getName());

	/**
	 * Identifies transfers that carry the list of selected JSONNode objects.
	 */
	static final DataFlavor FLAVOR = new DataFlavor(JSONNode.class, "JSON");

	@Override
	public boolean canImport(TransferHandler.TransferSupport support)
	{
		try
		{
			if (support.isDataFlavorSupported(FLAVOR))
			{
				// A transfer that is not a drop, such as a paste, is accepted here once the flavor
				// matches; importData checks its target.
				if (support.isDrop())
				{
					JSONInsertPoint target = getDropTarget(support);
					if (
						(! (target.getParent() instanceof JSONPropertyNode))
						&&
						(! (target.getParent() instanceof JSONElementNode))
					)
					{
						return false;
					}

					if (support.getDropAction() == MOVE)
					{
						Transferable transferable = support.getTransferable();
						List<JSONNode> nodes = (List<JSONNode>) transferable.getTransferData(FLAVOR);
						for (JSONNode node : nodes)
						{
							// Climbs from the target parent to the root, and rejects the move if
							// any ancestor is a dragged node; dragging A onto its child B fails
							// because B's parent is A.
							JSONNode p = target.getParent();
							while (p != null)
							{
								if (p == node)
								{
									// Don't move a node onto its own descendant
									return false;
								}
								p = p.getParent();
							}
						}
					}
				}
				return true;
			}
		}
		catch (UnsupportedFlavorException e)
		{
			LOG.log(Level.WARNING, "导入JSON数据时出错", e);
		}
		catch (IOException e)
		{
			LOG.log(Level.WARNING, "导入JSON数据时出错", e);
		}

		// Reached when the flavor is not supported or the transfer data could not be read.
		return false;
	}

	/**
	 * Bundle up a transferable object.
	 *
	 * @see javax.swing.TransferHandler#createTransferable(javax.swing.JComponent)
	 */
	@Override
	protected Transferable createTransferable(JComponent c)
	{
		JTreeTable t = (JTreeTable) c;

		java.util.List<JSONNode> nodes = new ArrayList<JSONNode>();
		// The nodes come from the tree's selection paths in the order the tree returns them, and
		// an empty selection gives an empty list.
		TreePath paths[] = t.getTree().getSelectionPaths();
		if (paths != null)
		{
			for (TreePath path : paths)
			{
				JSONNode node = (JSONNode)path.getLastPathComponent();
				nodes.add(node);
			}
		}

		return new JSONNodesTransferable(nodes);
	}

	/**
	 * Collects the same selection list that createTransferable builds.
	 */
	private static List<JSONNode> getSelectedNodes(JComponent component)
	{
		JTreeTable t = (JTreeTable) component;

		java.util.List<JSONNode> nodes = new ArrayList<JSONNode>();
		TreePath paths[] = t.getTree().getSelectionPaths();
		if (paths != null)
		{
			for (TreePath path : paths)
			{
				JSONNode node = (JSONNode)path.getLastPathComponent();
				nodes.add(node);
			}
		}
		return nodes;
	}

	@Override
	protected void exportDone(JComponent c, Transferable transferable, int action)
	{
		// Only a move removes the dragged nodes, and this runs after importData has inserted their
		// converted values.
		if (action == MOVE)
		{
			try
			{
				List<JSONNode> nodes = (List<JSONNode>) transferable.getTransferData(JSONTransferHandler.FLAVOR);
				for (JSONNode node : nodes)
				{
					node.removeFromParent();
				}
			}
			catch (UnsupportedFlavorException e)
			{
				LOG.log(Level.WARNING, "导出JSON数据时出错", e);
			}
			catch (IOException e)
			{
				LOG.log(Level.WARNING, "导出JSON数据时出错", e);
			}
		}
	}

	@Override
	public int getSourceActions(JComponent c)
	{
		// Drags from this component may either copy or move.
		return COPY_OR_MOVE;
	}

	/**
	 * Insert the transferred JSON nodes into the tree. Without a drop the nodes are inserted after
	 * the selected row, or appended to the root when nothing is selected.
	 *
	 * @see javax.swing.TransferHandler#importData(javax.swing.TransferHandler.TransferSupport)
	 */
	@Override
	public boolean importData(TransferHandler.TransferSupport support)
	{
		try
		{
			if (support.isDataFlavorSupported(FLAVOR))
			{
				Transferable transferable = support.getTransferable();
				List<JSONNode> nodes = (List<JSONNode>) transferable.getTransferData(FLAVOR);
				// An empty list inserts nothing, yet the method still reports success below.
				if (!nodes.isEmpty())
				{
					// Without a drop, the target is the position after the selected row, or the
					// end of the root.
					JSONInsertPoint target = getDropTarget(support);
					if (
						(! (target.getParent() instanceof JSONPropertyNode))
						&&
						(! (target.getParent() instanceof JSONElementNode))
					)
					{
						return false;
					}

					if (support.isDrop())
					{
						if (support.getDropAction() == MOVE)
						{
							for (JSONNode node : nodes)
							{
								JSONNode p = target.getParent();
								while (p != null)
								{
									if (p == node)
									{
										// Don't move a node onto its own descendant
										return false;
									}
									p = p.getParent();
								}
							}
						}
					}

					for (JSONNode node : nodes)
					{
						try
						{
							// Each value is converted before it is inserted; a JSONException on
							// one node is logged and the loop goes on with the rest, all at the
							// same target index.
							Object nodeObject = JSONValueConverter.convert(node.getValue());
							if (target.getParent() instanceof JSONElementNode)
							{
								((JSONElementNode) target.getParent()).insertElement(target.getIndex(), nodeObject);
							} else if (target.getParent() instanceof JSONPropertyNode)
							{
								// Inside an object parent, the new entry keeps the source node's
								// name as its key at the target position.
								if (node.getIndex() < target.getParent().getChildCount() && (target.getParent().getChildAt(node.getIndex())) == node)
								{
									((JSONPropertyNode) target.getParent()).insertProperty(node.getName(), target.getIndex(), nodeObject);
								} else
								{
									((JSONPropertyNode) target.getParent()).insertProperty(node.getName(), target.getIndex(), nodeObject);
								}
							}
						}
						catch (JSONException e)
						{
							LOG.log(Level.WARNING, "插入内容时出错: " + node.getValue(), e);
						}
					}
				}

				return true;
			}
		}
		catch (UnsupportedFlavorException e)
		{
			LOG.log(Level.WARNING, "导入JSON数据时出错", e);
		}
		catch (IOException e)
		{
			LOG.log(Level.WARNING, "导入JSON数据时出错", e);
		}
		return false;
	}

	/**
	 * Works out where a transfer lands. A drop below all rows appends to the root. A drop between
	 * rows goes before the row's node when the pointer is over that same row, and otherwise after
	 * the node under the pointer. A drop onto a row appends to that row's node. Without a drop,
	 * the entry goes after the selected row, or at the end of the root when nothing is selected.
	 */
	private static JSONInsertPoint getDropTarget(TransferSupport support)
	{
		JTreeTable t = (JTreeTable) support.getComponent();

		JSONNode parent;
		int index;
		if (support.isDrop())
		{
			JTable.DropLocation dl = (JTable.DropLocation) support.getDropLocation();
			if (dl.getRow() < 0)
			{
				parent = (JSONNode) t.getTree().getModel().getRoot();
				index = parent.getChildCount();
			}
			else
			{
				if (dl.isInsertRow())
				{
					// When the pointer row equals the drop row, for example both are row 5, the
					// insert goes at that node's own index; otherwise it goes one past the node
					// under the pointer.
					int dropRow = t.rowAtPoint(dl.getDropPoint());
					if (dropRow == dl.getRow())
					{
						// Insert at the same position.
						TreePath path = t.getTree().getPathForRow(dl.getRow());
						JSONNode node = (JSONNode) path.getLastPathComponent();
						parent = node.getParent();
						index = node.getIndex();
					}
					else
					{
						TreePath path = t.getTree().getPathForRow(dropRow);
						JSONNode node = (JSONNode) path.getLastPathComponent();
						parent = node.getParent();
						index = node.getIndex() + 1;
					}
				}
				else
				{
					// Dropping onto a row makes that row's node the parent and appends at its
					// child count.
					TreePath path = t.getTree().getPathForRow(dl.getRow());
					parent = (JSONNode) path.getLastPathComponent();
					index = parent.getChildCount();
				}
			}
		}
		else
		{
			int row = t.getSelectedRow();
			if (row < 0)
			{
				parent = (JSONNode) t.getTree().getModel().getRoot();
				index = parent.getChildCount();
			}
			else
			{
				TreePath path = t.getTree().getPathForRow(row);
				JSONNode node = (JSONNode) path.getLastPathComponent();
				parent = node.getParent();
				index = node.getIndex() + 1;
			}
		}

		return new JSONInsertPoint(parent, index);
	}
}
