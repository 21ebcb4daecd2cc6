/*
 * Stand-in for the vendor P2P SDK class com.p2p.pppp_api.PPCS_APIs (not served), with only the
 * members the project calls. Sessions run over loopback TCP instead of the vendor's P2P network:
 * a listener binds a loopback port and records "port initString" in a registry file named by its
 * DID under java.io.tmpdir/ppcs-standin, so a peer in this or another process can connect by DID.
 * Each session carries framed writes on channels 0-7 ([channel][4-byte length][bytes]) plus a
 * keep-alive every second; a session that hears nothing for SESSION_TIMEOUT_MS times out.
 * There is no vendor licence service here: PPCS_Listen does not evaluate its licence argument
 * (the library's ListenThread refuses an empty one before it calls).
 */
package com.p2p.pppp_api;

import com.quasavo.lib.signaling.ppcs.content.PpcsSessionInfo;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PPCS_APIs {
    private static final int ERROR_PPCS_SUCCESSFUL = 0;
    private static final int ERROR_PPCS_NOT_INITIALIZED = -1;
    private static final int ERROR_PPCS_ALREADY_INITIALIZED = -2;
    public static final int ERROR_PPCS_TIME_OUT = -3;
    private static final int ERROR_PPCS_INVALID_ID = -4;
    private static final int ERROR_PPCS_INVALID_PARAMETER = -5;
    private static final int ERROR_PPCS_DEVICE_NOT_ONLINE = -6;
    private static final int ERROR_PPCS_INVALID_SESSION_HANDLE = -11;
    private static final int ERROR_PPCS_SESSION_CLOSED_REMOTE = -12;
    private static final int ERROR_PPCS_SESSION_CLOSED_TIMEOUT = -13;
    private static final int ERROR_PPCS_SESSION_CLOSED_CALLED = -14;
    private static final int ERROR_PPCS_USER_LISTEN_BREAK = -19;

    private static final int SESSION_TIMEOUT_MS = 6000;
    private static final int KEEP_ALIVE_MS = 1000;
    private static final int CONNECT_TIMEOUT_MS = 3000;
    private static final int KEEP_ALIVE = 0xff;
    private static final int CHANNELS = 8;

    private static final Object sLock = new Object();
    private static String sInitString = null;
    private static int sInitCount = 0;
    private static int sNextHandle = 1;
    private static final Map<Integer, Session> sSessions = new HashMap<>();
    private static final Map<String, ServerSocket> sListeners = new HashMap<>();
    private static Thread sKeepAlive = null;

    /**
     * Counts nested initializations in this process; they must all use the same init string.
     */
    public static int PPCS_Initialize(byte[] initString) {
        if (initString == null || initString.length == 0) {
            return ERROR_PPCS_INVALID_PARAMETER;
        }
        String init = new String(initString, StandardCharsets.UTF_8);
        synchronized (sLock) {
            if (sInitCount > 0 && !init.equals(sInitString)) {
                return ERROR_PPCS_ALREADY_INITIALIZED;
            }
            sInitString = init;
            sInitCount++;
            return ERROR_PPCS_SUCCESSFUL;
        }
    }

    /**
     * The last one closes every session and listener of this process.
     */
    public static int PPCS_DeInitialize() {
        List<Session> open;
        synchronized (sLock) {
            if (sInitCount == 0) {
                return ERROR_PPCS_NOT_INITIALIZED;
            }
            if (--sInitCount > 0) {
                return ERROR_PPCS_SUCCESSFUL;
            }
            sInitString = null;
            open = new ArrayList<>(sSessions.values());
        }
        for (Session s : open) {
            s.close(ERROR_PPCS_SESSION_CLOSED_CALLED);
        }
        PPCS_Listen_Break();
        return ERROR_PPCS_SUCCESSFUL;
    }

    /**
     * Waits up to timeoutSec for one peer to connect to did and returns its session handle. The
     * listening socket stays open between calls until PPCS_Listen_Break.
     */
    public static int PPCS_Listen(String did, int timeoutSec, int udpPort, byte enableInternet,
                                  String apiLicense) {
        // The udpPort and enableInternet arguments are ignored here, and this stub always listens
        // on a free loopback TCP port. The vendor library instead binds the given local UDP port,
        // where 0 lets it pick one, and uses enableInternet to decide whether peers from outside
        // the local network may reach the device.
        if (did == null || did.isEmpty()) {
            return ERROR_PPCS_INVALID_ID;
        }
        ServerSocket server;
        synchronized (sLock) {
            if (sInitCount == 0) {
                return ERROR_PPCS_NOT_INITIALIZED;
            }
            server = sListeners.get(did);
            if (server == null) {
                try {
                    server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
                    writeRegistry(did, server.getLocalPort() + " " + sInitString);
                } catch (IOException e) {
                    return ERROR_PPCS_INVALID_PARAMETER;
                }
                sListeners.put(did, server);
            }
        }
        long end = System.currentTimeMillis() + Math.max(timeoutSec, 1) * 1000L;
        while (true) {
            int left = (int) (end - System.currentTimeMillis());
            if (left <= 0) {
                return ERROR_PPCS_TIME_OUT;
            }
            Socket socket;
            try {
                server.setSoTimeout(left);
                socket = server.accept();
            } catch (SocketTimeoutException e) {
                return ERROR_PPCS_TIME_OUT;
            } catch (IOException e) {
                return ERROR_PPCS_USER_LISTEN_BREAK;
            }
            try {
                socket.setSoTimeout(CONNECT_TIMEOUT_MS);
                DataInputStream in = new DataInputStream(socket.getInputStream());
                if (!did.equals(in.readUTF())) {
                    socket.close();
                    continue;
                }
                socket.getOutputStream().write(1);
                socket.setSoTimeout(0);
                return addSession(socket, did, 1);
            } catch (IOException e) {
                closeQuietly(socket);
            }
        }
    }

    /**
     * Ends every pending and future listen of this process until PPCS_Listen is called again.
     */
    public static int PPCS_Listen_Break() {
        List<Map.Entry<String, ServerSocket>> listeners;
        synchronized (sLock) {
            listeners = new ArrayList<>(sListeners.entrySet());
            sListeners.clear();
        }
        for (Map.Entry<String, ServerSocket> e : listeners) {
            String mine = String.valueOf(e.getValue().getLocalPort());
            String entry = readRegistry(e.getKey());
            if (entry != null && entry.startsWith(mine + " ")) {
                registryFile(e.getKey()).delete();
            }
            try {
                e.getValue().close();
            } catch (IOException ignored) {
            }
        }
        return ERROR_PPCS_SUCCESSFUL;
    }

    /**
     * Connects to the listener of did, which must be initialized with the same init string. A
     * listener in this process comes before the registry, which another process may have taken.
     */
    public static int PPCS_Connect(String did, byte enableLan, int udpPort) {
        // Neither enableLan nor udpPort changes anything here: the connection is always a loopback
        // TCP socket. The vendor library uses udpPort as the local UDP port of the session and the
        // flag to decide how it looks for the device.
        if (did == null || did.isEmpty()) {
            return ERROR_PPCS_INVALID_ID;
        }
        String init;
        String entry = null;
        synchronized (sLock) {
            if (sInitCount == 0) {
                return ERROR_PPCS_NOT_INITIALIZED;
            }
            init = sInitString;
            ServerSocket local = sListeners.get(did);
            if (local != null) {
                entry = local.getLocalPort() + " " + init;
            }
        }
        if (entry == null) {
            entry = readRegistry(did);
        }
        if (entry == null || !entry.substring(entry.indexOf(' ') + 1).equals(init)) {
            return ERROR_PPCS_DEVICE_NOT_ONLINE;
        }
        Socket socket = new Socket();
        try {
            int port = Integer.parseInt(entry.substring(0, entry.indexOf(' ')));
            socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port),
                    CONNECT_TIMEOUT_MS);
            socket.setSoTimeout(CONNECT_TIMEOUT_MS);
            new DataOutputStream(socket.getOutputStream()).writeUTF(did);
            if (socket.getInputStream().read() != 1) {
                socket.close();
                return ERROR_PPCS_DEVICE_NOT_ONLINE;
            }
            socket.setSoTimeout(0);
            return addSession(socket, did, 0);
        } catch (IOException | NumberFormatException e) {
            closeQuietly(socket);
            return ERROR_PPCS_DEVICE_NOT_ONLINE;
        }
    }

    /**
     * Reads exactly size[0] bytes of the channel into buf. timeoutMs below 0 waits without end;
     * on a time-out size[0] holds what was read. Bytes that arrived before the session ended are
     * still delivered.
     */
    public static int PPCS_Read(int session, byte channel, byte[] buf, int[] size, int timeoutMs) {
        Session s = session(session);
        if (s == null) {
            return ERROR_PPCS_INVALID_SESSION_HANDLE;
        }
        if (channel < 0 || channel >= CHANNELS || size[0] < 0 || size[0] > buf.length) {
            return ERROR_PPCS_INVALID_PARAMETER;
        }
        return s.read(channel, buf, size, timeoutMs);
    }

    public static int PPCS_Write(int session, byte channel, byte[] data, int size) {
        Session s = session(session);
        if (s == null) {
            return ERROR_PPCS_INVALID_SESSION_HANDLE;
        }
        if (channel < 0 || channel >= CHANNELS || size < 0 || size > data.length) {
            return ERROR_PPCS_INVALID_PARAMETER;
        }
        return s.write(channel, data, size);
    }

    /**
     * Writes leave at once, so the write buffer is always empty; the read size is what waits in
     * the channel.
     */
    public static int PPCS_Check_Buffer(int session, byte channel, int[] writeSize, int[] readSize) {
        Session s = session(session);
        if (s == null) {
            return ERROR_PPCS_INVALID_SESSION_HANDLE;
        }
        synchronized (s) {
            if (s.state != 0) {
                return s.state;
            }
            writeSize[0] = 0;
            readSize[0] = s.buffers[channel].size();
        }
        return ERROR_PPCS_SUCCESSFUL;
    }

    public static int PPCS_Check(int session, PpcsSessionInfo info) {
        Session s = session(session);
        if (s == null) {
            return ERROR_PPCS_INVALID_SESSION_HANDLE;
        }
        synchronized (s) {
            if (s.state != 0) {
                return s.state;
            }
        }
        // Every field comes from the loopback TCP socket. The mode is fixed at 0, and the WAN
        // address and port repeat the local ones, whereas the vendor library reports how the
        // session was actually made and the public address its servers saw.
        info.setMode(0);
        info.setSkt(s.socket.getLocalPort());
        info.setRemoteIP(s.socket.getInetAddress().getHostAddress());
        info.setRemotePort(s.socket.getPort());
        info.setMyLocalIP(s.socket.getLocalAddress().getHostAddress());
        info.setMyLocalPort(s.socket.getLocalPort());
        info.setMyWanIP(s.socket.getLocalAddress().getHostAddress());
        info.setMyWanPort(s.socket.getLocalPort());
        info.setConnectTime((int) ((System.currentTimeMillis() - s.since) / 1000));
        info.setDID(s.did);
        info.setCorD(s.corD);
        return ERROR_PPCS_SUCCESSFUL;
    }

    /**
     * The handle stays known after closing, so later calls on it report the closed session.
     */
    public static int PPCS_Close(int session) {
        Session s = session(session);
        if (s == null) {
            return ERROR_PPCS_INVALID_SESSION_HANDLE;
        }
        s.close(ERROR_PPCS_SESSION_CLOSED_CALLED);
        return ERROR_PPCS_SUCCESSFUL;
    }

    private static Session session(int handle) {
        synchronized (sLock) {
            return sSessions.get(handle);
        }
    }

    private static int addSession(Socket socket, String did, int corD) throws IOException {
        socket.setTcpNoDelay(true);
        Session s = new Session(socket, did, corD);
        synchronized (sLock) {
            sSessions.put(s.handle = sNextHandle++, s);
            if (sKeepAlive == null) {
                sKeepAlive = new Thread(PPCS_APIs::keepAlive, "ppcs-keepalive");
                sKeepAlive.setDaemon(true);
                sKeepAlive.start();
            }
        }
        Thread reader = new Thread(s::receive, "ppcs-session-" + s.handle);
        reader.setDaemon(true);
        reader.start();
        return s.handle;
    }

    private static void keepAlive() {
        while (true) {
            try {
                Thread.sleep(KEEP_ALIVE_MS);
            } catch (InterruptedException e) {
                return;
            }
            List<Session> all;
            synchronized (sLock) {
                all = new ArrayList<>(sSessions.values());
            }
            long now = System.currentTimeMillis();
            for (Session s : all) {
                if (s.state != 0) {
                    continue;
                }
                if (now - s.lastHeard > SESSION_TIMEOUT_MS) {
                    s.close(ERROR_PPCS_SESSION_CLOSED_TIMEOUT);
                } else {
                    s.send(KEEP_ALIVE, new byte[0], 0);
                }
            }
        }
    }

    private static File registryFile(String did) {
        File dir = new File(System.getProperty("java.io.tmpdir"), "ppcs-standin");
        dir.mkdirs();
        return new File(dir, did.replaceAll("[^A-Za-z0-9_.-]", "_"));
    }

    private static void writeRegistry(String did, String entry) throws IOException {
        File file = registryFile(did);
        File tmp = new File(file.getPath() + ".tmp" + ProcessHandle.current().pid());
        Files.write(tmp.toPath(), entry.getBytes(StandardCharsets.UTF_8));
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
    }

    private static String readRegistry(String did) {
        try {
            String entry = new String(Files.readAllBytes(registryFile(did).toPath()),
                    StandardCharsets.UTF_8).trim();
            return entry.indexOf(' ') > 0 ? entry : null;
        } catch (IOException e) {
            return null;
        }
    }

    private static void closeQuietly(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * One session: its socket, the bytes received per channel, and its state (0 while open,
     * otherwise the error code that ended it).
     */
    private static final class Session {
        final Socket socket;
        final String did;
        final int corD;
        final long since = System.currentTimeMillis();
        final ByteArrayOutputStream[] buffers = new ByteArrayOutputStream[CHANNELS];
        final DataOutputStream out;
        int handle;
        volatile int state = 0;
        volatile long lastHeard = System.currentTimeMillis();

        Session(Socket socket, String did, int corD) throws IOException {
            this.socket = socket;
            this.did = did;
            this.corD = corD;
            this.out = new DataOutputStream(socket.getOutputStream());
            for (int i = 0; i < CHANNELS; i++) {
                buffers[i] = new ByteArrayOutputStream();
            }
        }

        void receive() {
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                while (true) {
                    int channel = in.readUnsignedByte();
                    byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    lastHeard = System.currentTimeMillis();
                    if (channel < CHANNELS) {
                        synchronized (this) {
                            buffers[channel].write(data, 0, data.length);
                            notifyAll();
                        }
                    }
                }
            } catch (IOException e) {
                close(ERROR_PPCS_SESSION_CLOSED_REMOTE);
            }
        }

        int read(int channel, byte[] buf, int[] size, int timeoutMs) {
            int want = size[0];
            long end = System.currentTimeMillis() + timeoutMs;
            synchronized (this) {
                while (buffers[channel].size() < want && state == 0) {
                    long left = end - System.currentTimeMillis();
                    if (timeoutMs >= 0 && left <= 0) {
                        break;
                    }
                    try {
                        wait(timeoutMs >= 0 ? left : 0);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
                byte[] held = buffers[channel].toByteArray();
                int got = Math.min(want, held.length);
                if (got < want && state != 0) {
                    size[0] = 0;
                    return state;
                }
                System.arraycopy(held, 0, buf, 0, got);
                buffers[channel].reset();
                buffers[channel].write(held, got, held.length - got);
                size[0] = got;
                return got < want ? ERROR_PPCS_TIME_OUT : ERROR_PPCS_SUCCESSFUL;
            }
        }

        int write(int channel, byte[] data, int size) {
            synchronized (this) {
                if (state != 0) {
                    return state;
                }
            }
            return send(channel, data, size) ? size : ERROR_PPCS_SESSION_CLOSED_REMOTE;
        }

        boolean send(int channel, byte[] data, int size) {
            try {
                synchronized (out) {
                    out.writeByte(channel);
                    out.writeInt(size);
                    out.write(data, 0, size);
                    out.flush();
                }
                return true;
            } catch (IOException e) {
                close(ERROR_PPCS_SESSION_CLOSED_REMOTE);
                return false;
            }
        }

        /**
         * The first reason sticks; waiting readers wake up and see it.
         */
        void close(int reason) {
            synchronized (this) {
                if (state == 0) {
                    state = reason;
                }
                notifyAll();
            }
            closeQuietly(socket);
        }
    }
}
