/*
 * Swing form that edits one rule from the rewrite tool: setRule copies the rule's fields into the
 * controls, and after preSave accepts the input, save writes them back into the same instance. The
 * type combo box lists the rule's shared type-name strings, so the selected item can be mapped
 * back to a code by identity. Listener classes receive the panel and call the package-level fields
 * and methods validateMatchHeader, validateMatchValue, showHelpMessage and setPanelEnabled as the
 * user types or changes the type. Controls the type listener disables are saved as false or null.
 */
package com.xk72.charles.tools.rewrite;

import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.settings.SettingsException;
import com.xk72.charles.gui.settings.SettingsPanel;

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

import net.miginfocom.swing.MigLayout;

/**
 * Editor for {@link RewriteRule}s.
 */
class RewriteRulePanel extends SettingsPanel {

  private final JCheckBox whereRequest;
  private final JCheckBox whereResponse;

  private final JRadioButton replaceFirst;
  private final JRadioButton replaceAll;

  final JCheckBox regexHeader;
  final JCheckBox regexValue;

  private final JCheckBox matchWholeValue;
  private final JCheckBox caseSensitive;

  final JTextField matchHeader;
  final JTextField matchValue;
  final JTextField newHeader;
  private final JTextField newValue;

  /**
   * Items are the exact String instances from RewriteRule.getRuleTypeNames, which ruleNameToType
   * needs for its identity match.
   */
  private final JComboBox<String> ruleType;

  /**
   * Null until setRule is called; save writes into this object instead of creating a new one.
   */
  private RewriteRule rule;

  /**
   * A single red message area shared by both regex checks, so whichever check ran last decides
   * what it shows.
   */
  private final JTextArea matchHelp;

  public RewriteRulePanel() {
    super("重写动作");

    setHelp(ctx.getBundle().getString("tools.Rewrite.editor.help"));

    ruleType = new JComboBox<>();
    for (String item : RewriteRule.getRuleTypeNames()) {
      ruleType.addItem(item);
    }
    whereRequest = new JCheckBox("请求");
    whereResponse = new JCheckBox("响应");
    JLabel nameLabel = new JLabel("名称:");
    matchHeader = new JTextField();
    matchValue = new JTextField();
    regexHeader = new JCheckBox("正则表达式");
    regexValue = new JCheckBox("正则表达式");
    matchWholeValue = new JCheckBox("匹配整个值");
    caseSensitive = new JCheckBox("区分大小写");

    matchHelp = FormUtils.createHelpText("");
    matchHelp.setForeground(Color.red);
    matchHelp.setVisible(false);

    JLabel newNameLabel = new JLabel("名称:");
    newHeader = new JTextField();
    newValue = new JTextField();

    ButtonGroup replaceGroup = new ButtonGroup();
    replaceFirst = new JRadioButton("替换一次");
    replaceAll = new JRadioButton("替换所有");
    replaceGroup.add(replaceFirst);
    replaceGroup.add(replaceAll);
    // Replace-all is the starting choice; setRule overwrites it with the rule's own replace type.
    replaceAll.setSelected(true);

    matchHeader.getDocument().addDocumentListener(new MatchHeaderListener(this));
    matchValue.getDocument().addDocumentListener(new MatchValueListener(this));

    regexHeader.addItemListener(new RegexHeaderListener(this));
    regexValue.addItemListener(new RegexValueListener(this));

    JPanel mainPanel = new JPanel(FormUtils.createDefaultLayout());
    mainPanel.add(new JLabel("类型:"), "label");
    mainPanel.add(ruleType);

    JPanel wherePanel = new JPanel(new MigLayout("fill, ins " + UIUtils.getPanelInsets()));
    UIUtils.setTitledBorder(wherePanel, "Where");
    wherePanel.add(whereRequest);
    wherePanel.add(whereResponse);
    mainPanel.add(wherePanel, "span,grow");

    // hidemode 3 lets hidden components take up no space, so rows the type listener hides
    // collapse.
    JPanel matchPanel = new JPanel(new MigLayout("wrap,fill,ins " + UIUtils.getPanelInsets() + ", hidemode 3", "[label][fill,grow][pref:pref]"));
    UIUtils.setTitledBorder(matchPanel, "匹配");
    matchPanel.add(FormUtils.createHelpText("输入要匹配的文本或留空以匹配所有."), "left,span,grow");
    matchPanel.add(nameLabel);
    matchPanel.add(matchHeader);
    matchPanel.add(regexHeader);
    matchPanel.add(new JLabel("值:"));
    matchPanel.add(matchValue);
    matchPanel.add(regexValue);
    matchPanel.add(matchWholeValue, "skip 1,split 2,span");
    matchPanel.add(caseSensitive);
    matchPanel.add(matchHelp, "left,span,grow");
    mainPanel.add(matchPanel, "span,grow");

    JPanel replacePanel = new JPanel(FormUtils.createLayout("ins " + UIUtils.getPanelInsets()));
    UIUtils.setTitledBorder(replacePanel, "替换");
    replacePanel.add(newNameLabel);
    replacePanel.add(newHeader);
    replacePanel.add(new JLabel("值:"));
    replacePanel.add(newValue);
    replacePanel.add(replaceFirst, "skip 1,split 2,span");
    replacePanel.add(replaceAll);
    replacePanel.add(FormUtils.createHelpText("输入新值或保留为空不更改.如果使用正则表达式匹配,您可以输入对组的引用.例如. $1"), "left,span,grow");
    mainPanel.add(replacePanel, "span,grow");

    add(mainPanel);

    // Registered last, after every panel and label it receives has been built.
    ruleType.addItemListener(new RewriteTypeListener(this, wherePanel, matchPanel, replacePanel, nameLabel, newNameLabel));
  }

  /**
   * Compiles the header text only when regex mode is on and shows the PatternSyntaxException
   * message, or clears the message when it compiles or regex is off.
   */
  void validateMatchHeader() {
    if (regexHeader.isSelected()) {
      try {
        Pattern.compile(matchHeader.getText());
        showHelpMessage(null);
      } catch (PatternSyntaxException e) {
        showHelpMessage(e.getMessage());
      }
    } else {
      showHelpMessage(null);
    }
  }

  void validateMatchValue() {
    if (regexValue.isSelected()) {
      try {
        Pattern.compile(matchValue.getText());
        showHelpMessage(null);
      } catch (PatternSyntaxException e) {
        showHelpMessage(e.getMessage());
      }
    } else {
      showHelpMessage(null);
    }
  }

  /**
   * The dialog is resized when a message appears or when one was visible before, so it both grows
   * for new text and shrinks after it clears.
   */
  final void showHelpMessage(String message) {
    boolean displayMessage = matchHelp.isVisible() || message != null;

    matchHelp.setText(message);
    matchHelp.setVisible(message != null);

    Dialog dialog;
    if (displayMessage && (dialog = (Dialog) SwingUtilities.getAncestorOfClass(Dialog.class, matchHelp)) != null) {
      Dimension preferredSize = dialog.getPreferredSize();
      // Keeps the width at least as wide as it is now, so pack() changes only the height.
      preferredSize.width = Math.max(preferredSize.width, dialog.getWidth());
      dialog.setPreferredSize(preferredSize);
      dialog.pack();
      // Resetting to null lets later layouts compute the preferred size again instead of keeping
      // this fixed value.
      dialog.setPreferredSize(null);
    }
  }

  /**
   * Rejects a selection that maps to -1 and any regex that fails to compile, throwing
   * SettingsException, before the superclass check runs.
   */
  public boolean preSave() throws SettingsException {
    if (RewriteRule.ruleNameToType((String) ruleType.getSelectedItem()) == -1) {
      throw new SettingsException("类型", "请选择规则类型");
    }
    if (regexHeader.isSelected()) {
      try {
        Pattern.compile(matchHeader.getText());
      } catch (PatternSyntaxException e) {
        throw new SettingsException("匹配标头", "无效的正则表达式");
      }
    }
    if (regexValue.isSelected()) {
      try {
        Pattern.compile(matchValue.getText());
      } catch (PatternSyntaxException e) {
        throw new SettingsException("匹配值", "无效的正则表达式");
      }
    }

    return super.preSave();
  }

  /**
   * Assumes setRule has supplied a rule; a disabled checkbox is saved as false and a disabled text
   * field as null.
   */
  public boolean save() {
    rule.setRuleType(RewriteRule.ruleNameToType((String) ruleType.getSelectedItem()));
    rule.setMatchRequest(whereRequest.isEnabled() && whereRequest.isSelected());
    rule.setMatchResponse(whereResponse.isEnabled() && whereResponse.isSelected());
    rule.setMatchHeader(matchHeader.isEnabled() ? matchHeader.getText() : null);
    rule.setMatchValue(matchValue.isEnabled() ? matchValue.getText() : null);
    rule.setNewHeader(newHeader.isEnabled() ? newHeader.getText() : null);
    rule.setNewValue(newValue.isEnabled() ? newValue.getText() : null);
    rule.setMatchHeaderRegex(regexHeader.isEnabled() && regexHeader.isSelected());
    rule.setMatchValueRegex(regexValue.isEnabled() && regexValue.isSelected());
    rule.setMatchWholeValue(matchWholeValue.isEnabled() && matchWholeValue.isSelected());
    rule.setCaseSensitive(caseSensitive.isEnabled() && caseSensitive.isSelected());

    // Replace-first is chosen only when its button is enabled and selected; otherwise the rule
    // gets REPLACE_ALL.
    int replaceType = (replaceFirst.isEnabled() && replaceFirst.isSelected() ? RewriteRule.REPLACE_FIRST : RewriteRule.REPLACE_ALL);
    rule.setReplaceType(replaceType);
    return true;
  }

  /**
   * The scope checkboxes show the type-derived values from isMatchRequest/isMatchResponse, and
   * isCaseSensitive may store its default into the rule while the form is being filled.
   */
  public void setRule(RewriteRule rule) {
    this.rule = rule;

    ruleType.setSelectedItem(RewriteRule.ruleTypeToName(rule.getRuleType()));
    whereRequest.setSelected(rule.isMatchRequest());
    whereResponse.setSelected(rule.isMatchResponse());
    matchHeader.setText(rule.getMatchHeader());
    matchValue.setText(rule.getMatchValue());
    newHeader.setText(rule.getNewHeader());
    newValue.setText(rule.getNewValue());
    regexHeader.setSelected(rule.isMatchHeaderRegex());
    regexValue.setSelected(rule.isMatchValueRegex());
    matchWholeValue.setSelected(rule.isMatchWholeValue());
    caseSensitive.setSelected(rule.isCaseSensitive());
    replaceAll.setSelected(rule.getReplaceType() == RewriteRule.REPLACE_ALL);
    replaceFirst.setSelected(rule.getReplaceType() == RewriteRule.REPLACE_FIRST);
  }

  public RewriteRule getRule() {
    return rule;
  }

  /**
   * Recurses into nested JPanels so every control inside is switched, not just the direct
   * children.
   */
  final void setPanelEnabled(JPanel panel, boolean b) {
    panel.setEnabled(b);
    for (Component c : panel.getComponents()) {
      c.setEnabled(b);
      if (c instanceof JPanel) {
        setPanelEnabled((JPanel) c, b);
      }
    }
  }
}
