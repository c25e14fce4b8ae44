/*
 * Builds and manages the Swing controls for picking a protobuf descriptor by name, plus the
 * payload encoding and message kind a protobuf viewer should use. The constructor wires the
 * controls, lays the encoding and message-kind radios into payloadPanel, and fills the name list
 * from the shared descriptor registry; reloadDescriptors can be called again later to refresh it.
 * Callers place the five controls into their own panel with addToPanel and read or set choices
 * through the accessor pairs. The icon beside the name field shows the valid icon only while the
 * chosen name matches a listed descriptor.
 */
package com.xk72.charles.gui.transaction.viewers;

import com.google.protobuf.Descriptors;
import com.xk72.charles.gui.lib.EnableAwareJPanel;
import com.xk72.charles.gui.lib.IconUtils;
import com.xk72.charles.gui.lib.JAutocompleteTextField;
import com.xk72.charles.gui.transaction.viewers.protobuf.AbstractProtocolBuffersViewer;
import com.xk72.protobuf.DescriptorRegistry;
import com.xk72.protobuf.DescriptorSource;
import com.xk72.util.StringUtils;

import java.awt.Dialog;
import java.util.Arrays;
import java.util.Collection;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

/// Protobuf 查看器选项面板
/// 提供类型选择、格式切换（JSON/2进制）和消息类型（单条/列表）设置
public final class ProtobufViewerOptionsPanel {

    /// 有效图标
    private static final Icon VALID_ICON = IconUtils.loadIcon("valid", "tree");
    /// 警告图标
    private static final Icon WARNING_ICON = IconUtils.loadIcon("valid-warnings", "tree");
    /// 打开描述符注册表对话框的按钮
    final JButton openRegistryButton = new JButton("打开描述符注册表");
    /// 描述符选择框
    private final JAutocompleteTextField optionField = new JAutocompleteTextField();
    /// 类型状态图标
    private final JLabel iconLabel;
    /// 二进制格式单选
    private final JRadioButton binaryRadio = new JRadioButton("二进制", true);
    /// JSON 格式单选
    private final JRadioButton jsonRadio = new JRadioButton("JSON");
    /// 消息类型未知
    private final JRadioButton unknownRadio = new JRadioButton("未知", true);
    /// 单条消息
    private final JRadioButton singleMessageRadio = new JRadioButton("单条消息");
    /// 消息列表
    private final JRadioButton listRadio = new JRadioButton("分隔列表");
    /// 负载选项面板（格式 + 消息类型）
    private JPanel payloadPanel;
    private JLabel typeLabel;

    public ProtobufViewerOptionsPanel() {
        // Starts with the warning icon; reloadDescriptors at the end of the constructor sets the
        // icon for the actual selection.
        iconLabel = new JLabel(WARNING_ICON);
        ((JTextField) optionField.getEditorComponent()).getDocument()
            .addDocumentListener(new DescriptorDocumentListener(this));

        // Each ButtonGroup makes its radios mutually exclusive; binary and unknown are the ones
        // selected at start.
        ButtonGroup formatGroup = new ButtonGroup();
        formatGroup.add(binaryRadio);
        formatGroup.add(jsonRadio);

        ButtonGroup typeGroup = new ButtonGroup();
        typeGroup.add(unknownRadio);
        typeGroup.add(singleMessageRadio);
        typeGroup.add(listRadio);

        final EnableAwareJPanel typePanel = new EnableAwareJPanel(
            new MigLayout("ins 0, fillx", "[]"));
        typePanel.setOpaque(false);
        typePanel.add(unknownRadio);
        typePanel.add(singleMessageRadio);
        typePanel.add(listRadio);
        // JSON 模式下没有消息类型选项
        typePanel.setEnabled(binaryRadio.isSelected());
        // Item changes of the binary radio go to PanelToggleListener together with typePanel,
        // whose enabled state was just set from that same radio.
        binaryRadio.addItemListener(new PanelToggleListener(this, typePanel));

        payloadPanel = new JPanel();
        // Two columns with wrapping: the label, then binary and JSON sharing the second cell;
        // typePanel skips the first cell of the next row so it sits under the radios.
        payloadPanel.setLayout(new MigLayout("ins 0, wrap", "[][]"));
        payloadPanel.add(new JLabel("有效负载编码:"));
        payloadPanel.add(binaryRadio, "split 2");
        payloadPanel.add(jsonRadio);
        payloadPanel.add(typePanel, "skip");

        typeLabel = new JLabel("消息类型:");
        openRegistryButton.addActionListener(new DescriptorRegistryAction(this));
        // Loading the list here also sets the icon for the initial, empty selection.
        reloadDescriptors();
    }

    /// 重新加载描述符列表并更新状态
    final void reloadDescriptors() {
        DescriptorSource source = AbstractProtocolBuffersViewer.getDescriptorSource();
        DescriptorRegistry registry = source.getRegistry();
        Collection descriptors = registry.getDescriptors();
        // One slot per descriptor, so the loop fills every slot; several descriptors named
        // "Unknown" would each add an empty entry.
        String[] options = new String[descriptors.size()];
        int i = 0;
        // A descriptor whose full name is "Unknown" is offered as an empty option. Sorting then places
        // it first.
        for (Descriptors.Descriptor descriptor : (Collection<Descriptors.Descriptor>) descriptors) {
            if ("Unknown".equals(descriptor.getFullName())) {
                options[i++] = "";
            } else {
                options[i++] = descriptor.getFullName();
            }
        }
        // Sorts in natural String order. For example, "a.B", "Unknown" and "z.Y" become "", "a.B",
        // "z.Y" once the empty entry sorts first.
        Arrays.sort(options);
        setOptionList(options);
    }

    /// 判断类型标签是否可见
    public final boolean isTypeLabelVisible() {
        return typeLabel.isVisible();
    }

    /// 设置控件可见性
    public final void setControlsVisible(boolean visible) {
        // Shows or hides the same five components that addToPanel places, so they always appear or
        // vanish together.
        typeLabel.setVisible(visible);
        optionField.setVisible(visible);
        iconLabel.setVisible(visible);
        openRegistryButton.setVisible(visible);
        payloadPanel.setVisible(visible);
    }

    /// 添加到父面板
    public final void addToPanel(JPanel panel) {
        // The constraint strings are MigLayout syntax: the name field and icon share one cell, and
        // the button skips a cell so it lines up under the field.
        panel.add(typeLabel);
        panel.add(optionField, "split 2, grow");
        panel.add(iconLabel);
        panel.add(openRegistryButton, "skip, grow 0");
        panel.add(payloadPanel, "span, grow");
    }

    /// 设置选项列表
    private void setOptionList(String[] options) {
        // The selection is read before the options are replaced and put back afterwards, so a
        // reload keeps the user's choice.
        String currentSelection = optionField.getSelectedOption();
        optionField.setOptions(options);
        if (currentSelection != null) {
            optionField.setSelectedOption(currentSelection);
        }
        // Packs the enclosing dialog, when there is one, so the window resizes to the controls'
        // new preferred sizes.
        Dialog dialog = (Dialog) SwingUtilities.getAncestorOfClass(Dialog.class, optionField);
        if (dialog != null) {
            dialog.pack();
        }
        // The icon is recomputed against the new list, so a kept name that is no longer in the
        // registry now shows the warning icon.
        updateIcon(optionField.getSelectedOption());
    }

    /// 设置描述符名称
    public final void setDescriptorName(String descriptorName) {
        optionField.setSelectedOption(descriptorName);
        updateIcon(descriptorName);
    }

    /// 更新类型状态图标
    private void updateIcon(String descriptorName) {
        if (isKnownDescriptor(descriptorName)) {
            iconLabel.setIcon(VALID_ICON);
        } else {
            iconLabel.setIcon(WARNING_ICON);
        }
    }

    /// 判断描述符是否在选项列表中
    private boolean isKnownDescriptor(String descriptorName) {
        // An empty name never counts as known, so the empty entry that stands for "Unknown" always
        // shows the warning icon.
        if (StringUtils.isEmpty(descriptorName)) {
            return false;
        }
        // Linear scan with exact, case-sensitive matching: "a.b" does not match an option "a.B".
        for (String option : optionField.getOptions()) {
            if (descriptorName.equals(option)) {
                return true;
            }
        }
        return false;
    }

    /// 获取当前选中的描述符名称
    public final String getDescriptorName() {
        return optionField.getSelectedOption();
    }

    /// 设置 JSON 格式选中状态
    public final void setJsonSelected(boolean selected) {
        jsonRadio.setSelected(selected);
    }

    /// 获取 JSON 格式选中状态
    public final boolean isJsonSelected() {
        return jsonRadio.isSelected();
    }

    /// 设置消息类型（true=列表 false=单条 null=未知）
    public final void setMessageKind(Boolean isList) {
        if (isList == null) {
            unknownRadio.setSelected(true);
            return;
        }
        if (Boolean.TRUE.equals(isList)) {
            listRadio.setSelected(true);
            return;
        }
        if (Boolean.FALSE.equals(isList)) {
            singleMessageRadio.setSelected(true);
        }
    }

    /// 获取消息类型（true=列表 false=单条 null=未知）
    public final Boolean getMessageKind() {
        // When unknown is selected, or no radio is, this returns null, mirroring setMessageKind.
        if (singleMessageRadio.isSelected()) {
            return Boolean.FALSE;
        }
        if (listRadio.isSelected()) {
            return Boolean.TRUE;
        }
        return null;
    }
}
