package oracle.dbtools.transfer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.util.logging.Handler;
import java.util.logging.Level;

import org.junit.Test;

import oracle.dbtools.util.Logger;

public class TransferManagerTest {

    @Test
    public void packageLogStreamGetsRecordsOfThePackageAtItsLevel() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TransferManager tm = TransferManager.INSTANCE;
        try {
            tm.setPackageLogStream(out, false);
            tm.setPackageLogLevel(Level.FINE);
            Logger.fine(oracle.dbtools.transfer.file.FileChunk.class, "fine record");
            Logger.finer(oracle.dbtools.transfer.file.FileChunk.class, "finer record");
            Logger.fine(oracle.dbtools.util.Encryption.class, "outside record");
        } finally {
            for (Handler h : tm.logger.getHandlers()) {
                tm.logger.removeHandler(h);
            }
            tm.logger.setUseParentHandlers(true);
            tm.logger.setLevel(null);
        }
        String log = out.toString();
        assertTrue(log, log.contains("FINE   oracle.dbtools.transfer.file.FileChunk packageLogStreamGetsRecordsOfThePackageAtItsLevel fine record"));
        assertFalse(log, log.contains("finer record"));
        assertFalse(log, log.contains("outside record"));
    }
}
