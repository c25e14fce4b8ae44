package com.xk72.charles;

import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.util.IOUtils;
import com.xk72.util.XmlSerializer;

import java.io.IOException;
import java.io.OutputStream;

/** Writes a profile: the exportable sections, without startup, user interface and publishing. */
final class ConfigurationStreamWriter implements IOUtils.StreamWriter {
    private final CharlesConfiguration configuration;

    ConfigurationStreamWriter(CharlesConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    public void write(OutputStream out) throws IOException {
        XmlSerializer.write(out, ConfigurationManager.buildExport(configuration));
    }
}
