/*
 * One text segment of a ReceiptPrintLine, at most length characters.
 */
package icg.es.redsystef.entities;

public class ReceiptPrintText {

    public int length;
    /**
     * Bits of the reward line's fmt letters: n 1, c 2, s 4, h 8, w 0x10.
     */
    public int format;
    public String data = "";

    public ReceiptPrintText(int length) {
        this.length = length;
    }

    /**
     * Text longer than the segment is cut to its length.
     */
    public void setData(String data) {
        this.data = data == null ? "" : data.length() > length ? data.substring(0, length) : data;
    }
}
