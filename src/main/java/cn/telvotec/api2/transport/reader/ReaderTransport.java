package cn.telvotec.api2.transport.reader;

import cn.telvotec.defines.ByteResult;
import cn.telvotec.reader.CardReader;

/**
 * Carries APDUs to the card over a CardReader.
 */
public final class ReaderTransport {
    private final CardReader reader;

    public ReaderTransport(CardReader reader) {
        this.reader = reader;
    }

    public final CardReader getReader() {
        return reader;
    }

    /**
     * Sends one command; the reader's own failure comes back unchanged, else 0 with the response
     * data and the status word SW1 SW2 in the holders.
     */
    public final long transmit(byte[] command, ByteResult data, ByteResult sw) {
        // Both are cleared before each send, so a failed send leaves no data from an earlier
        // answer unless the reader itself sets them.
        data.data = new byte[0];
        sw.data = null;
        return reader.sendApdu(command, data, sw);
    }
}
