/*
 * Builds the Gist publishing settings form: public or secret visibility, a size limit in MB,
 * whether to open the Gist after publishing, an optional GitHub Enterprise location and a GitHub
 * authorization token. setImportedConfiguration loads the widgets from a
 * GistIntegrationConfiguration, and writeConfiguration writes them back for both save and
 * getExportConfiguration. preSave checks the limit and, when Enterprise is selected, that the
 * location is a bare server URL. The token area switches between a show-and-remove view and an
 * authorize view through showToken and showRequestToken, and the token label's text is the value
 * that gets stored.
 */
package com.xk72.charles.gui.settings;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.GistIntegrationConfiguration;
import com.xk72.charles.gui.CharlesFrame;
import com.xk72.charles.gui.lib.DialogPlacer;
import com.xk72.charles.gui.lib.EnableAwareJLabel;
import com.xk72.charles.gui.lib.FormUtils;

import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class GistIntegrationSettingsPanel extends SettingsPanel implements ImportExportPanel<GistIntegrationConfiguration> {
    private static final Logger log = Logger.getLogger(GistIntegrationSettingsPanel.class.getName());
    /**
     * Fixed authorization page that is opened in the browser for non-Enterprise users; the static
     * block below assigns it.
     */
    static final URI authUri;
	private static final String tokenNotice = "您有一个已保存的当前GitHub服务器的授权令牌.此令牌对其他GitHub安装无效";

    private static final String tokenInstructions = "您需要从企业GitHub帐户手动生成个人访问令牌. 然后,您可以在下方复制并粘贴该令牌,以便Charles代表您发布Gist.";

    private final JCheckBox openGist = new JCheckBox("发布后打开Gist");
    /**
     * The constructor puts both buttons in one ButtonGroup, so selecting one clears the other;
     * secret starts selected.
     */
    private final JRadioButton secret = new JRadioButton("私密", true), pub = new JRadioButton("公开", false);
    private final JTextField publishLimit = new JTextField(7);

    private final JComponent tokenMessage = FormUtils.createBlurb("Charles有权发布到您的GitHub帐户."), 
    					     requestTokenMessage = FormUtils.createBlurb("您必须授权Charles使用您的GitHub帐户发布Gists. 这将打开GitHub.com,您可以授予Charles访问权限以使用您的帐户发布."); 
    private final JButton requestToken, clearToken;
    /**
     * Holds the current token text: showToken and showRequestToken set it, writeConfiguration and
     * saveAuth read it, and an empty label means there is no token.
     */
    final JLabel token = new JLabel();

    final JCheckBox enterpriseGitHub = new JCheckBox("使用 GitHub 企业版");
    final JTextField enterpriseURL = new JTextField(20);

    static {
    	try {
			// A malformed constant would surface as a RuntimeException during class
			// initialization, so the panel class would fail to load.
			authUri = new URI("http://www.proxyapp.example/github/auth.do");
		} catch (URISyntaxException e) {
			throw new RuntimeException(e);
		}
    }

    public GistIntegrationSettingsPanel() {
        super("发布");

        JPanel configJPanel = new JPanel(FormUtils.createPanelLayout());
        JPanel main = new JPanel(FormUtils.createFormLayout());
        configJPanel.add(main, "span, growx");
        FormUtils.applyFormLayout(configJPanel);

        final ButtonGroup authBG = new ButtonGroup();
        authBG.add(secret);
        authBG.add(pub);

        configJPanel.add(new JLabel("发布为:"));
        configJPanel.add(secret, "split 2, grow 0");
        configJPanel.add(pub);

        configJPanel.add(new JLabel("发布限制 (MB):"));
        configJPanel.add(publishLimit, "grow 0");

        configJPanel.add(openGist, "skip");

        configJPanel.add(enterpriseGitHub, "skip");
        // Sets the field's starting enabled state from the checkbox; later changes go through the
        // item listener added next.
        enterpriseURL.setEnabled(enterpriseGitHub.isSelected());
        enterpriseGitHub.addItemListener(new GitHubSettingsPanel(this));
        
        configJPanel.add(new EnableAwareJLabel("GitHub 位置:", enterpriseURL));
        configJPanel.add(enterpriseURL);
        
        Font f = token.getFont();
        // Token text is drawn two points smaller, and the same font is reused for the paste field
        // in the authorization dialog.
        Font tokenFont = f.deriveFont(f.getSize2D()-2);
        
        token.setFont(tokenFont);

        main.add(tokenMessage, "hidemode 3,left,width 500lp!");
        main.add(token, "split 2,hidemode 3");
        // Removing only resets the view and blanks the label; the stored token changes only when
        // the configuration is next written, and the blank then becomes null.
        main.add(clearToken = new JButton(new AbstractAction("移除") {
			@Override
			public void actionPerformed(ActionEvent e) {
                showRequestToken();
            }
		}), "hidemode 3, wmin button, growx 0");

        main.add(requestTokenMessage, "hidemode 3,left, width 500lp!");
        main.add(requestToken = new JButton(new AbstractAction("授权") {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {                	    
            	    final boolean enterprise = enterpriseGitHub.isSelected();
            	    
                    // The browser is opened only for public GitHub; Enterprise users must create a
                    // personal token themselves, as the dialog text below explains. If browse
                    // throws IOException, the dialog is skipped and the error is reported.
                    if (!enterprise) {
                    	Desktop.getDesktop().browse(authUri);
                    }

                    final JPanel authPanel = new JPanel(FormUtils.createDialogLayout());
                    final JButton[] buttons;

                    if (enterprise) {
                        authPanel.add(FormUtils.createBlurb(tokenInstructions), "width 400lp!");

                        JButton moreInfoButton = new JButton("更多信息");
                        moreInfoButton.addActionListener(new MoreInfoListener(GistIntegrationSettingsPanel.this));
                        buttons = new JButton[] {moreInfoButton};
                    } else {
                        authPanel.add(FormUtils.createBlurb("粘贴下面的GitHub授权令牌.您可以随时通过GitHub帐户撤消此访问权限."), "width 400lp!");
                        buttons = null;
                    }

                    final JTextField accessTokenField = new JTextField();
                    accessTokenField.setFont(tokenFont);

                    authPanel.add(accessTokenField);

                    final TokenEntryListener tokenEntryListener = new TokenEntryListener(GistIntegrationSettingsPanel.this, accessTokenField);
                    // tokenEntryListener, which is given the paste field, handles the dialog's
                    // result.
                    DialogPlacer.showDialogWithButtons("GitHub授权", authPanel, accessTokenField, tokenEntryListener, buttons, CharlesFrame.getInstance());
                } catch (IOException ex) {
                    CharlesContext.getInstance().error("无法打开OAuth令牌URI", ex);
                }
            }
        }), "hidemode 3, grow 0, wmin button");

        add(configJPanel);

        // The initial widget state comes from the live configuration held by ctx.
        setImportedConfiguration(ctx.getConfiguration().getGistIntegrationConfiguration());
    }

    void showToken(String token) {
        // A null or empty token falls back to the authorize view, so setImportedConfiguration can
        // pass any stored value through.
        if (token == null || token.isEmpty()) {
            showRequestToken();
        } else {
            this.token.setText(token);
            this.tokenMessage.setVisible(true);
            this.token.setVisible(true);
            this.clearToken.setVisible(true);

            this.requestTokenMessage.setVisible(false);
            this.requestToken.setVisible(false);

            // Changing visibility changes the form's size, so the layout is revalidated and any
            // enclosing Dialog is packed to fit; outside a dialog, only revalidate runs.
            revalidate();
            Dialog dialog = (Dialog) SwingUtilities.getAncestorOfClass(Dialog.class, this);
            if (dialog != null) {
                dialog.pack();
            }
        }
    }

    final void showRequestToken() {
        this.token.setText("");
        this.tokenMessage.setVisible(false);
        this.token.setVisible(false);
        this.clearToken.setVisible(false);

        this.requestTokenMessage.setVisible(true);
        this.requestToken.setVisible(true);

        revalidate();
        Dialog dialog = (Dialog) SwingUtilities.getAncestorOfClass(Dialog.class, this);
        if (dialog != null) {
            dialog.pack();
        }
    }

    @Override
    public GistIntegrationConfiguration getExportConfiguration() {
        GistIntegrationConfiguration gistIntegrationConfiguration = new GistIntegrationConfiguration();
        writeConfiguration(gistIntegrationConfiguration);
        return gistIntegrationConfiguration;
    }

    @Override
    public void setImportedConfiguration(GistIntegrationConfiguration gistIntegrationConfiguration) {
        openGist.setSelected(gistIntegrationConfiguration.isOpenGist());
        // A false secret flag selects pub, which clears secret through the shared ButtonGroup.
        if (gistIntegrationConfiguration.isSecret()) {
            secret.setSelected(true);
        } else {
            pub.setSelected(true);
        }
        publishLimit.setText(String.valueOf(gistIntegrationConfiguration.getPublishLimit()));
        showToken(emptyIfNull(gistIntegrationConfiguration.getAuthToken()));
        
        enterpriseGitHub.setSelected(gistIntegrationConfiguration.isEnterpriseGitHub());
        enterpriseURL.setText(emptyIfNull(gistIntegrationConfiguration.getEnterpriseURL()));
    }

    @Override
    public boolean preSave() throws SettingsException {
        // Any handling of non-integer text is left to prefToInt; here only negative values are
        // rejected, so 0 is allowed.
        int intLimit = prefToInt("发布限制", publishLimit.getText());
        if (intLimit < 0) {
            throw new SettingsException("发布限制", "请输入一个非负数.");
        }
    	if (enterpriseGitHub.isSelected()) {
    		// check the enterprise URL
    		final String urlStr = nullIfEmpty(enterpriseURL.getText());

    		// nullIfEmpty has already turned blank input into null, so an empty field is rejected
    		// here.
    		if (urlStr == null) {
    			throw new SettingsException("GitHub 位置", "请输入安装位置 例如 https://api.github.com");
    		}
    		
    		try {
	    		URI uri = GistIntegrationConfiguration.parseURL(urlStr);
	    		
	    		
	    		// check that there isn't a path
	    		final String path = uri.getPath();
	    		// Only an empty path or a single slash passes, so a bare server location is
	    		// accepted, while one whose path is /api/v3 is rejected.
	    		if (path !=null && !path.equals("/") && path.length() > 0) {
	    			throw new SettingsException("GitHub 位置", "请输入有效位置.例如 https://api.github.com");
	    		}
	    		
	    		// check that there isn't a query
	    		final String query = uri.getQuery();
	    		if (query != null && query.length() > 0) {
	    			throw new SettingsException("GitHub 位置", "请输入有效位置.例如 https://api.github.com");
	    		}
	    		
	    		// check that there isn't a fragment
	    		final String fragment = uri.getFragment();
	    		if (fragment != null && fragment.length() > 0) {
	    			throw new SettingsException("GitHub 位置", "请输入有效位置.例如 https://api.github.com");
	    		}
    		} catch (URISyntaxException e) {
    			// Parse failures are logged with their detail but are shown to the user as the
    			// same generic location error.
    			log.log(Level.WARNING, "Error parsing URI: " + e.getMessage(), e);
    			throw new SettingsException("GitHub 位置", "请输入有效位置.例如 https://api.github.com");
    		}
    	}
        // The parent class's common checks run only after these field checks succeed.
        return super.preSave();
    }

    public void saveAuth() {
        // Writes only the token into the live configuration and persists it at once, unlike save,
        // which writes every field but does not call saveConfig itself.
        GistIntegrationConfiguration gistIntegrationConfiguration = ctx.getConfiguration().getGistIntegrationConfiguration();
        gistIntegrationConfiguration.setAuthToken(nullIfEmpty(token.getText()));
        ctx.saveConfig();
    }

    @Override
    public boolean save() {
        writeConfiguration(ctx.getConfiguration().getGistIntegrationConfiguration());
        return true;
    }

    private void writeConfiguration(GistIntegrationConfiguration gistIntegrationConfiguration) {
        gistIntegrationConfiguration.setOpenGist(openGist.isSelected());
        gistIntegrationConfiguration.setSecret(secret.isSelected());
        // getExportConfiguration reaches this without preSave having run, and this call uses
        // prefToIntSafe rather than the validating prefToInt.
        gistIntegrationConfiguration.setPublishLimit(prefToIntSafe(publishLimit.getText()));
        // Empty text becomes null here, so a removed token or a blank Enterprise location is
        // stored as null rather than as an empty string.
        gistIntegrationConfiguration.setAuthToken(nullIfEmpty(token.getText()));

        gistIntegrationConfiguration.setEnterpriseGitHub(enterpriseGitHub.isSelected());
        gistIntegrationConfiguration.setEnterpriseURL(nullIfEmpty(enterpriseURL.getText()));
    }

    private static String emptyIfNull(String token) {
        if (token == null) {
            return "";
        } else {
            return token;
        }
    }

    /**
     * Treats both null and zero-length input as absent; text made only of whitespace is kept as it
     * is.
     */
    private static String nullIfEmpty(String token) {
        if (token == null || token.length() == 0) {
            return null;
        }
        return token;
    }
}
