/*
 * LAN Quasavo stand-in: a plain stand-in for a Quasavo hub on the phone's Wi-Fi, the far end of
 * PairQuasavoHelper's scan and of SendLocationHelper's location datagrams. It takes UDP datagrams
 * on port 19862 of the address the hosts file gives "quasavo.lan". To "RequestUUID:<phone id>" it
 * answers as the scan expects, over TCP to the sender's port 19862: one connection carrying the
 * line {"quasavo_id":...,"quasavo_name":...}, then one carrying
 * {"command":"UpdateReadyToConnect","result":{"quasavo_id":...,"return":0}}. "UpdateLocation:[lat,lng]"
 * is kept as the phone's last location. Its id and name are the device stand-in's
 * (stubs/device/quasavo.json). Start: LanQuasavoStandIn.start() (once per process).
 */
package standin.lan;

import com.quasavo.lib.Keys;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import standin.device.QuasavoDeviceStandIn;

public final class LanQuasavoStandIn {
    public static final String HOST = "quasavo.lan";
    private static final int PORT = 19862;
    private static LanQuasavoStandIn sRunning;

    private final DatagramSocket socket;
    private final String quasavoId;
    private final String name;
    private volatile String phoneLocation;

    private LanQuasavoStandIn(JSONObject data) throws IOException, JSONException {
        quasavoId = data.getString(Keys.EventKey.KEY_QUASAVO_ID);
        name = data.getString(Keys.EventKey.KEY_QUASAVO_NAME);
        socket = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(HOST), PORT));
    }

    public static synchronized LanQuasavoStandIn start() throws IOException, JSONException {
        if (sRunning == null) {
            String text = new String(Files.readAllBytes(Paths.get(QuasavoDeviceStandIn.DEFAULT_DATA_FILE)),
                    StandardCharsets.UTF_8);
            sRunning = new LanQuasavoStandIn(new JSONObject(text));
            Thread t = new Thread(sRunning::serve, "lan-quasavo-standin");
            t.setDaemon(true);
            t.start();
        }
        return sRunning;
    }

    public InetAddress getAddress() {
        return socket.getLocalAddress();
    }

    /** The last "UpdateLocation:" payload, e.g. [37.77,-122.41]; null before any. */
    public String getPhoneLocation() {
        return phoneLocation;
    }

    private void serve() {
        byte[] buf = new byte[1500];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                return;
            }
            String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
            if (text.startsWith("RequestUUID:")) {
                answer(packet.getAddress());
            } else if (text.startsWith("UpdateLocation:")) {
                phoneLocation = text.substring("UpdateLocation:".length());
            }
        }
    }

    private void answer(InetAddress phone) {
        try {
            JSONObject found = new JSONObject().put(Keys.EventKey.KEY_QUASAVO_ID, quasavoId)
                    .put(Keys.EventKey.KEY_QUASAVO_NAME, name);
            JSONObject ready = new JSONObject().put("command", "UpdateReadyToConnect").put("result",
                    new JSONObject().put(Keys.EventKey.KEY_QUASAVO_ID, quasavoId).put("return", 0));
            for (JSONObject line : new JSONObject[]{found, ready}) {
                try (Socket s = new Socket(phone, PORT)) {
                    OutputStream out = s.getOutputStream();
                    out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (IOException | JSONException e) {
            // no phone listening: nothing to answer
        }
    }
}
