package com.renleto.export;

import com.xk72.charles.model.Session;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipException;

/**
 * Reads the native session file written by {@link SerializedSessionExporter}.
 */
public class SerializedSessionImporter extends XmlSessionImporter {

    @Override
    public Session importSession(File file, Session session) throws IOException {
        try (InputStream in = new GZIPInputStream(new BufferedInputStream(new FileInputStream(file)))) {
            return importSession(in, session);
        } catch (ZipException e) {
            throw new IOException("不是会话文件: " + file.getName(), e);
        }
    }
}
