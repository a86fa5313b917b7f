/*
 * Sets the app ids to "a1,a2" and turns on app split, starts the service, and checks the registry
 * values written under "<name>.service" and "<name>.consumer" keys. Each value is key=value lines
 * joined by "\n", with one value per protocol. The test then stops the service and checks that its
 * started flag is cleared.
 */
package kd.bos.mservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import kd.bos.framework.zoowhisper.ZooEventifyCenterFactory;

import org.junit.Test;

/**
 * start() publishes the built-in InvokeService and each defined service, as service and consumer
 * per protocol, to the registry stand-in.
 */
public class MServiceDefineServiceTest {

    /**
     * Lists the registration values under "/<key>" in the "registry" namespace;
     * MServiceDefineServiceWebTest uses it too.
     */
    static List<String> registered(String key) {
        return ZooEventifyCenterFactory.getMessageCenter().getChildrenNames("registry", "/" + key);
    }

    @Test
    public void startPublishesServicesAndConsumers() {
        // "*" app ids take the instance's app ids, and app split adds them to each value
        System.setProperty("appIds", "a1,a2");
        // Both properties are set before start() and are never cleared, so they stay in effect for
        // later tests in the same JVM.
        System.setProperty("appSplit", "true");
        MServiceDefineService service = new MServiceDefineService();
        service.start();
        assertTrue(service.isStarted());

        // There is one consumer value per protocol, rpc first and then http, and neither carries
        // appIds.
        assertEquals(Arrays.asList("interface=kd.bos.service.InvokeService\ntransProtocolType=rpc",
                "interface=kd.bos.service.InvokeService\ntransProtocolType=http"), registered("InvokeService.consumer"));
        assertEquals(2, registered("invoke.service").size());
        // PriceService carries both its interface and its class, and uses its own app ids "p1"
        // rather than the instance's "a1,a2".
        assertEquals(Arrays.asList("interface=kd.bos.mservice.test.sample.resource.PriceService\n"
                + "class=kd.bos.mservice.test.sample.resource.PriceService\ntransProtocolType=rpc\nappIds=p1",
                "interface=kd.bos.mservice.test.sample.resource.PriceService\n"
                + "class=kd.bos.mservice.test.sample.resource.PriceService\ntransProtocolType=http\nappIds=p1"),
                registered("PriceService.service"));
        assertEquals(2, registered("PriceService.consumer").size());
        // The JAX-RS resource is keyed by its class name and published over http only, with app
        // ids taken from the instance as "a1,a2".
        assertEquals(Arrays.asList("interface=kd.bos.mservice.test.sample.jaxrs.UserApiResource\ntransProtocolType=http\nappIds=a1,a2"),
                registered("kd.bos.mservice.test.sample.jaxrs.UserApiResource.consumer"));
        // annotation definitions are not published
        assertTrue(registered("EchoService.service").isEmpty());

        service.stop();
        assertFalse(service.isStarted());
    }
}
