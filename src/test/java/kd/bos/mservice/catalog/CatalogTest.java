/*
 * Starts the service once for the whole class, then checks the catalog's lookups by name and type,
 * the refusal of a second declaration of a service name, what the catalog center reads back, the
 * package tree view, and the MServiceMetaManage lookups by name and path. All tests share one
 * catalog, and localCatalogFindsAndListsDefinitionsAndInfos adds a batch to it, so the state a
 * test sees can depend on which tests ran before it.
 */
package kd.bos.mservice.catalog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.exception.KDException;
import kd.bos.mservice.MServiceDefineService;
import kd.bos.mservice.catalog.view.CatalogNode;
import kd.bos.mservice.catalog.view.DefinedMServiceInfo;
import kd.bos.mservice.catalog.view.MServiceInfo;
import kd.bos.mservice.catalog.view.ServiceCatalogManager;
import kd.bos.mservice.catalog.view.ServiceFactoryMServiceInfo;
import kd.bos.mservice.manage.MServiceMetaManage;
import kd.bos.mservice.spi.define.MServiceDefineMeta;
import kd.bos.mservice.test.sample.factory.StockService;
import kd.bos.mservice.test.sample.jaxrs.UserApiResource;
import kd.bos.mservice.test.sample.resource.PriceService;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The catalog, its center, the view and MServiceMetaManage after start().
 */
public class CatalogTest {

    /**
     * Fetched once in start() and shared by every test.
     */
    private static ServiceCatalog catalog;

    /**
     * Runs once before any test, so the catalog is already filled when each test begins.
     */
    @BeforeClass
    public static void start() {
        new MServiceDefineService().start();
        catalog = ServiceCatalogFactory.getCatalog();
    }

    /**
     * Walks one child per package segment; "kd.tc.ta" visits "kd", "tc", "ta". split takes a
     * regex, so the dot has to be escaped.
     */
    private static CatalogNode node(CatalogNode root, String pkg) {
        CatalogNode node = root;
        for (String name : pkg.split("\\.")) {
            // Once a segment is missing, the node stays null for the rest of the walk, so an
            // unknown package returns null instead of throwing.
            node = node == null ? null : node.getChild(name);
        }
        return node;
    }

    @Test
    public void localCatalogFindsAndListsDefinitionsAndInfos() {
        // Looks up by service name and gets back the implementation class.
        assertEquals(PriceService.class.getName(), catalog.findServiceDefine("PriceService").getServiceImplClass());
        // Six definitions in all, across every definition type.
        assertEquals(6, catalog.getAllServiceDefine().size());
        // The "resource" type holds one definition, PriceService.
        assertEquals(1, catalog.getServiceDefineOfType().get("resource").size());
        MServiceInfo price = catalog.findServiceInfo("PriceService");
        assertEquals("kd.bos.mservice.test.sample.resource", price.getPkg());
        // The view's single app id string comes from the definition's app id array.
        assertEquals("p1", price.getAppId());
        // the view lists every service of a ServiceFactory, matched or not
        ServiceFactoryMServiceInfo list = (ServiceFactoryMServiceInfo) catalog.findServiceInfo("ListService");
        // The cloud "tc" comes from the service factory's package kd.tc.ta.servicehelper.
        assertEquals("tc", list.getCloud());
        assertEquals("kd.tc.ta.servicehelper", list.getPkg());
        // Two servicefactory infos before the extra batch is added.
        assertEquals(2, catalog.getServiceInfoOfType().get("servicefactory").size());
        // a servicefactory batch without definitions still lists the factories' services
        ServiceCatalogFactory.getCatalogCenter().regist("servicefactory", null);
        // After the null batch is registered under "servicefactory", the count doubles from 2 to
        // 4.
        assertEquals(4, catalog.getServiceInfoOfType().get("servicefactory").size());
    }

    @Test
    public void secondDeclarationOfANameIsRefused() {
        // A definition with no name or classes and app ids "*", declared under the name
        // PriceService for a new type "other".
        MServiceDefineMeta again = new MServiceDefineMeta();
        again.setAppIds(new String[]{"*"});
        try {
            ServiceCatalogFactory.getCatalogCenter().regist("other", Collections.singletonMap("PriceService", again));
            fail();
        } catch (KDException e) {
            // The message names the type that declared the service first, "resource".
            assertEquals("PriceService has declared by resource", e.getMessage());
        }
        // The refused batch leaves the first definition in place.
        assertEquals(PriceService.class.getName(), catalog.findServiceDefine("PriceService").getServiceImplClass());
    }

    @Test
    public void catalogCenterReadsBackWhatRegistWrote() {
        ServiceCatalogCenter center = ServiceCatalogFactory.getCatalogCenter();
        // The center's map is keyed by implementation class name, not by service name.
        MServiceDefineMeta price = center.getServiceFromCatalogCenter().get(PriceService.class.getName());
        assertEquals("PriceService", price.getServiceName());
        // The app id array survives being written out and read back.
        assertEquals(Arrays.asList("p1"), Arrays.asList(price.getAppIds()));
        // Parameter types come back as type name strings.
        assertEquals("java.lang.String", price.getMethods().get(0).getServiceMethodParams().get(0).getTypeStr());
        // The protocol set keeps its order, rpc before http.
        assertEquals("[rpc, http]", price.getTransProtocolTypes().toString());
        // getMServiceDefineMeta also looks up by class name; here that gives the definition named
        // "StockService".
        assertEquals("StockService", center.getMServiceDefineMeta(StockService.class.getName()).getServiceName());
        // An unknown class name returns null rather than throwing.
        assertNull(center.getMServiceDefineMeta("no.such.Api"));
    }

    @Test
    public void viewShowsDefinedAndServiceFactoryPackages() {
        CatalogNode root = ServiceCatalogManager.getAllCatalog();
        // A node's pkg is its full dotted path, not only its last segment.
        assertEquals("kd.tc.ta.servicehelper", node(root, "kd.tc.ta.servicehelper").getPkg());
        assertEquals("kd.bos.mservice.test.sample.jaxrs", node(root, "kd.bos.mservice.test.sample.jaxrs").getPkg());
        // The local tree holds the defined packages as well.
        assertNotNull(node(ServiceCatalogManager.getLocalAllCatalog(), "kd.bos.mservice.test.sample.resource"));

        // Asking for the parent package kd.tc.ta returns the two services of
        // kd.tc.ta.servicehelper, so the lookup covers sub-packages.
        List<MServiceInfo> factoryInfos = ServiceCatalogManager.getServiceByPackage("kd.tc.ta");
        assertEquals(2, factoryInfos.size());
        for (MServiceInfo info : factoryInfos) {
            assertTrue(info instanceof ServiceFactoryMServiceInfo);
        }
        List<MServiceInfo> resourceInfos = ServiceCatalogManager.getServiceByPackage("kd.bos.mservice.test.sample.resource");
        // The cast fails with ClassCastException if the first info is not a definition-backed
        // info.
        DefinedMServiceInfo price = (DefinedMServiceInfo) resourceInfos.get(0);
        assertEquals(1, resourceInfos.size());
        // Parameter names reach the view through the method definitions; here the name is
        // "itemId".
        assertEquals("itemId", price.getMethods().get(0).getParameters().get(0).getName());
    }

    @Test
    public void metaManageFindsByNameAndPath() {
        assertEquals("PriceService", MServiceMetaManage.getServiceDefine("PriceService").getServiceName());
        // A path template finds the JAX-RS definition, whose service name is its class name.
        assertEquals(UserApiResource.class.getName(), MServiceMetaManage.getServiceDefineByPath("/users/{id}").getServiceName());
        // An unknown path returns null.
        assertNull(MServiceMetaManage.getServiceDefineByPath("/no/such/path"));
        // Both rpc and http are among the provider registry types.
        assertTrue(MServiceMetaManage.getServiceRegistryTypeProvider().containsAll(Arrays.asList("rpc", "http")));
        // In this setup the consumer types equal the provider types.
        assertEquals(MServiceMetaManage.getServiceRegistryTypeProvider(), MServiceMetaManage.getServiceRegistryTypeConsumer());
    }
}
