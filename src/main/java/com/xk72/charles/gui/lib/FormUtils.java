package com.xk72.charles.gui.lib;

import java.awt.Color;
import java.awt.Font;
import java.text.ParseException;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.border.Border;

import net.miginfocom.swing.MigLayout;

/**
 * MigLayout factories and label helpers shared by the forms. A "layout" is a two-column form
 * (label, field); a "form layout" stacks one component per row. Its callers also use it as a
 * parsed Content-Range header.
 */
public final class FormUtils {
    private static final String LABEL_FIELD_COLUMNS = "[right][fill,grow]";
    private static final String SINGLE_COLUMN = "[fill,grow]";

    private final long start;

    private FormUtils(long start) {
        this.start = start;
    }

    // An instance is a parsed Content-Range ("bytes first-last/length"), as the partial-response
    // writer uses it.

    public static FormUtils parseContentRange(String header) throws ParseException {
        String s = header.trim();
        if (!s.regionMatches(true, 0, "bytes ", 0, 6)) {
            throw new ParseException("不支持的Content-Range单位: " + header, 0);
        }
        s = s.substring(6).trim();
        int dash = s.indexOf('-');
        if (dash <= 0 || s.indexOf('/') < dash) {
            throw new ParseException("Content-Range无效: " + header, 0);
        }
        try {
            // Only the first position is parsed; the last position and the length are not checked.
            return new FormUtils(Long.parseLong(s.substring(0, dash).trim()));
        } catch (NumberFormatException e) {
            throw new ParseException("Content-Range无效: " + header, 0);
        }
    }

    /** First byte position of the range. */
    public long getStart() {
        return start;
    }

    /**
     * Null or empty extra returns base unchanged. Example: join("wrap 2,fillx", "ins 8") gives
     * "wrap 2,fillx,ins 8".
     */
    private static String join(String base, String extra) {
        return extra == null || extra.isEmpty() ? base : base + "," + extra;
    }

    /** Two-column label/field form without insets. */
    public static MigLayout createLayout() {
        return new MigLayout("wrap 2,fillx,ins 0", LABEL_FIELD_COLUMNS);
    }

    /** Two-column label/field form; the constraints usually set the insets. */
    public static MigLayout createLayout(String layoutConstraints) {
        // Without "ins" in the constraints the panel keeps MigLayout's default insets.
        return new MigLayout(join("wrap 2,fillx", layoutConstraints), LABEL_FIELD_COLUMNS);
    }

    /** One column at least the given width (logical pixels), components stacked. */
    public static MigLayout createLayout(int minWidth) {
        // Example: 300 gives the column constraint "[300lp,fill,grow]".
        return new MigLayout("wrap,fillx,ins 0", "[" + minWidth + "lp,fill,grow]");
    }

    /** One column stacking a component per row. */
    public static MigLayout createFormLayout() {
        // Keeps the panel insets, unlike the two-argument form, which removes them.
        return createFormLayout(null, false, true);
    }

    public static MigLayout createFormLayout(String layoutConstraints, boolean fill) {
        return createFormLayout(layoutConstraints, fill, false);
    }

    /**
     * @param fill fill both ways (the last row can grow), otherwise only across
     * @param insets keep the panel insets; otherwise none (unless the constraints set them)
     */
    public static MigLayout createFormLayout(String layoutConstraints, boolean fill, boolean insets) {
        String lc = fill ? "wrap,fill" : "wrap,fillx";
        // Any "ins" in the caller's constraints suppresses "ins 0". Example: (null, false, false)
        // gives "wrap,fillx,ins 0".
        if (!insets && (layoutConstraints == null || !layoutConstraints.contains("ins"))) {
            lc += ",ins 0";
        }
        return new MigLayout(join(lc, layoutConstraints), SINGLE_COLUMN);
    }

    /** Top level of a settings panel: sub-panels stacked, hidden ones take no space. */
    public static MigLayout createPanelLayout() {
        return new MigLayout("wrap,fillx,hidemode 3", SINGLE_COLUMN);
    }

    /** Content pane of a dialog: dialog insets, the content fills, buttons at the bottom. */
    public static MigLayout createDialogLayout() {
        return new MigLayout("wrap,fill,ins dialog", SINGLE_COLUMN);
    }

    /** Two-column label/field form with the panel's insets. */
    public static MigLayout createDefaultLayout() {
        return new MigLayout("wrap 2,fillx", LABEL_FIELD_COLUMNS);
    }

    /** Turns a panel laid out by MigLayout into a two-column label/field form, keeping its components' constraints. */
    public static void applyFormLayout(JPanel panel) {
        // The panel must already use a MigLayout, or this cast fails.
        MigLayout layout = (MigLayout) panel.getLayout();
        Object lc = layout.getLayoutConstraints();
        // a later "wrap" overrides an earlier one
        layout.setLayoutConstraints(lc == null || "".equals(lc) ? "wrap 2,fillx" : lc + ",wrap 2");
        layout.setColumnConstraints(LABEL_FIELD_COLUMNS);
        // Revalidation is needed for the new constraints to be laid out.
        panel.revalidate();
    }

    public static void addSeparator(JPanel panel) {
        panel.add(new JSeparator(), "span,growx,gapy u");
    }

    public static Border createTitledBorder(String title) {
        return BorderFactory.createTitledBorder(title);
    }

    /** Wrapping, read-only text that looks like a label. */
    public static JTextArea createLabel(String text) {
        JTextArea area = new JTextArea(text);
        area.setEditable(false);
        area.setFocusable(false);
        area.setOpaque(false);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setBorder(null);
        // The look and feel may not define these keys; the text area's own defaults stay when they
        // are null.
        Font font = UIManager.getFont("Label.font");
        if (font != null) {
            area.setFont(font);
        }
        Color fg = UIManager.getColor("Label.foreground");
        if (fg != null) {
            area.setForeground(fg);
        }
        return area;
    }

    /** Wrapping label text, wrapped at the given width in pixels. */
    public static JTextArea createLabel(String text, int width) {
        JTextArea area = createLabel(text);
        // The size has to be set before asking for the preferred size, so that line wrapping
        // computes the height for this width.
        area.setSize(width, Short.MAX_VALUE);
        area.setPreferredSize(new java.awt.Dimension(width, area.getPreferredSize().height));
        return area;
    }

    /** Introductory text at the top of a panel. */
    public static JTextArea createBlurb(String text) {
        return createLabel(text);
    }

    /** Smaller help text beneath a field. */
    public static JTextArea createHelpText(String text) {
        JTextArea area = createLabel(text);
        // Two points smaller than the label font, e.g. 13 becomes 11.
        area.setFont(area.getFont().deriveFont(area.getFont().getSize2D() - 2));
        return area;
    }

    /** Bold heading of a group of options. */
    public static JLabel createSectionLabel(String text) {
        JLabel label = new JLabel(text);
        label.setFont(label.getFont().deriveFont(Font.BOLD));
        return label;
    }
}
