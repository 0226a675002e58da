package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.UUID;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stands in for the Bluetooth LE card reader (a device), as card-protocol.md describes it: it
 * advertises service fff0 to BLE scans, accepts a GATT connection, takes command frames (2-byte
 * length, then the APDU) written to fff2, answers its own FF 70 commands (power on, power off,
 * card state), passes every other APDU to the StandInCard in it while powered, and answers with
 * one frame in notifications of at most 20 bytes on fff1 once the host has enabled them through
 * descriptor 2902. Its battery level is the Battery Service 180f, characteristic 2a19.
 * It runs under Robolectric's Bluetooth shadows: the device's GATT connection interceptor lays
 * out the services, and the link between host and reader carries the host's writes to it.
 */
public class StandInBleReader implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {
    private static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final UUID BATTERY_SERVICE = UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb");
    private static final UUID BATTERY_LEVEL = UUID.fromString("00002a19-0000-1000-8000-00805f9b34fb");

    private final String mac;
    private final int battery;
    private StandInCard card;
    private boolean powered;
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();

    /** A reader at this address, switched on (Bluetooth must be on): it advertises to scans. */
    public StandInBleReader(String mac, int battery) {
        this.mac = mac;
        this.battery = battery;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setGattConnectionInterceptor(this);
        // Flags, then the complete list of 16-bit service UUIDs: fff0.
        byte[] advertisement = {0x02, 0x01, 0x06, 0x03, 0x03, (byte) 0xF0, (byte) 0xFF};
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(advertisement), -60, System.nanoTime()));
    }

    /** Puts a card into the reader (unpowered); null takes it out. */
    public void insert(StandInCard card) {
        this.card = card;
        powered = false;
    }

    @Override
    public void onNewGattConnection(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService reader = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        reader.addCharacteristic(notify);
        reader.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattService batteryService = new BluetoothGattService(BATTERY_SERVICE,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic level = new BluetoothGattCharacteristic(BATTERY_LEVEL,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        level.setValue(new byte[]{(byte) battery});
        batteryService.addCharacteristic(level);
        shadow.addDiscoverableService(reader);
        shadow.addDiscoverableService(batteryService);
        shadow.allowCharacteristicNotification(notify);
        // Only the callbacks that Link overrides reach the host. Any other callback the shadow
        // makes, such as onMtuChanged, ends in BluetoothGattCallback's empty default, whereas
        // Android hands every callback to the app's own.
        shadow.setGattCallback(new Link(shadow.getGattCallback(), notify));
        frame.reset();
        shadow.notifyConnection(mac);
    }

    /** Takes one written chunk; a whole frame is answered with notifications. */
    private void received(BluetoothGatt gatt, BluetoothGattCallback host, BluetoothGattCharacteristic notify,
            byte[] chunk) {
        frame.write(chunk, 0, chunk.length);
        byte[] data = frame.toByteArray();
        int end = data.length < 2 ? Integer.MAX_VALUE : 2 + ((data[0] & 0xFF) << 8 | (data[1] & 0xFF));
        if (data.length < end) return;
        frame.reset();
        byte[] response = process(Arrays.copyOfRange(data, 2, end));
        byte[] out = new byte[response.length + 2];
        out[0] = (byte) (response.length >> 8);
        out[1] = (byte) response.length;
        System.arraycopy(response, 0, out, 2, response.length);
        if (!Arrays.equals(notify.getDescriptor(CCCD).getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) return;
        for (int off = 0; off < out.length; off += 20) {
            byte[] part = Arrays.copyOfRange(out, off, Math.min(out.length, off + 20));
            notify.setValue(part);
            host.onCharacteristicChanged(gatt, notify, part);
        }
    }

    private byte[] process(byte[] apdu) {
        if ((apdu[0] & 0xFF) == 0xFF && apdu[1] == 0x70) {
            switch (apdu[2]) {
                case 0x02:
                    if (card == null) return new byte[]{0x6A, (byte) 0x82};
                    powered = true;
                    byte[] ats = card.ats();
                    byte[] answer = Arrays.copyOf(ats, ats.length + 2);
                    answer[ats.length] = (byte) 0x90;
                    return answer;
                case 0x03:
                    if (card != null) card.powerOff();
                    powered = false;
                    return new byte[]{(byte) 0x90, 0x00};
                case 0x04:
                    return new byte[]{(byte) (card == null ? 0 : powered ? 2 : 1), (byte) 0x90, 0x00};
            }
        }
        if (card == null || !powered) return new byte[]{0x6F, 0x00};
        return card.process(apdu);
    }

    /** The air between the host's GATT client and this reader. */
    private final class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback host;
        private final BluetoothGattCharacteristic notify;

        Link(BluetoothGattCallback host, BluetoothGattCharacteristic notify) {
            this.host = host;
            this.notify = notify;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            host.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            host.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            host.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic,
                byte[] value, int status) {
            host.onCharacteristicRead(gatt, characteristic, value, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            host.onCharacteristicWrite(gatt, characteristic, status);
            received(gatt, host, notify, characteristic.getValue());
        }
    }
}
