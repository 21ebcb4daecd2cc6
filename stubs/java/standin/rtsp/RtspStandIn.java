/*
 * Stand-in for the RTSP media server whose address /stream/join hands out (the real one is a
 * hosted service). It serves registered stream paths live: DESCRIBE gives an SDP with m=video
 * (PT 97, H.264, sprop-parameter-sets, a=framesize) and m=audio (PT 96, AAC-LC, config), PLAY
 * starts interleaved RTP over the RTSP connection, beginning with an IDR. The stream is made here
 * by code: a 320x240 H.264 SPS/PPS, one IDR slice every 15 frames and P slices between them (their
 * slice headers are real, the macroblock data is filler), 15 frames a second; and one short AAC
 * frame every 1024 samples at 48 kHz. Publishing (ANNOUNCE, SETUP, RECORD) is taken on any path,
 * with RTP interleaved or over UDP to the server ports SETUP answers; packetsReceived counts it.
 * A path registered with a user needs that user's Basic credentials. It listens on the address
 * that the hosts file (jdk.net.hosts.file) gives media.backend.example, the host of the stream
 * URIs that /stream/join hands out; the cloud stand-in starts it there on the port of its settings.
 */
package standin.rtsp;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class RtspStandIn {
    static final int WIDTH = 320, HEIGHT = 240, FPS = 15, GOP = 15;
    static final int AUDIO_RATE = 48000, AUDIO_CHANNELS = 2;
    /** AudioSpecificConfig of AAC-LC, 48 kHz, 2 channels. */
    static final String AAC_CONFIG = "1190";
    /** A short raw AAC frame shape (single channel pair element, then END). */
    static final byte[] AAC_FRAME = {0x21, 0x10, 0x04, 0x60, (byte) 0x8c, 0x1c};

    static final byte[] SPS = sps(), PPS = pps();

    private static class Stream {
        final String user, password;
        final AtomicInteger received = new AtomicInteger();
        Stream(String user, String password) {
            this.user = user;
            this.password = password;
        }
    }

    private final Map<String, Stream> streams = new ConcurrentHashMap<>();
    private final Set<Connection> connections = ConcurrentHashMap.newKeySet();
    private ServerSocket server;
    private InetAddress address;
    private volatile boolean running;

    /** Listens on media.backend.example's address; port 0 picks a free one. Returns the port. */
    public int start(int port) throws IOException {
        address = InetAddress.getByName("media.backend.example");
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(address, port));
        running = true;
        Thread accept = new Thread(() -> {
            while (running) {
                try {
                    Connection c = new Connection(server.accept());
                    connections.add(c);
                    c.start();
                } catch (IOException e) {
                    // closed by stop()
                }
            }
        }, "rtsp-standin");
        accept.setDaemon(true);
        accept.start();
        return server.getLocalPort();
    }

    public void stop() {
        running = false;
        try {
            if (server != null) server.close();
        } catch (IOException ignored) {
        }
        for (Connection c : connections) c.close();
        connections.clear();
    }

    /** Serves path (e.g. "/live/abc") as a live stream; user null leaves it open to anyone. */
    public void addStream(String path, String user, String password) {
        streams.put(path, new Stream(user, password));
    }

    /** Ends serving path to new viewers (its publisher stopped). */
    public void removeStream(String path) {
        streams.remove(path);
    }

    /** RTP packets published to path so far. */
    public int packetsReceived(String path) {
        Stream s = streams.get(path);
        return s == null ? 0 : s.received.get();
    }

    /** The SDP served for every stream. */
    static String sdp() {
        Base64.Encoder b64 = Base64.getEncoder();
        return "v=0\r\n"
                + "o=- 0 0 IN IP4 0.0.0.0\r\n"
                + "s=Quasavo live\r\n"
                + "t=0 0\r\n"
                + "a=control:*\r\n"
                + "a=range:npt=now-\r\n"
                + "m=video 0 RTP/AVP 97\r\n"
                + "a=rtpmap:97 H264/90000\r\n"
                + "a=fmtp:97 packetization-mode=1;profile-level-id=42c01e;sprop-parameter-sets="
                + b64.encodeToString(SPS) + "," + b64.encodeToString(PPS) + "\r\n"
                + "a=framesize:97 " + WIDTH + "-" + HEIGHT + "\r\n"
                + "a=control:trackID=0\r\n"
                + "m=audio 0 RTP/AVP 96\r\n"
                + "a=rtpmap:96 mpeg4-generic/" + AUDIO_RATE + "/" + AUDIO_CHANNELS + "\r\n"
                + "a=fmtp:96 streamtype=5;profile-level-id=15;mode=AAC-hbr;config=" + AAC_CONFIG
                + ";sizelength=13;indexlength=3;indexdeltalength=3\r\n"
                + "a=control:trackID=1\r\n";
    }

    // ---- one RTSP connection ----

    private class Connection extends Thread {
        final Socket socket;
        final OutputStream out;
        final String session = Long.toHexString(System.nanoTime());
        final int[] channels = {-1, -1};     // interleaved RTP channel of track 0 (video), 1 (audio)
        final List<DatagramSocket> udp = new ArrayList<>();
        Stream publishing;
        volatile Thread sender;

        Connection(Socket socket) throws IOException {
            super("rtsp-standin-connection");
            setDaemon(true);
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        void close() {
            stopSending();
            for (DatagramSocket d : udp) d.close();
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }

        @Override
        public void run() {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()))) {
                for (int b; (b = in.read()) >= 0; ) {
                    if (b == '$') {
                        in.readUnsignedByte();
                        byte[] rtp = new byte[in.readUnsignedShort()];
                        in.readFully(rtp);
                        if (publishing != null) publishing.received.incrementAndGet();
                        continue;
                    }
                    String head = (char) b + readLine(in);
                    Map<String, String> headers = new HashMap<>();
                    for (String line; !(line = readLine(in)).isEmpty(); ) {
                        int colon = line.indexOf(':');
                        if (colon > 0) headers.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
                    }
                    byte[] body = new byte[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
                    in.readFully(body);
                    String[] request = head.split(" ");
                    if (request.length < 3) break;
                    handle(request[0], request[1], headers);
                }
            } catch (IOException e) {
                // connection closed
            } finally {
                connections.remove(this);
                close();
            }
        }

        private String readLine(DataInputStream in) throws IOException {
            ByteArrayOutputStream line = new ByteArrayOutputStream();
            for (int b; (b = in.read()) != '\n'; ) {
                if (b < 0) throw new EOFException();
                if (b != '\r') line.write(b);
            }
            return line.toString("UTF-8");
        }

        private void handle(String method, String url, Map<String, String> headers) throws IOException {
            String cseq = headers.getOrDefault("cseq", "0");
            String path = url.replaceFirst("^rtsp://[^/]*", "");
            int track = -1;
            int control = path.lastIndexOf("/trackID=");
            if (control >= 0) {
                track = Integer.parseInt(path.substring(control + 9));
                path = path.substring(0, control);
            }
            if (path.length() > 1 && path.endsWith("/")) path = path.substring(0, path.length() - 1);
            Stream stream = streams.get(path);
            if (stream != null && stream.user != null && !method.equals("OPTIONS")) {
                String expected = "Basic " + Base64.getEncoder().encodeToString(
                        (stream.user + ":" + stream.password).getBytes(StandardCharsets.UTF_8));
                // The Authorization header must equal the expected string exactly. A client that
                // writes the scheme as "basic" therefore gets 401, though HTTP and RTSP treat auth
                // scheme names as case-insensitive, and Digest is never offered.
                if (!expected.equals(headers.get("authorization"))) {
                    reply(401, "Unauthorized", cseq, "WWW-Authenticate: Basic realm=\"standin\"\r\n", null);
                    return;
                }
            }
            String transport = headers.getOrDefault("transport", "");
            switch (method) {
                case "OPTIONS":
                    reply(200, "OK", cseq, "Public: OPTIONS, DESCRIBE, SETUP, PLAY, GET_PARAMETER, TEARDOWN, ANNOUNCE, RECORD\r\n", null);
                    break;
                case "DESCRIBE":
                    if (stream == null) {
                        reply(404, "Not Found", cseq, "", null);
                    } else {
                        String base = url.endsWith("/") ? url : url + "/";
                        reply(200, "OK", cseq, "Content-Base: " + base + "\r\nContent-Type: application/sdp\r\n", sdp());
                    }
                    break;
                case "ANNOUNCE":
                    if (stream == null) {
                        stream = new Stream(null, null);
                        streams.put(path, stream);
                    }
                    publishing = stream;
                    reply(200, "OK", cseq, "", null);
                    break;
                case "SETUP":
                    if (track < 0 || track > 1 || (stream == null && publishing == null)) {
                        reply(404, "Not Found", cseq, "", null);
                    } else if (transport.contains("interleaved=")) {
                        String range = transport.replaceFirst(".*interleaved=([0-9]+).*", "$1");
                        channels[track] = Integer.parseInt(range);
                        reply(200, "OK", cseq, "Transport: " + transport + "\r\n", null);
                    } else if (publishing != null && transport.contains("mode=record")) {
                        DatagramSocket d = new DatagramSocket(0, address);
                        udp.add(d);
                        receive(d, publishing);
                        int port = d.getLocalPort();
                        // Under RFC 2326 the server_port pair names the RTP port and the RTCP port
                        // (port + 1), but only the first is bound. Every datagram on it is counted
                        // without being checked as RTP, so the count is datagrams received.
                        reply(200, "OK", cseq, "Transport: RTP/AVP;unicast;mode=record;server_port=" + port + "-" + (port + 1) + "\r\n", null);
                    } else {
                        // Play over UDP (client_port without interleaved) gets 461 here, where
                        // RTSP servers commonly offer UDP delivery, so a player must request
                        // TCP-interleaved transport.
                        reply(461, "Unsupported Transport", cseq, "", null);
                    }
                    break;
                case "PLAY":
                    if (stream == null) {
                        reply(404, "Not Found", cseq, "", null);
                        break;
                    }
                    // The request's Range and Session headers are not read. A repeated PLAY while
                    // a sender runs keeps that sender, so the stream does not restart from a new
                    // IDR.
                    reply(200, "OK", cseq, "Range: npt=now-\r\n", null);
                    if (sender == null) startSending();
                    break;
                case "RECORD":
                    reply(publishing == null ? 455 : 200, publishing == null ? "Method Not Valid in This State" : "OK", cseq, "", null);
                    break;
                case "GET_PARAMETER":
                    reply(200, "OK", cseq, "", null);
                    break;
                case "TEARDOWN":
                    // TEARDOWN stops sending and publishing but keeps the connection, its session
                    // id and any UDP sockets bound. Those sockets are closed only when the
                    // connection closes, while RFC 2326 has TEARDOWN free the session's resources.
                    stopSending();
                    publishing = null;
                    reply(200, "OK", cseq, "", null);
                    break;
                default:
                    reply(501, "Not Implemented", cseq, "", null);
            }
        }

        private void reply(int code, String reason, String cseq, String extra, String body) throws IOException {
            byte[] content = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            String head = "RTSP/1.0 " + code + " " + reason + "\r\nCSeq: " + cseq + "\r\nSession: " + session + "\r\n"
                    + extra + (body == null ? "" : "Content-Length: " + content.length + "\r\n") + "\r\n";
            ByteArrayOutputStream message = new ByteArrayOutputStream();
            message.write(head.getBytes(StandardCharsets.UTF_8));
            message.write(content);
            write(message.toByteArray());
        }

        private void write(byte[] data) throws IOException {
            synchronized (out) {
                out.write(data);
                out.flush();
            }
        }

        private void receive(DatagramSocket d, Stream into) {
            Thread t = new Thread(() -> {
                byte[] buffer = new byte[65536];
                try {
                    while (true) {
                        d.receive(new DatagramPacket(buffer, buffer.length));
                        into.received.incrementAndGet();
                    }
                } catch (IOException e) {
                    // closed
                }
            }, "rtsp-standin-udp");
            t.setDaemon(true);
            t.start();
        }

        private void stopSending() {
            Thread t = sender;
            sender = null;
            if (t != null) t.interrupt();
        }

        /** Video and audio in real time, on the channels SETUP chose, until TEARDOWN or close. */
        private void startSending() {
            Thread t = new Thread(() -> {
                // Sequence numbers and timestamps start at 0 and the SSRCs are fixed, whereas RFC
                // 3550 asks for random starting values and SSRCs. Every PLAY, on any connection,
                // therefore emits identical numbering.
                int[] seq = {0, 0};
                int ssrcVideo = 0x51a5a0, ssrcAudio = 0x51a5a1;
                long start = System.nanoTime();
                int frames = 0, audioFrames = 0;
                try {
                    while (sender == Thread.currentThread()) {
                        long elapsedMs = (System.nanoTime() - start) / 1_000_000;
                        while (frames * 1000L / FPS <= elapsedMs) {
                            int ts = frames * (90000 / FPS);
                            List<byte[]> nals = new ArrayList<>();
                            if (frames % GOP == 0) {
                                nals.add(SPS);
                                nals.add(PPS);
                            }
                            nals.add(slice(frames % GOP == 0, frames % GOP));
                            for (int i = 0; i < nals.size(); i++) {
                                sendRtp(channels[0], 97, i == nals.size() - 1, seq[0]++, ts, ssrcVideo, nals.get(i));
                            }
                            frames++;
                        }
                        while (audioFrames * 1024L * 1000 / AUDIO_RATE <= elapsedMs) {
                            byte[] payload = new byte[4 + AAC_FRAME.length];
                            payload[1] = 16;    // AU-headers-length in bits
                            payload[2] = (byte) (AAC_FRAME.length >> 5);
                            payload[3] = (byte) (AAC_FRAME.length << 3);
                            System.arraycopy(AAC_FRAME, 0, payload, 4, AAC_FRAME.length);
                            sendRtp(channels[1], 96, true, seq[1]++, audioFrames * 1024, ssrcAudio, payload);
                            audioFrames++;
                        }
                        Thread.sleep(10);
                    }
                } catch (InterruptedException | IOException e) {
                    // stopped or connection gone
                }
            }, "rtsp-standin-sender");
            t.setDaemon(true);
            sender = t;
            t.start();
        }

        private void sendRtp(int channel, int pt, boolean marker, int seq, int ts, int ssrc, byte[] payload) throws IOException {
            // A track with no interleaved channel from SETUP is skipped silently. A client that
            // set up only video, for example, receives no audio and no error.
            if (channel < 0) return;
            int len = 12 + payload.length;
            byte[] frame = new byte[4 + len];
            frame[0] = '$';
            frame[1] = (byte) channel;
            frame[2] = (byte) (len >> 8);
            frame[3] = (byte) len;
            frame[4] = (byte) 0x80;
            frame[5] = (byte) ((marker ? 0x80 : 0) | pt);
            frame[6] = (byte) (seq >> 8);
            frame[7] = (byte) seq;
            for (int i = 0; i < 4; i++) {
                frame[8 + i] = (byte) (ts >> (24 - 8 * i));
                frame[12 + i] = (byte) (ssrc >> (24 - 8 * i));
            }
            System.arraycopy(payload, 0, frame, 16, payload.length);
            write(frame);
        }
    }

    // ---- H.264 made by code ----

    /** Writes an RBSP bit by bit, with Exp-Golomb codes and emulation prevention. */
    private static class Bits {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int current, count;

        Bits u(int n, int value) {
            for (int i = n - 1; i >= 0; i--) {
                current = current << 1 | ((value >> i) & 1);
                if (++count == 8) {
                    bytes.write(current);
                    current = count = 0;
                }
            }
            return this;
        }

        Bits ue(int value) {
            int bits = 32 - Integer.numberOfLeadingZeros(value + 1);
            return u(bits - 1, 0).u(bits, value + 1);
        }

        Bits se(int value) {
            return ue(value <= 0 ? -2 * value : 2 * value - 1);
        }

        /** rbsp_stop_one_bit and alignment, then the NAL header in front. */
        byte[] nal(int header) {
            u(1, 1);
            while (count != 0) u(1, 0);
            byte[] rbsp = bytes.toByteArray();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(header);
            int zeros = 0;
            for (byte b : rbsp) {
                if (zeros == 2 && (b & 0xff) <= 3) {
                    out.write(3);
                    zeros = 0;
                }
                out.write(b);
                zeros = b == 0 ? zeros + 1 : 0;
            }
            return out.toByteArray();
        }
    }

    /** Baseline profile, level 3.0, WIDTH x HEIGHT in 16x16 macroblocks, POC type 2. */
    private static byte[] sps() {
        return new Bits().u(8, 66).u(8, 0xc0).u(8, 30)
                .ue(0)                // seq_parameter_set_id
                .ue(0)                // log2_max_frame_num_minus4
                .ue(2)                // pic_order_cnt_type
                .ue(1)                // max_num_ref_frames
                .u(1, 0)              // gaps_in_frame_num_value_allowed_flag
                .ue(WIDTH / 16 - 1).ue(HEIGHT / 16 - 1)
                .u(1, 1)              // frame_mbs_only_flag
                .u(1, 1)              // direct_8x8_inference_flag
                .u(1, 0)              // frame_cropping_flag
                .u(1, 0)              // vui_parameters_present_flag
                .nal(0x67);
    }

    private static byte[] pps() {
        return new Bits().ue(0).ue(0)  // pic / seq parameter set ids
                .u(1, 0).u(1, 0)       // CAVLC, bottom_field_pic_order_in_frame_present_flag
                .ue(0)                 // num_slice_groups_minus1
                .ue(0).ue(0)           // num_ref_idx_l0/l1_default_active_minus1
                .u(1, 0).u(2, 0)       // weighted prediction off
                .se(0).se(0).se(0)     // pic_init_qp/qs, chroma_qp_index_offset
                .u(1, 1).u(1, 0).u(1, 0)
                .nal(0x68);
    }

    /** An IDR (I slice) or non-IDR (P slice) picture: a real slice header, then filler. */
    private static byte[] slice(boolean idr, int frameNum) {
        Bits b = new Bits().ue(0).ue(idr ? 7 : 5).ue(0).u(4, frameNum & 15);
        if (idr) b.ue(0);                     // idr_pic_id
        else b.u(1, 0).u(1, 0);               // num_ref_idx_active_override, ref_pic_list_modification
        if (idr) b.u(1, 0).u(1, 0);           // no_output_of_prior_pics, long_term_reference
        else b.u(1, 0);                       // adaptive_ref_pic_marking_mode_flag
        b.se(0).ue(0);                        // slice_qp_delta, disable_deblocking_filter_idc
        for (int i = 0; i < (idr ? 64 : 16); i++) b.u(8, 0x5a);
        return b.nal(idr ? 0x65 : 0x41);
    }
}
