/*
 * Builds the right-click menu of a JSON tree-table each time it opens, with add, insert-before,
 * insert-after, move, convert and delete actions. prepare works out the clicked node and its
 * parent; a click on empty space, or a popup opened from another component, uses no node and the
 * tree root as the parent. The menus offered depend on the kinds of these nodes: element nodes
 * take inserts by position, property nodes take adds by key, and value nodes offer conversion.
 * Each action holds the node or parent found in prepare and changes the tree model directly when
 * chosen.
 */
package com.xk72.charles.gui.transaction.editors.json;

import com.xk72.json.JSONObjectImpl;
import com.xk72.charles.gui.lib.treetable.JTreeTable;
import com.xk72.charles.gui.transaction.popups.TransactionViewerPopupMenu;
import com.xk72.charles.gui.transaction.viewers.json.JSONElementNode;
import com.xk72.charles.gui.transaction.viewers.json.JSONNode;
import com.xk72.charles.gui.transaction.viewers.json.JSONPropertyNode;
import com.xk72.charles.gui.transaction.viewers.json.JSONValueNode;
import com.xk72.charles.model.Transaction;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.JMenu;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONEditorPopupMenu extends TransactionViewerPopupMenu
{
	/**
	 * Used to find the row under the pointer and the root of the tree model.
	 */
	final JTreeTable table;

	public JSONEditorPopupMenu(Transaction transaction, JTreeTable table)
	{
		super(transaction);
		this.table = table;
	}

	@Override
	protected void prepare(MouseEvent e)
	{
		final Component component = (Component) e.getSource();

		final JSONNode node;
		JSONNode root = (JSONNode) table.getTree().getModel().getRoot();

		final JSONNode parent;
		if (component == table)
		{
			// Right-click on the tree
			Point p = e.getPoint();
			int row = table.rowAtPoint(p);
			if (row < 0)
			{
				// Right-clicked on empty space below items
				node = null;
				parent = root;
			}
			else
			{
				// Right-clicked on an item
				node = (JSONNode) table.getValueAt(row, 0);
				parent = node.getParent();
			}
		}
		else
		{
			node = null;
			parent = root;
		}

		// Adds to the root are offered only when the click had the root as parent; the next line
		// offers adds into the clicked node itself, and with no node that call adds nothing.
		if (parent == root)
		{
			addInsertMenu("添加顶级", root);
		}
		addInsertMenu("添加", node);

		// Inserts before or after are offered only when the clicked item sits inside an element or
		// property container.
		if ((parent instanceof JSONElementNode) || (parent instanceof JSONPropertyNode))
		{
			JMenu menu;

			menu = new JMenu("之前插入");
			menu.add(new AbstractAction("新建原始")
			{
				public void actionPerformed(ActionEvent e)
				{
					JSONNode insertPoint = node;
					if (insertPoint == null)
					{
						return;
					}
					if (insertPoint instanceof JSONValueNode)
					{
						// Want the actual value
						insertPoint = insertPoint.getParent();
					}
					if (insertPoint instanceof JSONElementNode)
					{
						JSONNode insertParent = insertPoint.getParent();
						// Inserting at the clicked entry's own index puts the new entry before it,
						// so clicking index 2 inserts at 2; null stands for the new primitive.
						int index = (insertPoint).getIndex();
						((JSONElementNode) insertParent).insertElement(index, null);
					}
				}
			});
			menu.add(new AbstractAction("新建对象")
			{
				public void actionPerformed(ActionEvent e)
				{
					JSONNode insertPoint = node;
					if (insertPoint == null)
					{
						return;
					}
					if (insertPoint instanceof JSONValueNode)
					{
						// Want the actual value
						insertPoint = insertPoint.getParent();
					}
					if (insertPoint instanceof JSONElementNode)
					{
						JSONNode insertParent = insertPoint.getParent();
						// The same positioning as above, with a new empty object as the value.
						int index = (insertPoint).getIndex();
						((JSONElementNode) insertParent).insertElement(index, newJSONObject());
					}
				}
			});
			menu.add(new AbstractAction("新建数组")
			{
				public void actionPerformed(ActionEvent e)
				{
					JSONNode insertPoint = node;
					if (insertPoint == null)
					{
						return;
					}
					if (insertPoint instanceof JSONValueNode)
					{
						// Want the actual value
						insertPoint = insertPoint.getParent();
					}
					if (insertPoint instanceof JSONElementNode)
					{
						JSONNode insertParent = insertPoint.getParent();
						// The same positioning as above, with a new empty array as the value.
						int index = (insertPoint).getIndex();
						((JSONElementNode) insertParent).insertElement(index, newJSONArray());
					}
				}
			});
			add(menu);

			menu = new JMenu("之后插入");
			menu.add(new AbstractAction("新建原始")
			{
				public void actionPerformed(ActionEvent e)
				{
					JSONNode insertPoint = node;
					if (insertPoint == null)
					{
						return;
					}
					if (insertPoint instanceof JSONValueNode)
					{
						// Want the actual value
						insertPoint = insertPoint.getParent();
					}
					if (insertPoint instanceof JSONElementNode)
					{
						JSONNode insertParent = insertPoint.getParent();
						// Index + 1 places the new entry after the clicked one, so clicking index
						// 2 inserts at 3.
						int index = (insertPoint).getIndex();
						((JSONElementNode) insertParent).insertElement(index + 1, null);
					}
				}
			});
			menu.add(new AbstractAction("新建对象")
			{
				public void actionPerformed(ActionEvent e)
				{
					JSONNode insertPoint = node;
					if (insertPoint == null)
					{
						return;
					}
					if (insertPoint instanceof JSONValueNode)
					{
						// Want the actual value
						insertPoint = insertPoint.getParent();
					}
					if (insertPoint instanceof JSONElementNode)
					{
						JSONNode insertParent = insertPoint.getParent();
						int index = (insertPoint).getIndex();
						((JSONElementNode) insertParent).insertElement(index + 1, newJSONObject());
					}
				}
			});
			menu.add(new AbstractAction("新建数组")
			{
				public void actionPerformed(ActionEvent e)
				{
					JSONNode insertPoint = node;
					if (insertPoint == null)
					{
						return;
					}
					if (insertPoint instanceof JSONValueNode)
					{
						// Want the actual value
						insertPoint = insertPoint.getParent();
					}
					if (insertPoint instanceof JSONElementNode)
					{
						JSONNode insertParent = insertPoint.getParent();
						int index = (insertPoint).getIndex();
						((JSONElementNode) insertParent).insertElement(index + 1, newJSONArray());
					}
				}
			});
			add(menu);
		}

		// No item was clicked when the popup opens on empty space
		if ((parent instanceof JSONElementNode) && (node != null))
		{
			// Move up is left out for the first child, and move down is left out for the last one,
			// so in a parent with 3 children the entry at index 2 gets no move down.
			if (node.getIndex() != 0)
			{
				add(new AbstractAction("上移")
				{
					public void actionPerformed(ActionEvent e)
					{
						// As with inserts, a value node is moved through its parent entry, which
						// is the child of the element container.
						JSONNode moved = node;
						if (moved instanceof JSONValueNode)
						{
							moved = moved.getParent();
						}
						if (moved != null)
						{
							((JSONElementNode) moved.getParent()).moveUp(moved);
						}
					}
				});
			}
			if (node.getIndex() + 1 != parent.getChildCount())
			{
				add(new AbstractAction("下移")
				{
					public void actionPerformed(ActionEvent e)
					{
						JSONNode moved = node;
						if (moved instanceof JSONValueNode)
						{
							moved = moved.getParent();
						}
						if (moved != null)
						{
							((JSONElementNode) moved.getParent()).moveDown(moved);
						}
					}
				});
			}
		}

		// A value-node parent offers conversion in place of delete; every other case offers
		// delete.
		if (parent instanceof JSONValueNode)
		{
			add(new AbstractAction("转换为对象")
			{
				public void actionPerformed(ActionEvent e)
				{
					// Conversion replaces the parent's value with a new empty object or array.
					if (parent != null)
					{
						((JSONValueNode) parent).convert(newJSONObject());
					}
				}
			});
			add(new AbstractAction("转换为数组")
			{
				public void actionPerformed(ActionEvent e)
				{
					if (parent != null)
					{
						((JSONValueNode) parent).convert(newJSONArray());
					}
				}
			});
		}
		else
		{
			add(new AbstractAction("删除")
			{
				public void actionPerformed(ActionEvent e)
				{
					// When the menu was opened on empty space, there is no node and delete does
					// nothing.
					if (node != null)
					{
						node.removeFromParent();
					}
				}
			});
		}
	}

	/**
	 * Adds a submenu only when the given node is an element or property container; for null or any
	 * other kind nothing is added. The title gets an " Element" or " Property" suffix, and new
	 * children are appended at the end; properties get a fixed placeholder key.
	 */
	private void addInsertMenu(String title, final JSONNode insertNode)
	{
		if (insertNode instanceof JSONElementNode)
		{
			JMenu menu;

			menu = new JMenu(title + " Element");
			menu.add(new AbstractAction("新建原始")
			{
				public void actionPerformed(ActionEvent e)
				{
					((JSONElementNode) insertNode).addElement(null);
				}
			});
			menu.add(new AbstractAction("新建对象")
			{
				public void actionPerformed(ActionEvent e)
				{
					((JSONElementNode) insertNode).addElement(newJSONObject());
				}
			});
			menu.add(new AbstractAction("新建数组")
			{
				public void actionPerformed(ActionEvent e)
				{
					((JSONElementNode) insertNode).addElement(newJSONArray());
				}
			});
			add(menu);
		}
		else if (insertNode instanceof JSONPropertyNode)
		{
			JMenu menu;

			menu = new JMenu(title + " Property");
			menu.add(new AbstractAction("新建原始")
			{
				public void actionPerformed(ActionEvent e)
				{
					((JSONPropertyNode) insertNode).addProperty("键", null);
				}
			});
			menu.add(new AbstractAction("新建对象")
			{
				public void actionPerformed(ActionEvent e)
				{
					((JSONPropertyNode) insertNode).addProperty("键", newJSONObject());
				}
			});
			menu.add(new AbstractAction("新建数组")
			{
				public void actionPerformed(ActionEvent e)
				{
					((JSONPropertyNode) insertNode).addProperty("键", newJSONArray());
				}
			});
			add(menu);
		}
	}

	/**
	 * Each call returns a new empty container, so no two inserts share one instance.
	 */
	private static JSONObject newJSONObject()
	{
		return new JSONObjectImpl();
	}

	private static JSONArray newJSONArray()
	{
		return new JSONArray();
	}
}
