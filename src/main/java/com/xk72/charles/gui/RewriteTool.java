/*
 * Hands menu-building code session actions and a view menu through string keys. Each NamedAction
 * is built once with a label and description, and getAction returns that same instance every call.
 * resetAll strips every action's delegate and resets the view menu, so no action has a target
 * until a new delegate is set. isActiveFrame reports whether a panel is the one the frame has
 * selected.
 */
package com.xk72.charles.gui;

import com.xk72.charles.gui.lib.MenuActionSource;
import com.xk72.charles.gui.lib.NamedAction;
import com.xk72.charles.gui.lib.SavableJPanel;
import com.xk72.charles.gui.lib.SwitchingMenu;
import com.xk72.charles.gui.menus.ViewMenu;

public final class RewriteTool implements MenuActionSource {
    /**
     * These key constants hold the same strings that getAction and getMenu compare against, but
     * the save, saveas and close keys have no constant here.
     */
    private static String clearKey = "clear";
    private static String exportKey = "导出";
    private static String findKey = "find";
    private static String composeKey = "compose";
    private static String composeNewKey = "composeNew";
    private static String findNextKey = "findNext";
    private static String findPreviousKey = "findPrevious";
    private static String repeatKey = "repeatTransactionAction";
    private static String advancedRepeatKey = "advancedRepeatTransactionAction";
    private static String validateKey = "validateTransactionAction";
    private static String publishKey = "publishTransactionAction";
    private static String viewKey = "view";

    /**
     * Each call returns the same shared instance, so a delegate set on one is seen by every caller
     * holding it.
     */
    public final NamedAction clearAction = new NamedAction("清除会话", "清除当前会话");
    public final NamedAction saveAction = new NamedAction("保存会话", "保存当前会话");
    public final NamedAction saveAsAction = new NamedAction("会话保存为…", "将当前会话保存在新文件中");
    public final NamedAction exportAction = new NamedAction("导出会话…", "导出当前会话");
    public final NamedAction closeSessionAction = new NamedAction("关闭会话", "关闭当前会话");
    public final NamedAction findAction = new NamedAction("查找…", "在当前会话中查找文本");
    public final NamedAction findNextAction = new NamedAction("查找下一个", "转到下一个搜索结果");
    public final NamedAction findPreviousAction = new NamedAction("查找上一个", "转到上一个搜索结果");
    public final NamedAction composeAction = new NamedAction("撰写…", "基于所选内容撰写新请求");
    public final NamedAction composeNewAction = new NamedAction("撰写新请求…", "撰写新请求");
    public final NamedAction repeatAction = new NamedAction("重复", "重复所选请求");
    public final NamedAction advancedRepeatAction = new NamedAction("高级重复…", "使用选项重复所选请求");
    public final NamedAction validateAction = new NamedAction("验证", "验证所选响应");
    public final NamedAction publishGistAction = new NamedAction("发布 Gist", "将选定请求和响应发布为 Gist");
    /**
     * This is the only menu getMenu offers, and only under the key "view".
     */
    private ViewMenu viewMenu = new ViewMenu("查看");

    /**
     * The selected panel of this frame decides isActiveFrame.
     */
    private final CharlesFrame frame;

    public RewriteTool(final CharlesFrame frame) {
        this.frame = frame;
    }

    @Override
    public final NamedAction getAction(final String key) {
        if ("save".equals(key)) {
            return this.saveAction;
        }
        if ("saveas".equals(key)) {
            return this.saveAsAction;
        }
        if ("close".equals(key)) {
            return this.closeSessionAction;
        }
        if ("clear".equals(key)) {
            return this.clearAction;
        }
        // Export is keyed by the same non-ASCII string held in exportKey, so callers must pass
        // that exact string.
        if ("导出".equals(key)) {
            return this.exportAction;
        }
        if ("find".equals(key)) {
            return this.findAction;
        }
        if ("findNext".equals(key)) {
            return this.findNextAction;
        }
        if ("findPrevious".equals(key)) {
            return this.findPreviousAction;
        }
        if ("compose".equals(key)) {
            return this.composeAction;
        }
        if ("composeNew".equals(key)) {
            return this.composeNewAction;
        }
        if ("repeatTransactionAction".equals(key)) {
            return this.repeatAction;
        }
        if ("advancedRepeatTransactionAction".equals(key)) {
            return this.advancedRepeatAction;
        }
        if ("validateTransactionAction".equals(key)) {
            return this.validateAction;
        }
        if ("publishTransactionAction".equals(key)) {
            return this.publishGistAction;
        }
        return null;
    }

    @Override
    public final SwitchingMenu getMenu(final String key) {
        if ("view".equals(key)) {
            return this.viewMenu;
        }
        return null;
    }

    @Override
    public final boolean isActiveFrame(final SavableJPanel frame) {
        if (frame == this.frame.getSelectedFrame()) {
            return true;
        }
        return false;
    }

    @Override
    public final void resetAll() {
        this.saveAction.setDelegate(null);
        this.saveAsAction.setDelegate(null);
        this.closeSessionAction.setDelegate(null);
        this.exportAction.setDelegate(null);
        this.clearAction.setDelegate(null);
        this.findAction.setDelegate(null);
        this.findNextAction.setDelegate(null);
        this.findPreviousAction.setDelegate(null);
        this.composeAction.setDelegate(null);
        this.composeNewAction.setDelegate(null);
        this.repeatAction.setDelegate(null);
        this.advancedRepeatAction.setDelegate(null);
        this.validateAction.setDelegate(null);
        this.publishGistAction.setDelegate(null);
        this.viewMenu.reset();
    }
}
