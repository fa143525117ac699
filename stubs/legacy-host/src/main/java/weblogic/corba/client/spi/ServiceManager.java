// Stand-in for the WebLogic client's weblogic.corba.client.spi.ServiceManager (wlthint3client, not served by any registry): called members only.
package weblogic.corba.client.spi;

public final class ServiceManager {
    private static final SecurityManager SECURITY_MANAGER = new SecurityManager();

    private ServiceManager() {
    }

    public static SecurityManager getSecurityManager() {
        return SECURITY_MANAGER;
    }
}
