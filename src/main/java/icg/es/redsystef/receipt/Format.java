/*
 * Immutable marker that applies one FormatType to the span of positions from `from` to `to`.
 */
package icg.es.redsystef.receipt;

public class Format {

    public enum FormatType {NORMAL, BOLD, DOUBLE_WIDTH, DOUBLE_HEIGHT, UNDERLINE}

    public final FormatType formatType;
    public final int from;
    public final int to;

    public Format(FormatType formatType, int from, int to) {
        this.formatType = formatType;
        this.from = from;
        this.to = to;
    }
}
