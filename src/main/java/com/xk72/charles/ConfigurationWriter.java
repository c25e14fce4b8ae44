package com.xk72.charles;

import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.util.IOUtils;
import com.xk72.util.XmlSerializer;

import java.io.IOException;
import java.io.OutputStream;

/** Writes the whole configuration: the preferences file. */
final class ConfigurationWriter implements IOUtils.StreamWriter {
    private final CharlesConfiguration configuration;

    ConfigurationWriter(CharlesConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    public void write(OutputStream out) throws IOException {
        XmlSerializer.write(out, configuration);
    }
}
