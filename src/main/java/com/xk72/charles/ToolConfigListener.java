package com.xk72.charles;

import com.xk72.charles.tools.lib.CharlesTool;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/** Brings a tool up to date when its settings in the tool configuration change. */
final class ToolConfigListener implements PropertyChangeListener {
    private final CharlesContext context;
    private final CharlesTool tool;

    ToolConfigListener(CharlesContext context, CharlesTool tool) {
        this.context = context;
        this.tool = tool;
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // The event's content is ignored; the tool reads its own settings again.
        try {
            tool.update();
        } catch (RuntimeException e) {
            // Reported rather than thrown, so a failing tool doesn't stop the other listeners of
            // the same change.
            context.error("无法更新工具 \"" + tool.getName() + "\"", e);
        }
    }
}
