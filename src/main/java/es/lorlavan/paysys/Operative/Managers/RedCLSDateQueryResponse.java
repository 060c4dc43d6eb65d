/*
 * One page of a query of operations by date: the operations, latest first, and the page it is of how many.
 */
package es.lorlavan.paysys.Operative.Managers;

import org.w3c.dom.Element;

import java.util.ArrayList;
import java.util.List;

import es.lorlavan.paysys.Exceptions.RedCLSProcesoErroneoException;

public class RedCLSDateQueryResponse extends RedCLSGenericOperativeResponse {

    private int page;
    private int totalPages;
    private final List<RedCLSTransactionData> transactionDataList = new ArrayList<>();

    /**
     * The host's XML reply: pagina (from 0), totalPaginas and one ResultadoOperacion per operation, each read
     * as RedCLSTransactionData reads it. An error reply (a Codigo other than "0") gives status 1008.
     */
    public RedCLSDateQueryResponse(String response) {
        Element reply = parseXml(response);
        if (fillWithReplyError(reply, 1008)) {
            return;
        }
        String value = text(reply, "pagina");
        page = value == null ? 0 : Integer.parseInt(value.trim());
        value = text(reply, "totalPaginas");
        totalPages = value == null ? 1 : Integer.parseInt(value.trim());
        for (Element operation : elements(reply, "ResultadoOperacion")) {
            transactionDataList.add(new RedCLSTransactionData(operation));
        }
    }

    public RedCLSDateQueryResponse(RedCLSProcesoErroneoException exception) {
        fillWithException(exception);
    }

    public int getPage() {
        return page;
    }

    public int getTotalPages() {
        return totalPages;
    }

    public List<RedCLSTransactionData> getTransactionDataList() {
        return transactionDataList;
    }
}
