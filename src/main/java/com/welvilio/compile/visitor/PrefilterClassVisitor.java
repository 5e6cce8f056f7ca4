/*
 * Records the class header and annotation descriptors into the context and discards everything
 * else. Because it has no delegate, the base ClassVisitor returns null from visitMethod,
 * visitField and visitAnnotation. The reader therefore skips method bodies and annotation values,
 * which keeps this pass cheap.
 */
package com.welvilio.compile.visitor;

import com.welvilio.compile.InstrumentationContext;
import com.welvilio.compile.util.Log;
import com.welvilio.objectweb.asm.AnnotationVisitor;
import com.welvilio.objectweb.asm.ClassVisitor;
import com.welvilio.objectweb.asm.Opcodes;

/**
 * The first pass: fills the context with the class name, superclass, interfaces and annotation
 * descriptors. It has no next visitor and writes nothing.
 */
public class PrefilterClassVisitor extends ClassVisitor {

    private Log log;
    private InstrumentationContext context;

    public PrefilterClassVisitor(InstrumentationContext context, Log log) {
        super(Opcodes.ASM5);
        this.context = context;
        this.log = log;
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName,
                      String[] interfaces) {
        context.setClassName(name);
        context.setSuperClassName(superName);
        // Stored as the reader gives it, replacing the empty default from reset.
        context.setImplInterfaces(interfaces);
        super.visit(version, access, name, signature, superName, interfaces);
    }

    @Override
    public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
        // Only the descriptor is kept, e.g. the Instrumented descriptor that
        // AnnotationClassVisitor checks later.
        context.addTag(desc);
        return super.visitAnnotation(desc, visible);
    }
}
