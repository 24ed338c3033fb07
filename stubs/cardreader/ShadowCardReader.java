/*
 * Stand-in for a Bluetooth ID-card reader, a device that cannot be had here: a Robolectric shadow
 * of BluetoothDevice. A reader placed at an address serves the SPP socket that
 * createInsecureRfcommSocketToServiceRecord returns, on a daemon thread: it answers the version
 * query with its version bytes and the read-card command with the card lying on it.
 */
package cardreader;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class ShadowCardReader extends ShadowBluetoothDevice {
    private static final Map<String, byte[][]> readers = new HashMap<>();

    @RealObject private BluetoothDevice device;

    /** Places a reader at address with its three version bytes and the card on it (null: no card). */
    public static void place(String address, byte[] version, byte[] card) {
        readers.put(address, new byte[][] {version, card});
    }

    public static void clear() {
        readers.clear();
    }

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ShadowBluetoothSocket link = Shadow.extract(socket);
        byte[][] reader = readers.get(device.getAddress());
        if (reader == null) {
            // connect() throws the set exception once the socket is closed
            link.setConnectException(new IOException("no reader at " + device.getAddress()));
            socket.close();
            return socket;
        }
        Thread serving = new Thread(() -> serve(reader[0], reader[1], new DataInputStream(link.getOutputStreamSink()),
                link.getInputStreamFeeder()));
        serving.setDaemon(true);
        serving.start();
        // This is sent as soon as the socket is made, before any connect. Android broadcasts
        // ACL_CONNECTED only when a link to the device actually comes up.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        return socket;
    }

    private static void serve(byte[] version, byte[] card, DataInputStream in, OutputStream out) {
        try {
            while (true) {
                byte[] head = new byte[2];
                in.readFully(head);
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                if (head[1] == (byte) 0xAA) {
                    // 55 AA, payload led by its length, XOR, zero padding to 64 bytes
                    byte[] frame = new byte[64];
                    in.readFully(frame, 2, 62);
                    byte[] payload = {6, frame[3], frame[4], version[0], version[1], version[2]};
                    reply.write(head);
                    reply.write(payload);
                    reply.write(xor(head) ^ xor(payload));
                    reply.write(new byte[64 - reply.size()]);
                } else {
                    // eight 0x55, one byte, little-endian 16-bit length, payload, one trailing byte
                    byte[] rest = new byte[9];
                    in.readFully(rest);
                    int length = (rest[7] & 0xFF) | (rest[8] & 0xFF) << 8;
                    byte[] command = new byte[length + 1];
                    in.readFully(command);
                    ByteArrayOutputStream built = new ByteArrayOutputStream();
                    built.write(command, 0, 3);
                    built.write(card == null ? 1 : 0);
                    built.write(card == null ? new byte[0] : card);
                    built.write(new byte[] {(byte) 0x90, 0x00});
                    byte[] payload = built.toByteArray();
                    reply.write(head);
                    reply.write(rest, 0, 7);
                    reply.write(payload.length);
                    reply.write(payload.length >> 8);
                    reply.write(payload);
                    reply.write(xor(payload));
                }
                reply.writeTo(out);
                out.flush();
            }
        } catch (IOException e) {
            // the library closed the link
        }
    }

    private static int xor(byte[] bytes) {
        int x = 0;
        for (byte b : bytes) x ^= b;
        return x & 0xFF;
    }
}
