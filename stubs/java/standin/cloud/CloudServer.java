/*
 * Stand-in for the Quasavo cloud and the outside web services the code calls (not the real ones):
 * one com.sun.net.httpserver program, HTTPS on :443 and plain HTTP on :80 of the address that the
 * hosts file gives its hosts. The hosts file of stubs/ (-Djdk.net.hosts.file) points every host
 * name the code uses here, and the build's key store target/standin.jks (the trust store of the
 * tests and the start) holds the certificate this server presents. Requests are routed by their Host header:
 *   <bucket>.s3[-<region>].amazonaws.com   S3 objects (S3Store)
 *   api.home.nest.com, api.ipify.org, ip-api.com, ip.backend.example, freegeoip.net,
 *   maps.googleapis.com, weather.backend.example      WebApis
 *   anything else (api/oobe/media/gdata.backend.example)  the Quasavo cloud (CloudApi)
 * All state is in memory (CloudState), loaded from stubs/cloud.json (-Dstandin.cloud.data=FILE).
 *
 * Run on its own:  java -cp <class path> standin.cloud.CloudServer   (stops on Ctrl-C)
 * From code:       CloudServer.start(); ... CloudServer.stop();
 */
package standin.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import standin.rtsp.RtspStandIn;

public final class CloudServer {

    private static CloudServer sRunning;
    /** True once a server of another process was found on the ports and is used instead. */
    private static boolean sElsewhere;

    private final CloudState mState;
    private final CloudApi mCloud;
    private final S3Store mS3;
    private final WebApis mWeb;
    private final List<AutoCloseable> mExtras = new ArrayList<>();
    private HttpsServer mHttps;
    private HttpServer mHttp;
    private ExecutorService mExecutor;

    private CloudServer(CloudState state) {
        mState = state;
        mCloud = new CloudApi(state);
        mS3 = new S3Store(state);
        mWeb = new WebApis(state);
    }

    /** Starts the server once per JVM; a later call, or a server already on the ports, is reused. */
    public static synchronized void start() throws IOException {
        if (sRunning != null || sElsewhere) {
            return;
        }
        CloudServer server = new CloudServer(CloudState.load(System.getProperty("standin.cloud.data", "stubs/cloud.json")));
        try {
            server.listen();
        } catch (BindException e) {
            server.close();
            System.out.println("standin.cloud: ports 443/80 are taken, using the server already there");
            sElsewhere = true;
            return;
        }
        server.startExtraServices();
        sRunning = server;
    }

    public static synchronized void stop() {
        if (sRunning != null) {
            sRunning.close();
            sRunning = null;
        }
        sElsewhere = false;
    }

    public static void main(String[] args) throws Exception {
        start();
        Runtime.getRuntime().addShutdownHook(new Thread(CloudServer::stop));
        System.out.println("standin.cloud: serving https://api.backend.example:443 and http://ip-api.com:80; Ctrl-C stops");
        Thread.currentThread().join();
    }

    /**
     * The one place where the server starts the other services it hosts, with the same state;
     * each is added to mExtras, which stop() closes. The RTSP stand-in (standin.rtsp, serving the
     * stream_uri that /stream/join answers) listens on the port of settings.stream; /stream/create
     * (the Quasavo starting its live stream) makes it serve that Quasavo's path.
     */
    private void startExtraServices() throws IOException {
        RtspStandIn rtsp = new RtspStandIn();
        rtsp.start(mState.settings.getAsJsonObject("stream").get("port").getAsInt());
        mCloud.mMediaServer = rtsp;
        mExtras.add(rtsp::stop);
    }

    private void listen() throws IOException {
        // the address that the hosts file (jdk.net.hosts.file) gives the hosts it serves
        InetAddress loopback = InetAddress.getByName("api.backend.example");
        mExecutor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "standin-cloud");
            t.setDaemon(true);
            return t;
        });
        mHttps = HttpsServer.create(new InetSocketAddress(loopback, 443), 50);
        mHttps.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        mHttp = HttpServer.create(new InetSocketAddress(loopback, 80), 50);
        for (HttpServer s : new HttpServer[] {mHttps, mHttp}) {
            s.createContext("/", this::handle);
            s.setExecutor(mExecutor);
            s.start();
        }
    }

    private void close() {
        for (AutoCloseable c : mExtras) {
            try {
                c.close();
            } catch (Exception ignored) {
            }
        }
        if (mHttps != null) mHttps.stop(0);
        if (mHttp != null) mHttp.stop(0);
        if (mExecutor != null) mExecutor.shutdownNow();
    }

    /** The build's key store (the tests' trust store) serves as this server's key store. */
    private static SSLContext sslContext() throws IOException {
        String path = System.getProperty("standin.keystore", System.getProperty("javax.net.ssl.trustStore", "target/standin.jks"));
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "standin").toCharArray();
        try (InputStream in = new FileInputStream(path)) {
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            ks.load(in, password);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, password);
            // The first TLS provider. Inside Robolectric, once a test has begun, that is Conscrypt;
            // the JDK's TLS set up later would take Conscrypt's EC parameters and fail, so the
            // engine made here sets it up now, while its own ones come first.
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            ctx.createSSLEngine();
            return ctx;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("key store " + path + ": " + e, e);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Req req = new Req(ex);
        try {
            if (S3Store.HOST.matcher(req.host).matches()) {
                mS3.handle(req);
            } else if (!mWeb.handle(req)) {
                mCloud.handle(req);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            req.json(500, CloudApi.error(100, "server error: " + e));
        } finally {
            ex.close();
        }
    }

    /** One request: its parts read once, and the ways to answer it. */
    static final class Req {
        final HttpExchange ex;
        final String method;
        final String host;
        final String path;
        final Map<String, String> query = new HashMap<>();
        final byte[] body;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod();
            String h = ex.getRequestHeaders().getFirst("Host");
            host = h == null ? "" : h.replaceFirst(":\\d+$", "").toLowerCase();
            path = ex.getRequestURI().getPath();
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    String k = eq < 0 ? pair : pair.substring(0, eq);
                    String v = eq < 0 ? "" : pair.substring(eq + 1);
                    query.put(decode(k), decode(v));
                }
            }
            try (InputStream in = ex.getRequestBody()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                body = out.toByteArray();
            }
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        String remoteIp() {
            return ex.getRemoteAddress().getAddress().getHostAddress();
        }

        void json(int status, Object json) throws IOException {
            send(status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        void send(int status, String contentType, byte[] data) throws IOException {
            if (contentType != null) {
                ex.getResponseHeaders().set("Content-Type", contentType);
            }
            boolean noBody = data == null || "HEAD".equals(method) || status == 204;
            ex.sendResponseHeaders(status, noBody ? -1 : (data.length == 0 ? -1 : data.length));
            if (!noBody && data.length > 0) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(data);
                }
            }
        }

        static String decode(String s) {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        }
    }
}
