/*
 * Decides which cells of the AMF tree-table may be edited and applies the edits to the underlying
 * nodes. Column 0 is the node title, column 1 the type name and column 2 the value. isEditable and
 * setValue test the same column numbers. setValue converts typed text to the node's current value
 * type, or replaces the value when a new type is chosen. It reports failures through the
 * application's error dialog and does not throw.
 */
package com.xk72.charles.gui.transaction.editors.amf;

import com.elnera.AMFArray;
import com.elnera.AMFDate;
import com.elnera.AMFNullValue;
import com.elnera.AMFTypedObject;
import com.elnera.AMFUndefined;
import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.transaction.editors.EditorException;
import com.xk72.charles.gui.transaction.viewers.amf.AMFViewerBase;
import com.xk72.charles.gui.transaction.viewers.lib.EditableViewer;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerNode;
import com.xk72.util.ConversionException;
import com.xk72.util.TypeConverter;

import java.text.ParseException;
import java.util.Date;

public final class AMFValueAdapter extends AMFViewerBase
{
	@Override
	public boolean isEditable(Object node, int column)
	{
		// Anything that is not a ViewerNode can never be edited.
		if (node instanceof ViewerNode)
		{
			ViewerNode amfNode = (ViewerNode)node;
			if (column == 2)
			{
				// Value
				Object value = amfNode.getValue();
				// Null, AMFNullValue and AMFUndefined are not in this list, so they can only be
				// edited after their type has been changed in column 1.
				if (
					(value instanceof AMFArray)
					|| (value instanceof AMFDate)
					|| (value instanceof String)
					|| (value instanceof Number)
					|| (value instanceof Boolean)
					|| (value instanceof AMFTypedObject)
				   )
				{
					return true;
				}
			}
			else
			if (column == 1)
			{
				// Type
				if (amfNode.isEditable())
				{
					Object value = amfNode.getValue();
					if (
						(value == null)
						|| (value instanceof AMFNullValue)
						|| (value instanceof String)
						|| (value instanceof Number)
						|| (value instanceof Boolean)
					   )
					{
						return true;
					}
				}
			}
			else
			if (column == 0)
			{
				// The title can be edited only on nodes that implement EditableViewer and agree
				// through canEdit.
				if (node instanceof EditableViewer)
				{
					if (((EditableViewer)node).canEdit())
					{
						return true;
					}
				}
			}
		}

		return false;
	}

	@Override
	public void setValue(Object value, Object node, int column)
	{
		if (node instanceof ViewerNode)
		{
			if (column == 2)
			{
				ViewerNode amfNode = (ViewerNode)node;
				Object originalValue = amfNode.getValue();
				// For a typed object, the entered text becomes the class name in its class
				// definition, and the object itself stays in place.
				if (originalValue instanceof AMFTypedObject)
				{
					((AMFTypedObject)originalValue).getClassDefinition().setName((String)value);
				}
				else
				{
					try
					{
						Class originalClass = amfNode.getValueType();
						// Text is converted to the node's current value type, so typing into a
						// Number cell stores a number and not a String; values that are not
						// strings, or nodes with no known type, are stored as given.
						if ((value instanceof String) && (originalClass != null))
						{
							try
							{
								value = TypeConverter.convert((String) value, originalClass);
							}
							catch (ConversionException e1)
							{
								// Wrapping the cause lets the catch below detect a ParseException
								// and show the format message.
								throw new EditorException("无法转换为正确的类型", e1.getCause() != null ? e1.getCause() : e1);
							}
						}
						amfNode.setValue(value);
					}
					catch (EditorException e1)
					{
						// Parse problems get a message about the value's format, and any other
						// editor error gets the generic update message; either way the node keeps
						// its old value.
						if ((e1.getCause() != null) && (e1.getCause() instanceof ParseException))
						{
							CharlesContext.getInstance().error("值的格式不正确: " + e1.getCause().getMessage());
							return;
						}
						CharlesContext.getInstance().error("更新值时出错: " + e1.getMessage());
					}
				}
			}
			else
			if (column == 1)
			{
				// Get the existing type
				String currentTypeString = (String) getCellValue(node, column);
				// Choosing the type a cell already has does nothing, so a Date is not reset to now
				// and a Number is not reset to 0.
				if ((currentTypeString != null) && (value != null) && (currentTypeString.equals(value)))
				{
					return;
				}

				ViewerNode amfNode = (ViewerNode)node;
				Object currentValue = amfNode.getValue();

				try
				{
					// Null clears both the value and the recorded type, which makes the value
					// column read-only until another type is chosen.
					if ((value == null) || (value.equals("Null")))
					{
						amfNode.setValue(null);
						amfNode.setValueType(null);
					}
					else if (value.equals("未定义"))
					{
						amfNode.setValue(new AMFUndefined());
						amfNode.setValueType(AMFUndefined.class);
					}
					else
					if (value.equals("Boolean"))
					{
						if (currentValue != null)
						{
							// Boolean.valueOf is true only for the text "true", ignoring case, so
							// a previous Number 1.0 becomes false.
							amfNode.setValue(Boolean.valueOf(currentValue.toString()));
						}
						else
						{
							amfNode.setValue(Boolean.FALSE);
						}
						amfNode.setValueType(Boolean.class);
					}
					else
					if (value.equals("Number"))
					{
						boolean ok = false;
						if (currentValue != null)
						{
							try
							{
								// The old value's text is parsed, so "3.5" becomes 3.5; text such
								// as "abc" throws NumberFormatException and falls through to 0
								// below.
								amfNode.setValue(Double.valueOf(currentValue.toString()));
								ok = true;
							}
							catch (NumberFormatException e)
							{
								// Ignore
							}
						}
						if (!ok)
						{
							amfNode.setValue(Double.valueOf(0));
						}
						amfNode.setValueType(Double.class);
					}
					else
					if (value.equals("String"))
					{
						if (currentValue != null)
						{
							amfNode.setValue(currentValue.toString());
						}
						else
						{
							amfNode.setValue("");
						}
						amfNode.setValueType(String.class);
					}
					else
					if (value.equals("Date"))
					{
						if (currentValue != null)
						{
							try
							{
								// Text that parses as a date is kept; anything else, or a null
								// value, becomes the current time.
								amfNode.setValue(AMFDate.valueOf(currentValue.toString()));
							}
							catch (ParseException e)
							{
								amfNode.setValue(new AMFDate(new Date()));
							}
						}
						else
						{
							amfNode.setValue(new AMFDate(new Date()));
						}
						amfNode.setValueType(AMFDate.class);
					}
				}
				catch (EditorException e1)
				{
					if ((e1.getCause() != null) && (e1.getCause() instanceof ParseException))
					{
						CharlesContext.getInstance().error("值的格式不正确: " + e1.getCause().getMessage());
						return;
					}
					CharlesContext.getInstance().error("更新值时出错: " + e1.getMessage());
				}
			}
			else
			if (column == 0)
			{
				// Column 0 renames nodes that implement EditableViewer; other nodes ignore the
				// edit.
				if (node instanceof EditableViewer)
				{
					((EditableViewer)node).setTitle((String) value);
				}
			}
		}
		return;
	}

	public AMFValueAdapter(Object container)
	{
		super(container);
	}
}
