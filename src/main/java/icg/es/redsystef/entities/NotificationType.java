/*
 * Kinds of event that Servired sends to IElectronicPaymentGatewayListener.onEventNotified.
 */
package icg.es.redsystef.entities;

public enum NotificationType {
    LOG_MESSAGE,
    LOG_XML_RESPONSE,
    MESSAGE_NOTIFICATION,
    PERSIST_TRANSPARENT_LOGIN,
    STACKTRACE,
    WAIT_NOTIFICATION
}
