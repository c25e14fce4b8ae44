/*
 * Base class for settings pages shown by SettingsDialog. It holds a title, optional help text and
 * the shared CharlesContext. init, preSave and save are hooks that the dialog calls in turn: init
 * each time it opens, preSave on every panel before any save, then save. The parsing helpers turn
 * text-field input into numbers and report bad input as a SettingsException that names the field.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.lib.FormUtils;

import java.awt.Frame;

import javax.swing.JPanel;

public abstract class SettingsPanel extends JPanel {
    /**
     * The application context, taken from the singleton in the constructor, through which
     * subclasses reach the live configuration.
     */
    protected CharlesContext ctx;

    private final String title;
    private String help;

    public SettingsPanel(String title) {
        this.title = title;
        ctx = CharlesContext.getInstance();
        setLayout(FormUtils.createPanelLayout());
    }

    /**
     * Called each time the hosting dialog goes from hidden to visible, before it packs.
     */
    protected void init() {
    }

    /**
     * Shows this panel alone in an untitled dialog with no owner.
     */
    protected final void test() {
        SettingsDialog dialog = new SettingsDialog((Frame) null, "", this);
        dialog.setVisible(true);

        dialog.addWindowListener(new PanelWindowListener(this));
    }

    /**
     * Returning false or throwing stops the whole dialog save before any panel saves. A thrown
     * exception's message is shown to the user.
     */
    public boolean preSave() throws SettingsException {
        return true;
    }

    /**
     * Returning false stops the panels after this one from saving and keeps the dialog open.
     */
    public abstract boolean save();

    protected int prefToInt(String fieldName, String textString) throws SettingsException {
        return prefToInt(fieldName, textString, Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    /**
     * Empty input, a non-integer, or a value outside [min, max] all become a SettingsException for
     * the field. For example, "70000" with min 1 and max 65535 fails the max check, and "abc"
     * fails in Integer.parseInt.
     */
    protected int prefToInt(String fieldName, String textString, int min, int max) throws SettingsException {
        try {
            int x = prefToIntSafe(textString);
            if (x == -1) {
                throw new SettingsException(fieldName, "请输入一个数字.");
            } else if (x < min) {
                throw new SettingsException(fieldName, "请输入一个数字大于或等于 " + min);
            } else if (x > max) {
                throw new SettingsException(fieldName, "请输入一个数字小于或等于 " + max);
            } else {
                return x;
            }
        } catch (NumberFormatException ex) {
            throw new SettingsException(fieldName, "请输入有效的整数.");
        }
    }

    protected double prefToDouble(String fieldName, String textString) throws SettingsException {
        return prefToDouble(fieldName, textString, false);
    }

    /**
     * Like prefToInt but with no range check. Empty or non-numeric text becomes a
     * SettingsException.
     */
    protected double prefToDouble(String fieldName, String textString, boolean allowDefault) throws SettingsException {
        try {
            double x = prefToDoubleSafe(textString);
            if (x == -1) {
                throw new SettingsException(fieldName, "请输入一个数字.");
            } else {
                return x;
            }
        } catch (NumberFormatException ex) {
            throw new SettingsException(fieldName, "请输入有效的数字.");
        }
    }

    /**
     * Returns -1 for an empty string and otherwise parses the text, throwing NumberFormatException
     * if it is not an integer.
     */
    protected int prefToIntSafe(String textString) {
        if (textString.length() > 0) {
            return Integer.parseInt(textString);
        } else {
            return -1;
        }
    }

    protected double prefToDoubleSafe(String textString) {
        if (textString.length() > 0) {
            return Double.parseDouble(textString);
        } else {
            return -1;
        }
    }

    public String getTitle() {
        return title;
    }

    /**
     * When any hosted panel has non-empty help, SettingsDialog adds a Help button.
     */
    public String getHelp() {
        return help;
    }

    public void setHelp(String help) {
        this.help = help;
    }
}
