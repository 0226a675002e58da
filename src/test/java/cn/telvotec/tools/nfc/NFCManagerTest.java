/*
 * Checks that NFCManager's isAvailable follows whether an NFC adapter exists and isEnabled follows
 * the adapter's enabled flag. The static instance is cleared before each getInstance so the
 * manager reads the current shadow feature and hardware settings.
 */
package cn.telvotec.tools.nfc;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NFCManagerTest {

    @Test
    public void availableAndEnabledFollowTheAdapter() {
        ReflectionHelpers.setStaticField(NFCManager.class, "instance", null);
        // Declaring FEATURE_NFC lets the application context supply an NFC adapter.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        NFCManager nfc = NFCManager.getInstance(RuntimeEnvironment.getApplication());
        shadowOf(nfc.getAdapter()).setEnabled(true);
        assertTrue(nfc.isAvailable());
        assertTrue(nfc.isEnabled());
        shadowOf(nfc.getAdapter()).setEnabled(false);
        assertTrue(nfc.isAvailable());
        assertFalse(nfc.isEnabled());

        ReflectionHelpers.setStaticField(NFCManager.class, "instance", null);
        // With no NFC hardware, a freshly built manager reports both checks as false.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        nfc = NFCManager.getInstance(RuntimeEnvironment.getApplication());
        assertFalse(nfc.isAvailable());
        assertFalse(nfc.isEnabled());
    }
}
