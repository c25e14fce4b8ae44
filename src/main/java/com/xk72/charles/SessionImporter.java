/*
 * Sends files to format-specific session importers and exporters by testing them against a set of
 * extension filters in a fixed order. importFiles gives each structured file (trace, XML, JSON
 * session, HAR, SAZ, pcap, chls or ser) its own session. AMF dumps, JSON dumps and files of any
 * other extension each become one synthetic transaction, pooled into a single shared session.
 * importFilesIntoSession instead gathers everything under one new session. Registered
 * SessionListeners hear about created and imported sessions from a snapshot of the listener list
 * taken under the instance lock, so the callbacks run without holding it, and exportSession picks
 * an exporter from the target file's extension.
 */
package com.xk72.charles;

import com.renleto.export.SessionSazImporter;
import com.renleto.export.SessionTraceImporter;
import com.xk72.charles.export.pcap.PcapSessionImporter;
import com.xk72.charles.lib.ExtensionFileFilter;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.Transaction;
import com.xk72.proxy.ProxyEventStatus;
import com.xk72.proxy.http.HttpFields;
import com.xk72.util.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class SessionImporter implements SessionFileManager {
  /**
   * Created lazily by the first addSessionListener; read and written only while holding this
   * object's monitor.
   */
  private List<SessionListener> listeners;
  
  protected final ExtensionFileFilter chlsFilter = new ExtensionFileFilter();
  protected final ExtensionFileFilter serFilter;
  protected final ExtensionFileFilter amfFilter;
  protected final ExtensionFileFilter jsonFilter;
  protected final ExtensionFileFilter traceFilter;
  protected final ExtensionFileFilter chlsxFilter;
  protected final ExtensionFileFilter harFilter;
  protected final ExtensionFileFilter sazFilter;
  protected final ExtensionFileFilter pcapFilter;
  /**
   * Only exportSession consults it; no import branch tests it, so a file that no other filter
   * accepts is imported as a raw transaction.
   */
  private ExtensionFileFilter csvFilter;
  protected final ExtensionFileFilter chlsjFilter;
  
  public SessionImporter() {
    chlsFilter.addExtension("chls");
    chlsFilter.setDescription("Charles会话文件");
    serFilter = new ExtensionFileFilter();
    serFilter.addExtension("ser");
    serFilter.setDescription("旧版Charles会话文件");
    amfFilter = new ExtensionFileFilter();
    amfFilter.addExtension("amf");
    amfFilter.addExtension("amf0");
    amfFilter.addExtension("amf3");
    amfFilter.setDescription("AMF转储");
    jsonFilter = new ExtensionFileFilter();
    jsonFilter.addExtension("json");
    jsonFilter.setDescription("JSON转储");
    traceFilter = new ExtensionFileFilter();
    traceFilter.addExtension("trace");
    traceFilter.setDescription("HTTP跟踪文件");
    chlsxFilter = new ExtensionFileFilter();
    chlsxFilter.addExtension("chlsx");
    // Adding xml here sends any .xml file to the XML session importer rather than pooling it as a
    // raw transaction.
    chlsxFilter.addExtension("xml");
    chlsxFilter.setDescription("XML会话文件");
    chlsjFilter = new ExtensionFileFilter();
    chlsjFilter.addExtension("chlsj");
    chlsjFilter.setDescription("JSON会话文件");
    harFilter = new ExtensionFileFilter();
    harFilter.addExtension("har");
    harFilter.setDescription("HTTP存档");
    sazFilter = new ExtensionFileFilter();
    sazFilter.addExtension("saz");
    sazFilter.setDescription("Fiddler会话");
    pcapFilter = new ExtensionFileFilter();
    pcapFilter.addExtension("pcap");
    pcapFilter.setDescription("Libpcap文件");
    csvFilter = new ExtensionFileFilter("csv", "逗号分隔文件");
  }
  
  @Override
  public final synchronized void addSessionListener(SessionListener sessionlistener) {
    // Duplicates are kept, so a listener added twice is notified twice for each event.
    if (listeners == null) listeners = new ArrayList<>();
    listeners.add(sessionlistener);
  }
  
  @Override
  public final synchronized void removeSessionListener(SessionListener sessionlistener) {
    // ArrayList.remove drops only the first occurrence, and calling this before any add does
    // nothing.
    if (listeners != null) listeners.remove(sessionlistener);
  }
  
  private void notifySessionOpened(Session session) {
    List list;
    synchronized (this) {
      // The copy is taken under the lock and walked outside it, so a listener that adds or removes
      // listeners during its callback cannot cause a ConcurrentModificationException, and other
      // threads can register listeners while callbacks run.
      list = listeners != null ? new ArrayList<>(listeners) : null;
    }
    if (list != null) {
      Iterator iterator = list.iterator();
      while (iterator.hasNext()) {
        ((SessionListener)iterator.next()).sessionOpened(session);
      }
    }
  }
  
  private void notifyFileOpened(Session session, File file) {
    List list;
    synchronized (this) {
      list = listeners != null ? new ArrayList<>(listeners) : null;
    }
    if (list != null) {
      Iterator iterator = list.iterator();
      while (iterator.hasNext()) {
        ((SessionListener)iterator.next()).sessionFileOpened(session, file);
      }
    }
  }
  
  private void notifySessionClosed(Session session) {
    List list;
    synchronized (this) {
      list = listeners != null ? new ArrayList<>(listeners) : null;
    }
    if (list != null) {
      Iterator iterator = list.iterator();
      while (iterator.hasNext()) {
        ((SessionListener)iterator.next()).sessionCreated(session);
      }
    }
  }
  
  private Session notifySessionImported(Session session) {
    List list;
    synchronized (this) {
      list = listeners != null ? new ArrayList<>(listeners) : null;
    }
    if (list != null) {
      Iterator iterator = list.iterator();
      while (iterator.hasNext()) {
        ((SessionListener)iterator.next()).sessionOpened(session);
      }
    }
    // Returning the session lets callers wrap an importer call and add its result to a collection
    // in one expression.
    return session;
  }
  
  private Session notifyFileImported(Session session, File file) {
    // This is done before the callbacks so that every listener sees the session as unmodified.
    // Trace and pcap imports go through notifySessionImported instead and keep whatever dirty
    // state the importer left.
    session.setDirty(false); // it holds just what the file holds
    List list;
    synchronized (this) {
      list = listeners != null ? new ArrayList<>(listeners) : null;
    }
    if (list != null) {
      Iterator iterator = list.iterator();
      while (iterator.hasNext()) {
        ((SessionListener)iterator.next()).sessionFileOpened(session, file);
      }
    }
    return session;
  }
  
  @Override
  public final Session createSession() {
    // The session is announced through sessionCreated before it is returned, unlike the sessions
    // built inside the import methods.
    Session session = new Session();
    List list;
    synchronized (this) {
      list = listeners != null ? new ArrayList<>(listeners) : null;
    }
    if (list != null) {
      Iterator iterator = list.iterator();
      while (iterator.hasNext()) {
        ((SessionListener)iterator.next()).sessionCreated(session);
      }
    }
    return session;
  }
  
  // AMF, JSON and raw files are collected into one shared session; other formats each yield their own session
  protected final Collection<Session> importFiles(File[] files) throws IOException {
    Collection<Session> collection = new ArrayList<>();
    // Accumulator for AMF, JSON-dump and raw files. It stays null until the first such file, whose
    // helper creates it and returns it for reuse. For [a.amf, b.har, c.txt], the AMF helper
    // creates S, b.har gets its own session H that is announced at once, c.txt adds a second
    // transaction to S, and the result is [H, S].
    Session session = null;
    for (File file : files) {
      // The first filter that accepts a file wins, so the order of these checks decides which
      // importer sees a file that more than one filter would accept.
      if (amfFilter.accept(file)) {
        session = importAmfFile(file, session);
      } else if (traceFilter.accept(file)) {
        // Trace and pcap results are announced with notifySessionImported, which reports no file
        // and leaves the dirty flag as the importer set it. The XML, JSON session, HAR, SAZ and
        // chls branches use notifyFileImported instead.
        collection.add(notifySessionImported(importTraceFile(file, null)));
      } else if (jsonFilter.accept(file)) {
        session = importJsonFile(file, session);
      } else if (chlsxFilter.accept(file)) {
        collection.add(notifyFileImported(importXmlFile(file, null), file));
      } else if (chlsjFilter.accept(file)) {
        collection.add(notifyFileImported(importJsonSessionFile(file, null), file));
      } else if (harFilter.accept(file)) {
        collection.add(notifyFileImported(importHarFile(file, null), file));
      } else if (sazFilter.accept(file)) {
        collection.add(notifyFileImported(importSazFile(file, null), file));
      } else if (!chlsFilter.accept(file) && !serFilter.accept(file)) {
        if (pcapFilter.accept(file)) {
          collection.add(notifySessionImported(importPcapFile(file, null)));
        } else {
          // An unrecognised extension still imports: the file becomes a transaction with no
          // Content-Type.
          session = importRawFile(file, session);
        }
      } else {
        collection.add(notifyFileImported(importChlsFile(file), file));
      }
    }
    
    // The pooled session is announced once, after all files, and is placed last in the result
    // wherever its files appeared. An empty array returns an empty collection without notifying
    // anyone.
    if (session != null) {
      notifySessionImported(session);
      collection.add(session);
    }
    return collection;
  }
  
  @Override
  public final Collection<Session> importFiles(List<File> files) throws IOException {
    // Converts the list to an array and so shares the array overload's routing and notifications.
    return importFiles(files.toArray(new File[files.size()]));
  }
  
  protected final Session importFilesIntoSession(File[] files) throws IOException {
    // Built directly rather than through createSession, so listeners get no sessionCreated event,
    // only the sessionOpened call at the end.
    Session session = new Session();
    for (File file : files) {
      if (amfFilter.accept(file)) {
        importAmfFile(file, session);
      } else if (traceFilter.accept(file)) {
        // Trace, pcap and chls/ser results are attached to the target as nested sessions with
        // addSession; the other branches hand the target itself to the importer.
        session.addSession(importTraceFile(file, session));
      } else if (jsonFilter.accept(file)) {
        importJsonFile(file, session);
      } else if (chlsxFilter.accept(file)) {
        importXmlFile(file, session);
      } else if (chlsjFilter.accept(file)) {
        importJsonSessionFile(file, session);
      } else if (harFilter.accept(file)) {
        importHarFile(file, session);
      } else if (sazFilter.accept(file)) {
        importSazFile(file, session);
      } else if (!chlsFilter.accept(file) && !serFilter.accept(file)) {
        if (pcapFilter.accept(file)) session.addSession(importPcapFile(file, session));
        else importRawFile(file, session);
      } else {
        session.addSession(importChlsFile(file));
      }
    }
    
    // Runs even when files is empty, so an empty session is still announced and returned.
    notifySessionImported(session);
    return session;
  }
  
  @Override
  public final Session importFile(File file) throws IOException {
    // One file always lands in exactly one branch and gives a single entry, which is returned; for
    // an AMF, JSON-dump or raw file that entry is the pooled session.
    Collection<Session> sessions = importFiles(new File[]{file});
    if (!sessions.isEmpty()) return sessions.iterator().next();
    return null;
  }
  
  @Override
  public final boolean exportSession(Session session, File file) throws IOException {
    com.renleto.export.SessionExporter exporter;
    if (chlsFilter.accept(file)) {
      exporter = new com.renleto.export.SerializedSessionExporter();
    } else if (csvFilter.accept(file)) {
      exporter = new com.renleto.export.CsvExporter();
    } else if (traceFilter.accept(file)) {
      exporter = new com.renleto.export.TraceExporter();
    } else if (chlsxFilter.accept(file)) {
      exporter = new com.renleto.export.XmlSessionExporter();
    } else if (chlsjFilter.accept(file)) {
      exporter = new com.renleto.export.JsonSessionExporter();
    } else if (harFilter.accept(file)) {
      exporter = new com.renleto.export.HarExporter();
    } else {
      return false;
    }
    exporter.export(session, file);
    return true;
  }
  
  private static Session importChlsFile(File file) throws IOException {
    return new com.renleto.export.SerializedSessionImporter().importSession(file, null);
  }
  
  private Session importAmfFile(File file, Session session) throws IOException {
    // Reuses the caller's session or starts a new one, and returns it so importFiles can keep a
    // newly created session as its accumulator.
    Session target = session != null ? session : new Session();
    addFileTransaction(file, "application/x-amf", target);
    return target;
  }
  
  private Session importJsonFile(File file, Session session) throws IOException {
    Session target = session != null ? session : new Session();
    addFileTransaction(file, "text/json", target);
    return target;
  }
  
  private Session importRawFile(File file, Session session) throws IOException {
    Session target = session != null ? session : new Session();
    addFileTransaction(file, null, target);
    return target;
  }
  
  private void addFileTransaction(File file, String contentType, Session session) throws IOException {
    // Reading first means a missing or unreadable file throws before any transaction is built or
    // added.
    byte[] body = readFileBytes(file);
    Transaction transaction = new Transaction();
    // For a file named data.amf this gives host Imported and path /data.amf.
    transaction.setHost("Imported");
    transaction.setPath("/" + file.getName());
    transaction.setStatus(ProxyEventStatus.COMPLETE);
    // Every timestamp is the file's last-modified time, so the transaction shows zero duration.
    transaction.setStartTime(new java.util.Date(file.lastModified()));
    transaction.setRequestBeginTime(new java.util.Date(file.lastModified()));
    transaction.setRequestCompleteTime(new java.util.Date(file.lastModified()));
    transaction.setResponseBeginTime(new java.util.Date(file.lastModified()));
    transaction.setEndTime(new java.util.Date(file.lastModified()));
    HttpFields headers = new HttpFields();
    // Raw files pass null and get an empty header set.
    if (contentType != null) headers.addField("Content-Type", contentType);
    transaction.setResponseHeader(headers);
    transaction.setResponseBody(body);
    session.addTransaction(transaction);
  }
  
  private static byte[] readFileBytes(File file) throws IOException {
    // The file length only sets the starting capacity; the stream still grows if the file is
    // larger when it is read.
    ByteArrayOutputStream bytes = new ByteArrayOutputStream((int)file.length());
    // The input stream is closed even when the copy throws.
    try (FileInputStream in = new FileInputStream(file)) {
      IOUtils.copy(in, bytes);
    }
    return bytes.toByteArray();
  }
  
  /**
   * Each importer helper builds a fresh importer object for each file, so no importer state
   * carries over between files.
   */
  private static Session importTraceFile(File file, Session session) throws IOException {
    return new SessionTraceImporter().importSession(file, session);
  }
  
  private static Session importXmlFile(File file, Session session) throws IOException {
    return new com.renleto.export.XmlSessionImporter().importSession(file, session);
  }
  
  /**
   * Unlike the other helpers, the JSON session and HAR imports declare no IOException.
   */
  private static Session importJsonSessionFile(File file, Session session) {
    return new com.renleto.export.SessionJsonImporter().importSession(file, session);
  }
  
  private static Session importHarFile(File file, Session session) {
    return new com.renleto.export.HarImporter().importSession(file, session);
  }
  
  private static Session importSazFile(File file, Session session) throws IOException {
    return new SessionSazImporter().importSession(file, session);
  }
  
  private static Session importPcapFile(File file, Session session) throws IOException {
    return new PcapSessionImporter().importSession(file, session);
  }
}
