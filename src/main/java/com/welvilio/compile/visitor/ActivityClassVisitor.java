/*
 * Passes every method to the next visitor first. For an instance method whose name plus descriptor
 * is in a fixed list, it wraps that visitor in an AdviceAdapter, which inserts the report at the
 * start of the body. The key is matched whole, so an overload such as onCreate with another
 * parameter list is left as it is. Each injection marks the shared context, which later decides
 * whether the class gets the Instrumented marker.
 */
package com.welvilio.compile.visitor;

import com.welvilio.compile.InstrumentationContext;
import com.welvilio.compile.util.Log;
import com.welvilio.objectweb.asm.ClassVisitor;
import com.welvilio.objectweb.asm.MethodVisitor;
import com.welvilio.objectweb.asm.Opcodes;
import com.welvilio.objectweb.asm.commons.AdviceAdapter;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * For a class that directly extends a framework activity or fragment: each lifecycle method that
 * the class declares reports CrashTrail.onLifecycleEnter(methodName, this) on entry.
 */
public class ActivityClassVisitor extends ClassVisitor {

    private Log log;
    private InstrumentationContext context;

    /**
     * Name and descriptor of each lifecycle method that reports.
     */
    private static final ArrayList<String> lifecycleMethods = new ArrayList<String>(Arrays.asList(
            "onCreate(Landroid/os/Bundle;)V", "onStart()V", "onRestart()V", "onResume()V", "onPause()V",
            "onStop()V", "onDestroy()V"));

    public ActivityClassVisitor(ClassVisitor cv, InstrumentationContext context, Log log) {
        super(Opcodes.ASM5, cv);
        this.context = context;
        this.log = log;
    }

    @Override
    public MethodVisitor visitMethod(int access, String methodName, String desc, String signature,
                                     String[] exceptions) {
        // The next visitor sees the method first; if it returns null the method is dropped, so
        // there is nothing to instrument.
        MethodVisitor mv = cv.visitMethod(access, methodName, desc, signature, exceptions);
        if (mv == null) {
            return mv;
        }

        // A static method, such as onRestart() in a fragment, has no receiver in slot 0.
        if ((access & (Opcodes.ACC_NATIVE | Opcodes.ACC_STATIC)) > 0) {
            // Native methods land here too: with no body there is no entry point to insert into.
            return mv;
        }

        if (lifecycleMethods.contains(methodName + desc)) {
            return new LifecycleAdviceAdapter(mv, access, methodName, desc, signature, exceptions);
        }

        return mv;
    }

    class LifecycleAdviceAdapter extends AdviceAdapter {

        private final String methodName;

        protected LifecycleAdviceAdapter(MethodVisitor mv, int access, String methodName,
                                         String desc, String signature, String[] exceptions) {
            // AdviceAdapter calls onMethodEnter when the body starts; these lifecycle methods are
            // plain methods, so that is the very first instruction.
            super(Opcodes.ASM5, mv, access, methodName, desc);
            this.mv = mv;
            this.methodName = methodName;
        }

        @Override
        protected void onMethodEnter() {
            // Marked as the code goes in, which is before the class's visitEnd, where
            // AnnotationClassVisitor reads the flag.
            context.markModified();
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/welvilio/agent/android/harvest/crash/CrashTrail", "getInstance", "()Lcom/welvilio/agent/android/harvest/crash/CrashTrail;", false);
            mv.visitLdcInsn(methodName);
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            // The stack now holds the CrashTrail instance, the method name and this; the void call
            // takes all three, so the original body starts with the stack it expects.
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "com/welvilio/agent/android/harvest/crash/CrashTrail", "onLifecycleEnter", "(Ljava/lang/String;Ljava/lang/Object;)V", false);
        }
    }
}
