package com.renleto.export;

import com.xk72.charles.model.NodeCollector;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * The native session file (.chls): the session's XML form, gzip-compressed.
 */
public class SerializedSessionExporter extends XmlSessionExporter {

    @Override
    public String getExtension() {
        return "chls";
    }

    @Override
    public String getDescription() {
        return "会话文件";
    }

    @Override
    public void export(NodeCollector collector, OutputStream out) throws IOException {
        GZIPOutputStream gzip = new GZIPOutputStream(out);
        // The XML goes through gzip, so the output is the compressed session XML.
        super.export(collector, gzip);
        // finish writes the gzip trailer without closing out, so the caller still owns the stream.
        gzip.finish();
    }
}
