/*
 * Tender types a gateway supports; Servired supports none (getSupportedTenderType is empty).
 */
package icg.es.redsystef.entities;

public enum TenderType {
}
