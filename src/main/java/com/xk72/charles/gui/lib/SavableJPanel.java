package com.xk72.charles.gui.lib;

import java.awt.BorderLayout;
import java.awt.Component;
import java.beans.PropertyVetoException;
import java.io.File;
import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * A panel shown as a window of the main frame that can be saved to a file. Setting the "closed"
 * property asks about unsaved changes first and can be vetoed.
 */
public abstract class SavableJPanel extends JPanel {
    private static final Logger LOG = Logger.getLogger(SavableJPanel.class.getName());

    private String title;
    private File file;
    private boolean closed;
    private Action saveAction;
    private Action saveAsAction;
    private Action closeAction;

    protected SavableJPanel() {
        this(null);
    }

    protected SavableJPanel(String title) {
        super(new BorderLayout());
        this.title = title;
        // Registered at construction so every setClosed call passes the unsaved-changes check.
        addVetoableChangeListener(new UnsavedChangesVetoListener(this, (byte) 0));
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        String old = this.title;
        this.title = title;
        firePropertyChange("title", old, title);
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        File old = this.file;
        this.file = file;
        firePropertyChange("file", old, file);
    }

    public Action getSaveAction() {
        return saveAction;
    }

    public void setSaveAction(Action saveAction) {
        this.saveAction = saveAction;
    }

    public Action getSaveAsAction() {
        return saveAsAction;
    }

    public void setSaveAsAction(Action saveAsAction) {
        this.saveAsAction = saveAsAction;
    }

    public Action getCloseAction() {
        return closeAction;
    }

    public void setCloseAction(Action closeAction) {
        this.closeAction = closeAction;
    }

    /** Points the frame's menu actions at this panel; called when it becomes the selected window. */
    public void switchActions(MenuActionSource actionSource) {
        // A null action leaves that menu item disabled while this panel is selected.
        actionSource.getAction("save").setDelegate(saveAction);
        actionSource.getAction("saveas").setDelegate(saveAsAction);
        actionSource.getAction("close").setDelegate(closeAction);
    }

    public boolean isClosed() {
        return closed;
    }

    /** Closing may be vetoed, e.g. when the user cancels the unsaved-changes prompt. */
    public void setClosed(boolean closed) throws PropertyVetoException {
        boolean old = this.closed;
        // The veto comes before the state changes. A PropertyVetoException leaves the panel open
        // and fires no property change.
        fireVetoableChange("closed", old, closed);
        this.closed = closed;
        firePropertyChange("closed", old, closed);
    }

    /**
     * Saves to the current file, or to one the user picks when saveAs or there is none; false
     * when cancelled or failed.
     */
    protected boolean save(boolean saveAs) {
        File target = getFile();
        if (saveAs || target == null) {
            JFileChooser chooser = fileChooser();
            // The chooser starts at the current file, or at the title inside the chooser's current
            // directory.
            if (target != null) {
                chooser.setSelectedFile(target);
            } else if (getTitle() != null) {
                chooser.setSelectedFile(new File(chooser.getCurrentDirectory(), getTitle()));
            }
            if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION || chooser.getSelectedFile() == null) {
                return false;
            }
            // Subclasses may return another file, or null to cancel.
            target = approveFile(chooser.getSelectedFile());
            if (target == null) {
                return false;
            }
            // Asks before replacing only when the file exists and is not the panel's current file.
            if (target.exists() && !target.equals(getFile()) && JOptionPane.showConfirmDialog(this,
                    "文件 \"" + target.getName() + "\" 已经存在. 是否替换?", "替换文件",
                    JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.OK_OPTION) {
                return false;
            }
        }
        try {
            // A failed write is logged and shown, and the file and dirty flag stay as they were.
            saveToFile(target);
        } catch (IOException e) {
            LOG.log(Level.WARNING, "保存失败 " + target, e);
            ExtendedJOptionPane.showException(this, e, "保存失败", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        // The file and dirty flag are updated only after a successful write.
        setFile(target);
        setDirty(false);
        return true;
    }

    /** The file to save to, given the chosen one (null cancels). */
    protected File approveFile(File file) {
        return file;
    }

    protected JFileChooser fileChooser() {
        return FileChooserFactory.createFileChooser();
    }

    protected abstract void saveToFile(File file) throws IOException;

    /** Last chance to stop closing; false keeps the panel open. */
    protected boolean close() {
        return true;
    }

    protected boolean isPromptToSave() {
        return true;
    }

    /** Whether the unsaved-changes prompt offers "don't show again". */
    protected boolean showDontShowPrompt() {
        return false;
    }

    protected void setPromptToSave(boolean promptToSave) {
    }

    public boolean isDirty() {
        // The base panel is never dirty. Subclasses that track changes override this and setDirty.
        return false;
    }

    public void setDirty(boolean dirty) {
    }

    public Component getInitialFocusComponent() {
        return this;
    }
}
