/*
 * Checks the SDK's file logging and its offline BIN black list on Robolectric's external storage.
 * Activation needs the write permission. Entries then go to a daily file under
 * Documents/sistpv/log, named with a month-day prefix, and rotation leaves only the six newest.
 * The black list is listaNegra.txt in Documents, which maps exact BINs and prefixes to amount
 * limits.
 */
package es.lorlavan.paysys.logger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Environment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import es.lorlavan.paysys.Operative.RedCLSConfigurationLibrary;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {
    /**
     * One day in milliseconds, used to date files back.
     */
    private static final long DAY = 24L * 3600 * 1000;

    private final File documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
    private final File logDir = new File(documents, "sistpv/log");
    private Activity activity;

    @Before
    public void setUp() {
        // A real activity is needed because activation requests the permission through it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static String dayName(long millis) {
        // Only month and day go into the name, so files for the same day in different years share
        // a name.
        return new SimpleDateFormat("MMdd", Locale.getDefault()).format(new Date(millis)) + "libmPOSLog.tra";
    }

    @Test
    public void activatedFileLogsWriteTheDailyFile() throws Exception {
        // Without the permission, activation returns false and requests WRITE_EXTERNAL_STORAGE.
        assertFalse(Logger.activateFileLogs(activity));
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Once granted, a second activation succeeds.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(Logger.activateFileLogs(activity));

        Logger.writeToFile("pago 12,50");

        List<String> lines = Files.readAllLines(new File(logDir, dayName(System.currentTimeMillis())).toPath());
        assertEquals(3, lines.size()); // header, the blank line its own "\n" leaves, the entry
        assertTrue(lines.get(0), lines.get(0).contains("] : SDK Version: 2.5.4 - Compilacion: 2.5.4-20250218"));
        // Each entry is prefixed with a bracketed timestamp down to milliseconds.
        assertTrue(lines.get(2), lines.get(2).matches("\\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d:\\d{3}] : pago 12,50"));
    }

    @Test
    public void rotationKeepsOnlyTheNewestFiles() throws Exception {
        Logger.activateFileLogs(activity);
        long now = System.currentTimeMillis();
        logDir.mkdirs();
        // Eight files, one to eight days old. Each file's modification time matches its day, so
        // age and name agree.
        for (int days = 1; days <= 8; days++) {
            File old = new File(logDir, dayName(now - days * DAY));
            Files.write(old.toPath(), "old\n".getBytes(StandardCharsets.UTF_8));
            assertTrue(old.setLastModified(now - days * DAY));
        }

        // The writes create today's file and trigger rotation.
        Logger.writeToFile("uno");
        Logger.writeToFile("dos");

        TreeSet<String> expected = new TreeSet<>();
        // Today plus days one to five: six files remain, and the three oldest (days six to eight)
        // are deleted.
        for (int days = 0; days <= 5; days++) {
            expected.add(dayName(now - days * DAY));
        }
        assertEquals(expected, new TreeSet<>(Arrays.asList(logDir.list())));
    }

    @Test
    public void blackListAllowsUpToTheLimitOfTheExactBinOrElseItsLongestListedPrefix() throws Exception {
        RedCLSConfigurationLibrary.setiEntorno(2);
        File list = new File(documents, "listaNegra.txt");
        // With no list file present, even an amount of 1 is refused.
        assertFalse(Logger.canAcceptBinOfflineByAmount("400000", 1));

        assertTrue(documents.mkdirs() || documents.isDirectory());
        // The list holds an exact BIN with limit 100, a 4000 prefix with limit 50 and a 40 prefix
        // with limit 10.
        Files.write(list.toPath(), "400000=100\n4000*=50\n40*=10\n".getBytes(StandardCharsets.UTF_8));
        assertTrue(Logger.canAcceptBinOfflineByAmount("400000", 100));
        // The limit is inclusive: 100 passes and 100.01 does not.
        assertFalse(Logger.canAcceptBinOfflineByAmount("400000", 100.01));
        // 400012 has no exact entry, so the longest matching prefix, 4000*, sets the limit at 50
        // instead of 40*'s 10.
        assertTrue(Logger.canAcceptBinOfflineByAmount("400012", 50));
        assertFalse(Logger.canAcceptBinOfflineByAmount("400012", 51));
        // 401234 matches only 40*, and 11 exceeds its limit of 10.
        assertFalse(Logger.canAcceptBinOfflineByAmount("401234", 11));
        // A BIN that matches no entry is accepted for any amount.
        assertTrue(Logger.canAcceptBinOfflineByAmount("512345", 5000));
        // Production (environment 2) always refuses these test BINs.
        assertFalse(Logger.canAcceptBinOfflineByAmount("454881", 1));

        Files.write(list.toPath(), "400000=100\n\n".getBytes(StandardCharsets.UTF_8));
        // With a blank line in the file, even an amount within the listed limit is refused.
        assertFalse(Logger.canAcceptBinOfflineByAmount("400000", 1));
    }
}
