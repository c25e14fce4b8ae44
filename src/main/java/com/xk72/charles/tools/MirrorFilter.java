/*
 * Saves copies of proxied responses under a local directory laid out by host, port and path.
 * update checks the save directory. receivedResponseHeader decides whether a response is mirrored,
 * creates the target file and attaches a writer to the event, keyed by this filter.
 * receivingResponseBody passes each chunk to that writer, and receivedResponse finishes it. I/O
 * errors are logged and never stop the proxied traffic.
 */
package com.xk72.charles.tools;

import com.xk72.charles.config.Configuration;
import com.xk72.charles.lib.Sanitizer;
import com.xk72.net.Location;
import com.xk72.net.LocationMatcher;
import com.xk72.proxy.ProxyAdapter;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.http.HttpFields;

import java.io.File;
import java.io.IOException;
import java.util.logging.Level;

final class MirrorFilter extends ProxyAdapter implements CharlesToolFilter {
    private File saveDirectory;
    private MirrorTool mirrorTool;

    private MirrorFilter(MirrorTool tool) {
        this.mirrorTool = tool;
    }

    public final void update(Configuration configuration) {
        MirrorTool$MirrorConfiguration mirrorConfiguration = (MirrorTool$MirrorConfiguration)configuration;

        this.saveDirectory = new File(mirrorConfiguration.getSavePath());
        // A missing path or a plain file leaves saveDirectory null, which turns mirroring off
        // until a later update supplies a real directory.
        if (!this.saveDirectory.exists() || !this.saveDirectory.isDirectory()) {
            this.saveDirectory = null;
        }

    }

    private static boolean isSuccessStatus(ProxyEvent event) {
        int status;
        // Only 200 and 206 responses are saved; any other status produces no file.
        return (status=((HttpFields)event.getResponseHeader()).getResponseStatus()) == 200 || status == 206;
    }

    private static boolean isPartialContentStatus(ProxyEvent event) {
        return ((HttpFields)event.getResponseHeader()).getResponseStatus() == 206;
    }

    public final void receivedResponseHeader(ProxyEvent event) {
        MirrorTool tool = this.mirrorTool;
        Location location = event.toLocation();
        com.xk72.charles.tools.lib.SelectedHostsToolConfiguration configuration = (com.xk72.charles.tools.lib.SelectedHostsToolConfiguration)tool.getConfiguration();
        boolean selected;
        if (configuration.isUseSelectedLocations()) {
            selected = LocationMatcher.matches(location, configuration.getLocations().getLocationPatterns());
        } else {
            selected = true;
        }


        if (selected && this.saveDirectory != null && isSuccessStatus(event)) {
            // The decoded body is requested before any chunk arrives, so the chunks the writer
            // receives are the decoded body.
            event.setWantResponseBodyDecoded();
            String path = event.getPath();
            // 47 is '/'. For example, path "/a/b/c.js" gives lastSlash 4 and directoryPath
            // "/a/b/", and the file name is getFile() from index 5. A path of "/" leaves an empty
            // name, which becomes index.html. Without a slash the index is -1, so the directory
            // part is empty and all of getFile() becomes the name.
            int lastSlash = path.lastIndexOf(47);
            String directoryPath = path.substring(0, lastSlash + 1);
            String fileName;
            if ((fileName = event.getFile().substring(lastSlash + 1)).length() == 0) {
                fileName = "index.html";
            }

            // Host example.com on port 8080 with "/a/b/" yields example.com_8080/a/b/ before
            // sanitizing; a port of -1 drops the suffix.
            String directoryName = Sanitizer.sanitize(event.getHost() + (event.getPort() != -1 ? "_" + event.getPort() : "") + directoryPath, true);
            String safeFileName = Sanitizer.sanitize(fileName, false);
            if (safeFileName.length() > 255) {
                safeFileName = safeFileName.substring(0, 255);
            }

            try {
                File directory;
                (directory = new File(this.saveDirectory, directoryName)).mkdirs();
                File file = new File(directory, safeFileName);
                ResponseImageWriter writer;
                // Partial content keeps the existing file; a full response replaces it.
                if (isPartialContentStatus(event)) {
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                    writer = new PartialImageWriter(event, file);
                } else {
                    file.delete();
                    file.createNewFile();
                    writer = new FullImageWriter(file);
                }

                // If an IOException occurs before this point, no writer is attached, so both body
                // callbacks skip the event.
                event.setAttribute(this, writer);
                event.addTag(this.mirrorTool.getName());
            } catch (IOException e) {
                MirrorTool.logger.log(Level.SEVERE, "镜像失败 \"" + event.toURL() + "\": " + e);
            }
        }
    }

    public final void receivingResponseBody(ProxyEvent event, byte[] buffer, int length) {
        ResponseImageWriter writer;
        if ((writer = (ResponseImageWriter)event.getAttribute(this)) != null) {
            try {
                // A failed write is logged for that chunk only; the writer stays attached, and
                // later chunks are still attempted.
                writer.write(buffer, length);
            } catch (IOException e) {
                MirrorTool.logger.log(Level.SEVERE, "镜像失败 \"" + event.toURL() + "\": " + e);
            }
        }

    }

    public final void receivedResponse(ProxyEvent event) {
        ResponseImageWriter writer;
        if ((writer = (ResponseImageWriter)event.getAttribute(this)) != null) {
            try {
                writer.finish();
            } catch (IOException e) {
                MirrorTool.logger.log(Level.SEVERE, "镜像失败 \"" + event.toURL() + "\": " + e);
            }
        }

    }

    public final int getOrder() {
        return 200;
    }

    MirrorFilter(MirrorTool tool, byte unused) {
        this(tool);
    }
}
