/*
 * Matches two callbacks by exact name and descriptor and wraps their visitors in one AdviceAdapter
 * subclass. The two cases differ only in which CrashTrail method is called. Both descriptors begin
 * with WebView then String, so one load sequence fits both. Native methods pass through because
 * they have no body; static ones are not filtered here. Each injection marks the shared context.
 */
package com.welvilio.compile.visitor;

import com.welvilio.compile.InstrumentationContext;
import com.welvilio.compile.util.Log;
import com.welvilio.objectweb.asm.ClassVisitor;
import com.welvilio.objectweb.asm.MethodVisitor;
import com.welvilio.objectweb.asm.Opcodes;
import com.welvilio.objectweb.asm.commons.AdviceAdapter;

/**
 * For a subclass of WebViewClient: onPageStarted and onPageFinished report the view, the url and
 * this to CrashTrail on entry.
 */
public class WebViewClassVisitor extends ClassVisitor {

    private Log log;
    private InstrumentationContext context;

    public WebViewClassVisitor(ClassVisitor cv, InstrumentationContext context, Log log) {
        super(Opcodes.ASM5, cv);
        this.context = context;
        this.log = log;
    }

    @Override
    public MethodVisitor visitMethod(int access, String methodName, String desc, String signature,
                                     String[] exceptions) {
        // Delegated first; a null from the next visitor means the method is dropped and nothing is
        // wrapped.
        MethodVisitor mv = cv.visitMethod(access, methodName, desc, signature, exceptions);
        if (mv == null) {
            return mv;
        }

        if ((access & Opcodes.ACC_NATIVE) > 0) {
            return mv;
        }

        if (methodName.equals("onPageStarted") && desc.equals("(Landroid/webkit/WebView;Ljava/lang/String;Landroid/graphics/Bitmap;)V")) {
            // The report name is passed in, so adding another callback needs only another match
            // and name here.
            return new PageAdviceAdapter(mv, access, methodName, desc, "onPageStartedEnter");
        }

        if (methodName.equals("onPageFinished") && desc.equals("(Landroid/webkit/WebView;Ljava/lang/String;)V")) {
            return new PageAdviceAdapter(mv, access, methodName, desc, "onPageFinishedEnter");
        }

        return mv;
    }

    class PageAdviceAdapter extends AdviceAdapter {

        private final String report;

        protected PageAdviceAdapter(MethodVisitor mv, int access, String methodName, String desc,
                                    String report) {
            super(Opcodes.ASM5, mv, access, methodName, desc);
            this.mv = mv;
            this.report = report;
        }

        @Override
        protected void onMethodEnter() {
            // Set before the insert, in time for AnnotationClassVisitor's check at visitEnd.
            context.markModified();
            // Slot 1 is the WebView, slot 2 the url.
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/welvilio/agent/android/harvest/crash/CrashTrail", "getInstance", "()Lcom/welvilio/agent/android/harvest/crash/CrashTrail;", false);
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitVarInsn(Opcodes.ALOAD, 2);
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            // Slot 0, this, is pushed last to fill the Object parameter. The void call then
            // consumes the instance and all three arguments, leaving the stack as the body
            // expects.
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "com/welvilio/agent/android/harvest/crash/CrashTrail", report, "(Landroid/webkit/WebView;Ljava/lang/String;Ljava/lang/Object;)V", false);
        }
    }
}
