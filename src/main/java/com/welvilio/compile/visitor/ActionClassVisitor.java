/*
 * Rewrites classes with ASM so that instance UI callbacks (onPageSelected, onItemClick,
 * onItemSelected, onClick and onMenuItemClick) begin with a call into CrashTrail. A method is
 * matched by its exact name and descriptor, and the two AdapterView callbacks must also match a
 * generic signature. visitMethod first gets the next visitor's MethodVisitor and then wraps it in
 * the matching AdviceAdapter subclass. Each adapter's onMethodEnter marks the shared
 * InstrumentationContext as modified. It then emits code that fetches the CrashTrail instance,
 * pushes the callback's arguments and this, and calls the matching enter hook. Methods that match
 * no callback pass through unchanged.
 */
package com.welvilio.compile.visitor;

import com.welvilio.compile.InstrumentationContext;
import com.welvilio.compile.util.Log;
import com.welvilio.objectweb.asm.ClassVisitor;
import com.welvilio.objectweb.asm.MethodVisitor;
import com.welvilio.objectweb.asm.Opcodes;
import com.welvilio.objectweb.asm.commons.AdviceAdapter;

public class ActionClassVisitor extends ClassVisitor {

    private Log log;
    private InstrumentationContext context;

    private String internalName;
    private String superName;

    public ActionClassVisitor(ClassVisitor cv, InstrumentationContext context, Log log) {
        super(Opcodes.ASM5, cv);
        this.context = context;
        this.log = log;
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName,
                      String[] interfaces) {
        internalName = name;
        this.superName = superName;
        super.visit(version, access, name, signature, superName, interfaces);
    }

    @Override
    public MethodVisitor visitMethod(int access, String methodName, String desc, String signature,
                                     String[] exceptions) {
        // Delegating first means a null from the next visitor, which drops the method, is passed
        // back as is. Each adapter then writes into the next visitor's method.
        MethodVisitor mv = cv.visitMethod(access, methodName, desc, signature, exceptions);
        if (mv == null) {
            return mv;
        }

        // Native methods have no body to inject into, and static ones no receiver in slot 0.
        if ((access & (Opcodes.ACC_NATIVE | Opcodes.ACC_STATIC)) > 0) {
            return mv;
        }

        // Only the exact descriptor (I)V matches. An overload such as onPageSelected(long) is left
        // untouched.
        if (methodName.equals("onPageSelected") && desc.equals("(I)V")) {
            return new PageSelectedAdviceAdapter(mv, access, methodName, desc, signature, exceptions);
        }

        // Both the erased descriptor and the generic signature must match. A method declared with
        // raw AdapterView has a null signature and is skipped, and so is one declared with
        // AdapterView<String>, whose signature differs.
        if(methodName.equals("onItemClick") && desc.equals("(Landroid/widget/AdapterView;Landroid/view/View;IJ)V") && "(Landroid/widget/AdapterView<*>;Landroid/view/View;IJ)V".equals(signature)) {
            return new ItemClickAdviceAdapter(mv, access, methodName, desc, signature, exceptions);
        }

        if(methodName.equals("onItemSelected") && desc.equals("(Landroid/widget/AdapterView;Landroid/view/View;IJ)V") && "(Landroid/widget/AdapterView<*>;Landroid/view/View;IJ)V".equals(signature)) {
            return new ItemSelectedAdviceAdapter(mv, access, methodName, desc, signature, exceptions);
        }

        if(methodName.equals("onClick") && desc.equals("(Landroid/view/View;)V")) {
            return new ClickAdviceAdapter(mv, access, methodName, desc, signature, exceptions);
        }

        // The callback returns boolean, but code is added only at entry, so the returned value is
        // unchanged.
        if(methodName.equals("onMenuItemClick") && desc.equals("(Landroid/view/MenuItem;)Z")) {
            return new MenuItemClickAdviceAdapter(mv, access, methodName, desc, signature, exceptions);
        }

        return mv;
    }

    /**
     * Injects CrashTrail.getInstance().onPageSelectedEnter(position, this) at method entry. The
     * int position is in slot 1 because slot 0 holds this.
     */
    class PageSelectedAdviceAdapter extends AdviceAdapter {

        protected PageSelectedAdviceAdapter(MethodVisitor mv, int access, String methodName,
                                            String desc, String signature, String[] exceptions) {
            super(Opcodes.ASM5, mv, access, methodName, desc);
            // mv is the next visitor, so the instructions emitted below go straight to it and are
            // not fed back through this adapter.
            this.mv = mv;
        }

        @Override
        protected void onMethodEnter() {
            // Marked before the code is emitted, so the context records a change once any matched
            // callback has been rewritten.
            context.markModified();
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/welvilio/agent/android/harvest/crash/CrashTrail", "getInstance", "()Lcom/welvilio/agent/android/harvest/crash/CrashTrail;", false);
            mv.visitVarInsn(Opcodes.ILOAD, 1);
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            // The stack before this call holds CrashTrail, int and this. The void call consumes
            // all three, so the original body starts with the same empty stack it expects.
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "com/welvilio/agent/android/harvest/crash/CrashTrail", "onPageSelectedEnter", "(ILjava/lang/Object;)V", false);
        }
    }

    /**
     * Parameter slots are 0 this, 1 AdapterView, 2 View, 3 int position and 4 to 5 long id. The
     * View and position are passed, and the AdapterView and id are not.
     */
    class ItemClickAdviceAdapter extends AdviceAdapter {

        protected ItemClickAdviceAdapter(MethodVisitor mv, int access, String methodName,
                                         String desc, String signature, String[] exceptions) {
            super(Opcodes.ASM5, mv, access, methodName, desc);
            this.mv = mv;
        }

        @Override
        protected void onMethodEnter() {
            context.markModified();
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/welvilio/agent/android/harvest/crash/CrashTrail", "getInstance", "()Lcom/welvilio/agent/android/harvest/crash/CrashTrail;", false);
            mv.visitVarInsn(Opcodes.ALOAD, 2);
            mv.visitVarInsn(Opcodes.ILOAD, 3);
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "com/welvilio/agent/android/harvest/crash/CrashTrail", "onItemClickEnter", "(Landroid/view/View;ILjava/lang/Object;)V", false);
        }
    }

    /**
     * Uses the same slot layout as the item-click adapter, and calls onItemSelectedEnter with the
     * View, the int position and this.
     */
    class ItemSelectedAdviceAdapter extends AdviceAdapter {

        protected ItemSelectedAdviceAdapter(MethodVisitor mv, int access, String methodName,
                                         String desc, String signature, String[] exceptions) {
            super(Opcodes.ASM5, mv, access, methodName, desc);
            this.mv = mv;
        }

        @Override
        protected void onMethodEnter() {
            context.markModified();
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/welvilio/agent/android/harvest/crash/CrashTrail", "getInstance", "()Lcom/welvilio/agent/android/harvest/crash/CrashTrail;", false);
            mv.visitVarInsn(Opcodes.ALOAD, 2);
            mv.visitVarInsn(Opcodes.ILOAD, 3);
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "com/welvilio/agent/android/harvest/crash/CrashTrail", "onItemSelectedEnter", "(Landroid/view/View;ILjava/lang/Object;)V", false);
        }
    }

    /**
     * The clicked View is in slot 1 and is passed before this to onClickEventEnter.
     */
    class ClickAdviceAdapter extends AdviceAdapter {

        protected ClickAdviceAdapter(MethodVisitor mv, int access, String methodName,
                                            String desc, String signature, String[] exceptions) {
            super(Opcodes.ASM5, mv, access, methodName, desc);
            this.mv = mv;
        }

        @Override
        protected void onMethodEnter() {
            context.markModified();
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/welvilio/agent/android/harvest/crash/CrashTrail", "getInstance", "()Lcom/welvilio/agent/android/harvest/crash/CrashTrail;", false);
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "com/welvilio/agent/android/harvest/crash/CrashTrail", "onClickEventEnter", "(Landroid/view/View;Ljava/lang/Object;)V", false);
        }
    }

    /**
     * The MenuItem in slot 1 is passed as an Object, which matches the hook's (Object, Object)
     * descriptor.
     */
    class MenuItemClickAdviceAdapter extends AdviceAdapter {

        protected MenuItemClickAdviceAdapter(MethodVisitor mv, int access, String methodName,
                                                 String desc, String signature, String[] exceptions) {
            super(Opcodes.ASM5, mv, access, methodName, desc);
            this.mv = mv;
        }

        @Override
        protected void onMethodEnter() {
            context.markModified();
            mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/welvilio/agent/android/harvest/crash/CrashTrail", "getInstance", "()Lcom/welvilio/agent/android/harvest/crash/CrashTrail;", false);
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitVarInsn(Opcodes.ALOAD, 0);
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "com/welvilio/agent/android/harvest/crash/CrashTrail", "onMenuItemClickEnter", "(Ljava/lang/Object;Ljava/lang/Object;)V", false);
        }
    }


}
