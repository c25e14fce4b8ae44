/*
 * A log panel titled 错误日志, with all behaviour inherited from LogFrame.
 */
package com.xk72.charles.gui.frames;

public class ErrorLogFrame extends LogFrame implements ToolFrame {

    public ErrorLogFrame() {
        super("错误日志");
    }
}
