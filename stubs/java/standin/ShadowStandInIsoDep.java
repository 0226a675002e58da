/*
 * Stand-in for the NFC field: a Robolectric shadow of android.nfc.tech.IsoDep that holds a
 * StandInCard in the field. connect() activates it, transceive() hands it the APDU, close() powers
 * it off. Name it in @Config(shadows = ShadowStandInIsoDep.class); get the IsoDep from
 * ShadowIsoDep.newInstance().
 */
package standin;

import android.nfc.tech.IsoDep;

import java.io.IOException;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

@Implements(IsoDep.class)
public class ShadowStandInIsoDep extends ShadowIsoDep {
    /** The card in the field. */
    public static StandInCard card;

    @Override
    @Implementation
    protected byte[] transceive(byte[] data) throws IOException {
        // Unlike Android, which throws IllegalStateException when not connected, this throws
        // IOException.
        if (!isConnected()) {
            throw new IOException("not connected");
        }
        return card.process(data);
    }

    @Override
    @Implementation
    protected void close() {
        super.close();
        card.powerOff();
    }

    /** The historical bytes of the card's ATS (after TL, T0 and the interface bytes T0 announces). */
    @Implementation
    protected byte[] getHistoricalBytes() {
        byte[] ats = card.ats();
        int start = 2 + Integer.bitCount(ats[1] & 0x70);
        return Arrays.copyOfRange(ats, start, ats.length);
    }
}
