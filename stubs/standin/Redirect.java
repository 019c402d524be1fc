/*
 * Part of the stand-in for the game operator's servers, which can't be had here: a JVM-wide
 * URLStreamHandlerFactory that sends every http(s) URL the code opens, whatever its host, to the
 * local stand-in server, keeping the path and query and telling the server the original host in
 * the X-Original-Host header. Loopback URLs go out unchanged.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public final class Redirect extends URLStreamHandler {
    static final String HOST_HEADER = "X-Original-Host";
    private static final String INSTALLED = "standin.redirect";
    // Made before the factory is installed, so they keep the JDK's own handlers.
    private static URL plainHttp;

    private Redirect() {
    }

    static synchronized void install() {
        if (System.getProperty(INSTALLED) != null) {
            return;
        }
        try {
            plainHttp = new URL("http://127.0.0.1/");
            new URL("https://localhost/");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        final Redirect handler = new Redirect();
        URL.setURLStreamHandlerFactory(protocol ->
                "http".equals(protocol) || "https".equals(protocol) ? handler : null);
        System.setProperty(INSTALLED, "true");
    }

    @Override
    protected URLConnection openConnection(URL u) throws IOException {
        String host = u.getHost();
        boolean local = "127.0.0.1".equals(host) || "localhost".equals(host);
        String target = local && "http".equals(u.getProtocol())
                ? u.toString()
                : "http://127.0.0.1:" + (local ? portOf(u) : GameServer.port()) + u.getFile();
        HttpURLConnection connection = (HttpURLConnection) new URL(plainHttp, target).openConnection();
        connection.setRequestProperty(HOST_HEADER, host);
        return "https".equals(u.getProtocol()) ? new Https(u, connection) : connection;
    }

    private static int portOf(URL u) {
        return u.getPort() > 0 ? u.getPort() : GameServer.port();
    }

    @Override
    protected int getDefaultPort() {
        return 80;
    }

    /** An https connection for code that casts to HttpsURLConnection, carried over plain http. */
    private static final class Https extends HttpsURLConnection {
        private final HttpURLConnection c;

        Https(URL url, HttpURLConnection c) {
            super(url);
            this.c = c;
        }

        /**
         * Always "NONE", since no TLS handshake takes place here. The JDK's own https connection
         * gives the suite negotiated in the handshake, and throws IllegalStateException if it has
         * not connected yet.
         */
        @Override public String getCipherSuite() { return "NONE"; }
        @Override public Certificate[] getLocalCertificates() { return null; }
        /**
         * Always an empty array, even before connect() and with no server involved. The JDK's own
         * https connection throws IllegalStateException before connecting, and once connected it
         * gives the server's certificate chain.
         */
        @Override public Certificate[] getServerCertificates() { return new Certificate[0]; }
        @Override public void connect() throws IOException { c.connect(); }
        @Override public void disconnect() { c.disconnect(); }
        @Override public boolean usingProxy() { return false; }
        @Override public void setRequestMethod(String m) throws java.net.ProtocolException { c.setRequestMethod(m); }
        @Override public String getRequestMethod() { return c.getRequestMethod(); }
        @Override public void setRequestProperty(String k, String v) { c.setRequestProperty(k, v); }
        @Override public void addRequestProperty(String k, String v) { c.addRequestProperty(k, v); }
        @Override public String getRequestProperty(String k) { return c.getRequestProperty(k); }
        @Override public Map<String, List<String>> getRequestProperties() { return c.getRequestProperties(); }
        @Override public void setDoOutput(boolean b) { c.setDoOutput(b); }
        @Override public boolean getDoOutput() { return c.getDoOutput(); }
        @Override public void setDoInput(boolean b) { c.setDoInput(b); }
        @Override public void setUseCaches(boolean b) { c.setUseCaches(b); }
        @Override public void setConnectTimeout(int t) { c.setConnectTimeout(t); }
        @Override public int getConnectTimeout() { return c.getConnectTimeout(); }
        @Override public void setReadTimeout(int t) { c.setReadTimeout(t); }
        @Override public int getReadTimeout() { return c.getReadTimeout(); }
        @Override public void setInstanceFollowRedirects(boolean b) { c.setInstanceFollowRedirects(b); }
        @Override public void setChunkedStreamingMode(int n) { c.setChunkedStreamingMode(n); }
        @Override public void setFixedLengthStreamingMode(int n) { c.setFixedLengthStreamingMode(n); }
        @Override public void setFixedLengthStreamingMode(long n) { c.setFixedLengthStreamingMode(n); }
        @Override public OutputStream getOutputStream() throws IOException { return c.getOutputStream(); }
        @Override public InputStream getInputStream() throws IOException { return c.getInputStream(); }
        @Override public InputStream getErrorStream() { return c.getErrorStream(); }
        @Override public int getResponseCode() throws IOException { return c.getResponseCode(); }
        @Override public String getResponseMessage() throws IOException { return c.getResponseMessage(); }
        @Override public String getHeaderField(String k) { return c.getHeaderField(k); }
        @Override public String getHeaderField(int n) { return c.getHeaderField(n); }
        @Override public String getHeaderFieldKey(int n) { return c.getHeaderFieldKey(n); }
        @Override public Map<String, List<String>> getHeaderFields() { return c.getHeaderFields(); }
        @Override public int getContentLength() { return c.getContentLength(); }
        @Override public long getContentLengthLong() { return c.getContentLengthLong(); }
        @Override public String getContentType() { return c.getContentType(); }
        @Override public String getContentEncoding() { return c.getContentEncoding(); }
    }
}
