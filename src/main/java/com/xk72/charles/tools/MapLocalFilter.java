/*
 * Serves matching proxied requests from files on disk instead of the remote server. update
 * rebuilds the mapping list from configuration, keeping only enabled mappings that have a source
 * location and a non-empty destination; the request callbacks read that list. When the request URL
 * arrives, findLocalFile tries each matching mapping in turn, accepting a destination file
 * directly or resolving the request's remaining path inside a destination directory. Each rejected
 * candidate leaves a note on the event. On success a file data source runs on its own thread, and
 * the event is redirected to it on the loopback address and the source's port.
 */
package com.xk72.charles.tools;

import com.xk72.charles.config.Configuration;
import com.xk72.charles.lib.PathUtils;
import com.xk72.net.LocationMatcher;
import com.xk72.net.Location;
import com.xk72.proxy.ProxyAdapter;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.http.HttpUtils;
import com.xk72.proxy.http2.Http2ProxyHandler;
import com.xk72.util.Threads;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.logging.Logger;

public final class MapLocalFilter extends ProxyAdapter implements CharlesToolFilter {
  private static final Logger LOGGER = Logger.getLogger("com.xk72.charles.tools.MapLocalTool.MapLocalFilter");

  private final String tag;
  /**
   * Null until update first runs; each update replaces it with a new list rather than editing the
   * old one.
   */
  private List<MapLocalTool$MapLocalConfiguration$MapLocalMapping> mappings;

  public MapLocalFilter(String tag) {
    this.tag = tag;
  }

  /**
   * A configuration that is not a MapLocalTool$MapLocalConfiguration fails the cast with
   * ClassCastException.
   */
  public final void update(Configuration configuration) {
    this.mappings = new ArrayList<>();
    MapLocalTool$MapLocalConfiguration mlc = (MapLocalTool$MapLocalConfiguration) configuration;
    for (MapLocalTool$MapLocalConfiguration$MapLocalMapping mlm : mlc.getMappings()) {
      if (!mlm.isEnabled()) continue;
      if (mlm.getSourceLocation() == null) continue;
      if (mlm.getDest() == null) continue;
      if (mlm.getDest().length() <= 0) continue;
      this.mappings.add(mlm);
    }
  }

  /**
   * Returns the first usable file among the matches, or null; a request with no path returns null
   * without adding notes.
   */
  private File findLocalFile(ProxyEvent proxyEvent) throws IOException {
    if (proxyEvent.getPath() == null) return null;

    // look through each of the configured source locations to see if we have a match
    Collection<MapLocalTool$MapLocalConfiguration$MapLocalMapping> matches = LocationMatcher.findMatches(proxyEvent.toLocation(), mappings);

    for (MapLocalTool$MapLocalConfiguration$MapLocalMapping mapping : matches) {
      Location sourceLocation = mapping.getSourceLocation();
      String dest = expandHomeDir(mapping.getDest());
      boolean caseSensitive = mapping.isCaseSensitive();

      // if the destination doesn't exist, we don't need to bother going any further
      File prospectiveDestFile = new File(dest);
      // A missing destination skips only this mapping, so a later match can still serve the
      // request.
      if (!prospectiveDestFile.exists()) {
        LOGGER.warning("本地映射: " + sourceLocation + ": 目标不存在: " + dest);
        proxyEvent.addToListAttribute("com.xk72.charles.NOTES", "本地映射: 目标不存在: " + dest);
        continue;
      }

      // dest points directly to a file
      if (!prospectiveDestFile.isDirectory()) {
        return prospectiveDestFile;
      }
      // otherwise dest points to a directory
      else {
        String linuxPath = "/";
        // When no remaining path comes back, linuxPath stays "/", which resolves to the directory
        // itself and is then rejected by the isFile check below.
        String path = LocationMatcher.remainingPath(sourceLocation, true, proxyEvent.getPath());
        if (path != null) {
          linuxPath += PathUtils.toFilePath(path);
        }

        File prospectiveLocalFile = new File(prospectiveDestFile, linuxPath);
        // The containment test runs first, so a remaining path that normalizes outside the
        // destination, such as one with "../" segments, is refused before any existence check.
        if (!isWithinDirectory(prospectiveDestFile, prospectiveLocalFile) || !prospectiveLocalFile.exists() || !prospectiveLocalFile.isFile()) {
          LOGGER.warning("本地映射: " + sourceLocation + ": 请求的文件不存在,因此无法送达: " + prospectiveLocalFile);
          proxyEvent.addToListAttribute("com.xk72.charles.NOTES", "本地映射: 请求的文件不存在,因此无法送达: " + prospectiveLocalFile);
          continue;
        }

        // ensure that the path matches the case of the local file
        if (caseSensitive && !isExactCasePath(prospectiveDestFile, prospectiveLocalFile)) {
          LOGGER.warning("本地映射: " + sourceLocation + ": 请求的文件不存在区分大小写,因此无法送达: " + prospectiveLocalFile);
          proxyEvent.addToListAttribute("com.xk72.charles.NOTES", "本地映射: 请求的文件不存在区分大小写,因此无法送达: " + prospectiveLocalFile);
          continue;
        }

        return prospectiveLocalFile;
      }
    }

    return null;
  }

  /**
   * Path.startsWith compares whole name elements, so "/srv/www2/a" is not inside "/srv/www". A
   * path that cannot be converted counts as outside.
   */
  private static boolean isWithinDirectory(File directory, File file) {
    try {
      Path base = directory.getAbsoluteFile().toPath().normalize();
      return file.getAbsoluteFile().toPath().normalize().startsWith(base);
    } catch (InvalidPathException e) {
      return false;
    }
  }

  /**
   * Only a leading "~/" is expanded; "~/site" becomes the user.home value followed by "/site",
   * while "~other/x" or a bare "~" stays unchanged.
   */
  private static String expandHomeDir(String dest) {
    if (dest.startsWith("~/")) {
      dest = System.getProperty("user.home") + dest.substring(1);
    }
    return dest;
  }

  public final void receivedRequestAddress(ProxyEvent proxyEvent) {
    // Passes the current mappings and the note text to Http2ProxyHandler.disablePushPromises.
    Http2ProxyHandler.disablePushPromises(proxyEvent, mappings, "由于匹配本地映射位置禁止推送promise.");
  }

  public final void receivedRequestURL(ProxyEvent proxyEvent) throws ProxyException {
    try {
      File localFile = findLocalFile(proxyEvent);
      if (localFile != null) {
        FileDataSource fds;

        // pick the data source variant that matches the request's protocol
        if (HttpUtils.isHttps(proxyEvent.getProtocol())) {
          fds = new SecureFileDataSource(localFile);
        } else {
          fds = new FileDataSource(localFile);
        }

        // serve the file locally and point the request at it on the loopback address
        Threads.start(fds);
        proxyEvent.setRemoteAddress(InetAddress.getByName(null));
        proxyEvent.setRemotePort(fds.getPort());

        proxyEvent.addToListAttribute("com.xk72.charles.NOTES", "映射到本地文件: " + localFile);
        proxyEvent.addTag(tag);
      }
    } catch (IOException ioe) {
      // Covers failures from canonical-path lookups in the case check and from the address lookup.
      throw new ProxyException(ioe);
    }
  }

  /**
   * Walks from the child up to the parent and compares each name with the canonical file's name,
   * which carries the case stored on disk. If the walk never meets the parent, it ends at null and
   * returns true.
   */
  private static boolean isExactCasePath(File parent, File child) throws IOException {
    while (child != null && !child.equals(parent)) {
      if (!child.getName().equals(child.getCanonicalFile().getName())) {
        return false;
      }
      child = child.getParentFile();
    }

    return true;
  }

  public final int getOrder() {
    return 72;
  }
}
