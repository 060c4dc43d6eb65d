/*
 * Calls IPrintService the way a client in another process would. queryLocalInterface returns null,
 * so Stub.asInterface wraps the binder in a Proxy instead of returning the stub. The call then
 * crosses a Parcel transaction and the stub's Bundle comes back through it, or null when the stub
 * returns none.
 */
package icg.es.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import android.os.Bundle;
import android.os.IInterface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IPrintServiceTest {

    /** A print service seen from another process: no local interface, so callers go through the Proxy. */
    private static IPrintService remote(String printed) {
        // The stub echoes its fixed prefix plus the text it is given. For empty text it returns
        // null.
        IPrintService.Stub service = new IPrintService.Stub() {
            @Override
            public Bundle print(String print) {
                if (print.isEmpty()) {
                    return null;
                }
                Bundle bundle = new Bundle();
                bundle.putString("printed", printed + print);
                return bundle;
            }

            @Override
            public IInterface queryLocalInterface(String descriptor) {
                // Returning null instead of this makes asInterface build a proxy.
                return null;
            }
        };
        IPrintService proxy = IPrintService.Stub.asInterface(service);
        // Confirms the caller gets the proxy, not the stub, so calls really go through transact.
        assertNotSame(service, proxy);
        return proxy;
    }

    @Test
    public void printThroughProxyReturnsTheServiceBundle() throws Exception {
        // "ok:" plus "TICKET" shows the text and the result both cross the proxy.
        assertEquals("ok:TICKET", remote("ok:").print("TICKET").getString("printed"));
    }

    @Test
    public void printWithoutBundleGivesNull() throws Exception {
        // An empty request comes back as null through the proxy, not as an empty Bundle.
        assertNull(remote("ok:").print(""));
    }
}
