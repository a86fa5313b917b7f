/*
 * Checks that one start of the define service fills the service catalog with definitions grouped
 * by definer type, and that KServiceProviderLoader reads listed class names and scans packages.
 * The catalog is filled once before any test runs. Most tests only read it through define(),
 * looking up a type and a service name, and none of them change it. The last two tests call
 * loadKservice directly. The final one builds a jar at run time and opens it in a class loader
 * that has no parent.
 */
package kd.bos.mservice.define;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import kd.bos.mservice.MServiceDefineService;
import kd.bos.mservice.catalog.ServiceCatalogFactory;
import kd.bos.mservice.manage.KServiceProviderLoader;
import kd.bos.mservice.spi.define.MServiceDefineMeta;
import kd.bos.mservice.spi.define.MServiceDefineMeta.MethodDefine;
import kd.bos.mservice.spi.define.MServiceDefineMeta.ParamDefine;
import kd.bos.mservice.test.sample.annotation.EchoService;
import kd.bos.mservice.test.sample.factory.StockService;
import kd.bos.mservice.test.sample.jaxrs.UserApiResource;
import kd.bos.mservice.test.sample.resource.PriceService;
import kd.bos.mservice.test.sample.springmvc.ItemController;

import org.junit.BeforeClass;
import org.junit.Test;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;

/**
 * Each definer as start() runs it, read back from the catalog under its type.
 */
public class DefinersTest {

    /**
     * Runs once for the class, so every test reads the same catalog, and that catalog must be
     * filled before any lookup.
     */
    @BeforeClass
    public static void start() {
        new MServiceDefineService().start();
    }

    /**
     * Returns the first definition in the type's list whose service name is equal to the argument,
     * or null when none matches. For example, define("annotation", "EchoService") picks the one
     * definition with that name.
     */
    private static MServiceDefineMeta define(String type, String serviceName) {
        return ServiceCatalogFactory.getCatalog().getServiceDefineOfType().get(type).stream()
                .filter(d -> d.getServiceName().equals(serviceName)).findFirst().orElse(null);
    }

    @Test
    public void annotationDefinesScannedKService() {
        // PriceService is listed under annotation but carries no @KService: it is skipped alone
        assertNull(define("annotation", "PriceService"));
        // The annotation definer keys by the @KService name, not by the class, and takes the
        // implemented interface as the service interface.
        MServiceDefineMeta echo = define("annotation", "EchoService");
        assertEquals(EchoService.class.getName(), echo.getServiceInterface());
        assertFalse(echo.isRegisterOrginalInteface());
        // Comes from appIds = "app1" on the @KService annotation.
        assertEquals(Arrays.asList("app1"), Arrays.asList(echo.getAppIds()));
        MethodDefine method = echo.getMethods().get(0);
        // The path joins the service name and the @KServiceMethod name: "/EchoService" + "/echo".
        assertEquals("/EchoService/echo", method.getServiceMethodPath());
        assertEquals("java.lang.String", method.getServiceMethodReturnObjectType());
        // the @KServiceParam name wins; the other parameter keeps its reflected name
        List<ParamDefine> params = method.getServiceMethodParams();
        assertEquals("text", params.get(0).getName());
        assertEquals("times", params.get(1).getName());
        // A primitive parameter keeps its plain name as its type string.
        assertEquals("int", params.get(1).getTypeStr());
    }

    @Test
    public void defaultDefinesInvokeService() {
        // This definition comes from none of the sample classes, yet the test expects it to be
        // present.
        MServiceDefineMeta invoke = define("default", "InvokeService");
        assertEquals("kd.bos.service.InvokeService", invoke.getServiceInterface());
        assertEquals("kd.bos.service.invoke.InvokeServiceImpl", invoke.getServiceImplClass());
        // Compared through toString, so the order rpc then http matters.
        assertEquals("[rpc, http]", invoke.getTransProtocolTypes().toString());
        assertTrue(invoke.isRegisterOrginalInteface());
    }

    @Test
    public void jaxrsDefinesPathMethodsOnly() {
        // the listed PriceService has no @Path and is skipped; UserApiResource still loads
        assertEquals(1, ServiceCatalogFactory.getCatalog().getServiceDefineOfType().get("jaxrs").size());
        // The jaxrs definer keys by the full class name.
        MServiceDefineMeta user = define("jaxrs", UserApiResource.class.getName());
        // The class-level @Path becomes the service description.
        assertEquals("/users", user.getServiceDesc());
        // notMapped has no @GET or @Path, so it gets no method definition.
        assertEquals(1, user.getMethods().size());
        MethodDefine get = user.getMethods().get(0);
        // The class path and the method path are joined: "/users" + "/{id}".
        assertEquals("/users/{id}", get.getServiceMethodPath());
        assertEquals("id", get.getServiceMethodParams().get(0).getName());
        assertEquals("[http]", user.getTransProtocolTypes().toString());
    }

    @Test
    public void resourceSkipsServiceWhoseClassDoesNotLoad() {
        // The resource definer keys by the simple class name, for a class it finds through its
        // package entry.
        MServiceDefineMeta price = define("resource", "PriceService");
        assertEquals("shop", price.getGroup());
        // PriceService implements no interface, so the class stands as both the interface and the
        // implementation.
        assertEquals(price.getServiceImplClass(), price.getServiceInterface());
        ParamDefine param = price.getMethods().get(0).getServiceMethodParams().get(0);
        // The name matches the parameter of PriceService.price.
        assertEquals("itemId", param.getName());
        assertEquals("java.lang.String", param.getTypeStr());
        // A service whose class does not load is left out, while the rest of the type still loads.
        assertNull(define("resource", "Ghost"));
    }

    @Test
    public void serviceFactoryDefinesMatchedPublicMethods() {
        // Found through ServiceFactory in package kd.tc.ta. The group joins the cloud and the app
        // from cloudAppidMapping=ta=tc: "tc" + "." + "ta".
        MServiceDefineMeta stock = define("servicefactory", "StockService");
        assertEquals("tc.ta", stock.getGroup());
        assertEquals(StockService.class.getName(), stock.getServiceInterface());
        assertEquals(Arrays.asList("ta"), Arrays.asList(stock.getAppIds()));
        // Only the public stock method counts; the private audit is not defined.
        assertEquals(1, stock.getMethods().size());
        assertEquals("stock", stock.getMethods().get(0).getServiceMethodName());
        // java.util.ArrayList does not match the configured name
        assertNull(define("servicefactory", "ListService"));
    }

    @Test
    public void springmvcDefinesMappedMethods() {
        // The springmvc definer also keys by the full class name.
        MServiceDefineMeta items = define("springmvc", ItemController.class.getName());
        MethodDefine find = items.getMethods().get(0);
        // The @RequestMapping and @GetMapping paths are joined: "/items" + "/find".
        assertEquals("/items/find", find.getServiceMethodPath());
        assertTrue(find.getServiceMethodDesc().startsWith(ItemController.class.getName() + "#find"));
        // a @RequestParam sets required, and its value or name names the parameter; a plain one
        // stays required
        List<ParamDefine> params = find.getServiceMethodParams();
        assertEquals("itemId", params.get(0).getName());
        assertFalse(params.get(0).isRequired());
        assertEquals("other", params.get(1).getName());
        assertTrue(params.get(1).isRequired());
        // This @RequestParam gives neither value nor name, so the reflected parameter name is
        // kept.
        assertEquals("page", params.get(2).getName());
        assertFalse(params.get(2).isRequired());
        assertEquals("q", params.get(3).getName());
        assertTrue(params.get(3).isRequired());
    }

    @Test
    public void loadKserviceReadsListedNamesAndScansPackages() {
        // This is the test's own loader, which sees the kservice.factories entries for the sample
        // classes.
        ClassLoader loader = getClass().getClassLoader();
        // Names listed for jaxrs come back as they are, as a set, without any check for
        // annotations.
        assertEquals(new HashSet<>(Arrays.asList(UserApiResource.class.getName(), PriceService.class.getName())),
                KServiceProviderLoader.loadKservice("jaxrs", loader));
        // These are candidate classes only. The catalog later drops PriceService for lacking
        // @KService.
        Set<String> annotated = KServiceProviderLoader.loadKservice("annotation", loader);
        // kd.bos.mservice.* has four parts and is not scanned, so HiddenService stays out
        assertEquals(new HashSet<>(Arrays.asList("kd.bos.mservice.test.sample.annotation.EchoServiceImpl", PriceService.class.getName())),
                annotated);
        // For resource, the package name itself is returned, not the classes inside it.
        assertEquals("[kd.bos.mservice.test.sample.resource]", KServiceProviderLoader.loadKservice("resource", loader).toString());
        // A type with no entry gives an empty set, not null.
        assertTrue(KServiceProviderLoader.loadKservice("none", loader).isEmpty());
    }

    @Test
    public void loadKserviceScansJarSeenOnlyByItsLoader() throws Exception {
        File jar = File.createTempFile("kservice", ".jar");
        jar.deleteOnExit();
        // Flags of 0 compute no frames or stack sizes, which is enough here because the class has
        // no methods.
        ClassWriter writer = new ClassWriter(0);
        writer.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, "kd/bos/mservice/test/jar/JarService", null, "java/lang/Object", null);
        // Runtime-visible, so that a reader working from the loader can see @KService on the
        // class.
        writer.visitAnnotation("Lkd/bos/mservice/annotation/KService;", true).visitEnd();
        writer.visitEnd();
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new JarEntry("META-INF/kservice.factories"));
            // This pattern has six parts, enough to be scanned, unlike kd.bos.mservice.*.
            out.write("annotation=kd.bos.mservice.test.jar.*".getBytes(StandardCharsets.UTF_8));
            // A directory entry for the package, placed before its files.
            out.putNextEntry(new JarEntry("kd/bos/mservice/test/jar/"));
            // a resource beside the classes is not read as one
            out.putNextEntry(new JarEntry("kd/bos/mservice/test/jar/notes.txt"));
            out.write("notes".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new JarEntry("kd/bos/mservice/test/jar/JarService.class"));
            out.write(writer.toByteArray());
        }
        // A null parent hides the test's own factories file and classes. Only JarService can be
        // found, which shows that scanning uses the given loader.
        try (URLClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, null)) {
            // notes.txt is not in the result; only the .class entry becomes a class name.
            assertEquals(Collections.singleton("kd.bos.mservice.test.jar.JarService"), KServiceProviderLoader.loadKservice("annotation", loader));
        }
    }
}
