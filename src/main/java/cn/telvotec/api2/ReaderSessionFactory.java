/*
 * Wraps a CardReader and builds a CardChannel over a new ReaderTransport for it on each call;
 * createChannel returns null when the factory was given a null reader.
 */
package cn.telvotec.api2;

import cn.telvotec.api2.transport.reader.ReaderTransport;
import cn.telvotec.reader.CardReader;

public final class ReaderSessionFactory {
    private CardReader reader = null;

    public ReaderSessionFactory(CardReader reader) {
        this.reader = reader;
    }

    public final CardChannel createChannel() {
        if (this.reader == null) {
            return null;
        }
        ReaderTransport transport = new ReaderTransport(this.reader);
        return new CardChannel(transport);
    }

}
