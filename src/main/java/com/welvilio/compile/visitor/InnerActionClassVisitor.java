/*
 * Adds the same entry calls to UI callbacks as the top-level visitor, but in nested classes, and
 * passes a Class constant naming the enclosing class in place of this. ASM visits a class's
 * outer-class and inner-class entries before its methods. visitOuterClass therefore sets
 * outerClassOwner from the EnclosingMethod data, and visitInnerClass sets innerClassOuterName from
 * this class's own InnerClasses entry, before any adapter reads them. An adapter injects only when
 * at least one of the two names is set, and it prefers outerClassOwner. When neither is set, the
 * method is left unchanged and the context is not marked. Callback matching, and the skipping of
 * native and static methods, follow the same rules as in ActionClassVisitor.
 */
package com.welvilio.compile.visitor;

import com.welvilio.compile.InstrumentationContext;
import com.welvilio.compile.util.Log;
import com.welvilio.objectweb.asm.ClassVisitor;
import com.welvilio.objectweb.asm.MethodVisitor;
import com.welvilio.objectweb.asm.Opcodes;
import com.welvilio.objectweb.asm.Type;
import com.welvilio.objectweb.asm.commons.AdviceAdapter;

import java.util.ArrayList;
import java.util.Arrays;

public class InnerActionClassVisitor extends ClassVisitor {

    private Log log;
    private InstrumentationContext context;
    private String internalName;
    private String superName;

    /**
     * Set for local and anonymous classes, which carry an enclosing-class record. For example, an
     * anonymous listener created inside a/b/Main gets a/b/Main.
     */
    private String outerClassOwner;
    /**
     * Set for member classes, whose own InnerClasses entry names the outer class. Anonymous and
     * local classes have a null outerName and leave this null.
     */
    private String innerClassOuterName;

    // Android framework outer classes that are not recorded as the enclosing class
    private ArrayList<String> androidInnerClass = new ArrayList<String>(Arrays.asList("android/view/View", "android/widget/AdapterView", "android/view/MenuItem"));

    public InnerActionClassVisitor(ClassVisitor cv, InstrumentationContext context, Log log) {

        super(Opcodes.ASM5, cv);
        this.context = context;
        this.log = log;
    }

    @Override
    public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        internalName = name;
        this.superName = superName;
        super.visit(version, access, name, signature, superName, interfaces);
    }

    @Override
    public void visitOuterClass(String owner, String name, String descriptor) {
        // A null or empty owner leaves the field null, so any non-null value seen later is also
        // non-empty.
        if(owner != null && owner.length() > 0) {
            outerClassOwner = owner;
        }

        super.visitOuterClass(owner, name, descriptor);
    }

    @Override
    public void visitInnerClass(String name, String outerName, String innerName, int access) {

        // Called once per InnerClasses entry, and the entries can include other nested classes
        // this class refers to; only this class's own entry is taken. Entries whose outer class is
        // a listed framework type are skipped, e.g. android/view/View for View$OnClickListener.
        if(name.equals(internalName) && outerName != null && outerName.length() > 0 && !androidInnerClass.contains(outerName)) {
            innerClassOuterName = outerName;
        }

        super.visitInnerClass(name, outerName, innerName, access);
    }

    @Override
    public MethodVisitor visitMethod(int access, String methodName, String desc, String signature,
                                     String[] exceptions) {
        // Delegating first lets a null from the next visitor, meaning the method is dropped, be
        // returned unchanged.
        MethodVisitor mv = cv.visitMethod(access, methodName, desc, signature, exceptions);
        if (mv == null) {
            return mv;
        }

        // Native methods have no body. In static methods parameters start at slot 0, so the slot
        // numbers the adapters load would not hold the callback's arguments.
        if ((access & (Opcodes.ACC_NATIVE | Opcodes.ACC_STATIC)) > 0) {
            return mv;
        }

        if (methodName.equals("onPageSelected") && desc.equals("(I)V")) {
            return new PageSelectedAdviceAdapter(mv, access, methodName, desc, signature, exceptions);
        }

        // The erased descriptor and the generic signature must both match, so a raw AdapterView
        // declaration, whose signature is null, is skipped.
        if(methodName.equals("onItemClick") && desc.equals("(Landroid/widget/AdapterView;Landroid/view/View;IJ)V") && "(Landroid/widget/AdapterView<*>;Landroid/view/View;IJ)V".equals(signature)) {
            return new ItemClickAdviceAdapter(mv, access, methodName, desc, signature, exceptions);
        }

        if(methodName.equals("onItemSelected") && desc.equals("(Landroid/widget/AdapterView;Landroid/view/View;IJ)V") && "(Landroid/widget/AdapterView<*>;Landroid/view/View;IJ)V".equals(signature)) {
            return new ItemSelectedAdviceAdapter(mv, access, methodName, desc, signature, exceptions);
        }

        if(methodName.equals("onClick") && desc.equals("(Landroid/view/View;)V")) {
            return new ClickAdviceAdapter(mv, access, methodName, desc, signature, exceptions);
        }

        if(methodName.equals("onMenuItemClick") && desc.equals("(Landroid/view/MenuItem;)Z")) {
            return new MenuItemClickAdviceAdapter(mv, access, methodName, desc, signature, exceptions);
        }

        return mv;
    }

    /**
     * Injects CrashTrail.getInstance().onPageSelectedEnter(position, EnclosingClass.class), with
     * the position taken from slot 1.
     */
    class PageSelectedAdviceAdapter extends AdviceAdapter {

        protected PageSelectedAdviceAdapter(MethodVisitor mv, int access, String methodName,
                                            String desc, String signature, String[] exceptions) {
            super(Opcodes.ASM5, mv, access, methodName, desc);
            this.mv = mv;
        }

        @Override
        protected void onMethodEnter() {
            // Injects only if either name is non-empty. Example: an anonymous class in a/b/Main
            // has outerClassOwner a/b/Main and is rewritten. A top-level class has neither name,
            // so nothing is emitted and markModified is not called.
            if (!((outerClassOwner == null || outerClassOwner.length() <= 0) && (innerClassOuterName == null || innerClassOuterName.length() <= 0))) {
                context.markModified();
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/welvilio/agent/android/harvest/crash/CrashTrail", "getInstance", "()Lcom/welvilio/agent/android/harvest/crash/CrashTrail;", false);
                mv.visitVarInsn(Opcodes.ILOAD, 1);
                // A null check is enough here. visitOuterClass never stores an empty owner, and
                // when outerClassOwner is null the guard above ensures innerClassOuterName is
                // non-empty.
                if (outerClassOwner != null) {
                    // LDC of an object Type pushes a java.lang.Class. a/b/Main becomes the
                    // descriptor La/b/Main; and the hook receives Main.class.
                    mv.visitLdcInsn(Type.getType("L" + outerClassOwner + ";"));
                } else {
                    mv.visitLdcInsn(Type.getType("L" + innerClassOuterName + ";"));
                }
                // The stack now holds CrashTrail, int and Class, which matches the
                // (ILjava/lang/Object;)V call that consumes them all.
                mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "com/welvilio/agent/android/harvest/crash/CrashTrail", "onPageSelectedEnter", "(ILjava/lang/Object;)V", false);
            }
        }
    }

    /**
     * Slot 1 holds the AdapterView, so the View in slot 2 and the int position in slot 3 are
     * loaded; the long id is not passed.
     */
    class ItemClickAdviceAdapter extends AdviceAdapter {

        protected ItemClickAdviceAdapter(MethodVisitor mv, int access, String methodName,
                                         String desc, String signature, String[] exceptions) {
            super(Opcodes.ASM5, mv, access, methodName, desc);
            this.mv = mv;
        }

        @Override
        protected void onMethodEnter() {
            if (!((outerClassOwner == null || outerClassOwner.length() <= 0) && (innerClassOuterName == null || innerClassOuterName.length() <= 0))) {
                context.markModified();
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/welvilio/agent/android/harvest/crash/CrashTrail", "getInstance", "()Lcom/welvilio/agent/android/harvest/crash/CrashTrail;", false);
                mv.visitVarInsn(Opcodes.ALOAD, 2);
                mv.visitVarInsn(Opcodes.ILOAD, 3);
                // For a member class such as a/b/Main$Holder, outerClassOwner is null and a/b/Main
                // comes from the InnerClasses entry.
                if (outerClassOwner != null) {
                    mv.visitLdcInsn(Type.getType("L" + outerClassOwner + ";"));
                } else {
                    mv.visitLdcInsn(Type.getType("L" + innerClassOuterName + ";"));
                }
                mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "com/welvilio/agent/android/harvest/crash/CrashTrail", "onItemClickEnter", "(Landroid/view/View;ILjava/lang/Object;)V", false);
            }
        }
    }

    /**
     * Uses the same slots as item click, with the View in slot 2 and the position in slot 3, and
     * calls onItemSelectedEnter.
     */
    class ItemSelectedAdviceAdapter extends AdviceAdapter {

        protected ItemSelectedAdviceAdapter(MethodVisitor mv, int access, String methodName,
                                            String desc, String signature, String[] exceptions) {
            super(Opcodes.ASM5, mv, access, methodName, desc);
            this.mv = mv;
        }

        @Override
        protected void onMethodEnter() {
            if (!((outerClassOwner == null || outerClassOwner.length() <= 0) && (innerClassOuterName == null || innerClassOuterName.length() <= 0))) {
                context.markModified();
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/welvilio/agent/android/harvest/crash/CrashTrail", "getInstance", "()Lcom/welvilio/agent/android/harvest/crash/CrashTrail;", false);
                mv.visitVarInsn(Opcodes.ALOAD, 2);
                mv.visitVarInsn(Opcodes.ILOAD, 3);
                if (outerClassOwner != null) {
                    mv.visitLdcInsn(Type.getType("L" + outerClassOwner + ";"));
                } else {
                    mv.visitLdcInsn(Type.getType("L" + innerClassOuterName + ";"));
                }
                mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "com/welvilio/agent/android/harvest/crash/CrashTrail", "onItemSelectedEnter", "(Landroid/view/View;ILjava/lang/Object;)V", false);
            }
        }
    }

    /**
     * The clicked View is in slot 1, and the Class constant is passed as the hook's Object
     * argument.
     */
    class ClickAdviceAdapter extends AdviceAdapter {

        protected ClickAdviceAdapter(MethodVisitor mv, int access, String methodName,
                                     String desc, String signature, String[] exceptions) {
            super(Opcodes.ASM5, mv, access, methodName, desc);
            this.mv = mv;
        }

        @Override
        protected void onMethodEnter() {
            if (!((outerClassOwner == null || outerClassOwner.length() <= 0) && (innerClassOuterName == null || innerClassOuterName.length() <= 0))) {
                context.markModified();
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/welvilio/agent/android/harvest/crash/CrashTrail", "getInstance", "()Lcom/welvilio/agent/android/harvest/crash/CrashTrail;", false);
                mv.visitVarInsn(Opcodes.ALOAD, 1);
                if (outerClassOwner != null) {
                    mv.visitLdcInsn(Type.getType("L" + outerClassOwner + ";"));
                } else {
                    mv.visitLdcInsn(Type.getType("L" + innerClassOuterName + ";"));
                }
                mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "com/welvilio/agent/android/harvest/crash/CrashTrail", "onClickEventEnter", "(Landroid/view/View;Ljava/lang/Object;)V", false);
            }
        }
    }

    /**
     * The MenuItem in slot 1 and the Class constant fill the hook's (Object, Object) descriptor.
     * The boolean return is untouched because code is added only at entry.
     */
    class MenuItemClickAdviceAdapter extends AdviceAdapter {

        protected MenuItemClickAdviceAdapter(MethodVisitor mv, int access, String methodName,
                                             String desc, String signature, String[] exceptions) {
            super(Opcodes.ASM5, mv, access, methodName, desc);
            this.mv = mv;
        }

        @Override
        protected void onMethodEnter() {
            if (!((outerClassOwner == null || outerClassOwner.length() <= 0) && (innerClassOuterName == null || innerClassOuterName.length() <= 0))) {
                context.markModified();
                mv.visitMethodInsn(Opcodes.INVOKESTATIC, "com/welvilio/agent/android/harvest/crash/CrashTrail", "getInstance", "()Lcom/welvilio/agent/android/harvest/crash/CrashTrail;", false);
                mv.visitVarInsn(Opcodes.ALOAD, 1);
                if (outerClassOwner != null) {
                    mv.visitLdcInsn(Type.getType("L" + outerClassOwner + ";"));
                } else {
                    mv.visitLdcInsn(Type.getType("L" + innerClassOuterName + ";"));
                }
                mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "com/welvilio/agent/android/harvest/crash/CrashTrail", "onMenuItemClickEnter", "(Ljava/lang/Object;Ljava/lang/Object;)V", false);
            }
        }
    }

}
