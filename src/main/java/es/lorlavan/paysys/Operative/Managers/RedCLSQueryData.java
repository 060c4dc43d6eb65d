/*
 * A query of the terminal's operations between two dates, one result page at a time (pages count from 0).
 */
package es.lorlavan.paysys.Operative.Managers;

import java.util.Date;

/**
 * The query manager formats both dates, and formatting a null Date fails. So with the one-argument
 * constructor, both dates must be set before the query is sent.
 */
public class RedCLSQueryData {

    /**
     * Final: the terminal's identifiers and keys fill and sign every page's query.
     */
    private final RedCLSTerminalData terminalData;
    private Date startDate;
    private Date endDate;
    /**
     * Defaults to 0, the first page. It is sent as its decimal text.
     */
    private int page;

    public RedCLSQueryData(RedCLSTerminalData terminalData) {
        this.terminalData = terminalData;
    }

    public RedCLSQueryData(RedCLSTerminalData terminalData, Date startDate, Date endDate) {
        this.terminalData = terminalData;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public RedCLSTerminalData getTerminalData() {
        return terminalData;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        this.page = page;
    }
}
