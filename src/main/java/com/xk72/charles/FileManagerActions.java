/*
 * Extends `SessionImporter` with two Swing actions, one that opens a saved session and one that
 * imports files into the current session, each built with this object as its owner.
 */
package com.xk72.charles;

import java.util.logging.Logger;

import javax.swing.Action;

public final class FileManagerActions extends SessionImporter {
    static final Logger logger = Logger.getLogger("com.xk72.charles.CharlesGUIFileManager");

    /**
     * Public final fields, so menus or toolbars can share one action instance each.
     */
    public final Action openSessionAction = new OpenFilesAction(this, "打开会话…", "打开以前保存的会话");
    public final Action importSessionAction = new ImportFilesAction(this, "导入…", "将文件导入Charles会话");

}
