/*
 * Base for controllers that call the client server; it builds their address from the client host,
 * port and context path properties and names those keys.
 */
package su.obvaza.loyalty.service.impl.rest.api;

import java.util.Arrays;
import java.util.Collection;

import su.obvaza.loyalty.service.impl.rest.api.AbstractRestController;

public abstract class CsAbstractRestController<T> extends AbstractRestController<T> {

    private static final String CLIENT_HOST = "client.host";
    private static final String CLIENT_PORT = "client.port";
    private static final String CLIENT_CONTEXT_PATH = "client.contextPath";

    @Override
    public String getAddress() {
        return getPathToCs() + "rest/";
    }

    @Override
    protected String getPathToCs() {
        return "http://" + propertyService.getProperty(CLIENT_HOST) + ":" +
                propertyService.getProperty(CLIENT_PORT) + propertyService.getProperty(CLIENT_CONTEXT_PATH);
    }

    @Override
    public Collection<String> getPropertiesWhichCallRebuildApi() {
        return Arrays.asList(CLIENT_HOST, CLIENT_PORT, CLIENT_CONTEXT_PATH);
    }
}
