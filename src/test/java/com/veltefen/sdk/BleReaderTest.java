/*
 * Runs EidCardImplForBle end to end over a shadow Bluetooth adapter and a StandInBleReader at MAC
 * built with 87, the value the battery query returns. setUp clears the BluetoothMgr singleton and
 * the static cardReader, so each test starts disconnected with an empty device list. Tests scan,
 * connect by list index, send DcCardReader commands, and run EidCard over the connected reader;
 * connection failures must throw EidCardException with codes 600 and 601.
 */
package com.veltefen.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;
import android.util.Base64;

import cn.telvotec.tools.bluetooth.BluetoothMgr;
import cn.telvotec.tools.bluetooth.ble.BleResult;
import cn.telvotec.tools.bluetooth.ble.IScanListener;

import com.alrilor.ble.cardreader.DcCardReader;
import com.veltefen.sdk.impl.EidCardImplForBle;

import java.security.Signature;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInBleReader;

@RunWith(RobolectricTestRunner.class)
public class BleReaderTest {
    private static final String MAC = "C0:FF:EE:00:00:01";
    private EidCardBlueTooth ble;
    private StandInBleReader reader;
    private int finished;

    @Before
    public void setUp() throws Exception {
        ReflectionHelpers.setStaticField(BluetoothMgr.class, "instance", null);
        ReflectionHelpers.setStaticField(EidCardImplForBle.class, "cardReader", null);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        reader = new StandInBleReader(MAC, 87);
        ble = EidCardImplForBle.newInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * Scans with a 10000 ms period, adding each found result to the device list; idle runs only
     * tasks due now, so the end-of-scan timer has not fired yet.
     */
    private void scan() {
        ble.scanBleReader(10000, new IScanListener() {
            public void onScanFound(BleResult result) { ble.addOne(result); }
            public void onScanFailed(int errorCode) { }
            public void onScanFinished() { finished++; }
        });
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scanConnectBatteryDisconnect() throws Exception {
        assertTrue(ble.isEnabled());
        scan();
        assertFalse(ble.isDevListEmpty());
        assertEquals(MAC, ble.getBleList().get(0).device.getAddress());
        // Index 0 is the first device added by the scan.
        ble.connectBleDevice(0);
        assertTrue(ble.isConnected());
        // The battery query with a 1000 timeout returns the 87 given to the reader, as a string.
        assertEquals("87", ble.getDcCardReader().getBattetyLevel(1000));
        ble.doBleDisconnect();
        assertFalse(ble.isConnected());
        // CloseDevice after disconnecting returns -2.
        assertEquals(-2, ble.getDcCardReader().CloseDevice());
        ble.clearAllDevices();
        assertTrue(ble.isDevListEmpty());
    }

    @Test
    public void stopScanDropsTheFinishEvent() {
        scan();
        ble.stopScan();
        // Advancing 10 s, past the scan period, shows stopScan also dropped the pending finish
        // callback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(0, finished);
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void connectFailures() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The device at address 02 has no reader behind it, so connecting fails with 601; with the
        // adapter off the code is 600.
        ble.addOne(new BleResult(adapter.getRemoteDevice("C0:FF:EE:00:00:02"), -70, null));
        assertConnectError(601);
        assertFalse(ble.isConnected());
        shadowOf(adapter).setEnabled(false);
        assertConnectError(600);
    }

    private void assertConnectError(int code) {
        try {
            ble.connectBleDevice(0);
            fail();
        } catch (EidCardException e) {
            assertEquals(code, e.getErrorCode());
        }
    }

    @Test
    public void cardReaderCommands() throws Exception {
        scan();
        ble.connectBleDevice(0);
        DcCardReader dc = ble.getDcCardReader();
        // With no card inserted the state is card-not-found and OpenDevice fails.
        assertEquals(DcCardReader.ERR_CODE_CARD_NOTFOUND, dc.GetDeviceState());
        assertEquals(DcCardReader.CODE_FAILED, dc.OpenDevice());
        standin.StandInCard card = new standin.StandInCard(false, "123456", 6, null, true, new byte[8], new byte[2]);
        reader.insert(card);
        // An inserted card stays unpowered until OpenDevice, and CloseDevice powers it down again.
        assertEquals(DcCardReader.ERR_CODE_CARD_WITHOUTPOWER, dc.GetDeviceState());
        assertEquals(0, dc.OpenDevice());
        assertEquals(DcCardReader.ERR_CODE_CARD_WITHPOWER, dc.GetDeviceState());
        // GetCardATS returns the card's own ATS bytes.
        assertArrayEquals(card.ats(), dc.GetCardATS());
        assertEquals(0, dc.CloseDevice());
        assertEquals(DcCardReader.ERR_CODE_CARD_WITHOUTPOWER, dc.GetDeviceState());
    }

    @Test
    public void eidCardOverTheReader() throws Exception {
        byte[] carrier = {1, 2, 3, 4, 5, 6, 7, 8};
        standin.StandInCard card = new standin.StandInCard(false, "123456", 3, null, true, carrier, new byte[2]);
        reader.insert(card);
        scan();
        ble.connectBleDevice(0);
        // The factory builds an EidCard that talks through the connected DcCardReader.
        EidCard eid = EidCardFactory.getEidCardInstanceForBluetooth(ble.getDcCardReader());
        assertTrue(eid.isEidCard());
        eid.verifyPIN("123456");
        // The carrier id is the carrier bytes in Base64 with no line wrapping.
        assertEquals(Base64.encodeToString(carrier, Base64.NO_WRAP), eid.getCarrierId());
        byte[] data = "data to sign".getBytes();
        Signature verifier = Signature.getInstance("SHA1withRSA");
        verifier.initVerify(card.certificate().getPublicKey());
        verifier.update(data);
        // The returned signature must verify with the card certificate's public key as
        // SHA1withRSA.
        assertTrue(verifier.verify(eid.sign("123456", data, 20)));
    }
}
