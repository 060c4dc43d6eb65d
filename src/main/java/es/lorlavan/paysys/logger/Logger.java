/*
 * Writes timestamped text lines into a daily log file in external storage and runs the
 * storage-permission request that writing needs. activateFileLogs must be called first: it stores
 * the context in the shared static appContext, which writeToFile, getDailyLogFile and
 * getLogDirectory read, and until then writeToFile does nothing. writeToFile picks today's file
 * from the log folder by its "MMdd" name prefix. It creates the file through getDailyLogFile when
 * it is missing and deletes the oldest file once seven or more exist. canAcceptBinOfflineByAmount
 * separately reads a bin=limit list from the Documents folder and reports read failures through
 * writeToFile.
 */
package es.lorlavan.paysys.logger;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import es.lorlavan.paysys.Operative.RedCLSConfigurationLibrary;
import es.lorlavan.paysys.clientServicesSSM.RedCLSClientServicesSSMUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

/**
 Clase para generar un fichero de log de texto en el dispositivo
 */
public class Logger implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Set only by activateFileLogs; writeToFile checks it for null before any helper that
     * dereferences it runs.
     */
    private static Context appContext;

    /**
     * Builds the header written once at the top of each new daily file, with the battery level
     * read at that moment. Because writeToFile adds its own "\n" after this trailing newline, a
     * blank line follows the header entry.
     */
    private static String buildDeviceInfo(Context context) {
        final StringBuilder deviceInfo = new StringBuilder();
        deviceInfo.append("SDK Version: " + RedCLSConfigurationLibrary.getVerSdk() + " - Compilacion: "
                + RedCLSConfigurationLibrary.getVerSDKCompilation() + " - App Version: " + RedCLSClientServicesSSMUtils.getVerApp(context));
        deviceInfo.append(" - Target SDK_Version: " + context.getApplicationInfo().targetSdkVersion);
        deviceInfo.append(" - ")
                .append("Fabricante: ")
                .append(Build.MANUFACTURER)
                .append(" - Modelo: ")
                .append(Build.MODEL)
                .append(" - Dispositivo: ")
                .append(Build.DEVICE)
                .append(" - Marca: ")
                .append(Build.BRAND)
                .append(" - Producto: ")
                .append(Build.PRODUCT)
                .append(" - Version android: ")
                .append(Build.VERSION.RELEASE)
                .append(" - Version kernel: ")
                .append(System.getProperty("os.version"))
                .append(" - Hardware: ")
                .append(Build.HARDWARE)
                .append(" - Id: ")
                .append(Build.ID)
                .append(" - Android version: ")
                .append(Build.VERSION.SDK_INT)
                .append(" - Host: ")
                .append(Build.HOST)
                .append(" - Bateria: ")
                .append(getBatteryPercentage(context))
                .append("% -   lib 2.5.4 - Se configuran las nuevas validaciones de certificados\n");
        return deviceInfo.toString();
    }

    /**
     * Returns true only if write permission is already granted; otherwise it starts the request
     * and returns false, so the user's later answer is not reflected here but in
     * onRequestPermissionsResult.
     */
    public static boolean activateFileLogs(Context context) {
        appContext = context;
        return checkStoragePermission();
    }

    /**
     * Only the OK button triggers the request, so closing the dialog any other way leaves the
     * permission unrequested.
     */
    private static void showPermissionDialog(final Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Permission Needed")
                .setMessage("Es necesario aceptar este permiso para poder escribir trazas en su dispositivo")
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestStoragePermission(context);
                    }
                });
        builder.create().show();
    }

    /**
     * The cast requires an Activity context; an application context throws ClassCastException.
     * Request code 1 is sent, but onRequestPermissionsResult does not check it.
     */
    static void requestStoragePermission(final Context context) {
        // Permission is not granted
        ActivityCompat.requestPermissions((Activity) context,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                1);
    }


    /**
     * @param bin String con los primeros 6 digitos del pan
     * @param importe Importe a pagar en la transacción. En €.
     * @return Devuelve true o false en base al fichero <b>listaNegra.txt</b> leyendo en el directorio
     * de documentos del dispositivo. El fichero bins <b>listaNegra.txt</b> debe estar dentro del directorio
     * /DOCUMENTOS del dispositivo.<br>
     * Debe tener el formato "bin=importeEnEuros".<br>
     * Ej: 454881=250<br>
     * Si falta el fichero o tiene una línea mal formada devuelve false.
     */
    public static boolean canAcceptBinOfflineByAmount (String bin, double importe) {
        String[] bines = {"454881","490727","491801"};

        // En los entornos 2, 4 y 7 estos bines nunca se aceptan
        if (RedCLSConfigurationLibrary.getiEntorno() == 2
                || RedCLSConfigurationLibrary.getiEntorno() == 4
                || RedCLSConfigurationLibrary.getiEntorno() == 7) {

            // Exact match on the whole bin string only, checked before the file is opened.
            if (Arrays.asList(bines).contains(bin))
                return false;
        }

        Double limite;
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        String[] linea;
        Map<String, Double> bins = new HashMap<>();
        // A missing file raises IOException and so yields false, as the Javadoc states.
        try (FileInputStream f = new FileInputStream(dir + "/listaNegra.txt");
             InputStreamReader isReader = new InputStreamReader(f);
             BufferedReader bReader = new BufferedReader(isReader)) {
            String line;
            while ((line = bReader.readLine()) != null) {
                // The literal "*=" separator is tried first, with a fallback to "=" only when it
                // is absent, e.g. "1234*=100" and "1234=100" both give key "1234" and limit 100.
                linea = line.split("\\*=");
                if (linea.length == 1)
                    linea = line.split("=");
                // A blank line or a line without a separator has no second element and throws
                // IndexOutOfBoundsException, and a non-numeric limit throws NumberFormatException;
                // either rejects the whole lookup. If a key repeats, the later line wins.
                bins.put(linea[0], Double.parseDouble(linea[1]));
            }
            TreeMap<String, Double> map = new TreeMap<>(bins);
            // Among keys that are prefixes of the same bin, a longer key sorts after a shorter
            // one, so descending order tests "45488" before "4548" and the most specific prefix
            // decides.
            NavigableMap<String, Double> reverseSortedMap = map.descendingMap();

            if (reverseSortedMap.containsKey(bin)) {
                limite = reverseSortedMap.get(bin);
                if (limite != null) {
                    // The limit is inclusive: a limit of 250 with importe 250.0 accepts.
                    return limite >= importe;
                }
            } else {
                for (String bineLista : reverseSortedMap.keySet()) {
                    limite = reverseSortedMap.get(bineLista);
                    if (bin.startsWith(bineLista) && limite != null)
                        return limite >= importe;
                }
            }
        } catch (IOException | IndexOutOfBoundsException | NumberFormatException e) {
            // Logged only if activateFileLogs already set appContext.
            writeToFile("Excepcion leyendo fichero de lista de bines: " + e.getLocalizedMessage());

            return false;
        }

        return true;
    }

    /**
     * Names the file from month and day only, e.g. "0303libmPOSLog.tra" on 3 March, so the same
     * date in different years maps to one name. The header is written by calling writeToFile
     * again, which rescans the folder and can select this new file by its date prefix.
     */
    private static File getDailyLogFile() {
        File file;

        try {
            SimpleDateFormat sdfFechaLog = new SimpleDateFormat("MMdd", Locale.getDefault());
            Date dateNow = new Date();

            file = new File(getLogDirectory(appContext), sdfFechaLog.format(dateNow) + "libmPOSLog.tra");

            if (file.createNewFile()) {
                String data = buildDeviceInfo(appContext);
                writeToFile(data);
            }

        } catch (IOException e) {
            // On IOException, for example when the folder could not be created, null is returned
            // and writeToFile skips the entry.
            return null;
        }

        return file;
    }

    private static File getLogDirectory(Context context) {
        File dir;
        // The storage root is used only when the app targets below Android 12 and the device runs
        // Android 10 or lower; otherwise the public Documents folder holds the "sistpv/log"
        // subfolder.
        if (context.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.S && Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            dir = new File(Environment.getExternalStorageDirectory().getPath());
        } else {
            dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        }

        File file = new File(dir, "sistpv/log/");
        // A failed mkdirs is only logged; the File is still returned, so listFiles can return null
        // and a later createNewFile throws IOException.
        if (!file.exists() && !file.mkdirs()) {
            Log.w("Cannot create file", "was not successful.");
        }
        return file;
    }

    private static boolean checkStoragePermission() {
        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) appContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested once the dialog is accepted
                showPermissionDialog(appContext);
            } else {
                // No explanation needed; request the permission
                requestStoragePermission(appContext);
            }
        } else {
            // Permission has already been granted
            Log.d("Logger", "Permission is granted");
            return true;
        }

        return false;
    }

    /**
     * Returns the battery capacity property reported by BatteryManager; buildDeviceInfo prints it
     * followed by "%".
     */
    public static int getBatteryPercentage(Context context) {
        BatteryManager bm = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);

        return bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
    }

    /**
     * Appends "[yyyy-MM-dd HH:mm:ss:SSS] : data" to the chosen file. A null listing or an empty
     * folder goes straight to getDailyLogFile. With one to six files it reuses the file whose name
     * starts with today's "MMdd". With seven or more it first deletes the oldest.
     */
    public static void writeToFile(String data) {
        if (appContext != null) {
            try {
                File myFile = null;
                File dirFiles = getLogDirectory(appContext);
                File[] files = dirFiles.listFiles();
                SimpleDateFormat sdfFechaLog = new SimpleDateFormat("MMdd", Locale.getDefault());
                Date dateNow = new Date();
                SimpleDateFormat sdfFechaHoraLog = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.getDefault());

                // Si no hay ninguno creo uno nuevo para escribir sobre él
                if (files != null) {
                    // Elegir el mas viejo ----> Ordenar por MODIFIED
                    if (files.length > 1) {
                        // Sorts by lastModified ascending, so files[0] is the least recently
                        // written file and the one removed on rotation.
                        Arrays.sort(files, new Comparator() {
                            @Override
                            public int compare(Object o1, Object o2) {
                                return compareByModified((File) o1, (File) o2);
                            }

                            public int compareByModified(File file1, File file2) {
                                return new Date(file1.lastModified()).compareTo(new Date(file2.lastModified()));
                            }
                        });
                    }

                    if (files.length == 0) {
                        myFile = getDailyLogFile();
                    } else if (files.length < 7) {
                        // Miramos si hay el fichero del dia
                        for (File file : files)
                            if (file.getName().startsWith(sdfFechaLog.format(dateNow))) {
                                myFile = file;
                                break;
                            }
                        if (myFile == null) {
                            myFile = getDailyLogFile();
                        }
                    } else {
                        // Mayor a 6 => Hay que eliminar el mas viejo
                        if (files[0].delete()) {
                            myFile = getDailyLogFile();
                        }
                    }

                } else {
                    myFile = getDailyLogFile();
                }

                if (myFile != null) {
                    // Append mode keeps earlier entries, and try-with-resources flushes and closes
                    // the writer before the media scan runs.
                    try (BufferedWriter writer = new BufferedWriter(new FileWriter(myFile, true))) {
                        writer.write("[" + sdfFechaHoraLog.format(new Date()) + "] : " + data + "\n");
                    }

                    // Asks the media scanner to index the updated file so other apps and file
                    // browsers see its current content.
                    MediaScannerConnection.scanFile(appContext, new String[]{myFile.toString()}, null, null);
                }
            } catch (IOException e) {
                // Failures go only to logcat; callers get no signal that the line was lost.
                e.printStackTrace();
                Log.e("Logger", "Unable to log exception to file.");
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Only grantResults[0] is read, matching the single permission that was requested.
            Log.e("Permiso concedido", "Ya se puede escribir en el log");
        } else {
            Log.e("Permiso denegado", "No se puede escribir en el log");
        }
    }
}
