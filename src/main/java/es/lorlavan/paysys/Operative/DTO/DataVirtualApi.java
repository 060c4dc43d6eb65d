/*
 * Gson mapping of a list reply: numRecords comes from the numRecords key and is never checked
 * against operations.size(). When a key is absent, Gson leaves numRecords at 0 and operations
 * null.
 */
package es.lorlavan.paysys.Operative.DTO;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DataVirtualApi {

@SerializedName("numRecords")
private int numRecords;

@SerializedName("operations")
private List<OperationsVirtualApi> operations;

    public int getNumRecords() {
        return numRecords;
    }

    public List<OperationsVirtualApi> getOperations() {
        return operations;
    }

    public void setNumRecords(int numRecords) {
        this.numRecords = numRecords;
    }

    public void setOperations(List<OperationsVirtualApi> operations) {
        this.operations = operations;
    }
}
