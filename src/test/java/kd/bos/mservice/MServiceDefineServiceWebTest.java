/*
 * With configAppName set to "web", start() registers PriceService only as a consumer: two values
 * and no service entries.
 */
package kd.bos.mservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MServiceDefineServiceWebTest {

    @Test
    public void webNodeRegistersConsumersOnly() {
        // Set before start() and never cleared, so it stays in effect for the rest of the JVM.
        System.setProperty("configAppName", "web");
        new MServiceDefineService().start();
        // Two values, one per protocol.
        assertEquals(2, MServiceDefineServiceTest.registered("PriceService.consumer").size());
        assertTrue(MServiceDefineServiceTest.registered("PriceService.service").isEmpty());
        // the built-in InvokeService registers both all the same
        assertEquals(2, MServiceDefineServiceTest.registered("invoke.service").size());
    }
}
