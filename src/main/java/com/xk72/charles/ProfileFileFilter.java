package com.xk72.charles;

import java.io.File;
import java.io.FileFilter;

/** Profile files other than the default one, which the profile list always names first anyway. */
final class ProfileFileFilter implements FileFilter {
    @Override
    public boolean accept(File file) {
        String name = file.getName();
        return file.isFile() && name.endsWith(".cfg.xml") && name.length() > ".cfg.xml".length()
                && !name.equals("default.cfg.xml");
    }
}
