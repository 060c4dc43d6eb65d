/*
 * Pin pad stand-in: a device that answers the PUP frames of the SDK's pin pad links (payload layouts of
 * RedCLSPupProcessingManager) from the card and answers of stubs/standin/pinpad.properties, over TCP (the Wi-Fi
 * link, startTcp) or over any pair of streams (serve; the Bluetooth link through src/test/java/standin/PinPadBluetooth).
 */
package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class PinPadStandIn {

    private static final int DLE = 0x10, STX = 0x02, ETX = 0x03, ACK = 0x06, NAK = 0x15;
    /** Between two frames of one answer, sent one at a time. */
    private static final long PAUSA_MS = 250;

    private static final Properties ajustes = new Properties();
    private static ServerSocket servidor;

    // What the device keeps: what it installed (a key, a software), and for each link the operation under way
    private static String vccClavePin;
    private static String software;
    private String importe = "0";
    private boolean pinTecleado;
    private String claveRecibida;
    private int bloquesAnunciados;
    private int bloquesRecibidos;

    /** Serves the Wi-Fi link on 127.0.0.1:port; a port already bound (another run or class loader) counts as served. */
    public static synchronized void startTcp(int port) {
        if (servidor != null) {
            return;
        }
        try {
            ServerSocket s = new ServerSocket();
            s.setReuseAddress(true);
            s.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
            servidor = s;
        } catch (BindException e) {
            return;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        hilo(() -> {
            while (true) {
                Socket conexion = servidor.accept();
                conexion.setTcpNoDelay(true);
                serve(new BufferedInputStream(conexion.getInputStream()), conexion.getOutputStream());
            }
        });
    }

    /**
     * Serves one link on a thread of its own: reads the host's frames from in (only with read()) and writes the
     * answers to out, until the host closes in.
     */
    public static void serve(InputStream in, OutputStream out) {
        PinPadStandIn enlace = new PinPadStandIn();
        hilo(() -> {
            StringBuilder bloques = new StringBuilder();
            for (Object[] trama; (trama = leer(in)) != null; ) {
                boolean crcBien = (Boolean) trama[2];
                if ((Integer) trama[1] != ETX) {
                    // a block that is not the last is confirmed and kept, or refused when its CRC is wrong
                    out.write(new byte[]{DLE, (byte) (crcBien ? ACK : NAK)});
                    out.flush();
                    bloques.append(crcBien ? trama[0] : "");
                    continue;
                }
                String cuerpo = bloques.append(trama[0]).toString();
                bloques.setLength(0);
                if (!crcBien) {
                    // a last frame is never confirmed: a bad one goes unanswered and the host sends it again
                    continue;
                }
                List<String> respuestas = enlace.responder(cuerpo);
                for (int i = 0; i < respuestas.size(); i++) {
                    if (i > 0) {
                        Thread.sleep(PAUSA_MS);
                    }
                    out.write(trama(respuestas.get(i)));
                    out.flush();
                }
            }
        });
    }

    /** The answer frames' bodies to one message body; none for the messages that end an operation (0020, 0111, ...). */
    List<String> responder(String cuerpo) {
        List<String> r = new ArrayList<>();
        if (cuerpo.length() < 8 || ignorada(cuerpo.substring(0, 4))) {
            return r;
        }
        String datos = cuerpo.substring(8);
        String lectura = ajuste("respuesta.lectura");
        switch (cuerpo.substring(0, 4)) {
            case "2000":
                r.add(msg("2010", inicializacion()));
                break;
            case "2001":
                importe = "0";
                claveRecibida = null;
                r.add(msg("2011", ""));
                break;
            case "1000": // importe(12) + proprietary data
                importe = datos.substring(0, 12);
                r.add(msg("1010", lectura));
                if (lectura.equals("0") && !ajuste("tarjeta.aviso").isEmpty()) {
                    r.add(msg(ajuste("tarjeta.aviso"), ""));
                }
                if (lectura.equals("0")) {
                    r.add(tarjeta());
                }
                break;
            case "1001": // tipo(4: 1 refund, 2 taps) + importe(12) + proprietary data
                importe = datos.substring(4, 16);
                r.add(msg("1011", lectura));
                if (lectura.equals("0") && ajuste("tarjeta.lectura").equals("manual") && datos.startsWith("0001")) {
                    r.add(msg("0200", "0" + ajuste("tarjeta.caducidad") + l(ajuste("tarjeta.pan"))));
                } else if (lectura.equals("0")) {
                    r.add(msg("0300", "00" + bin() + l(ajuste("tarjeta.pista1")) + l(ajuste("tarjeta.pista2"))));
                }
                break;
            case "1003":
                r.add(msg("1013", lectura));
                if (lectura.equals("0")) {
                    r.add(msg("0320", "00" + campo(ajuste("tarjeta.tipo"), 1) + bin() + l(ajuste("tarjeta.pista1"))
                            + l(ajuste("tarjeta.pista2")) + l(emv())));
                }
                break;
            case "0050": // PIN asked: 2 entered (with the block), 1 none
                String pin = ajuste("tarjeta.bloquePin");
                r.add(msg("0060", pin.isEmpty() ? "1" : "2" + pin));
                break;
            case "0110":
                r.add(msg("0101", respuestaAutorizacion(datos)));
                break;
            case "1002":
                r.add(msg("1012", ajuste("respuesta.moneda")));
                break;
            case "1004":
                r.add(msg("1014", "0"));
                break;
            case "0030":
                String firma = ajuste("respuesta.firma");
                r.add(msg("0040", campo(String.valueOf(firma.length()), 4) + firma));
                break;
            case "0070":
                r.add(msg("0080", ""));
                break;
            case "2002": // first key block: its check value back
                claveRecibida = resumen(datos, 6);
                r.add(msg("2012", claveRecibida));
                break;
            case "2003": // second key block: the key is complete only after a 2002
                String vcc = claveRecibida == null ? null : resumen(claveRecibida + datos, 6);
                if (vcc != null) {
                    vccClavePin = vcc;
                }
                r.add(msg("2013", vcc != null ? "000" + vcc : "001"));
                claveRecibida = null;
                break;
            case "3000":
                r.add(msg("3010", datos.isEmpty() ? "0" : "1"));
                break;
            case "4001": // software(8) + version(6) + blocks(4)
                bloquesAnunciados = Integer.parseInt(datos.substring(14, 18));
                bloquesRecibidos = 0;
                r.add(msg("4011", ajuste("respuesta.descarga")));
                break;
            case "4002": // block(4) + of(4) + data: 0 once the last one is in
                bloquesRecibidos++;
                r.add(msg("4012", Integer.parseInt(datos.substring(0, 4)) >= Integer.parseInt(datos.substring(4, 8)) ? "0" : "1"));
                break;
            case "4003": // software name: installed when every block announced came
                boolean completa = bloquesAnunciados > 0 && bloquesRecibidos == bloquesAnunciados;
                if (completa) {
                    software = datos.trim();
                }
                r.add(msg("4013", completa ? "1" : "0"));
                break;
            default:
                break;
        }
        return r;
    }

    /** 2010: the device and its key drawers. */
    private static String inicializacion() {
        StringBuilder s = new StringBuilder(campo(ajuste("buffer"), 4) + campo(ajuste("fabricante"), 10)
                + campo(ajuste("modelo"), 10) + campo(ajuste("numserie"), 10)
                + campo(software != null ? software : ajuste("nombresoft"), 8) + campo(ajuste("versionsoft"), 6)
                + campo(ajuste("versionpup"), 3) + campo(ajuste("clavepublica"), 3) + campo(ajuste("clavepista"), 2));
        String[] cajones = ajuste("cajones").isEmpty() ? new String[0] : ajuste("cajones").split(";");
        s.append(campo(String.valueOf(cajones.length), 2));
        int[] anchos = {2, 2, 6, 6, 6, 6, 2};
        for (int i = 0; i < cajones.length; i++) {
            String[] valores = cajones[i].split(",");
            if (i == 0 && vccClavePin != null) {
                valores[5] = vccClavePin;
            }
            for (int j = 0; j < anchos.length; j++) {
                s.append(campo(valores[j].trim(), anchos[j]));
            }
        }
        return s.toString();
    }

    /** The card message that follows a 1010, by how the card is read. */
    private String tarjeta() {
        String lectura = ajuste("tarjeta.lectura");
        if (lectura.equals("banda")) {
            return msg("0010", "00" + bin() + l(ajuste("tarjeta.pista1")) + l(ajuste("tarjeta.pista2")));
        }
        if (lectura.equals("manual")) {
            return msg("0200", "0" + ajuste("tarjeta.caducidad") + l(ajuste("tarjeta.pan")));
        }
        String pin = ajuste("tarjeta.bloquePin");
        pinTecleado = !pin.isEmpty();
        return msg("0100", (pinTecleado ? "1" : "0") + "0" + (lectura.equals("contactless") ? "1" : "0") + bin() + l(pin) + l(emv()));
    }

    /** The chip's data with the card's PAN, track and expiry, the amount it was sent and an online cryptogram. */
    private String emv() {
        String pan = ajuste("tarjeta.pan");
        String pista2 = ajuste("tarjeta.pista2").replaceAll("[;?]", "").replace('=', 'D');
        String monto = campo(importe, 12);
        return ajuste("tarjeta.emv") + tag("5A", par(pan)) + tag("57", par(pista2))
                + tag("5F24", ajuste("tarjeta.caducidad") + "31") + tag("9F02", monto)
                + tag("9F26", resumen(pan + monto, 16)) + tag("9F27", "80");
    }

    /**
     * 0101, the card's answer to the host's 0110 (TLV length(4) + TLV hex + ...): a TC when the host's ARC
     * (tag 8A) is "00", else an AAC; signed on the pad when approved without PIN and a signature is set.
     */
    private String respuestaAutorizacion(String datos) {
        String arc = "";
        try {
            arc = tlv(datos.substring(4, 4 + Integer.parseInt(datos.substring(0, 4)))).getOrDefault("8A", "");
        } catch (RuntimeException e) {
            // no TLV: the host could not answer, the card declines
        }
        boolean aceptada = arc.equals("3030");
        String peta = (arc.isEmpty() ? "" : tag("8A", arc)) + tag("9F27", aceptada ? "40" : "00")
                + tag("9F26", resumen(arc + importe, 16));
        boolean firma = aceptada && !pinTecleado && !ajuste("respuesta.firma").isEmpty();
        return "0" + (firma ? "1" : " ") + l(peta);
    }

    /** The next frame as {body with DLEs undone, control byte that ends it, CRC right}; null at the end of in. */
    private static Object[] leer(InputStream in) throws IOException {
        int previo = 0;
        int b;
        while ((b = in.read()) >= 0 && !(previo == DLE && b == STX)) {
            previo = b;
        }
        if (b < 0) {
            return null;
        }
        ByteArrayOutputStream cubierto = new ByteArrayOutputStream();
        StringBuilder cuerpo = new StringBuilder();
        while (true) {
            b = byteDe(in);
            cubierto.write(b);
            if (b == DLE) {
                b = byteDe(in);
                cubierto.write(b);
                if (b != DLE) {
                    break;
                }
            }
            cuerpo.append((char) b);
        }
        int crc = byteDe(in) << 8 | byteDe(in);
        return new Object[]{cuerpo.toString(), b, crc == crc16(cubierto.toByteArray())};
    }

    private static int byteDe(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new EOFException("trama cortada");
        }
        return b;
    }

    /** DLE STX, the body with each DLE doubled, DLE ETX and the CRC of all after DLE STX, high byte first. */
    private static byte[] trama(String cuerpo) {
        ByteArrayOutputStream cubierto = new ByteArrayOutputStream();
        for (byte b : cuerpo.getBytes(StandardCharsets.ISO_8859_1)) {
            cubierto.write(b);
            if (b == DLE) {
                cubierto.write(b);
            }
        }
        cubierto.write(DLE);
        cubierto.write(ETX);
        int crc = crc16(cubierto.toByteArray());
        ByteArrayOutputStream t = new ByteArrayOutputStream();
        t.write(DLE);
        t.write(STX);
        t.writeBytes(cubierto.toByteArray());
        t.write(crc >> 8);
        t.write(crc & 0xFF);
        return t.toByteArray();
    }

    /** CRC-16/CCITT: polynomial 0x1021, initial 0xFFFF. */
    private static int crc16(byte[] datos) {
        int crc = 0xFFFF;
        for (byte d : datos) {
            crc ^= (d & 0xFF) << 8;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xFFFF;
    }

    private static String msg(String id, String payload) {
        return id + campo(String.valueOf(8 + payload.length()), 4) + payload;
    }

    /** Numbers left-padded with zeros, text right-padded with spaces, both cut to the width. */
    private static String campo(String valor, int ancho) {
        String v = valor.matches("\\d+") ? "0".repeat(Math.max(0, ancho - valor.length())) + valor
                : valor + " ".repeat(Math.max(0, ancho - valor.length()));
        return v.substring(0, ancho);
    }

    /** 3-digit length + the value. */
    private static String l(String valor) {
        return campo(String.valueOf(valor.length()), 3) + valor;
    }

    private static String bin() {
        return ajuste("tarjeta.pan").substring(0, 6);
    }

    private static String tag(String tag, String valorHex) {
        return tag + String.format("%02X", valorHex.length() / 2) + valorHex;
    }

    private static String par(String hex) {
        return hex.length() % 2 == 0 ? hex : hex + "F";
    }

    /** Tags (one or two bytes, short lengths) of hex TLV to their hex values. */
    private static Map<String, String> tlv(String hex) {
        Map<String, String> tags = new HashMap<>();
        for (int i = 0; i + 4 <= hex.length(); ) {
            int ancho = (Integer.parseInt(hex.substring(i, i + 2), 16) & 0x1F) == 0x1F ? 4 : 2;
            int longitud = Integer.parseInt(hex.substring(i + ancho, i + ancho + 2), 16) * 2;
            tags.put(hex.substring(i, i + ancho).toUpperCase(), hex.substring(i + ancho + 2, i + ancho + 2 + longitud));
            i += ancho + 2 + longitud;
        }
        return tags;
    }

    /** Hex digits drawn from the data: a key check value, a cryptogram. */
    private static String resumen(String datos, int digitos) {
        try {
            byte[] h = MessageDigest.getInstance("SHA-256").digest(datos.getBytes(StandardCharsets.ISO_8859_1));
            return String.format("%064X", new BigInteger(1, h)).substring(0, digitos);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Changes one setting while running (tests: another card or answer); reset goes back to the file's. */
    public static synchronized void set(String nombre, String valor) {
        ajuste(nombre);
        ajustes.setProperty(nombre, valor);
    }

    /** Whether the pad leaves a message unanswered: its id is in respuesta.ignorar, and is taken off the list. */
    private static synchronized boolean ignorada(String id) {
        List<String> ids = new ArrayList<>(Arrays.asList(ajuste("respuesta.ignorar").split(",")));
        if (!ids.remove(id)) {
            return false;
        }
        ajustes.setProperty("respuesta.ignorar", String.join(",", ids));
        return true;
    }

    public static synchronized void reset() {
        ajustes.clear();
    }

    private static synchronized String ajuste(String nombre) {
        if (ajustes.isEmpty()) {
            try (Reader in = new FileReader(System.getProperty("pinpad.settings", "stubs/standin/pinpad.properties"))) {
                ajustes.load(in);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return ajustes.getProperty(nombre, "").trim();
    }

    private interface Tarea {
        void run() throws Exception;
    }

    private static void hilo(Tarea tarea) {
        Thread t = new Thread(() -> {
            try {
                tarea.run();
            } catch (Exception e) {
                System.err.println("pinpad stand-in: " + e);
            }
        }, "pinpad-standin");
        t.setDaemon(true);
        t.start();
    }
}
