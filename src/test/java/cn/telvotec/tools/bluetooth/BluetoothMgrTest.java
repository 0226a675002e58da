/*
 * Exercises BluetoothMgr under Robolectric: classic discovery broadcasts routed to a
 * BluetoothConnHandler, BLE scan timing with StandInBleReader, GATT connect reuse and error
 * reporting, and the device list that keeps one entry per address. setUp clears the singleton
 * field, so each test gets a fresh manager bound to an enabled shadow adapter. Callbacks append to
 * the shared events list, and each test compares that list in the order the callbacks fired.
 * Handler and scan callbacks run on the main looper, so tests idle or advance that looper before
 * asserting.
 */
package cn.telvotec.tools.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import cn.telvotec.tools.bluetooth.ble.BleResult;
import cn.telvotec.tools.bluetooth.ble.ICommListener;
import cn.telvotec.tools.bluetooth.ble.IScanListener;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInBleReader;

@RunWith(RobolectricTestRunner.class)
public class BluetoothMgrTest {
    private static final String MAC = "C0:FF:EE:00:00:01";
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private BluetoothAdapter adapter;
    private BluetoothMgr mgr;

    @Before
    public void setUp() {
        // Clearing the static instance makes getInstance build a new manager; without it a manager
        // from an earlier test would keep its receivers, listeners and device list.
        ReflectionHelpers.setStaticField(BluetoothMgr.class, "instance", null);
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        mgr = BluetoothMgr.getInstance(context);
    }

    @Test
    public void classicDiscoveryEventsReachTheHandler() {
        // The handler is bound to the main looper, so none of its callbacks run until that looper
        // is idled below.
        mgr.regBluetoothReceiver(new BluetoothConnHandler(Looper.getMainLooper()) {
            public void onFound(BRResult r) { events.add("found " + r.device.getAddress() + " " + r.rssi); }
            public void onConnected(BRResult r) { events.add("connected " + r.device.getAddress()); }
            public void onConnectFailed(BRResult r) { events.add("failed"); }
            public void onDisconnected(BRResult r) { events.add("disconnected " + r.device.getAddress()); }
            public void onDiscoveryFinished() { events.add("finished"); }
        });
        assertTrue(mgr.startDiscovery());
        BluetoothDevice device = adapter.getRemoteDevice(MAC);
        // The RSSI extra is a short of -42, and the found event must carry it as "-42".
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device).putExtra(BluetoothDevice.EXTRA_RSSI, (short) -42));
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        context.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // Idling delivers the four broadcasts and the handler messages; the expected list shows
        // they arrive in the order they were sent.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("found " + MAC + " -42", "connected " + MAC, "disconnected " + MAC, "finished"), events);
        // Unregistering keeps the receiver from outliving the test.
        mgr.unregBluetoothReceiver();
    }

    /**
     * Shared by the scan tests: each found result adds its MAC, and failure and end of scan add
     * fixed words.
     */
    private final IScanListener listener = new IScanListener() {
        public void onScanFound(BleResult r) { events.add(r.device.getAddress()); }
        public void onScanFailed(int errorCode) { events.add("failed"); }
        public void onScanFinished() { events.add("finished"); }
    };

    @Test
    public void scanPeriodOutOfRangeFallsBackToTenSeconds() {
        // A StandInBleReader is created for MAC before scanning; the scans below report that
        // address.
        new StandInBleReader(MAC, 90);
        // A 60000 ms period is refused as a range but still returns 0; the scan then ends after
        // 10000 ms, so at 9999 ms only the found event is present and one more millisecond adds
        // "finished".
        assertEquals(0L, mgr.startScan(60000, listener));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9999));
        assertEquals(Arrays.asList(MAC), events);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(Arrays.asList(MAC, "finished"), events);
        shadowOf(adapter).setEnabled(false);
        // With the adapter off, startScan returns 3 even for a valid 10000 ms period.
        assertEquals(3L, mgr.startScan(10000, listener));
    }

    @Test
    public void scanStartsOnceBluetoothIsOnAndARestartRunsItsWholePeriod() {
        // Resetting again lets the manager be created while Bluetooth is off and BLE scanning is
        // not always available; the scan must still start once the adapter is enabled.
        ReflectionHelpers.setStaticField(BluetoothMgr.class, "instance", null);
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        shadowOf(adapter).setEnabled(false);
        mgr = BluetoothMgr.getInstance(context);
        shadowOf(adapter).setEnabled(true);
        new StandInBleReader(MAC, 90);
        assertEquals(0L, mgr.startScan(10000, listener));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000));
        // Stopping at 6000 ms leaves the first scan's 10000 ms timer pending.
        mgr.stopScan();
        assertEquals(0L, mgr.startScan(10000, listener));
        // the stopped scan's timer must not end the new scan
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(9999));
        // The clock is now at 15999 ms, past the first timer's 10000 ms mark, yet no "finished"
        // appears, and each scan has reported the reader once.
        assertEquals(Arrays.asList(MAC, MAC), events);
        // Only one scan callback remains registered, so stopScan removed the first scan's
        // callback.
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        // "finished" arrives at 16000 ms, exactly 10000 ms after the restart.
        assertEquals(Arrays.asList(MAC, MAC, "finished"), events);
    }

    @Test
    public void connectReusesTheSameDevicesGattAndClosesAnothers() {
        // Connecting twice to the same address must yield a single BluetoothGatt on that device.
        mgr.connect(MAC, null);
        mgr.connect(MAC, null);
        List<BluetoothGatt> gatts = shadowOf(adapter.getRemoteDevice(MAC)).getBluetoothGatts();
        assertEquals(1, gatts.size());
        // Connecting to a second address closes the gatt of the first device.
        mgr.connect("C0:FF:EE:00:00:02", null);
        assertTrue(shadowOf(gatts.get(0)).isClosed());
    }

    @Test
    public void connectReportsInvalidMacAndBluetoothOff() {
        ICommListener listener = new ICommListener() {
            public void onConnected(BluetoothGatt gatt) { events.add("connected"); }
            public void onDisconnected(BluetoothGatt gatt) { events.add("disconnected"); }
            public void onServicesDiscovered(BluetoothGatt gatt) { events.add("discovered"); }
            public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c) { events.add("read"); }
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) { events.add("changed"); }
            public void onError(int code, String message) { events.add("error " + code); }
        };
        // "0G" is not a hex pair, so the address is rejected with code 1; with the adapter off the
        // next call reports code 0. Both arrive, in call order, after the looper is idled.
        mgr.connect("C0:FF:EE:00:00:0G", listener);
        shadowOf(adapter).setEnabled(false);
        mgr.connect(MAC, listener);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("error 1", "error 0"), events);
    }

    @Test
    public void deviceListKeepsOneEntryPerMac() {
        BluetoothDevice a = adapter.getRemoteDevice("C0:FF:EE:00:00:0A");
        BluetoothDevice b = adapter.getRemoteDevice("C0:FF:EE:00:00:0B");
        // The second result for device a, at -30, is dropped, so findOne(0) still holds the first
        // RSSI of -50.
        mgr.addOne(new BleResult(a, -50, null));
        mgr.addOne(new BleResult(a, -30, null));
        mgr.addOne(new BleResult(b, -70, null));
        assertEquals(2, mgr.getDevList().size());
        assertEquals(-50, mgr.findOne(0).rssi);
        assertSame(b, mgr.findOne(1).device);
        // An index past the end returns null rather than throwing.
        assertNull(mgr.findOne(2));
        // The address is given in lower case and still matches, and later entries shift down one
        // index.
        mgr.deleteOne("c0:ff:ee:00:00:0a");
        assertSame(b, mgr.findOne(0).device);
        assertEquals(1, mgr.getDevList().size());
    }
}
