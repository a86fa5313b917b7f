/*
 * Reads every META-INF/kservice.factories resource visible to a class loader and turns its entries
 * into service names grouped by type, caching the result per loader. Each property key is a type,
 * and its value is a list of class names or package wildcards. The types annotation, jaxrs and
 * springmvc have their wildcard packages scanned class by class with ASM, and a class is kept when
 * MServiceClassVisitor reports a match. Other types keep plain names as given and store wildcard
 * packages as package names. A static set of registered class names, shared by all loaders and
 * types, keeps a scan from adding a class twice.
 */
package kd.bos.mservice.manage;

import com.google.common.collect.HashMultimap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.ws.rs.Path;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mservice.annotation.KService;
import kd.bos.util.StringUtils;

import org.apache.commons.io.FileUtils;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RestController;

public class KServiceProviderLoader {

    private static final Log LOGGER = LogFactory.getLog(KServiceProviderLoader.class);

    private static final String FACTORY_RESOURCES_LOACATION = "META-INF/kservice.factories";

    /**
     * 按{@link ClassLoader}缓存{@link KServiceProviderLoader#loadKservice}的解析结果
     */
    private static Map<ClassLoader, HashMultimap<String, String>> cache = new ConcurrentHashMap<>(2);

    /**
     * Maps a type key to the annotation class names that mark its classes; it is filled only in
     * the static block below.
     */
    private static Map<String, Set<String>> TYPE_ANNOTATIONS_MAP = new HashMap<>();


    /**
     * Shared by every type and loader: once a class name is added here, every later scan skips it,
     * whichever type listed it.
     */
    private static Set<String> LOADED_CLASSNAME_SET = ConcurrentHashMap.newKeySet();

    static {
        TYPE_ANNOTATIONS_MAP.put("annotation", Collections.singleton(KService.class.getName()));
        TYPE_ANNOTATIONS_MAP.put("jaxrs", Collections.singleton(Path.class.getName()));

        Set<String> springmvcAnnotationSet = new HashSet<>();
        springmvcAnnotationSet.add(Controller.class.getName());
        springmvcAnnotationSet.add(RestController.class.getName());

        TYPE_ANNOTATIONS_MAP.put("springmvc", springmvcAnnotationSet);
    }

    /**
     * 加载sp
     *
     * @param type
     * @param cloader
     * @return
     */
    public static Set<String> loadKservice(String type, ClassLoader cloader) {
        // All resources are parsed in one pass for every type. If parsing throws, the exception is
        // wrapped and computeIfAbsent stores nothing, so the next call for this loader tries
        // again.
        HashMultimap<String, String> mulMap = cache.computeIfAbsent(cloader, k -> {
            HashMultimap<String, String> map = HashMultimap.create();
            try {
                Enumeration<URL> urls = cloader.getResources(FACTORY_RESOURCES_LOACATION);
                while (urls.hasMoreElements()) {
                    URL url = urls.nextElement();
                    Properties p = new Properties();
                    try (InputStream is = url.openStream()) {
                        p.load(is);
                    }
                    resolveProperty(p, map, cloader);
                }
                return map;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // Guava's multimap returns an empty set, not null, for a type with no entries.
        return mulMap.get(type);
    }

    /**
     * 解析配置
     *
     * @param properties 配置
     * @param map        资源输出
     */
    private static void resolveProperty(Properties properties, HashMultimap<String, String> map, ClassLoader cloader) {

        for (Map.Entry<?, ?> entry : properties.entrySet()) {
            String type = (String) entry.getKey();

            // A key with no entry here, such as servicefactory, goes to resolveResourceMservice.
            Set<String> supportAnnotationSet = TYPE_ANNOTATIONS_MAP.get(type);

            if (supportAnnotationSet == null) {
                //不支持类注解的方式
                resolveResourceMservice(type, properties, map);
                continue;
            }
            resolveSpringmvcAndAnnotationMservice(type, supportAnnotationSet, entry, properties, map, cloader);
        }

    }

    private static void resolveSpringmvcAndAnnotationMservice(String type, Set<String> supportAnnotationSet, Map.Entry<?, ?> entry, Properties properties, HashMultimap<String, String> map, ClassLoader cloader) {
        //springmvc和annotation类型的需要asm扫描类获取类的信息。
        //springmvc从所有的类中筛选.先判断classname是否有配置
        String value = (String) entry.getValue();
        // The value is split on commas or semicolons, and each piece is used as it stands, without
        // trimming.
        String[] values = value.split(",|;");
        for (String tempClassName : values) {
            //没有配置*，表示指定了接口类
            if (!tempClassName.endsWith("*")) {
                //记录已加载的类，防止扫描时重复加载
                LOADED_CLASSNAME_SET.add(tempClassName);
                map.put(type, tempClassName);
                continue;
            }

            //需要扫描包下所有的类查找业务接口。
            // 如果包名少于4段认为是大包，例如：com.kd或com.kd.bos 或com.alibaba.*。不进行扫描
            if (!checkPackageAvailable(tempClassName)) {
                //忽略类的选择
                continue;
            }

            // Strips the trailing * and then one trailing dot, so kd.bos.demo.x.* becomes
            // kd.bos.demo.x, which is looked up as the resource directory kd/bos/demo/x/.
            String basePackage = tempClassName.substring(0, tempClassName.length() - 1);
            if (basePackage.endsWith(".")) {
                basePackage = basePackage.substring(0, basePackage.length() - 1);
            }


            URL url = cloader.getResource(basePackage.replace(".", "/") + "/");
            // A package the loader cannot find is skipped.
            if (url == null) {
                //忽略
                continue;
            }
            String protocol = url.getProtocol();


            // Packages inside a jar are scanned by walking the jar's entries, and packages in a
            // directory by listing its files; any other protocol is ignored.
            if (protocol.equals("jar")) {
                asmReadJar(map, type, supportAnnotationSet, url, basePackage);
            } else if (protocol.equals("file")) {
                asmReadFile(map, type, supportAnnotationSet, url);
            }
        }
    }

    private static void asmReadJar(HashMultimap<String, String> map, String type, Set<String> supportAnnotationSet, URL url, String basePackage) {
        String jarName = "";
        try (JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile()) {
            jarName = jar.getName();
            String basePackageFilePath = basePackage.replace('.', '/');
            for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                //获取jar里的一个实体 可以是目录 和一些jar包里的其他文件 如META-INF等文件
                JarEntry entry = entries.nextElement();
                String name = entry.getName();
                // Every class file under the package path is read, including those in
                // subpackages.
                if (name.startsWith(basePackageFilePath + "/") && name.endsWith(".class") && (!entry.isDirectory())) {
                    // Turns an entry path into a class name: kd/bos/demo/x/A.class becomes
                    // kd.bos.demo.x.A once the six characters of .class are dropped.
                    String className = name.replace('/', '.');
                    className = className.substring(0, className.length() - 6);

                    if (className.contains("$")) {
                        //忽略内部类
                        continue;
                    }

                    // 从jar中读取class文件，而不是按类名从系统类路径查找
                    ClassReader classReader;
                    try (InputStream classStream = jar.getInputStream(entry)) {
                        classReader = new ClassReader(classStream);
                    }

                    // A name already registered, by an explicit entry or an earlier scan, is not
                    // visited again.
                    if (LOADED_CLASSNAME_SET.contains(className)) {
                        continue;
                    }
                    // The visitor receives the class name and this type's annotation names, and
                    // only its isMService result decides whether the class is registered.
                    MServiceClassVisitor myClassVisitor = new MServiceClassVisitor(Opcodes.ASM9, className, supportAnnotationSet);
                    int parsingOptions = ClassReader.SKIP_DEBUG;

                    classReader.accept(myClassVisitor, parsingOptions);
                    if (myClassVisitor.isMService()) {
                        LOADED_CLASSNAME_SET.add(className);
                        map.put(type, className);
                    }

                }
            }
        } catch (IOException e) {
            // An I/O failure ends the walk of this jar; classes found before it stay registered.
            LOGGER.error("asmReadJar {} error", jarName, e);
        }
    }

    private static void asmReadFile(HashMultimap<String, String> map, String type, Set<String> supportAnnotationSet, URL url) {
        // Lists .class files recursively, so subpackages are included, as in the jar case.
        Collection<File> fileList = FileUtils.listFiles(FileUtils.toFile(url), new String[]{"class"}, true);
        for (File tempFile : fileList) {
            String name = tempFile.getName();
            // Here $ is checked on the file name, while the class name itself is read from the
            // class file.
            if (name.contains("$")) {
                //忽略内部类
                continue;
            }
            try (FileInputStream inputStream = new FileInputStream(tempFile)) {
                ClassReader classReader = new ClassReader(inputStream);
                String className = classReader.getClassName();
                className = className.replace("/", ".");
                if (LOADED_CLASSNAME_SET.contains(className)) {
                    continue;
                }
                MServiceClassVisitor myClassVisitor = new MServiceClassVisitor(Opcodes.ASM9, className, supportAnnotationSet);
                int parsingOptions = ClassReader.SKIP_DEBUG;
                classReader.accept(myClassVisitor, parsingOptions);
                if (myClassVisitor.isMService()) {
                    LOADED_CLASSNAME_SET.add(className);
                    map.put(type, className);
                }
            } catch (Exception e) {
                // A file that fails is logged and skipped, and the scan goes on with the next
                // file.
                LOGGER.error("asmReadFile {} error", tempFile.getName(), e);
            }


        }
    }

    private static void resolveResourceMservice(String type, Properties properties, HashMultimap<String, String> map) {
        // Values of types without an annotation set are recorded as given, with no scanning.
        String resourceMservice = properties.getProperty(type);
        if (StringUtils.isEmpty(resourceMservice)) {
            return;
        }
        String[] mserviceArray = resourceMservice.split(",|;");
        for (String tempClassName : mserviceArray) {
            if (!tempClassName.endsWith("*")) {
                // A plain name is stored and also marked as loaded, so later annotation scans of
                // any type skip it.
                map.put(type, tempClassName);
                //防止扫描重复加载
                LOADED_CLASSNAME_SET.add(tempClassName);
                continue;
            }
            // A wildcard is kept only when it passes the segment check.
            if (!checkPackageAvailable(tempClassName)) {
                continue;
            }

            String resourceBasePackage = tempClassName.substring(0, tempClassName.length() - 1);
            if (resourceBasePackage.endsWith(".")) {
                resourceBasePackage = resourceBasePackage.substring(0, resourceBasePackage.length() - 1);
            }
            // The package name itself is stored instead of the classes under it, so
            // kd.bos.demo.x.* is stored as kd.bos.demo.x.
            map.put(type, resourceBasePackage);
        }
    }

    private static boolean checkPackageAvailable(String basePackage) {
        // Segments are counted with the * included. kd.bos.demo.x.* splits into five parts and
        // passes, while kd.bos.demo.* splits into four and is rejected, so at least four package
        // segments are needed.
        String[] packageArray = basePackage.split("\\.");
        if (packageArray.length > 4) {
            return true;
        }
        return false;
    }


}
