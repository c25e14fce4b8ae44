/*
 * Builds the form for an advanced repeat. On save it checks the entries, stores them in
 * AdvancedRepeatAction's static defaults, configures the owner's RepeatEngine and starts it. The
 * constructor fills every field from those statics, so the last saved values reappear the next
 * time the dialog opens. The request-delay row is laid out only when the engine holds more than
 * one request, and the range checkbox controls whether the max-delay fields are visible.
 * parseField reads a hidden field as 0, and save also forces request delays to 0 for a single
 * request.
 */
package com.xk72.charles.gui.transaction.actions;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.lib.ExtendedJOptionPane;
import com.xk72.charles.gui.lib.FormUtils;
import com.xk72.charles.gui.settings.SettingsPanel;
import com.xk72.charles.model.Session;

import java.awt.Dimension;

import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

class AdvancedRepeatAction$MySettingsPanel extends SettingsPanel
{
  private static final int DEFAULT_ITERATIONS = 10;
  private final JTextField iterations = new JTextField();
  private final JTextField concurrency = new JTextField();
  private final JTextField minRequestDelay = new JTextField();
  final JTextField maxRequestDelay = new JTextField();
  private final JTextField minRepeatDelay = new JTextField();
  final JTextField maxRepeatDelay = new JTextField();
  private final JCheckBox newSession = new JCheckBox("在新会话中显示结果");
  /**
   * Set once from the engine's request count. It decides both the delay layout and whether the
   * request delays reach the engine.
   */
  private final boolean isMultipleRequests;
  final AdvancedRepeatAction owner;

  public AdvancedRepeatAction$MySettingsPanel(AdvancedRepeatAction owner)
  {
    super("高级重复");
    this.owner = owner;
    // The request count is read once here and is also shown in the heading label.
    int requests = owner.repeater.getRequestCount();
    isMultipleRequests = requests > 1;
    iterations.setText("" + AdvancedRepeatAction.iterations);
    concurrency.setText("" + AdvancedRepeatAction.concurrency);
    minRequestDelay.setText("" + AdvancedRepeatAction.minRequestDelay);
    maxRequestDelay.setText("" + AdvancedRepeatAction.maxRequestDelay);
    minRepeatDelay.setText("" + AdvancedRepeatAction.minRepeatDelay);
    maxRepeatDelay.setText("" + AdvancedRepeatAction.maxRepeatDelay);
    newSession.setSelected(AdvancedRepeatAction.newSession);

    JTextArea concurrencyNote = FormUtils.createHelpText("Charles将为每个并发迭代创建一个新的连接," + "因此使用高并发性将导致建立大量的并发连接.");
    // Only the stored value sets the first visibility: 10 shows the note and 9 hides it. Later
    // edits go to the listener attached on the next line, which also receives the note.
    concurrencyNote.setVisible(AdvancedRepeatAction.concurrency >= 10);
    concurrency.getDocument().addDocumentListener(new ConcurrencyListener(this, owner, concurrencyNote));

    // In MigLayout, hidemode 1 gives an invisible component zero size, so the hidden concurrency
    // note takes no room.
    JPanel panel = new JPanel(FormUtils.createLayout("hidemode 1"));
    panel.add(new JLabel("重复 " + requests + (isMultipleRequests ? " 请求." : " 请求.")), "span, left");
    panel.add(new JLabel("迭代:"));
    panel.add(iterations);
    panel.add(new JLabel("并发:"), "gap i");
    panel.add(concurrency);
    panel.add(concurrencyNote, "skip");
    panel.add(newSession, "skip");
    FormUtils.applyFormLayout(panel);

    // Hidemode 0 keeps the space of invisible components, so hiding the max fields does not shift
    // the min fields.
    JPanel delayPanel = new JPanel(new MigLayout("hidemode 0,fill,ins 0", "[][fill,grow][][fill,grow]"));
    JLabel requestLabel = new JLabel("to");
    JLabel repeatLabel = new JLabel("to");
    if (isMultipleRequests) {
      delayPanel.add(new JLabel("请求内延迟(毫秒):"), "gap i, label");
      delayPanel.add(minRequestDelay);
      delayPanel.add(requestLabel);
      delayPanel.add(maxRequestDelay, "wrap");
    }
    delayPanel.add(new JLabel("重复延迟(毫秒):"), "gap i, label");
    delayPanel.add(minRepeatDelay);
    delayPanel.add(repeatLabel);
    delayPanel.add(maxRepeatDelay, "wrap");
    // The range starts checked only if a stored maximum is positive. For example, maxRepeatDelay 0
    // with maxRequestDelay 500 on a single request gives false, because the request row is not
    // shown.
    boolean useRange = AdvancedRepeatAction.maxRepeatDelay > 0 || (isMultipleRequests && AdvancedRepeatAction.maxRequestDelay > 0);
    JCheckBox checkBox = new JCheckBox("使用范围");
    checkBox.setSelected(useRange);
    requestLabel.setVisible(useRange);
    maxRequestDelay.setVisible(useRange);
    repeatLabel.setVisible(useRange);
    maxRepeatDelay.setVisible(useRange);
    delayPanel.add(checkBox, "skip, span");
    checkBox.addItemListener(new RangeToggleListener(this, owner, requestLabel, repeatLabel));
    panel.add(delayPanel, "span, left, grow, gaptop u");

    add(panel);
  }

  public Dimension getPreferredSize()
  {
    Dimension size = super.getPreferredSize();
    if (size.width < 300)
      size.width = 300;
    return size;
  }

  public boolean save()
  {
    // All six fields are parsed before any state changes, so one bad entry leaves the statics and
    // the engine untouched.
    try {
      int newIterations = parseField(iterations);
      int newConcurrency = parseField(concurrency);
      int newMinRequestDelay = parseField(minRequestDelay);
      int newMaxRequestDelay = parseField(maxRequestDelay);
      int newMinRepeatDelay = parseField(minRepeatDelay);
      int newMaxRepeatDelay = parseField(maxRepeatDelay);
      // An empty iterations or concurrency field parses to 0 and is rejected here, returning false
      // without a message.
      if (newIterations <= 0 || newConcurrency <= 0)
        return false;
      // Writing the statics makes these values the defaults for the next advanced-repeat dialog in
      // any instance.
      AdvancedRepeatAction.iterations = newIterations;
      AdvancedRepeatAction.concurrency = newConcurrency;
      AdvancedRepeatAction.minRequestDelay = newMinRequestDelay;
      AdvancedRepeatAction.maxRequestDelay = newMaxRequestDelay;
      AdvancedRepeatAction.minRepeatDelay = newMinRepeatDelay;
      AdvancedRepeatAction.maxRepeatDelay = newMaxRepeatDelay;
      AdvancedRepeatAction.newSession = newSession.isSelected();

      owner.repeater.setIterations(newIterations);
      owner.repeater.setConcurrency(newConcurrency);
      // With one request, the request-delay fields are still parsed, but the engine receives 0 for
      // both.
      owner.repeater.setMinRequestDelay(isMultipleRequests ? newMinRequestDelay : 0);
      owner.repeater.setMaxRequestDelay(isMultipleRequests ? newMaxRequestDelay : 0);
      owner.repeater.setMinRepeatDelay(newMinRepeatDelay);
      owner.repeater.setMaxRepeatDelay(newMaxRepeatDelay);
      // When unchecked, no session is set here, so the engine keeps whatever session it already
      // has.
      if (newSession.isSelected()) {
        Session session = CharlesContext.getInstance().getFileManager().createSession();
        owner.repeater.setSession(session);
      }
      owner.repeater.execute();

      return true;
    } catch (NumberFormatException ex) {
      // The dialog title is the owner action's name, and the text carries the parse error, for
      // example the negative-value message from parseField.
      ExtendedJOptionPane.showMessage(this, "无效输入: " + ex.getMessage(), (String)owner.getValue(Action.NAME), JOptionPane.ERROR_MESSAGE);
      return false;
    }
  }

  private static int parseField(JTextField field)
  {
    // A hidden field yields 0 whatever text it holds. This turns unchecked range maximums into 0.
    if (field.isVisible()) {
      String str = field.getText();
      if (str != null && !str.isEmpty()) {
        // "abc" throws from parseInt. "-5" parses and is then rejected below, and both end in
        // save's error dialog.
        int n = Integer.parseInt(str);
        if (n < 0)
          throw new NumberFormatException("负值: " + str);

        return n;
      }
    }

    return 0;
  }
}
