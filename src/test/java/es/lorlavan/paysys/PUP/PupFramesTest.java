package es.lorlavan.paysys.PUP;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PupFramesTest {

    @Test
    public void framesDoubleEachDleAndEndWithTheCcittCrc() {
        // CRC-16/CCITT (0x1021, 0xFFFF) check value
        assertEquals(0x29B1, RedCLSPupUtils.CRC16Telecarga("123456789".toCharArray()));

        byte[] trama = RedCLSPupGenerationManager.finalizacionMSGSinCabecera("A\u0010B", false);
        int crc = RedCLSPupUtils.CRC16Telecarga("A\u0010\u0010B\u0010\u0003".toCharArray());
        assertArrayEquals(new byte[]{0x10, 0x02, 'A', 0x10, 0x10, 'B', 0x10, 0x03, (byte) (crc >> 8), (byte) crc}, trama);

        byte[] bloque = RedCLSPupGenerationManager.finalizacionMSGSinCabecera("AB", true);
        byte[] bloque3000 = RedCLSPupGenerationManager.finalizacionMSGSinCabecera("AB", true, 5);
        assertArrayEquals(new byte[]{0x10, 0x17}, Arrays.copyOfRange(bloque, 4, 6));
        assertArrayEquals(new byte[]{0x10, 0x05}, Arrays.copyOfRange(bloque3000, 4, 6));
    }

    @Test
    public void decodesFramesAndConfirmations() throws Exception {
        byte[] trama = RedCLSPupGenerationManager.finalizacionMSGSinCabecera("20120015X\u0010Y\u0010ZZZ", false);
        assertEquals("<Pup><id>2012</id><datos>X\u0010Y\u0010ZZZ</datos></Pup>", RedCLSPupProcessingManager.responseProcess(null, trama));
        // the end of a frame is known once both CRC bytes are in
        assertEquals(0, RedCLSPupUtils.posicionCaracteresFinDeBloque(Arrays.copyOf(trama, trama.length - 1)));
        assertEquals(trama.length, RedCLSPupUtils.posicionCaracteresFinDeBloque(trama));

        trama[trama.length - 1] ^= 1;
        RedCLSProcesoErroneoException e = assertThrows(RedCLSProcesoErroneoException.class,
                () -> RedCLSPupProcessingManager.responseProcess(null, trama));
        assertEquals(1009, e.getErrorCode());

        byte[] ack = {0x10, 0x06};
        byte[] nak = {0x10, 0x15};
        assertTrue(RedCLSPupProcessingManager.isConfirmation(ack));
        assertFalse(RedCLSPupProcessingManager.isConfirmation(nak));
        assertEquals(2, RedCLSPupUtils.posicionCaracteresFinDeBloque(nak));
    }
}
