/*
 * Dialog for composing a new request: it reads a URL, method, content type and protocol version,
 * then hands them to an AbstractComposeAction. tryParseURL checks and normalises the typed URL,
 * and submitRequest commits pending edits before calling the action's compose. The button and
 * method listeners are separate classes that call back into these package-visible members, so they
 * share the combo boxes and composeAction with the dialog. The content type is sent only while its
 * combo box is enabled.
 */
package com.xk72.charles.gui.session.actions;

import com.xk72.charles.gui.lib.DialogPlacer;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.lib.PackAwareJDialog;
import com.xk72.charles.lib.UrlUtil;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.event.FocusEvent;
import java.net.URI;
import java.net.URL;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

public class ComposeDialog extends PackAwareJDialog
{
    private static Logger log = Logger.getLogger("com.xk72.charles.gui.settings.ComposeDialog");

    /**
     * Receives the finished request from submitRequest.
     */
    final AbstractComposeAction composeAction;

    private final JTextField input = new JTextField(20);
    /**
     * Editable, so methods beyond the six listed can be typed.
     */
    final JComboBox<String> method = new JComboBox<>(new String[] {"GET", "POST", "PUT", "DELETE", "HEAD", "TRACE"});
    final JComboBox<String> contentType = new JComboBox<>(new String[] {
            "application/x-www-form-urlencoded",
            "multipart/form-data; boundary=********",
            "text/plain",
            "text/xml",
            "text/json",
            "text/javascript"
    });
    /**
     * Editable; whatever is chosen or typed is passed on to buildTransaction, where only
     * "HTTP/2.0" gets HTTP/2 fields.
     */
    final JComboBox<String> protocolVersion = new JComboBox<>(new String[] {
            "HTTP/1.0",
            "HTTP/1.1",
            "HTTP/2.0"
    });

    private final JButton okButton = new JButton("撰写");

    public ComposeDialog(Frame owner, AbstractComposeAction composeAction)
    {
        super(owner, "撰写请求");

        this.composeAction = composeAction;
        // Prefilled so the user only has to type the host and path.
        this.input.setText("http://");

        Container contentPane = getContentPane();
        contentPane.setLayout(FormUtils.createDialogLayout());

        JPanel outerPanel = new JPanel(FormUtils.createPanelLayout());
        contentPane.add(outerPanel, "push, grow");

        JPanel inputPanel = new JPanel(FormUtils.createDefaultLayout());
        outerPanel.add(inputPanel);

        inputPanel.add(new JLabel("URL:"));
        inputPanel.add(input);

        method.setEditable(true);
        method.addItemListener(new MethodComboListener(this));
        inputPanel.add(new JLabel("方法:"));
        inputPanel.add(method);

        contentType.setEditable(true);
        // Starts disabled, so by default submitRequest passes a null content type and no
        // Content-Type header is added.
        contentType.setEnabled(false);
        inputPanel.add(new JLabel("内容类型:"));
        inputPanel.add(contentType);

        protocolVersion.setSelectedItem("HTTP/1.1");
        protocolVersion.setEditable(true);
        inputPanel.add(new JLabel("协议版本:"), "label");
        inputPanel.add(protocolVersion, "growx");

        okButton.addActionListener(new OkButtonListener(this));
        JButton cancelButton = new JButton("取消");
        cancelButton.addActionListener(new CancelButtonListener(this));
        JPanel buttonPanel = new JPanel(new MigLayout("fillx,ins 0", "[]", "[]"));
        buttonPanel.add(cancelButton, "tag cancel, split");
        buttonPanel.add(okButton, "tag ok");
        contentPane.add(buttonPanel, "gaptop u");

        // Pressing Enter in the dialog triggers the Compose button.
        getRootPane().setDefaultButton(okButton);

        DialogPlacer.initDialog(this);
        DialogPlacer.place(this);

        setResizable(true);

        // Packing after all components are added sizes the dialog to its content before it is
        // centred on the owner.
        pack();
        setLocationRelativeTo(getOwner());
    }

    void close()
    {
        dispose();
    }

    /**
     * Precondition: url is non-null, as returned by a successful tryParseURL.
     */
    void submitRequest(URL url)
    {
        // Ensure pending edits are committed.
        Component focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        // A synthetic focus-lost lets an editable combo box or text field push typed text into its
        // model. Without it, a method typed but not yet committed would be missed by
        // getSelectedItem.
        if (focusOwner != null)
            focusOwner.dispatchEvent(new FocusEvent(focusOwner, FocusEvent.FOCUS_LOST, false, null));

        composeAction.compose(url, (String)this.method.getSelectedItem(),
                this.contentType.isEnabled()? (String)this.contentType.getSelectedItem() : null,
                (String)protocolVersion.getSelectedItem());
    }

    /**
     * Returns the normalised URL, or null after signalling the error on the input field; callers
     * must check for null.
     */
    protected URL tryParseURL()
    {
        String urlString = this.input.getText();
        if (urlString != null && urlString.length() > 0)
        {
            try
            {
                if (!urlString.contains("://") && !urlString.startsWith("/"))
                    urlString = "http://" + urlString;
                URI uri = new URI(urlString);

                if (uri.isAbsolute() && ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme())))
                {
                    return UrlUtil.toUrl(uri.toString());
                }
            }
            catch (Exception ignored)
            {
                // falls through to the error feedback below
            }
        }
        // Beeps or flashes per the look and feel, and selects the text so the user can retype it.
        UIManager.getLookAndFeel().provideErrorFeedback(input);
        input.selectAll();
        input.requestFocusInWindow();
        return null;
    }
}
