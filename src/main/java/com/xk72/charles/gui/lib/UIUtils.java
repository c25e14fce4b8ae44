package com.xk72.charles.gui.lib;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

/**
 * Look of common components, applied by type so callers need not know the details.
 */
public final class UIUtils {
    private UIUtils() {
    }

    /** MigLayout insets for panels inside forms, as used in "ins " + getPanelInsets(). */
    public static String getPanelInsets() {
        // MigLayout order is top, left, bottom, right: 4 logical pixels above and below, 6 at the
        // sides.
        return "4lp 6lp 4lp 6lp";
    }

    /** Gives the component a titled border, replacing any earlier border and title. */
    public static void setTitledBorder(JComponent component, String title) {
        component.setBorder(FormUtils.createTitledBorder(title));
    }

    /** Applies the common look for the component's type; other components are left alone. */
    public static void applyStyle(Component component) {
        if (component instanceof JScrollPane) {
            JScrollPane scrollPane = (JScrollPane) component;
            Component view = scrollPane.getViewport().getView();
            if (view != null) {
                // The viewport takes the view's colour, so space below short content matches it.
                scrollPane.getViewport().setBackground(view.getBackground());
            }
        } else if (component instanceof JSplitPane) {
            JSplitPane split = (JSplitPane) component;
            split.setBorder(BorderFactory.createEmptyBorder());
            split.setContinuousLayout(true);
        } else if (component instanceof JTabbedPane) {
            ((JTabbedPane) component).setTabLayoutPolicy(JTabbedPane.SCROLL_TAB_LAYOUT);
        } else if (component instanceof JTable) {
            JTable table = (JTable) component;
            table.setShowGrid(false);
            table.setIntercellSpacing(new Dimension(0, 0));
            table.setFillsViewportHeight(true);
            // Never lowers an existing row height; otherwise font height plus 4.
            table.setRowHeight(Math.max(table.getRowHeight(), table.getFontMetrics(table.getFont()).getHeight() + 4));
        } else if (component instanceof JToolBar) {
            ((JToolBar) component).setFloatable(false);
            ((JToolBar) component).setRollover(true);
        } else if (component instanceof JTextComponent) {
            setupTextComponent((JTextComponent) component);
        }
    }

    /** Margins around the text, and a visible caret in read-only text so the user can select. */
    public static void setupTextComponent(JTextComponent text) {
        text.setMargin(new Insets(2, 4, 2, 4));
        if (!text.isEditable() && text.getCaret() != null) {
            // Keeps the caret shown in read-only text so selection and keyboard movement are
            // visible.
            text.getCaret().setVisible(true);
        }
    }

    public static Font getFixedWidthFont() {
        Font font = UIManager.getFont("TextArea.font");
        // Uses 12 when the theme has no TextArea.font.
        return new Font(Font.MONOSPACED, Font.PLAIN, font != null ? font.getSize() : 12);
    }

    /** A line-number margin needs its own (light) background unless the theme is dark. */
    public static boolean needsMarginBackground() {
        return !ComponentUtils.isDarkMode(null);
    }

    /** Switches the editor kit, keeping the text. */
    public static void setContentType(JEditorPane pane, String contentType) {
        String text = pane.getText();
        pane.setContentType(contentType);
        pane.setText(text);
    }

    /**
     * On the event thread it runs before returning; otherwise it is queued and may not have run
     * when this returns.
     */
    public static void runOnEventThread(Runnable runnable) {
        if (SwingUtilities.isEventDispatchThread()) {
            runnable.run();
        } else {
            SwingUtilities.invokeLater(runnable);
        }
    }
}
