/*
 * Builds the form that edits one category condition: its type, header name, match or no-match,
 * value, and the regex, whole-value and case flags. validateRegex compiles the value as a pattern
 * only while the regex box is ticked, and sends any syntax error to showMatchHelp. showMatchHelp
 * shows that error in red and re-packs the enclosing dialog so the extra line fits or goes away.
 * setValue copies a condition into the widgets and save writes them back into the same object, so
 * setValue must come before save.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.config.CategoryConfiguration$CategoryCondition;
import com.xk72.charles.config.CategoryConfiguration$ConditionType;
import com.xk72.charles.gui.lib.AbstractSettingsFormPanel;
import com.xk72.charles.gui.lib.EnableAwareJLabel;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.UIUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Panel to edit a condition
 */
class HighlightSettingsPanel$ConditionPanel extends AbstractSettingsFormPanel<CategoryConfiguration$CategoryCondition> {
    private final JComboBox<CategoryConfiguration$ConditionType> type = new JComboBox<>(CategoryConfiguration$ConditionType.values());
    /**
     * Package-private, so other classes in this package, such as the listeners added below, can
     * reach these fields.
     */
    final JTextField name = new JTextField();
    final JTextField value = new JTextField();

    final JCheckBox regex = new JCheckBox("正则表达式");
    private final JCheckBox caseSensitive = new JCheckBox("区分大小写");
    private final JCheckBox matchWholeValue = new JCheckBox("匹配整个值");

    /**
     * Both radio buttons are in one ButtonGroup, so only one can be selected; doesNotMatch maps to
     * the condition's negate flag.
     */
    private final JRadioButton matches = new JRadioButton("匹配");
    private final JRadioButton doesNotMatch = new JRadioButton("不匹配");
    /**
     * Red error text, hidden until showMatchHelp gets a non-null message.
     */
    private final JTextArea matchHelp;

    private CategoryConfiguration$CategoryCondition condition;

    public HighlightSettingsPanel$ConditionPanel(Component parent) {
        super("编辑条件", parent);

        setPreferredSize(new Dimension(400, 0));
        // The hidemode 3 constraint makes hidden components take no space, so the hidden matchHelp
        // leaves no gap in the form.
        setLayout(FormUtils.createLayout("ins " + UIUtils.getPanelInsets() + ",hidemode 3"));

        setHelp(ctx.getBundle().getString("settings.highlight.editor.help"));

        matchHelp = FormUtils.createHelpText("");
        matchHelp.setForeground(Color.red);
        matchHelp.setVisible(false);

        value.getDocument().addDocumentListener(new ValueDocumentListener(this));
        regex.addItemListener(new RegexToggleListener(this));

        // form
        ButtonGroup matchGroup = new ButtonGroup();
        matchGroup.add(matches);
        matchGroup.add(doesNotMatch);
        // A new form starts on "match", so a fresh condition is not negated.
        matches.setSelected(true);

        add(new JLabel("类型:"), "label");
        add(type);
        add(new EnableAwareJLabel("名称:", name), "label");
        add(name);
        // Skips the label column and splits one cell, so both radio buttons sit side by side under
        // the name field.
        add(matches, "skip 1,split 2,span");
        add(doesNotMatch);
        add(new JLabel("值:"), "label");
        add(value);
        add(regex, "skip 1,split 3,span");
        add(matchWholeValue);
        add(caseSensitive);
        add(matchHelp, "left,span,grow");

        String blurb = ctx.getBundle().getString("settings.highlight.editor.blurb");
        if (blurb != null && blurb.length() > 0) {
            JPanel blurbPanel = new JPanel(FormUtils.createPanelLayout());
            blurbPanel.add(FormUtils.createBlurb(blurb), "width 400lp!, left");
            add(blurbPanel);
        }

        // The listener is added before the default selection, so choosing RESPONSE_CODE notifies
        // it if that changes the current item.
        type.addItemListener(new ConditionTypeListener(this));
        type.setSelectedItem(CategoryConfiguration$ConditionType.RESPONSE_CODE);
    }

    /**
     * With regex ticked, a value such as "a(" throws PatternSyntaxException and its message is
     * shown; a valid pattern, or an unticked box, hides the message whatever the text is.
     */
    void validateRegex() {
        if (regex.isSelected()) {
            try {
                Pattern.compile(value.getText());
                showMatchHelp(null);
            } catch (PatternSyntaxException e) {
                showMatchHelp(e.getMessage());
            }
        } else {
            showMatchHelp(null);
        }
    }

    final void showMatchHelp(String message) {
        // The old visibility is read first, so both showing and hiding trigger a re-pack; when the
        // message stays hidden, nothing is resized.
        boolean wasVisible = matchHelp.isVisible();
        boolean nowVisible = (message != null);
        matchHelp.setText(message);
        matchHelp.setVisible(nowVisible);
        if (wasVisible || nowVisible) {
            // Returns null while the panel is not inside a Dialog, and then only the text area
            // changes.
            Dialog parent = (Dialog) SwingUtilities.getAncestorOfClass(Dialog.class, matchHelp);
            if (parent != null) {
                Dimension preferredSize = parent.getPreferredSize();
                // The preferred width is never below the dialog's current width, so pack never
                // makes it narrower. A dialog 600 wide with a preferred width of 450 is packed at
                // 600, and only its height follows the message row.
                preferredSize.width = Math.max(preferredSize.width, parent.getWidth());
                parent.setPreferredSize(preferredSize);
                parent.pack();
                // Clearing the fixed size lets later layouts compute the preferred size again.
                parent.setPreferredSize(null);
            }
        }
    }

    @Override
    public void setValue(CategoryConfiguration$CategoryCondition condition) {
        this.condition = condition;
        // A condition with no type falls back to RESPONSE_CODE, the same default the constructor
        // sets.
        type.setSelectedItem(condition.getType() == null ? CategoryConfiguration$ConditionType.RESPONSE_CODE : condition.getType());
        name.setText(condition.getName());
        value.setText(condition.getValue());
        regex.setSelected(condition.isRegex());
        caseSensitive.setSelected(condition.isCaseSensitive());
        matchWholeValue.setSelected(condition.isMatchWholeValue());
        doesNotMatch.setSelected(condition.isNegate());
    }

    @Override
    public CategoryConfiguration$CategoryCondition getValue() {
        return condition;
    }

    @Override
    public boolean preSave() throws SettingsException {
        return super.preSave();
    }

    @Override
    public boolean save() {
        // The cast holds because the combo was built from ConditionType.values().
        condition.setType((CategoryConfiguration$ConditionType) type.getSelectedItem());
        condition.setName(name.getText());
        condition.setValue(value.getText());
        condition.setRegex(regex.isSelected());
        condition.setCaseSensitive(caseSensitive.isSelected());
        condition.setMatchWholeValue(matchWholeValue.isSelected());
        condition.setNegate(doesNotMatch.isSelected());
        return true;
    }
}
