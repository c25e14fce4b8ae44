/*
 * Builds modal dialogs owned by the frame around a given component and places them centred on that
 * component. If that would put the dialog too near the screen edge, it tries each enclosing
 * container in turn. One path wraps the content in a form with optional extra buttons plus Cancel
 * and OK, where OK is the default and Escape dismisses. The other shows bare content that Escape
 * or Enter dismisses. The class also serves as a holder for one table-model row, with equality and
 * hashing based on the row's cell values.
 */
package com.xk72.charles.gui.lib;

import com.xk72.charles.gui.CharlesFrame;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.table.TableModel;

import net.miginfocom.swing.MigLayout;

public class DialogPlacer {
    /**
     * Pixels kept clear along every screen edge when deciding whether a computed dialog position
     * is acceptable.
     */
    private static final int POSITION_DIALOG_MARGIN = 50;
    /**
     * Cell values of one row for instances built from a table model; null for instances from the
     * public constructor.
     */
    private Object[] rowValues;

    public DialogPlacer() {
    }

    public static JDialog showDialog(String title, Component component, ActionListener loadListener, Component c) {
        return showDialogWithButtons(title, component, null, loadListener, null, c);
    }

    private static JDialog showDialogWithFocus(String title, Component component, Component focusOn, ActionListener loadListener, Component c) {
        return showDialogWithButtons(title, component, null, loadListener, null, c);
    }

    /**
     * The content goes into a form panel above a button row; the dialog is built and positioned by
     * createDialog, then wired to its buttons and keys before it is shown.
     */
    public static JDialog showDialogWithButtons(String title, Component component, Component focusOn, ActionListener loadListener, JButton[] buttons, Component c) {
        JPanel panel = new JPanel();
        panel.setLayout(FormUtils.createDialogLayout());
        JPanel componentPanel = new JPanel(FormUtils.createFormLayout(null, false, false));
        componentPanel.add(component, "push");
        panel.add(componentPanel, "push, grow");
        JPanel buttonPanel = new JPanel(new MigLayout("fillx,ins 0", "[]", "[]"));
        if (buttons != null) {
            for (JButton button : buttons) {
                // Extra buttons are tagged left so MigLayout groups them apart from the cancel and
                // OK pair.
                buttonPanel.add(button, "tag left");
            }
        }
        JButton cancel = new JButton("取消");
        cancel.setRequestFocusEnabled(true);
        // The cancel and ok tags let MigLayout order these two buttons according to the platform's
        // convention.
        buttonPanel.add(cancel, "tag cancel,split");
        JButton ok = new JButton("确定");
        ok.setRequestFocusEnabled(true);
        buttonPanel.add(ok, "tag ok");
        panel.add(buttonPanel);
        JDialog dialog = createDialog(title, panel, c, null);
        // OK is the default button, so Enter in the dialog fires the confirm action with
        // loadListener.
        dialog.getRootPane().setDefaultButton(ok);
        cancel.addActionListener(new DismissDialogAction(dialog));
        ok.addActionListener(new ConfirmDialogAction(loadListener, dialog));
        bindEscapeKey(dialog);
        if (focusOn != null) {
            focusOn.requestFocusInWindow();
        }
        // The dialog is modal, so this call blocks until the dialog is closed and the method
        // returns only afterwards.
        dialog.setVisible(true);
        return dialog;
    }

    public static JDialog showPositionedDialog(Component component, Component c, Point position) {
        return showPositionedDialogWithTitle((String) null, component, c, position);
    }

    /**
     * Both Escape and Enter are bound to dismiss this bare dialog, because it has no buttons of
     * its own.
     */
    public static JDialog showPositionedDialogWithTitle(String title, Component component, Component c, Point position) {
        JDialog dialog = createDialog(title, component, c, position);
        bindDisposeKeys(dialog);
        dialog.setVisible(true);
        return dialog;
    }

    private static JDialog createDialog(String title, Component component, Component c, Point position) {
        // With no component, the application's main frame is used as the owner candidate.
        Window window = c != null ? SwingUtilities.getWindowAncestor(c) : CharlesFrame.getInstance();
        Frame frame = null;
        // Only a Frame can serve as owner here; any other window, or none, leaves the dialog
        // unowned.
        if (!(window == null || !(window instanceof Frame))) {
            frame = (Frame) window;
        }
        JDialog dialog = new JDialog(frame, title, true);
        dialog.getContentPane().setLayout(new BorderLayout());
        dialog.getContentPane().add(component, "Center");
        // The dialog is packed before positioning so its width and height are known for centring.
        dialog.pack();
        if (position == null && c != null) {
            // With no explicit position, the centre of the component is used, in that component's
            // coordinates.
            position = new Point(c.getWidth() / 2, c.getHeight() / 2);
        }
        if (position != null) {
            Point pos = new Point(position);
            if (c != null) {
                SwingUtilities.convertPointToScreen(pos, c);
            }
            // The point is moved by half the dialog size, so it becomes the top-left corner of a
            // dialog centred on it.
            pos.translate(-(dialog.getWidth() / 2), -(dialog.getHeight() / 2));
            Rectangle screenSize = CharlesFrame.getScreenBounds();
            Component parent = c != null ? c.getParent() : null;
            // walk up the parents until the centred dialog fits on screen
            while (!insetRectangle(screenSize, POSITION_DIALOG_MARGIN, POSITION_DIALOG_MARGIN, POSITION_DIALOG_MARGIN, POSITION_DIALOG_MARGIN).contains(pos) && parent != null) {
                // Each retry centres on the next enclosing container, converted to screen
                // coordinates. A component near the screen edge whose top-left result lies within
                // 50 pixels of it falls back to its panel, then its window, and so on.
                pos = new Point(parent.getWidth() / 2, parent.getHeight() / 2);
                SwingUtilities.convertPointToScreen(pos, parent);
                pos.translate(-(dialog.getWidth() / 2), -(dialog.getHeight() / 2));
                parent = parent.getParent();
            }
            // If no candidate corner fits, no location is set at all.
            if (insetRectangle(screenSize, POSITION_DIALOG_MARGIN, POSITION_DIALOG_MARGIN, POSITION_DIALOG_MARGIN, POSITION_DIALOG_MARGIN).contains(pos)) {
                dialog.setLocation(pos);
            }
        }
        initDialog(dialog);
        return dialog;
    }

    /**
     * Returns r shrunk by the margin on every side. A 0,0 1920x1080 screen becomes 50,50 1820x980,
     * and only the dialog's top-left corner is tested against it.
     */
    private static Rectangle insetRectangle(Rectangle r, int top, int left, int bottom, int right) {
        return new Rectangle(r.x + POSITION_DIALOG_MARGIN, r.y + POSITION_DIALOG_MARGIN, (r.width - POSITION_DIALOG_MARGIN) - POSITION_DIALOG_MARGIN, (r.height - POSITION_DIALOG_MARGIN) - POSITION_DIALOG_MARGIN);
    }

    public static void initDialog(JDialog dialog) {
        dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        // createDialog calls this after pack, so the minimum size becomes the packed size and the
        // user cannot shrink the dialog below it.
        fixMinimumSize(dialog);
    }

    /** Centres the window on its owner, or on the screen when it has none. */
    public static void place(Window window) {
        window.setLocationRelativeTo(window.getOwner());
    }

    public static void fixMinimumSize(JDialog dialog) {
        dialog.setMinimumSize(dialog.getSize());
    }

    private static void bindDismissKeys(KeyStroke[] keys, JDialog dialog) {
        for (KeyStroke key : keys) {
            // Input map 1 is WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, so the keys work whichever child
            // has focus. All keys share the action name "dispose", and the single action is
            // registered once below.
            dialog.getRootPane().getInputMap(1).put(key, "dispose");
        }
        dialog.getRootPane().getActionMap().put("dispose", new DismissDialogAction(dialog));
    }

    public static void bindEscapeKey(JDialog dialog) {
        bindDismissKeys(new KeyStroke[]{KeyStroke.getKeyStroke("ESCAPE")}, dialog);
    }

    private static void bindDisposeKeys(JDialog dialog) {
        bindDismissKeys(new KeyStroke[]{KeyStroke.getKeyStroke("ESCAPE"), KeyStroke.getKeyStroke("ENTER")}, dialog);
    }

    /**
     * Takes one value snapshot per model row, in row order.
     */
    private static List<DialogPlacer> rowsFromModel(TableModel model) {
        List<DialogPlacer> rows = new ArrayList<>();
        int rowCount = model.getRowCount();
        for (int i = 0; i < rowCount; i++) {
            rows.add(new DialogPlacer(i, model));
        }
        return rows;
    }

    private DialogPlacer(int rowIndex, TableModel model) {
        int columns = model.getColumnCount();
        this.rowValues = new Object[columns];
        for (int colIndex = 0; colIndex < columns; colIndex++) {
            this.rowValues[colIndex] = model.getValueAt(rowIndex, colIndex);
        }
    }

    @Override
    public int hashCode() {
        Object[] objArr = this.rowValues;
        int result = 1;
        if (objArr == null) {
            result = 0;
        } else {
            for (Object row : objArr) {
                result = (result * 31) + (row == null ? 0 : row.hashCode());
            }
        }
        return result + 31;
    }

    private static int hashValues(Object[] values) {
        if (values == null) {
            return 0;
        }
        int result = 1;
        for (Object value : values) {
            result = (result * 31) + (value == null ? 0 : value.hashCode());
        }
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        DialogPlacer placer = (DialogPlacer) obj;
        // Arrays.equals compares cells one by one and treats two nulls as equal, so two rows match
        // when every cell matches.
        if (!Arrays.equals(this.rowValues, placer.rowValues)) {
            return false;
        }
        return true;
    }
}
