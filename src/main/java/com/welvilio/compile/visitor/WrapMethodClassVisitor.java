/*
 * Wraps the visitor of every method the next visitor keeps, so each call instruction is looked up
 * in the wrapping map through the context. The original call is written first and the wrapper
 * right after it. The wrapper therefore takes the value the call left on the stack, and the code
 * that follows sees the wrapper's return instead. Each hit marks the context and logs the call
 * site at debug level.
 */
package com.welvilio.compile.visitor;

import com.welvilio.compile.InstrumentationContext;
import com.welvilio.compile.util.Log;
import com.welvilio.objectweb.asm.ClassVisitor;
import com.welvilio.objectweb.asm.MethodVisitor;
import com.welvilio.objectweb.asm.Opcodes;

/**
 * After each call that the config maps, adds a call to the wrapper, which takes the call's result
 * and returns it, e.g. URL.openConnection() through URLConnectionInstrumentation.openConnection.
 */
public class WrapMethodClassVisitor extends ClassVisitor {

    private Log log;
    private InstrumentationContext context;

    public WrapMethodClassVisitor(ClassVisitor cv, InstrumentationContext context, Log log) {
        super(Opcodes.ASM5, cv);
        this.context = context;
        this.log = log;
    }

    @Override
    public MethodVisitor visitMethod(int access, String methodName, String desc, String signature,
                                     String[] exceptions) {
        MethodVisitor mv = cv.visitMethod(access, methodName, desc, signature, exceptions);
        if (mv == null) {
            return mv;
        }
        // Every method is wrapped, constructors and static ones included, since any body may hold
        // a mapped call.
        return new WrapMethodVisitor(mv);
    }

    class WrapMethodVisitor extends MethodVisitor {

        WrapMethodVisitor(MethodVisitor mv) {
            super(Opcodes.ASM5, mv);
        }

        @Override
        public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
            // Emitted first, so its result is on top of the stack when the wrapper runs. The
            // wrapper's descriptor must take that type and return one the following code accepts,
            // e.g. a URLConnection before the cast in Downloader.
            super.visitMethodInsn(opcode, owner, name, desc, itf);
            String[] wrapper = context.getMethodWrapper(owner, name, desc);
            if (wrapper != null) {
                // Goes through super, so the wrapper call reaches the next visitor without being
                // looked up again and cannot wrap itself. itf is false because the wrapper is a
                // static method of a class.
                super.visitMethodInsn(Opcodes.INVOKESTATIC, wrapper[0], wrapper[1], wrapper[2], false);
                // Marked at once: AnnotationClassVisitor can stand before this visitor in the chain
                // and reads the mark in its visitEnd.
                context.markModified();
                log.debug("wrapped " + owner + "." + name + " in " + context.getFriendlyClassName());
            }
        }
    }
}
