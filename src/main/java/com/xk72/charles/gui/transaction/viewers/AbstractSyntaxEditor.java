/*
 * Builds a JEditorPane, with an optional line-number margin, for showing text with syntax
 * highlighting, and keeps the highlighting theme in step with the light or dark appearance. The
 * constructor calls configureEditor once. Each setContent then calls initEditor, replaces the text
 * and calls refreshSyntaxTheme; the appearance listener also calls refreshSyntaxTheme. The
 * darkMode field records the theme last applied to a SyntaxView, and darkProperties caches the
 * dark overrides, so a refresh with no change in appearance does nothing.
 */
package com.xk72.charles.gui.transaction.viewers;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.UserInterfaceConfiguration;
import com.xk72.charles.gui.lib.AntiAliasingJEditorPane;
import com.xk72.charles.gui.lib.ComponentUtils;
import com.xk72.charles.gui.lib.LineNumberMargin;
import com.xk72.charles.gui.lib.UIUtils;
import com.xk72.charles.gui.transaction.viewers.lib.ViewerPanel;

import de.sciss.syntaxpane.DefaultSyntaxKit;
import de.sciss.syntaxpane.SyntaxView;
import de.sciss.syntaxpane.util.Configuration;

import java.awt.Color;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JEditorPane;
import javax.swing.event.ChangeEvent;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

/// 语法编辑器辅助基类
/// 封装 JEditorPane 的语法高亮初始化与主题切换逻辑
public abstract class AbstractSyntaxEditor {
    private static final Logger LOGGER = Logger.getLogger(
        "com.xk72.charles.gui.transaction.viewers.EditorPaneHelper");

    /// 编辑器面板
    private final JEditorPane editorPane;
    private final LineNumberMargin lineNumberMargin;
    private boolean darkMode;
    private Properties darkProperties;

    /// 只读语法编辑器（可显示行号）
    public AbstractSyntaxEditor() {
        this(false, true);
    }

    /**
     * configureEditor is called from this constructor before any subclass constructor body runs,
     * so it sees the subclass's own fields still uninitialised.
     */
    public AbstractSyntaxEditor(boolean editable, boolean lineNumbers) {
        editorPane = new AntiAliasingJEditorPane();
        editorPane.setEditable(editable);
        UIUtils.setupTextComponent(editorPane);
        if (lineNumbers) {
            lineNumberMargin = new LineNumberMargin(editorPane);
            if (UIUtils.needsMarginBackground()) {
                // The margin gets a fixed light grey background only when UIUtils reports that one
                // is needed.
                lineNumberMargin.setBackground(new Color(0xD6D6D6));
            }
        } else {
            // Without a margin, setContent passes null to ViewerPanel whatever the user's
            // line-number setting is.
            lineNumberMargin = null;
        }
        configureEditor(editorPane);
        // Every appearance change re-runs refreshSyntaxTheme, which returns early unless the dark
        // mode differs from the one last recorded.
        ComponentUtils.addAppearanceListener(editorPane,
            (ChangeEvent eventObject) -> refreshSyntaxTheme());
    }

    private void refreshSyntaxTheme() {
        if (ComponentUtils.isDarkMode(editorPane) == darkMode) {
            return;
        }
        // darkMode is recorded only once a SyntaxView exists to apply it to, so a change seen
        // before that is applied by the next setContent.
        if (!(editorPane.getEditorKit() instanceof DefaultSyntaxKit)) {
            return;
        }
        if (editorPane.getUI().getRootView(editorPane).getViewCount() == 0) {
            return;
        }
        if (!(editorPane.getUI().getRootView(editorPane).getView(0) instanceof SyntaxView)) {
            return;
        }
        // The dark properties are loaded once and cached. If loading fails (a missing resource
        // too), an empty set is cached, dark mode then changes nothing, and no reload is tried.
        if (darkProperties == null) {
            Properties properties = new Properties();
            try {
                properties.load(getClass().getResourceAsStream("/jsyntaxpane-dark.properties"));
            } catch (IOException | NullPointerException exception) {
                LOGGER.warning("未能加载jsyntaxpane深色属性: " + exception.getMessage());
            }
            darkProperties = properties;
        }
        darkMode = ComponentUtils.isDarkMode(editorPane);
        SyntaxView syntaxView = (SyntaxView)
            editorPane.getUI().getRootView(editorPane).getView(0);
        // Dark mode overlays the cached dark properties on a new Configuration built from the
        // kit's config, leaving the kit's own config as it is. Light mode reconfigures straight
        // from the kit's config, which drops those overrides.
        if (darkMode) {
            Configuration config = new Configuration(
                editorPane.getEditorKit().getClass(),
                ((DefaultSyntaxKit) editorPane.getEditorKit()).getConfig());
            config.putAll(darkProperties);
            syntaxView.reconfigure(config);
        } else {
            syntaxView.reconfigure(((DefaultSyntaxKit)
                editorPane.getEditorKit()).getConfig());
        }
    }

    /// 配置编辑器基本属性
    protected abstract void configureEditor(JEditorPane editorPane);

    /// 设置内容前初始化编辑器
    protected abstract void initEditor(JEditorPane editorPane);

    public final JEditorPane getEditorPane() {
        return editorPane;
    }

    /// 设置内容并返回查看器面板
    public final ViewerPanel setContent(String content) {
        if (content == null) {
            // Locks the editor kit, the same lock applyText takes, so clearing and replacing text
            // do not interleave.
            synchronized (editorPane.getEditorKit()) {
                editorPane.setText("");
            }
            // Null content only clears the pane and yields no panel, so callers must handle a null
            // result.
            return null;
        }
        initEditor(editorPane);
        applyText(content);
        // Runs after initEditor and applyText so the theme reaches the view of the current kit; a
        // mode change that earlier found no SyntaxView is applied here.
        refreshSyntaxTheme();
        UserInterfaceConfiguration uiConfig = CharlesContext.getInstance()
            .getConfiguration().getUserInterfaceConfiguration();
        // The margin is handed over only when the user setting asks for line numbers and a margin
        // was built; otherwise the panel gets null.
        return new ViewerPanel(
            editorPane, uiConfig.isShowLineNumbers() ? lineNumberMargin : null);
    }

    private void applyText(String content) {
        // For syntax kits the document is edited in place rather than through setText, so the
        // current kit and document are kept; empty content just leaves the document cleared.
        if (editorPane.getEditorKit() instanceof DefaultSyntaxKit) {
            synchronized (editorPane.getEditorKit()) {
                try {
                    Document doc = editorPane.getDocument();
                    doc.remove(0, doc.getLength());
                    if (!content.isEmpty()) {
                        doc.insertString(0, content, null);
                    }
                } catch (BadLocationException ignore) {
                    // ignore
                } catch (Throwable exception) {
                    LOGGER.log(Level.WARNING, "解析内容时出现意外错误, 返回到纯文本渲染", exception);
                    UIUtils.setContentType(editorPane, "text/plain");
                    editorPane.setText(content);
                }
            }
        } else {
            editorPane.setText(content);
        }
        // Collapses the selection to offset 0, leaving the caret at the start with nothing
        // selected.
        editorPane.setSelectionStart(0);
        editorPane.setSelectionEnd(0);
        // Marks the pane's layout invalid so the next validation lays it out again for the new
        // text.
        editorPane.invalidate();
    }
}
