/*
 * Reconfigures a rewrite-rule editor whenever a new rule type is selected: each selected item
 * decides which of three panels are enabled through the rule panel's setPanelEnabled, and some
 * types also turn off the header match, regex and new-header controls. The action panel's border
 * is then retitled, so the form always reflects the last selected type.
 */
package com.xk72.charles.tools.rewrite;

import com.xk72.charles.gui.lib.UIUtils;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Holds references to widgets owned by the rule editor; the listener only toggles their enabled
 * state and never creates or replaces them.
 */
final class RewriteTypeListener implements ItemListener {
    private JPanel valuePanel;
    private JPanel namePanel;
    private JPanel actionPanel;
    private JLabel matchLabel;
    private JLabel regexLabel;
    private RewriteRulePanel rulePanel;

    RewriteTypeListener(RewriteRulePanel rulePanel, JPanel valuePanel, JPanel namePanel, JPanel actionPanel, JLabel matchLabel, JLabel regexLabel) {
        this.rulePanel = rulePanel;
        this.valuePanel = valuePanel;
        this.namePanel = namePanel;
        this.actionPanel = actionPanel;
        this.matchLabel = matchLabel;
        this.regexLabel = regexLabel;
    }

    @Override
    public final void itemStateChanged(ItemEvent event) {
        // A state change of 1 is ItemEvent.SELECTED, so the deselect event for the previous item
        // is ignored and each selection updates the form once.
        if (event.getStateChange() == 1) {
            // Default title for the action panel; only the "添加标头" branch replaces it with "新建".
            String str = "替换";
            if (event.getItem() == "添加标头") {
                this.rulePanel.setPanelEnabled(this.valuePanel, true);
                this.rulePanel.setPanelEnabled(this.namePanel, true);
                this.rulePanel.setPanelEnabled(this.actionPanel, true);
                str = "新建";
            } else if (event.getItem() == "删除标头") {
                this.rulePanel.setPanelEnabled(this.valuePanel, true);
                this.rulePanel.setPanelEnabled(this.namePanel, true);
                this.rulePanel.setPanelEnabled(this.actionPanel, false);
            } else if ((event.getItem() == "Host") || (event.getItem() == "路径") || (event.getItem() == "URL") || (event.getItem() == "响应状态")) {
                this.rulePanel.setPanelEnabled(this.valuePanel, false);
                this.rulePanel.setPanelEnabled(this.namePanel, true);
                this.rulePanel.setPanelEnabled(this.actionPanel, true);
                this.matchLabel.setEnabled(false);
                this.rulePanel.matchHeader.setEnabled(false);
                this.rulePanel.regexHeader.setEnabled(false);
                this.regexLabel.setEnabled(false);
                this.rulePanel.newHeader.setEnabled(false);
            } else if (event.getItem() == "Body") {
                this.rulePanel.setPanelEnabled(this.valuePanel, true);
                this.rulePanel.setPanelEnabled(this.namePanel, true);
                this.rulePanel.setPanelEnabled(this.actionPanel, true);
                this.matchLabel.setEnabled(false);
                this.rulePanel.matchHeader.setEnabled(false);
                this.rulePanel.regexHeader.setEnabled(false);
                this.regexLabel.setEnabled(false);
                this.rulePanel.newHeader.setEnabled(false);
            } else if ((event.getItem() == "添加查询参数") || (event.getItem() == "修改查询")) {
                this.rulePanel.setPanelEnabled(this.valuePanel, false);
                this.rulePanel.setPanelEnabled(this.namePanel, true);
                this.rulePanel.setPanelEnabled(this.actionPanel, true);
            } else if (event.getItem() == "删除查询参数") {
                this.rulePanel.setPanelEnabled(this.valuePanel, false);
                this.rulePanel.setPanelEnabled(this.namePanel, true);
                this.rulePanel.setPanelEnabled(this.actionPanel, false);
            } else {
                this.rulePanel.setPanelEnabled(this.valuePanel, true);
                this.rulePanel.setPanelEnabled(this.namePanel, true);
                this.rulePanel.setPanelEnabled(this.actionPanel, true);
            }
            // label the action panel according to the selected rule type
            UIUtils.setTitledBorder(actionPanel, str);
        }
    }
}
