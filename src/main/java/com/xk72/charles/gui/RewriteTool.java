package com.xk72.charles.gui;

import com.xk72.charles.gui.lib.MenuActionSource;
import com.xk72.charles.gui.lib.NamedAction;
import com.xk72.charles.gui.lib.SessionWindow;
import com.xk72.charles.gui.lib.SwitchingMenu;
import com.xk72.charles.gui.menus.ViewMenu;

/**
 * Holds the session and request actions plus the view menu, and hands them out by key for the
 * frame's menus.
 */
public final class RewriteTool implements MenuActionSource {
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

    private NamedAction clearSessionAction = new NamedAction("清除会话", "清除当前会话");
    private NamedAction saveSessionAction = new NamedAction("保存会话", "保存当前会话");
    private NamedAction saveAsAction = new NamedAction("会话保存为…", "将当前会话保存在新文件中");
    private NamedAction exportAction = new NamedAction("导出会话…", "导出当前会话");
    private NamedAction closeSessionAction = new NamedAction("关闭会话", "关闭当前会话");
    private NamedAction findAction = new NamedAction("查找…", "在当前会话中查找文本");
    private NamedAction findNextAction = new NamedAction("查找下一个", "转到下一个搜索结果");
    private NamedAction findPreviousAction = new NamedAction("查找上一个", "转到上一个搜索结果");
    private NamedAction composeAction = new NamedAction("撰写…", "基于所选内容撰写新请求");
    private NamedAction composeNewAction = new NamedAction("撰写新请求…", "撰写新请求");
    private NamedAction repeatAction = new NamedAction("重复", "重复所选请求");
    private NamedAction advancedRepeatAction = new NamedAction("高级重复…", "使用选项重复所选请求");
    private NamedAction validateAction = new NamedAction("验证", "验证所选响应");
    private NamedAction publishGistAction = new NamedAction("发布 Gist", "将选定请求和响应发布为 Gist");
    private ViewMenu viewMenu = new ViewMenu("查看");

    private final CharlesFrame frame;

    public RewriteTool(final CharlesFrame frame) {
        this.frame = frame;
    }

    @Override
    public final NamedAction getAction(final String key) {
        // Keys match by reference, not equals, so callers must pass the same string constants; an
        // equal string built at runtime finds nothing.
        if (key == "save") {
            return this.saveSessionAction;
        }
        if (key == "saveas") {
            return this.saveAsAction;
        }
        if (key == "close") {
            return this.closeSessionAction;
        }
        if (key == "clear") {
            return this.clearSessionAction;
        }
        // exportKey holds this same literal, and literals are interned, so passing that field
        // matches here.
        if (key == "导出") {
            return this.exportAction;
        }
        if (key == "find") {
            return this.findAction;
        }
        if (key == "findNext") {
            return this.findNextAction;
        }
        if (key == "findPrevious") {
            return this.findPreviousAction;
        }
        if (key == "compose") {
            return this.composeAction;
        }
        if (key == "composeNew") {
            return this.composeNewAction;
        }
        if (key == "repeatTransactionAction") {
            return this.repeatAction;
        }
        if (key == "advancedRepeatTransactionAction") {
            return this.advancedRepeatAction;
        }
        if (key == "validateTransactionAction") {
            return this.validateAction;
        }
        if (key == "publishTransactionAction") {
            return this.publishGistAction;
        }
        // Unknown keys, and null, return null rather than throwing.
        return null;
    }

    @Override
    public final SwitchingMenu getMenu(final String key) {
        // Only "view" has a menu; any other key yields null.
        if (key == "view") {
            return this.viewMenu;
        }
        return null;
    }

    @Override
    public final boolean isActiveFrame(final SessionWindow frame) {
        // Active only when this exact window is the frame's selected one; identity, not equality.
        if (frame == this.frame.getSelectedFrame()) {
            return true;
        }
        return false;
    }

    @Override
    public final void resetAll() {
        // Detaches every action from its source and resets the view menu; an action added to
        // getAction also needs a line here.
        this.saveSessionAction.setSource(null);
        this.saveAsAction.setSource(null);
        this.closeSessionAction.setSource(null);
        this.exportAction.setSource(null);
        this.clearSessionAction.setSource(null);
        this.findAction.setSource(null);
        this.findNextAction.setSource(null);
        this.findPreviousAction.setSource(null);
        this.composeAction.setSource(null);
        this.composeNewAction.setSource(null);
        this.repeatAction.setSource(null);
        this.advancedRepeatAction.setSource(null);
        this.validateAction.setSource(null);
        this.publishGistAction.setSource(null);
        this.viewMenu.reset();
    }
}
