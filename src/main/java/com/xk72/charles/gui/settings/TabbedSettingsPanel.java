package com.xk72.charles.gui.settings;

import javax.swing.JTabbedPane;

/**
 * A settings page made of several pages shown as tabs: each is loaded, checked and saved in turn;
 * help is the selected tab's.
 */
abstract class TabbedSettingsPanel extends SettingsPanel {
    private final JTabbedPane tabs = new JTabbedPane();
    SettingsPanel[] pages = new SettingsPanel[0];

    TabbedSettingsPanel(String title) {
        super(title);
    }

    void setPages(SettingsPanel... pages) {
        this.pages = pages;
        for (SettingsPanel page : pages) {
            tabs.add(page.getTitle(), page);
        }
        add(tabs, "grow,push");
    }

    @Override
    public String getHelp() {
        int selected = tabs.getSelectedIndex();
        // With no tab the index is -1, so the panel's own help is used.
        return selected >= 0 ? pages[selected].getHelp() : super.getHelp();
    }

    @Override
    protected void init() {
        for (SettingsPanel page : pages) {
            page.init();
        }
    }

    @Override
    public boolean preSave() throws SettingsException {
        for (SettingsPanel page : pages) {
            try {
                // Stops at the first page that refuses, so later pages are not checked.
                if (!page.preSave()) {
                    tabs.setSelectedComponent(page);
                    return false;
                }
            } catch (SettingsException e) {
                // the message is shown with the page holding the field in front
                tabs.setSelectedComponent(page);
                throw e;
            }
        }
        return true;
    }

    @Override
    public boolean save() {
        boolean saved = true;
        for (SettingsPanel page : pages) {
            // Uses &= rather than &&, so every page still saves after one fails.
            saved &= page.save();
        }
        return saved;
    }
}
