/*
 * Acts only at the end of a class. By then every method event has passed, so the shared modified
 * flag is final, and the marker is added at most once.
 */
package com.welvilio.compile.visitor;

import com.welvilio.compile.InstrumentationContext;
import com.welvilio.compile.util.Annotations;
import com.welvilio.compile.util.Log;
import com.welvilio.objectweb.asm.AnnotationVisitor;
import com.welvilio.objectweb.asm.ClassVisitor;
import com.welvilio.objectweb.asm.Opcodes;

/**
 * Adds the invisible Instrumented annotation to a class that the other visitors modified, so that
 * a later run leaves the class alone.
 */
public class AnnotationClassVisitor extends ClassVisitor {

    private Log log;
    private InstrumentationContext context;

    public AnnotationClassVisitor(ClassVisitor cv, InstrumentationContext context, Log log) {
        super(Opcodes.ASM5, cv);
        this.context = context;
        this.log = log;
    }

    @Override
    public void visitEnd() {
        // The other visitors mark the context as they inject code, so by the end of the class it
        // tells whether anything was injected.
        if (context.isModified() && !context.hasTag(Annotations.INSTRUMENTED)) {
            // Passing false stores the annotation as invisible at run time, so reflection does not
            // see it. The hasTag check stops a second run from adding a duplicate.
            AnnotationVisitor av = cv.visitAnnotation(Annotations.INSTRUMENTED, false);
            if (av != null) {
                av.visitEnd();
            }
            log.debug("annotated " + context.getFriendlyClassName());
        }
        // Called after the annotation, so the annotation is written before the class is closed.
        super.visitEnd();
    }
}
