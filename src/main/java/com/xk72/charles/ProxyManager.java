package com.xk72.charles;

import com.xk72.charles.config.AccessControlConfiguration;
import com.xk72.charles.config.ExternalProxyConfiguration;
import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.charles.config.RecordingConfiguration;
import com.xk72.charles.config.ThrottlingConfiguration$ThrottleSetting;
import com.xk72.charles.lib.IPRange;
import com.xk72.charles.model.ModelNode;
import com.xk72.charles.model.NodeCollector;
import com.xk72.charles.model.Session;
import com.xk72.charles.model.SessionProxyListener;
import com.xk72.charles.model.Transaction;
import com.xk72.charles.model.TransactionStartComparator;
import com.xk72.charles.ssl.SslProxyingSelector;
import com.xk72.charles.tools.CharlesToolFilter;
import com.xk72.net.LocationMatcher;
import com.xk72.net.RewriteTool;
import com.xk72.proxy.Connection;
import com.xk72.proxy.ConnectionHandler;
import com.xk72.proxy.ProxyEntry;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyException;
import com.xk72.proxy.ProxyListener;
import com.xk72.proxy.context.ProxyContext;
import com.xk72.proxy.socks.server.SOCKSProxyServer;
import com.xk72.proxy.ssl.HandlerFactory;
import com.xk72.proxy.ssl.SSLHttpProxyHandler;
import com.xk72.proxy.transparent.TransparentProxyServer;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs the proxy servers from the configuration (HTTP, with SSL proxying and transparent mode, and
 * SOCKS) and holds what they share: the listeners told of every exchange (tool filters in their
 * order, probes, the recording), throttling, access control and the upstream proxies.
 */
public class ProxyManager {
    private static final Logger logger = Logger.getLogger("com.xk72.charles.ProxyManager");

    private final CharlesContext context;
    private final PropertyChangeSupport changes = new PropertyChangeSupport(this);
    /**
     * The servers are given this very list, so listeners added or removed later reach running
     * servers, and each exchange iterates over a snapshot unaffected by concurrent changes.
     */
    private final List<ProxyListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Parallel to listeners: orders.get(i) is the order of listeners.get(i); both change together
     * under this object's lock.
     */
    private final List<Integer> orders = new ArrayList<>();
    private HttpServer httpServer;
    private SOCKSProxyServer socksServer;
    private Session recordingSession;
    private ProxyListener recordingListener;
    private boolean throttling;
    private final RemoteControlPage remoteControl;
    /** Refused clients already asked about, once each. */
    private final Set<InetAddress> warned = ConcurrentHashMap.newKeySet();

    /** The HTTP proxy: decrypts CONNECT tunnels for the SSL locations; refuses requests looping back into itself. */
    private static final class HttpServer extends TransparentProxyServer implements HandlerFactory {
        @Override
        protected ConnectionHandler createHandler() {
            return new SSLHttpProxyHandler(this, Connection.Route.HTTP);
        }
    }

    public ProxyManager(CharlesContext context) {
        this.context = context;
        this.remoteControl = new RemoteControlPage(context, this);
    }

    /** A probe watches every exchange, after the tool filters. */
    public void addProbe(ProxyListener probe) {
        addProxyListener(probe);
    }

    /** Adds a listener in its order: tool filters lowest order first, then the others as added. */
    public synchronized void addProxyListener(ProxyListener listener) {
        int order = orderOf(listener);
        // Inserts after every entry of equal or lower order, so equal orders keep the order they
        // were added in. For example, adding a filter of order 20 to [10, 20, MAX] lands at index
        // 2, giving [10, 20, 20, MAX].
        int i = 0;
        while (i < orders.size() && orders.get(i) <= order) {
            i++;
        }
        orders.add(i, order);
        listeners.add(i, listener);
    }

    public synchronized void removeProxyListener(ProxyListener listener) {
        int i = listeners.indexOf(listener);
        // Only the first equal entry goes, and from both lists at the same index, keeping them
        // aligned.
        if (i >= 0) {
            listeners.remove(i);
            orders.remove(i);
        }
    }

    private static int orderOf(ProxyListener listener) {
        // other listeners come after every filter, even those of the highest order
        return listener instanceof CharlesToolFilter ? ((CharlesToolFilter) listener).getOrder() : Integer.MAX_VALUE;
    }

    public void addPropertyChangeListener(String property, PropertyChangeListener listener) {
        changes.addPropertyChangeListener(property, listener);
    }

    // -- servers

    public synchronized void start() {
        ProxyConfiguration cfg = context.getConfiguration().getProxyConfiguration();
        // Must be assigned before configure, which turns on transparent mode only when the server
        // is httpServer.
        httpServer = new HttpServer();
        configure(httpServer);
        // Port 0 lets the system choose a free port; getPort then reports the one bound.
        int port = cfg.isDynamicHTTPPort() ? 0 : cfg.getPort();
        try {
            httpServer.start(port);
            context.status("代理在端口 " + httpServer.getPort() + " 上启动");
        } catch (IOException e) {
            // The failure is reported and startup still goes on to SOCKS and recording.
            context.error("无法启动代理", "无法在端口 " + port + " 上启动代理: " + e.getMessage());
        }
        if (cfg.isEnableSOCKSProxy()) {
            socksServer = new SOCKSProxyServer();
            configure(socksServer);
            int socksPort = cfg.isDynamicSOCKSPort() ? 0 : cfg.getSOCKSPort();
            try {
                socksServer.start(socksPort);
            } catch (IOException e) {
                // With null, getActualSOCKSPort gives -1, and applyChanges sees SOCKS as off while
                // the settings say on, so it restarts and tries again.
                socksServer = null;
                context.error("无法启动SOCKS代理", "无法在端口 " + socksPort + " 上启动SOCKS代理: " + e.getMessage());
            }
        }
        // The session outlives server restarts; only the first start creates one.
        if (recordingSession == null) {
            setRecordingSession(new Session());
        }
    }

    private void stop() {
        if (httpServer != null) {
            httpServer.stop();
            httpServer = null;
        }
        if (socksServer != null) {
            socksServer.stop();
            socksServer = null;
        }
    }

    private void configure(ProxyContext server) {
        ProxyConfiguration cfg = context.getConfiguration().getProxyConfiguration();
        server.setListeners(listeners);
        server.setDaemon(true);
        server.configure(server == httpServer && cfg.isTransparentProxy());
        // The selector is built anew for each decision from the settings captured here; configure
        // runs again to pick up new ones.
        server.setSslDecision(ev -> cfg.isDecryptSSL() && new SslProxyingSelector(cfg).isSelectedLocation(ev.toLocation()));
        // findUpstream reads the external proxy settings on every call.
        server.setUpstreams(this::findUpstream);
        // Null when throttling is off.
        server.setThrottle(throttle());
        server.setSupportsH2(cfg.isSupportsH2());
        server.setAccessControl(accessControl());
        server.setLocalResponder(remoteControl::respond);
        if (server instanceof SOCKSProxyServer) {
            SOCKSProxyServer socks = (SOCKSProxyServer) server;
            socks.setChainEnabled(cfg.isEnableSOCKSTransparentHTTPProxying());
            socks.setUseChainForWebPorts(cfg.isDefaultSOCKSTransparentHTTPProxyPorts());
            socks.setPortList(cfg.getSocksTransparentHTTPProxyPorts());
            socks.setPortRanges(cfg.getSocksTransparentHTTPProxyPortRanges());
        }
    }

    /** The proxy settings changed: servers restart on new ports, the rest applies at once. */
    public synchronized void applyChanges() {
        ProxyConfiguration cfg = context.getConfiguration().getProxyConfiguration();
        // && binds tighter than ||. A dynamic port never forces a restart by itself, and SOCKS
        // ports are compared only while SOCKS runs.
        boolean restart = httpServer == null
                || !cfg.isDynamicHTTPPort() && httpServer.getPort() != cfg.getPort()
                || cfg.isEnableSOCKSProxy() != (socksServer != null)
                || socksServer != null && !cfg.isDynamicSOCKSPort() && socksServer.getPort() != cfg.getSOCKSPort();
        if (restart) {
            stop();
            start();
        } else {
            reloadConfiguration();
        }
    }

    /** Applies the settings the running servers read: external proxies, throttling, access control, SOCKS chaining. */
    public synchronized void reloadConfiguration() {
        if (httpServer != null) {
            configure(httpServer);
        }
        if (socksServer != null) {
            configure(socksServer);
        }
    }

    public synchronized void refreshAccessControl() {
        java.util.function.Predicate<InetAddress> acl = accessControl();
        if (httpServer != null) {
            httpServer.setAccessControl(acl);
        }
        if (socksServer != null) {
            socksServer.setAccessControl(acl);
        }
    }

    private java.util.function.Predicate<InetAddress> accessControl() {
        AccessControlConfiguration acl = context.getConfiguration().getAccessControlConfiguration();
        // The ranges are copied now, so a later edit to the list takes effect only through
        // refreshAccessControl.
        List<IPRange> ranges = new ArrayList<>(acl.getIpRanges());
        return address -> {
            for (IPRange range : ranges) {
                if (range != null && range.matches(address)) {
                    return true;
                }
            }
            // The address is remembered only when warning is on. add is false for an address
            // already asked about, so each refused address is asked about at most once per run;
            // after that it is refused without asking.
            return acl.isWarn() && warned.add(address) && allowRefused(acl, address);
        };
    }

    /** Asks whether to allow a refused client (without a display the default, refuse, is taken). */
    private boolean allowRefused(AccessControlConfiguration acl, InetAddress address) {
        // Drops an IPv6 zone suffix, e.g. "fe80::1%en0" becomes "fe80::1", so the address can be
        // stored as a range.
        String host = address.getHostAddress().replaceFirst("%.*", "");
        if (context.options("访问控制", "来自 " + host + " 的连接被拒绝: 该地址不在访问控制列表中.",
                "允许后该地址将加入访问控制设置.", 1, new String[]{"允许", "拒绝"}, "拒绝") != 0) {
            // Any answer other than the first button, "allow", refuses.
            return false;
        }
        List<IPRange> allowed = new ArrayList<>(acl.getIpRanges());
        allowed.add(new IPRange(host));
        acl.setIpRanges(allowed);
        // Later connections use the rebuilt predicate; this one is let in by returning true.
        refreshAccessControl();
        return true;
    }

    /** The external proxy of this type for the host, unless disabled or the host bypasses it. */
    private ProxyContext.Upstream findUpstream(String type, String host) {
        ExternalProxyConfiguration ext = context.getConfiguration().getExternalProxyConfiguration();
        if (!ext.isEnabled() || host == null) {
            return null;
        }
        ProxyEntry entry = ext.getConfiguration(type);
        if (entry == null || entry.getHost() == null || entry.getHost().isEmpty() || entry.getPort() <= 0) {
            return null;
        }
        String h = host.toLowerCase();
        // Covers "localhost", any 127.x address and "::1", compared in lower case.
        if (ext.isAlwaysBypassLocalhost() && (h.equals("localhost") || h.startsWith("127.") || h.equals("::1"))) {
            return null;
        }
        if (ext.getBypassDomains() != null) {
            for (String pattern : ext.getBypassDomains()) {
                String p = pattern.trim().toLowerCase();
                // '.' is made literal and '*' becomes ".*", matched against the whole host, so
                // "*.example.com" matches "a.example.com" but not "example.com". A leading dot
                // also matches as a plain suffix.
                if (!p.isEmpty() && (h.matches(p.replace(".", "\\.").replace("*", ".*")) || p.startsWith(".") && h.endsWith(p))) {
                    return null;
                }
            }
        }
        try {
            boolean auth = entry.isRequiresAuthentication();
            // The upstream host is resolved on each call. Credentials are passed only when the
            // entry requires authentication.
            return new ProxyContext.Upstream(type, InetAddress.getByName(entry.getHost()), entry.getPort(),
                    auth ? entry.getUsername() : null, auth ? entry.getPassword() : null);
        } catch (IOException e) {
            // When the upstream can't be resolved, the connection goes direct.
            logger.log(Level.WARNING, "无法解析外部代理 " + entry.getHost() + ": " + e);
            return null;
        }
    }

    // -- ports

    public int getActualHTTPPort() {
        return httpServer == null ? -1 : httpServer.getPort();
    }

    /** The SOCKS port listened on, or -1 when SOCKS is off. */
    public int getActualSOCKSPort() {
        return socksServer == null ? -1 : socksServer.getPort();
    }

    // -- throttling

    public boolean isThrottling() {
        return throttling;
    }

    public synchronized void setThrottling(boolean throttling) {
        // The event is fired after both servers hold the new throttle. PropertyChangeSupport fires
        // nothing when the value is unchanged.
        boolean old = this.throttling;
        this.throttling = throttling;
        long[] t = throttle();
        if (httpServer != null) {
            httpServer.setThrottle(t);
        }
        if (socksServer != null) {
            socksServer.setThrottle(t);
        }
        changes.firePropertyChange("throttling", old, throttling);
    }

    /** Bandwidth (kbps, at the utilisation) as bytes per second, and latency; null when off. */
    private long[] throttle() {
        if (!throttling) {
            return null;
        }
        ThrottlingConfiguration$ThrottleSetting s = context.getConfiguration().getThrottlingConfiguration().getSetting();
        // The order is down, up, latency.
        return new long[]{bytesPerSecond(s.getBandwidthDown(), s.getUtilisationDown()), bytesPerSecond(s.getBandwidthUp(), s.getUtilisationUp()), s.getLatency()};
    }

    private static long bytesPerSecond(double kbps, int utilisation) {
        // kbps × 1024 / 8 at the utilisation; for example, 1024 kbps at 50% gives 1024 × 1024 / 8
        // × 50 / 100 = 65536 bytes/s. A utilisation of 0 or less counts as 100%. A positive
        // bandwidth never rounds down to 0, which is reserved for a bandwidth of 0 or less.
        return kbps <= 0 ? 0 : Math.max(1, (long) (kbps * 1024 / 8 * (utilisation > 0 ? utilisation : 100) / 100));
    }

    // -- recording

    public Session getRecordingSession() {
        return recordingSession;
    }

    /** Records every exchange into the session from now on; null stops recording. */
    public synchronized void setRecordingSession(Session session) {
        Session old = recordingSession;
        // The old listener is removed first, so exchanges are never recorded twice. The new
        // listener has order MAX_VALUE and so runs after every tool filter.
        if (recordingListener != null) {
            removeProxyListener(recordingListener);
            recordingListener = null;
        }
        recordingSession = session;
        if (session != null) {
            SessionProxyListener target = new SessionProxyListener(session);
            recordingListener = new RecordingListener(session, target);
            addProxyListener(recordingListener);
        }
        changes.firePropertyChange("recordingSession", old, session);
    }

    /**
     * Passes exchanges to the recording unless their host is in the recording's ignore list or, when
     * its include list has enabled entries, matches none of them; and
     * keeps no more than the maximum number of transactions, dropping the oldest. The size and
     * WebSocket message limits are handed to the recorder as each exchange begins.
     */
    private final class RecordingListener implements ProxyListener {
        private final Session session;
        private final SessionProxyListener target;

        RecordingListener(Session session, SessionProxyListener target) {
            this.session = session;
            this.target = target;
        }

        private void limit() {
            // A maximum of 0 or less means no limit. For example, with a maximum of 100 and 103
            // transactions, the 3 earliest by start are removed.
            int max = context.getConfiguration().getRecordingConfiguration().getMaxTransactions();
            if (max > 0) {
                List<Transaction> all = new NodeCollector().collect(new ModelNode[]{session});
                if (all.size() > max) {
                    all.sort(new TransactionStartComparator());
                    for (Transaction t : all.subList(0, all.size() - max)) {
                        t.remove();
                    }
                }
            }
        }

        private boolean recorded(ProxyEvent ev) {
            RecordingConfiguration cfg = context.getConfiguration().getRecordingConfiguration();
            List<RewriteTool> include = cfg.getIncludeHosts().getLocationPatterns();
            // A host-less event is always recorded. The ignore list wins over the include list. An
            // include list whose entries are all disabled lets everything through.
            return ev.getHost() == null || !LocationMatcher.matches(ev.toLocation(), cfg.getIgnoreHosts().getLocationPatterns())
                    && (include.stream().noneMatch(RewriteTool::isEnabled) || LocationMatcher.matches(ev.toLocation(), include));
        }

        public void connectionEstablished(Connection connection) throws ProxyException {
            // Connection events carry no host, so they always pass.
            target.connectionEstablished(connection);
        }

        public void receivedRequestHeader(ProxyEvent ev) throws ProxyException {
            RecordingConfiguration cfg = context.getConfiguration().getRecordingConfiguration();
            // Settings are read at each request header, so changes apply from the next exchange,
            // recorded or not.
            target.setMaxWebSocketMessages(cfg.getMaxWebSocketMessages());
            // The limit is in megabytes, e.g. 10 becomes 10485760 bytes; the long arithmetic
            // avoids int overflow.
            target.setLimit(cfg.getLimit() * 1024L * 1024L);
            if (recorded(ev)) target.receivedRequestHeader(ev);
        }

        public void receivedRequestURL(ProxyEvent ev) throws ProxyException {
            if (recorded(ev)) target.receivedRequestURL(ev);
        }

        public void receivedRequestAddress(ProxyEvent ev) throws ProxyException {
            if (recorded(ev)) target.receivedRequestAddress(ev);
        }

        public void receivingRequestBody(ProxyEvent ev, byte[] buffer, int length) throws ProxyException {
            if (recorded(ev)) target.receivingRequestBody(ev, buffer, length);
        }

        public void receivedRequest(ProxyEvent ev) throws ProxyException {
            if (recorded(ev)) target.receivedRequest(ev);
        }

        public void connectedToRemote(ProxyEvent ev) throws ProxyException {
            if (recorded(ev)) target.connectedToRemote(ev);
        }

        public void transactionConnect(ProxyEvent ev) throws ProxyException {
            if (recorded(ev)) target.transactionConnect(ev);
        }

        public void receivedResponseHeader(ProxyEvent ev) throws ProxyException {
            if (recorded(ev)) target.receivedResponseHeader(ev);
        }

        public void receivingResponseBody(ProxyEvent ev, byte[] buffer, int length) throws ProxyException {
            if (recorded(ev)) target.receivingResponseBody(ev, buffer, length);
        }

        public void receivedResponse(ProxyEvent ev) throws ProxyException {
            if (recorded(ev)) target.receivedResponse(ev);
        }

        public void transactionComplete(ProxyEvent ev) throws ProxyException {
            if (recorded(ev)) {
                target.transactionComplete(ev);
                // Trimming runs only after a recorded exchange completes.
                limit();
            }
        }

        public void transactionException(ProxyEvent ev) throws ProxyException {
            if (recorded(ev)) target.transactionException(ev);
        }

        public void transactionBlocked(ProxyEvent ev) throws ProxyException {
            if (recorded(ev)) target.transactionBlocked(ev);
        }

        public void cancelTransaction(ProxyEvent ev) throws ProxyException {
            if (recorded(ev)) target.cancelTransaction(ev);
        }

        public void connectionTerminated(Connection connection) throws ProxyException {
            target.connectionTerminated(connection);
        }
    }
}
