/*
 * Runs one HTTP request off the caller's thread. execute stores the handler and executor and
 * queues runRequest, which builds the URL from host, port, ssl and path, passes it through mapUrl,
 * sends a GET or a form POST, and gives the handler either the 2xx body or an exception. cancel
 * and runRequest share the volatile canceled flag and the connection field, so a cancel at any
 * point makes the outcome a canceled exception. An optional circuit breaker hears every outcome
 * before the handler runs. Builder forms the path and the query or form body, and the static
 * mapUrl redirects addresses through ADDRESS_MAP for both HTTP and UDP.
 */
package com.telleria.circlehome.net;

import com.telleria.circlehome.Constants;
import com.telleria.circlehome.logic.ComponentHost;
import com.telleria.circlehome.logic.SyncResult;

import app.support.CrashReporter;
import app.support.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * One asynchronous HTTP(S) request: GET of host:port + url, or POST of the post string. The
 * handler gets the body on a 2xx answer and an exception otherwise, on the executor's thread.
 */
public class HttpCommand {
    private static final String TAG = HttpCommand.class.getName();

    /** Unbounded, so commands still run while other pool tasks block waiting for them. */
    public static final Executor THREAD_POOL_EXECUTOR = Executors.newCachedThreadPool(daemonThreads("http"));
    /**
     * A single thread, so icon downloads given to it run one at a time in the order they were
     * submitted.
     */
    private static final ExecutorService iconExecutor = Executors.newSingleThreadExecutor(daemonThreads("icon"));

    /**
     * The address setting: "host" or "host:port" -> "127.0.0.1:port" (prefix "http://" to drop
     * TLS). Filled by tests, or from the system property circlehome.hosts ("k=v,k=v"). Empty:
     * every address is used as written.
     */
    public static final Map<String, String> ADDRESS_MAP = new ConcurrentHashMap<String, String>();

    /**
     * Required: runRequest fails with "no host address" when this is null or blank.
     */
    private String hostAddr = null;
    /**
     * Zero, a negative value or the default -1 makes buildUrl use Constants.serverPort.
     */
    private int port = -1;
    private boolean ssl = false;
    /**
     * A path without a leading slash gets one in buildUrl, and null becomes "/".
     */
    private String url = "/";
    /**
     * When non-null, the request is a POST with this string as the form body; when null, it is a
     * GET.
     */
    private String postStr = null;
    /**
     * Both timeouts are in milliseconds and go straight to HttpURLConnection: 5 s to connect and
     * 15 s between reads by default.
     */
    private int connectTimeout = 5000;
    private int readTimeout = 15000;
    private ComponentHost circuitBreaker = null;
    /**
     * execute remembers the handler and executor so that executeAgain can repeat the request.
     */
    private ResponseHandler lastHandler = null;
    private Executor lastExecutor = THREAD_POOL_EXECUTOR;
    /**
     * cancel writes this on any thread and the pool thread reads it; volatile makes the change
     * visible there.
     */
    private volatile boolean canceled = false;
    /**
     * Holds a connection only while a request is open, so cancel can disconnect it mid-transfer;
     * runRequest resets it to null in its finally block.
     */
    private volatile HttpURLConnection connection = null;

    public static Executor getExecutor() {
        return THREAD_POOL_EXECUTOR;
    }

    public static Executor getIconDownloadExecutor() {
        return iconExecutor;
    }

    public void setHostAddr(String hostAddr) {
        this.hostAddr = hostAddr;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public void enableSSL(boolean ssl) {
        this.ssl = ssl;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setPostStr(String postStr) {
        this.postStr = postStr;
    }

    public void setConnectTimeout(int ms) {
        this.connectTimeout = ms;
    }

    public void setReadTimeout(int ms) {
        this.readTimeout = ms;
    }

    public void setCircuitBreaker(ComponentHost circuitBreaker) {
        this.circuitBreaker = circuitBreaker;
    }

    public void execute(ResponseHandler handler) {
        execute(handler, THREAD_POOL_EXECUTOR);
    }

    public void execute(final ResponseHandler handler, Executor executor) {
        // Stored before queueing so executeAgain can replay this call; canceled is cleared so a
        // command canceled earlier can run again.
        lastHandler = handler;
        lastExecutor = executor != null ? executor : THREAD_POOL_EXECUTOR;
        canceled = false;
        lastExecutor.execute(new Runnable() {
            @Override
            public void run() {
                runRequest(handler);
            }
        });
    }

    /** Runs again with the last handler and executor (host may have been changed since). */
    public void executeAgain() {
        if (lastHandler == null) {
            Logger.logWarn(TAG, "executeAgain never executed " + hashCode());
            return;
        }
        // The setters' current values are read when the task runs, so a host set after the first
        // call is used.
        execute(lastHandler, lastExecutor);
    }

    /** The handler then gets an exception whose message contains "HttpCommand canceled". */
    public void cancel() {
        canceled = true;
        // Copied to a local because runRequest may set the field to null at the same moment.
        HttpURLConnection c = connection;
        if (c != null) {
            // Disconnecting makes the blocked read or write on the pool thread throw, and the
            // catch block turns that into a canceled exception.
            c.disconnect();
        }
    }

    private String buildUrl() {
        int p = port > 0 ? port : Constants.serverPort;
        String path = url == null ? "/" : (url.startsWith("/") ? url : "/" + url);
        return mapUrl((ssl ? "https" : "http") + "://" + hostAddr + ":" + p + path);
    }

    private void runRequest(ResponseHandler handler) {
        byte[] body = null;
        Exception error = null;
        String target = null;
        try {
            // Checked before connecting, so a cancel issued while the task waited in the queue
            // skips the network.
            if (canceled) {
                throw new IOException("HttpCommand canceled");
            }
            if (hostAddr == null || hostAddr.trim().isEmpty()) {
                throw new IOException("HttpCommand no host address");
            }
            target = buildUrl();
            // Only the part before '?' is logged, so the query string, with its token, stays out
            // of the log.
            Logger.logDebug(TAG, "execute " + hashCode() + " " + (postStr != null ? "POST " : "GET ")
                    + target.split("\\?")[0]);
            HttpURLConnection conn = (HttpURLConnection) new URL(target).openConnection();
            connection = conn;
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            conn.setUseCaches(false);
            if (postStr != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                byte[] out = postStr.getBytes("UTF-8");
                // Sends a declared length, so the connection neither buffers the whole body nor
                // uses chunked transfer.
                conn.setFixedLengthStreamingMode(out.length);
                OutputStream os = conn.getOutputStream();
                os.write(out);
                os.close();
            }
            int code = conn.getResponseCode();
            // For 4xx and 5xx the body comes from the error stream, which may be null; readAll
            // then returns an empty array.
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            body = readAll(in);
            conn.disconnect();
            // Any code outside 200..299, including 1xx and 3xx, becomes an IOException that
            // carries the status and the body text.
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + ": " + new String(body, "UTF-8"));
            }
            // A cancel that lands after the body was read still reports canceled rather than
            // success.
            if (canceled) {
                throw new IOException("HttpCommand canceled");
            }
        } catch (Exception e) {
            error = e;
            // After a cancel, any failure, such as the socket error from disconnect, is wrapped so
            // the message contains "HttpCommand canceled"; a failure on an interrupted pool thread
            // is wrapped the same way.
            if (canceled) {
                error = new IOException("HttpCommand canceled", e);
            } else if (Thread.currentThread().isInterrupted()) {
                error = new IOException("HttpCommand interrupted", e);
            }
        } finally {
            connection = null;
        }
        // The breaker hears the result before the handler runs, so it sees the outcome even if the
        // handler throws.
        notifyCircuitBreaker(target, error);
        try {
            if (error != null) {
                Logger.logDebug(TAG, "execute " + hashCode() + " failed: " + error.getMessage());
                handler.handleException(error);
            } else {
                handler.handleResponse(body);
            }
        } catch (RuntimeException e) {
            Logger.logWarnThrowable(TAG, "response handler threw", e);
        }
    }

    private void notifyCircuitBreaker(String target, Exception error) {
        if (circuitBreaker == null) {
            return;
        }
        SyncResult result = new SyncResult();
        if (error != null) {
            result.addException(error);
        } else {
            // On success the breaker gets the path and the full mapped URL.
            result.addResult(url, target);
        }
        circuitBreaker.notifyResult(result);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        if (in == null) {
            return new byte[0];
        }
        try {
            return CrashReporter.readBytes(in);
        } finally {
            in.close();
        }
    }

    private static ThreadFactory daemonThreads(final String name) {
        final AtomicInteger count = new AtomicInteger();
        return new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                // Threads get names such as "http-1" and "http-2"; as daemon threads they do not
                // keep the JVM from exiting.
                Thread t = new Thread(r, name + "-" + count.incrementAndGet());
                t.setDaemon(true);
                return t;
            }
        };
    }

    /**
     * The address setting for a URL: scheme://host[:port]/rest with host[:port] replaced by its
     * stand-in. Unset: the URL unchanged. Set: a non-loopback host that is not in the map goes to
     * 127.0.0.1:9, where nothing listens, so nothing leaves the loopback.
     */
    public static String mapUrl(String url) {
        // The system property is read only while the map is empty; once the map has entries, later
        // changes to the property are ignored.
        if (ADDRESS_MAP.isEmpty()) {
            String prop = System.getProperty("circlehome.hosts");
            if (prop == null || prop.trim().isEmpty()) {
                return url;
            }
            for (String entry : prop.split(",")) {
                String[] kv = entry.split("=", 2);
                if (kv.length == 2) {
                    // Keys and values are trimmed, and an entry without '=' is skipped.
                    ADDRESS_MAP.put(kv[0].trim(), kv[1].trim());
                }
            }
        }
        // A string with no scheme separator is returned unchanged.
        int s = url.indexOf("://");
        if (s < 0) {
            return url;
        }
        String scheme = url.substring(0, s);
        int e = url.indexOf('/', s + 3);
        int q = url.indexOf('?', s + 3);
        // The authority ends at the first '/'; if a '?' comes earlier, or there is no '/', it ends
        // at the '?' or at the end of the string.
        if (e < 0 || (q >= 0 && q < e)) {
            e = q >= 0 ? q : url.length();
        }
        String authority = url.substring(s + 3, e);
        String host = authority;
        // The default port follows the scheme; any other scheme, such as "udp", gets -1 when no
        // port is written.
        int port = "https".equals(scheme) ? 443 : ("http".equals(scheme) ? 80 : -1);
        int c = authority.lastIndexOf(':');
        // The ']' test stops the colons inside an IPv6 literal from being read as the port
        // separator. "[::1]" keeps its whole text as the host (']' at 4 is after ':' at 3), while
        // "[::1]:8080" splits into "[::1]" and 8080.
        if (c > 0 && authority.indexOf(']') < c) {
            host = authority.substring(0, c);
            port = Integer.parseInt(authority.substring(c + 1));
        }
        String to = ADDRESS_MAP.get(host + ":" + port);
        if (to == null) {
            to = ADDRESS_MAP.get(host);
        }
        if (to == null) {
            boolean loopback = host.startsWith("127.") || "localhost".equals(host) || "[::1]".equals(host);
            // A loopback host keeps its authority exactly as written.
            to = loopback ? authority : "127.0.0.1:9";
        }
        int ts = to.indexOf("://");
        if (ts >= 0) {
            scheme = to.substring(0, ts);
            to = to.substring(ts + 3);
        }
        // Everything after the authority, meaning the path and the query, is carried over
        // unchanged.
        return scheme + "://" + to + url.substring(e);
    }

    /** The address setting for a socket address (UDP discovery). */
    public static InetSocketAddress mapSocketAddress(InetAddress addr, int port) {
        // Goes through mapUrl with the scheme "udp" so the same map applies to UDP discovery
        // addresses.
        String mapped = mapUrl("udp://" + addr.getHostAddress() + ":" + port);
        // An unchanged string means no mapping applied, so the original InetAddress is reused with
        // no name lookup.
        if (mapped.equals("udp://" + addr.getHostAddress() + ":" + port)) {
            return new InetSocketAddress(addr, port);
        }
        String auth = mapped.substring(mapped.indexOf("://") + 3);
        int c = auth.lastIndexOf(':');
        // The mapped authority is split at its last ':', and the String constructor resolves the
        // host name.
        return new InetSocketAddress(auth.substring(0, c), Integer.parseInt(auth.substring(c + 1)));
    }

    /** Receives the raw body, or the exception. */
    public static abstract class ResponseHandler {
        public abstract void handleResponse(byte[] data);

        public abstract void handleException(Exception e);
    }

    /** Receives the body as a JSON object; a body that is not JSON goes to handleException. */
    public static abstract class JsonResponseHandler extends ResponseHandler {
        @Override
        public void handleResponse(byte[] data) {
            JSONObject json;
            try {
                // The body is decoded as UTF-8; a parse failure goes to handleException and never
                // reaches the JSON callback.
                json = new JSONObject(new String(data, "UTF-8"));
            } catch (Exception e) {
                handleException(e);
                return;
            }
            handleResponse(json);
        }

        public abstract void handleResponse(JSONObject json);
    }

    /** Receives the body as text. */
    public static abstract class HtmlResponseHandler extends ResponseHandler {
        @Override
        public void handleResponse(byte[] data) {
            String text;
            try {
                // Java always supports UTF-8, so this exception branch is not expected to run.
                text = new String(data, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                handleException(e);
                return;
            }
            handleResponse(text);
        }

        public abstract void handleResponse(String body);
    }

    /** Builds path + query ("/api/X?a=1&b=2"), or the path and form body of a POST. */
    public static class Builder {
        private String command = "";
        /**
         * Kept in insertion order, which is also the order of the query or form body.
         */
        private final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

        public void setCommand(String command) {
            this.command = command;
        }

        public void addParam(String name, String value) {
            addParam(name, value, false);
        }

        /** secret: see NameValuePair.encode. A null value is left out. */
        public void addParam(String name, String value, boolean secret) {
            if (value == null) {
                Logger.logDebug(TAG, "addParam skipping null " + name);
                return;
            }
            params.add(new NameValuePair(name, value, secret));
        }

        public String getCommandStr() {
            String query = getPostStr();
            // With no params, the bare command comes back with no trailing '?'. Example:
            // "/connections/query" with circleId "7" gives "/connections/query?circleId=7".
            return query.isEmpty() ? command : command + "?" + query;
        }

        public String getPostUrl() {
            return command;
        }

        public String getPostStr() {
            StringBuilder sb = new StringBuilder();
            for (NameValuePair p : params) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                // Names and values are form-encoded in UTF-8, so a space becomes '+' and '&'
                // becomes "%26".
                sb.append(urlEncode(p.name)).append('=').append(urlEncode(p.value));
            }
            return sb.toString();
        }

        @Override
        public String toString() {
            return command + params;
        }

        private static String urlEncode(String s) {
            try {
                return URLEncoder.encode(s, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                return s;
            }
        }
    }
}
