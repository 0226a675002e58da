/*
 * Provides one shared NfcAdapter lookup for the whole process and reports whether NFC hardware
 * exists and whether it is switched on. The adapter is fetched once, when the first getInstance
 * call builds the instance. Later calls reuse it and ignore the context they pass.
 */
package cn.telvotec.tools.nfc;

import android.content.Context;
import android.nfc.NfcAdapter;

public class NFCManager {
    private static NFCManager instance = null;
    private static NfcAdapter adapter = null;

    private NFCManager() { }

    private NFCManager(Context ctx) {
        // Uses the application context, so the adapter lookup does not depend on the caller's own
        // context.
        adapter = NfcAdapter.getDefaultAdapter(ctx.getApplicationContext());
    }

    public static NFCManager getInstance(Context ctx) {
        // Lazy creation with no locking: the instance, and with it the adapter, is built only on
        // the first call.
        if (instance == null) {
            instance = new NFCManager(ctx);
        }
        return instance;
    }

    public NfcAdapter getAdapter() {
        return adapter;
    }

    public boolean isAvailable() {
        // A null adapter means the device reported no NFC hardware, so both isAvailable and
        // isEnabled return false.
        if (adapter != null) {
            return true;
        }
        return false;
    }

    public boolean isEnabled() {
        if (adapter != null && adapter.isEnabled()) {
            return true;
        }
        return false;
    }
}
