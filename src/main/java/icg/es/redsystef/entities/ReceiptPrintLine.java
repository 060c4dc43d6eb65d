/*
 * One custom receipt line: its texts, print type and alignment.
 */
package icg.es.redsystef.entities;

import java.util.ArrayList;
import java.util.List;

public class ReceiptPrintLine {

    public int columns;
    /**
     * 100 text, 101 negative, 102 B0, 103 B1.
     */
    public int type = 100;
    /**
     * 200 left, 201 centre, 202 right.
     */
    public int alignment = 200;
    public List<ReceiptPrintText> lineTexts = new ArrayList<>();

    public ReceiptPrintLine(int columns) {
        this.columns = columns;
    }
}
