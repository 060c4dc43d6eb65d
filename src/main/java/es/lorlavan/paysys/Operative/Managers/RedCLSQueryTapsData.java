/*
 * A query of the card's taps between two dates (a week at most).
 */
package es.lorlavan.paysys.Operative.Managers;

import java.util.Date;

public class RedCLSQueryTapsData {

    private final Date initDate;
    private final Date finalDate;

    public RedCLSQueryTapsData(Date initDate, Date finalDate) {
        this.initDate = initDate;
        this.finalDate = finalDate;
    }

    public Date getInitDate() {
        return initDate;
    }

    public Date getFinalDate() {
        return finalDate;
    }
}
