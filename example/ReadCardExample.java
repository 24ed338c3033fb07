/*
 * Example: reads a card through BtReaderClient from the reader stand-in (stubs/), under Robolectric.
 * mvn -q test -Dtest=ReadCardExample -Dmac=20:16:0B:55:12:34 -Dreader=20:16:0E:55:12:34 -Dcard="..."
 */
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.Evtator.iDRCtLib.BtReaderClient;
import com.Evtator.iDRCtLib.IClientCallBack;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cardreader.ShadowCardReader;

@RunWith(RobolectricTestRunner.class)
public class ReadCardExample {
    @Test
    public void run() {
        // With no properties set, the client dials this address, and the reader below is placed at
        // the same address.
        String mac = System.getProperty("mac", "20:16:0E:55:12:34");
        String card = System.getProperty("card", "sample card");
        // The reader sits at -Dreader, or at mac when that is unset. Version byte 0x18 is the one
        // the client accepts, and an empty -Dcard places no card, so readCert then reports
        // failure.
        ShadowCardReader.place(System.getProperty("reader", mac), new byte[] {0x18, 0x00, 0x00},
                card.isEmpty() ? null : card.getBytes(StandardCharsets.UTF_8));

        BtReaderClient client = new BtReaderClient(RuntimeEnvironment.getApplication());
        client.setCallBack(new IClientCallBack() {
            @Override
            public void onBtState(boolean isConnect) {
                System.out.println("link state: " + isConnect);
            }
        });
        System.out.println("connectBt: " + client.connectBt(mac));
        // Runs the main looper so the ACL_CONNECTED broadcast sent during connectBt reaches the
        // client, and the link state prints before the card is read.
        shadowOf(Looper.getMainLooper()).idle();
        // readCert returns a map holding resultFlag, errorMsg, mac and resultContent, printed
        // whole here.
        System.out.println("readCert: " + client.readCert());
        System.out.println("disconnectBt: " + client.disconnectBt());
    }
}
