package com.xk72.util;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.io.xml.DomDriver;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

/** Reads and writes configuration objects as XML (XStream), the preferences file format. */
public final class XmlSerializer {
    /** Classes outside this package whose XML element names come from @XStreamAlias. */
    private static final String[] ALIASED = {
            "com.xk72.charles.config.CharlesConfiguration",
            "com.xk72.charles.config.ToolConfiguration",
            "com.xk72.charles.config.ConfigurationImportExport$CharlesExport",
            "com.xk72.charles.tools.lib.SelectedHostsToolConfiguration",
            "com.xk72.charles.tools.breakpoints.BreakpointsTool$BreakpointsConfiguration$Breakpoint",
            "com.xk72.charles.tools.rewrite.RewriteRule",
    };
    private static XStream xstream;

    private XmlSerializer() {
    }

    /**
     * Built on first use and shared; synchronized so two callers never build or see a
     * half-configured instance.
     */
    static synchronized XStream xstream() {
        if (xstream == null) {
            XStream x = new XStream(new DomDriver("UTF-8"));
            // XStream's defaults admit only basic JDK types; add the application's own.
            x.allowTypesByWildcard(new String[]{"com.xk72.**"});
            // Color is outside com.xk72, so without this it could not be read back.
            x.allowTypes(new Class[]{java.awt.Color.class});
            // Autodetection only learns a class's aliases once it meets that class, which is too
            // late when reading; ALIASED is processed up front for that.
            x.autodetectAnnotations(true);
            for (String name : ALIASED) {
                try {
                    // Loaded by name, so this class needs no compile-time link to them.
                    x.processAnnotations(Class.forName(name));
                } catch (ClassNotFoundException | LinkageError ignored) {
                    // not part of this build
                }
            }
            // Published only after every allowance and alias is in place.
            xstream = x;
        }
        return xstream;
    }

    public static Object read(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return read(in);
        }
    }

    public static Object read(InputStream in) throws IOException {
        try {
            // Always decoded as UTF-8, matching what write produces.
            return xstream().fromXML(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            // XStream reports bad input with unchecked exceptions; wrapping lets callers treat a
            // corrupt file like any other read failure.
            throw new IOException("无法读取XML: " + e.getMessage(), e);
        }
    }

    public static void write(File file, Object value) throws IOException {
        IOUtils.writeFile(file, out -> write(out, value));
    }

    public static void write(OutputStream out, Object value) throws IOException {
        // The writer is flushed, never closed, so the caller still owns out.
        Writer w = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        // XStream writes no declaration itself; this one names the encoding the writer really
        // uses.
        w.write("<?xml version='1.0' encoding='UTF-8' ?>\n");
        try {
            xstream().toXML(value, w);
        } catch (RuntimeException e) {
            throw new IOException("无法写入XML: " + e.getMessage(), e);
        }
        // Without this flush the buffered text could stay in the writer and never reach out.
        w.flush();
    }
}
