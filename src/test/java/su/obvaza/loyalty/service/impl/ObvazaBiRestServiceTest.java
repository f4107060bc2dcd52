/*
 * Checks the BI server client. With the configured settings it reports access, lists segment
 * groups by their name property, and returns the sections of one group. The other two tests change
 * PropertyService values while running: first the password, then the REST port. Each expects the
 * client to report the server as unavailable. Each test restores its value in a finally block, so
 * later tests see the original settings.
 */
package su.obvaza.loyalty.service.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import su.obvaza.loyalty.TestApp;
import su.obvaza.loyalty.service.ServiceLoyaltyException;
import su.obvaza.loyalty.util.service.PropertyService;

/**
 * Группы сегментов и сегменты BI-сервера для условий акций.
 */
public class ObvazaBiRestServiceTest {

    private final ObvazaBiRestService service = TestApp.bean(ObvazaBiRestService.class);

    @Test
    public void segmentGroupsAndTheirSectionsAreRead() throws Exception {
        assertTrue(service.isAccessServer());
        // List equality checks both the names and their order.
        assertEquals(List.of("Активность", "Средний чек"), service.getSegmentInfos().stream()
                .map(s -> s.getProperties().get("name")).collect(Collectors.toList()));
        // Sections are copied into an ArrayList so they can be compared as a list in the order
        // returned.
        assertEquals(List.of("До 500", "500-2000", "Более 2000"), new ArrayList<>(service.getSectionsBySegment("Средний чек")));
    }

    @Test
    public void wrongCredentialsMakeServerUnavailable() {
        PropertyService properties = TestApp.bean(PropertyService.class);
        String password = properties.getProperty("bi.server.password");
        properties.setProperty("bi.server.password", "wrong");
        try {
            assertFalse(service.isAccessServer());
            // With bad credentials isAccessServer answers false, while a data call throws instead.
            assertThrows(ServiceLoyaltyException.class, () -> service.getSegmentInfos());
        } finally {
            properties.setProperty("bi.server.password", password);
        }
        // Access returns once the password is restored, so the client picks up the changed
        // property without a restart.
        assertTrue(service.isAccessServer());
    }

    @Test
    public void unreachableServerIsUnavailable() throws Exception {
        PropertyService properties = TestApp.bean(PropertyService.class);
        String port = properties.getProperty("bi.server.rest.port");
        // Port 0 binds any free loopback port; closing the socket at the end of this block leaves
        // a port with nothing listening on it.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            properties.setProperty("bi.server.rest.port", String.valueOf(closed.getLocalPort()));
        }
        try {
            assertFalse(service.isAccessServer());
        } finally {
            // The original port is put back even if the assertion fails.
            properties.setProperty("bi.server.rest.port", port);
        }
    }
}
