/*
 * Checks whether a terminal's service list contains every requested service id; the single-id form
 * wraps the id in a one-element list.
 */
package es.lorlavan.paysys.Operative.Managers;

import java.util.Arrays;
import java.util.List;

class ServiceAccessChecker {

    protected static boolean hasService(RedCLSTerminalData terminalData, String id) {
        return hasServices(terminalData, Arrays.asList(id));
    }

    // True si el terminal tiene todos los servicios pedidos
    protected static boolean hasServices(RedCLSTerminalData terminalData, List<String> serviceIds) {
        // Runs a nested linear scan. An empty serviceIds returns true, and a null terminalData or
        // service list throws.
        List<String> services = terminalData.getServices();
        for (String service : serviceIds) {
            boolean found = false;
            for (String svc : services) {
                if (svc.equals(service)) {
                    found = true;
                    break;
                }
            }
            // Stops at the first requested id that is missing.
            if (!found) return false;
        }
        return true;
    }
}
