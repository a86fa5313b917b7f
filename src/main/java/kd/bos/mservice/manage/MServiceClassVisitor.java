/*
 * An ASM class visitor that marks a class as a service when any of its class-level annotations is
 * in the given name set. Once the class has been visited, isMService reports the result.
 */
package kd.bos.mservice.manage;

import java.util.Set;

import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Type;

/**
 * ASM读取类上的注解，不加载类：类带有任一指定注解时为服务类；className 为所读的类名，不另作判断
 */
public class MServiceClassVisitor extends ClassVisitor {

    private final Set<String> annotationClassNames;

    /**
     * False until a matching annotation is seen, and it stays true after that.
     */
    private boolean mService;

    public MServiceClassVisitor(int api, String className, Set<String> annotationClassNames) {
        super(api);
        this.annotationClassNames = annotationClassNames;
    }

    /**
     * The visible flag is ignored, so annotations kept only in the class file match too.
     */
    @Override
    public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
        // e.g. "Lkd/bos/mservice/annotation/KService;" is kd.bos.mservice.annotation.KService
        if (annotationClassNames.contains(Type.getType(descriptor).getClassName())) {
            mService = true;
        }
        return super.visitAnnotation(descriptor, visible);
    }

    public boolean isMService() {
        return mService;
    }
}
