/*
 * URLs the pin pad manager posts to outside the iTPVPC session: the TPV-PC SOAP petition service
 * (reference payment) and the offline-operations upload.
 */
package es.lorlavan.paysys.Operative.Managers;

class PinPadUrls {

    static String getTpvPcUrl() {
        return Endpoints.getSoapRequestUrl();
    }

    static String getOfflineOperationsUrl() {
        return Endpoints.getOfflineUploadUrl();
    }
}
