/*
 * Checks that once the logger is given a folder, messages sent between startTranscationLogging and
 * closeTransactionLogging land in exactly one file. That file is named from the transaction type,
 * the id and a timestamp, and a null folder turns logging off again.
 */
package icg.es.redsystef.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LorlaVanLibraryLoggerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void transactionMessagesGoToTheirOwnFileUntilClosed() throws Exception {
        File folder = new File(tmp.getRoot(), "logs");
        LorlaVanLibraryLogger.initLogFolder(folder);
        assertTrue(LorlaVanLibraryLogger.isLogEnabled());

        LorlaVanLibraryLogger.startTransactionLogging(LorlaVanLibraryLogger.TransactionType.REFUND, "000123");
        LorlaVanLibraryLogger.logMessage("inicio");
        LorlaVanLibraryLogger.logMessage("fin");
        LorlaVanLibraryLogger.closeTransactionLogging();
        // The message sent after closing must not reach the file: the content check below expects
        // only the two lines logged while the transaction was open.
        LorlaVanLibraryLogger.logMessage("after close");

        File[] files = folder.listFiles();
        assertEquals(1, files.length);
        // Expected name: type, id, then the date parts joined by underscores and a colon-separated
        // time, e.g. REFUND_000123_YYYY_MM_DD_hh:mm:ss.txt.
        assertTrue(files[0].getName().matches("REFUND_000123_\\d{4}_\\d\\d_\\d\\d_\\d\\d:\\d\\d:\\d\\d\\.txt"));
        assertEquals("inicio\nfin\n", new String(Files.readAllBytes(files[0].toPath())));

        LorlaVanLibraryLogger.initLogFolder(null);
        assertFalse(LorlaVanLibraryLogger.isLogEnabled());
    }
}
