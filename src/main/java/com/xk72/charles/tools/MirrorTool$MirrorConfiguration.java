package com.xk72.charles.tools;

import com.xk72.charles.tools.lib.SelectedHostsToolConfiguration;

/** The Mirror locations and the directory the responses are saved under. */
public class MirrorTool$MirrorConfiguration extends SelectedHostsToolConfiguration {
    private String savePath = "";

    public String getSavePath() {
        // Never returns null: a null stored path reads as the empty string.
        return savePath == null ? "" : savePath;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }
}
