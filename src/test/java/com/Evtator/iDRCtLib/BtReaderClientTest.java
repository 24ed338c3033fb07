package com.Evtator.iDRCtLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cardreader.ShadowCardReader;

@RunWith(RobolectricTestRunner.class)
public class BtReaderClientTest {
    private static final String READER = "20:16:0E:55:12:34";
    private static final byte[] VERSION = {0x18, 0x00, 0x00};
    /**
     * Every client from newClient in one test shares this list, so their callbacks land in one
     * ordered list.
     */
    private final List<Boolean> states = new ArrayList<>();
    private BtReaderClient client;

    @Before
    public void setUp() {
        ShadowCardReader.clear();
        client = newClient();
    }

    private BtReaderClient newClient() {
        BtReaderClient c = new BtReaderClient(RuntimeEnvironment.getApplication());
        c.setCallBack(new IClientCallBack() {
            @Override
            public void onBtState(boolean isConnect) {
                states.add(isConnect);
            }
        });
        return c;
    }

    /**
     * The broadcast waits on the main looper until idle() delivers it, so the receivers run before
     * the caller asserts.
     */
    private static void broadcast(String action) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void assertResult(Map<String, Object> info, int flag, String message) {
        assertEquals(flag, info.get("resultFlag"));
        assertEquals(message, info.get("errorMsg"));
    }

    @Test
    public void connectDialsThirdGroup0EAndNeedsVersion18() {
        ShadowCardReader.place(READER, VERSION, null);
        // This succeeds although the only reader is placed at the 0E address, which holds only if
        // the client dials the address with 0E as its third group.
        assertTrue(client.connectBt("20:16:0B:55:12:34"));
        assertFalse(newClient().connectBt("20:16:0E:55:12:35"));
        ShadowCardReader.place("20:16:0E:55:12:36", new byte[] {0x17, 0x00, 0x00}, null);
        assertFalse(newClient().connectBt("20:16:0E:55:12:36"));
    }

    @Test
    public void readCertReturnsTheCardInBase64() {
        byte[] card = new byte[300];
        for (int i = 0; i < card.length; i++) card[i] = (byte) (i * 7);
        ShadowCardReader.place(READER, VERSION, card);
        assertTrue(client.connectBt(READER));
        Map<String, Object> info = client.readCert();
        assertResult(info, 0, "读身份证成功");
        assertEquals(READER, info.get("mac"));
        assertEquals(Base64.getEncoder().encodeToString(card), info.get("resultContent"));
    }

    @Test
    public void readCertFailsWithNoCardAndWithAPayloadOver1012Bytes() {
        ShadowCardReader.place(READER, VERSION, null);
        assertTrue(client.connectBt(READER));
        assertResult(client.readCert(), -1, "读身份证失败");

        ShadowCardReader.place("20:16:0E:55:12:35", VERSION, new byte[1007]);
        BtReaderClient big = newClient();
        assertTrue(big.connectBt("20:16:0E:55:12:35"));
        Map<String, Object> info = big.readCert();
        assertResult(info, -1, "接收数据失败");
        assertEquals("", info.get("resultContent"));
    }

    @Test
    public void linkStateFollowsAclBroadcasts() {
        ShadowCardReader.place(READER, VERSION, null);
        assertTrue(client.connectBt(READER));
        // Delivers the ACL_CONNECTED broadcast that was sent while connectBt made the socket.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(true), states);
        broadcast(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        assertEquals(Arrays.asList(true, false), states);
    }

    @Test
    public void disconnectReportsFalseAndEndsTheLink() {
        ShadowCardReader.place(READER, VERSION, new byte[] {1, 2, 3});
        assertTrue(client.connectBt(READER));
        shadowOf(Looper.getMainLooper()).idle();
        // Drops the true from connecting, so only what disconnectBt reports remains.
        states.clear();
        assertTrue(client.disconnectBt());
        assertEquals(Arrays.asList(false), states);
        assertResult(client.readCert(), -1, "发送命令失败");
        // A later ACL_CONNECTED adds no callback, so after disconnectBt the client no longer
        // reacts to link broadcasts.
        broadcast(BluetoothDevice.ACTION_ACL_CONNECTED);
        assertEquals(Arrays.asList(false), states);
    }
}
