/*
 * Declares three annotated nested classes for ServiceFactory's package scan to find, then checks
 * lookups by name. The interface's simple name gives the same implementation object on each call,
 * an alias gives the class it names, and an unknown name or a class marked @SDKIgnore throws.
 */
package kd.epm.epbs.unittest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.epm.epbs.common.annotation.SDKIgnore;
import kd.epm.epbs.common.annotation.SDKMsService;
import kd.epm.epbs.servicehelper.ServiceFactory;

/** ServiceFactory finds the @SDKMsService classes of its packages (this one among them). */
class ServiceFactoryTest {

    public interface EchoService {
        String echo(String s);
    }

    @SDKMsService
    public static class EchoServiceImpl implements EchoService {
        public String echo(String s) {
            return "echo " + s;
        }
    }

    /**
     * Registered under the alias namedEcho, while the name EchoService still resolves to
     * EchoServiceImpl.
     */
    @SDKMsService(alias = "namedEcho")
    public static class NamedEcho extends EchoServiceImpl {
    }

    @SDKMsService
    @SDKIgnore
    public static class IgnoredEcho implements Runnable {
        public void run() {
        }
    }

    @Test
    void getServiceGivesTheSingletonOfTheRegisteredClass() {
        EchoService service = (EchoService) ServiceFactory.getService("EchoService");
        assertEquals("echo a", service.echo("a"));
        // A second lookup returns the very same object.
        assertSame(service, ServiceFactory.getService("EchoService"));
        assertEquals(NamedEcho.class, ServiceFactory.getService("namedEcho").getClass());
    }

    @Test
    void unknownOrIgnoredNameGivesItsError() {
        RuntimeException e = assertThrows(RuntimeException.class, () -> ServiceFactory.getService("NoSuchService"));
        assertTrue(e.getMessage().contains("NoSuchService"));
        assertThrows(RuntimeException.class, () -> ServiceFactory.getService("Runnable"));
    }
}
