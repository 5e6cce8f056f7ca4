/*
 * Replaces the body of one method, chosen by exact name and descriptor, with a constant true
 * return, and passes every other method through to the next visitor.
 */
package com.welvilio.compile.visitor;

import com.welvilio.compile.InstrumentationContext;
import com.welvilio.compile.util.Log;
import com.welvilio.objectweb.asm.ClassVisitor;
import com.welvilio.objectweb.asm.MethodVisitor;
import com.welvilio.objectweb.asm.Opcodes;

/**
 * For the SDK's Agent class: the body of isInstrumented()Z becomes "return true", so the app can
 * tell at run time that its build was instrumented. The rest of the class is copied.
 */
public class AgentClassVistitor extends ClassVisitor {

    private Log log;
    private InstrumentationContext context;

    public AgentClassVistitor(ClassVisitor cv, InstrumentationContext context, Log log) {
        super(Opcodes.ASM5, cv);
        this.context = context;
        this.log = log;
    }

    @Override
    public MethodVisitor visitMethod(int access, String methodName, String desc, String signature,
                                     String[] exceptions) {
        MethodVisitor mv = cv.visitMethod(access, methodName, desc, signature, exceptions);
        if (mv == null || !methodName.equals("isInstrumented") || !desc.equals("()Z")) {
            return mv;
        }

        // The new body is written here, and null tells the reader to skip the old one.
        mv.visitCode();
        // ICONST_1 pushes true as the int 1 and IRETURN returns it; max stack 1 covers that one
        // value.
        mv.visitInsn(Opcodes.ICONST_1);
        mv.visitInsn(Opcodes.IRETURN);
        mv.visitMaxs(1, 1);
        mv.visitEnd();
        // The flag reaches AnnotationClassVisitor, so the rewritten Agent also gets the
        // Instrumented marker.
        context.markModified();
        log.debug("rewrote Agent.isInstrumented");
        return null;
    }
}
