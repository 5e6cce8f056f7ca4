/*
 * Supplies the bytes the tests feed to MyPremain and MyMain and reads the results back. Test
 * classes come from the test classpath by internal name, are copied into folders or packed into
 * jars, and can be renamed with an ASM remapper. After rewriting, reports lists each call into
 * com/welvilio/agent/android/ with its arguments, instrumented looks for the marker annotation,
 * and load defines a class in a throwaway loader so the JVM verifies it. manifest and RecordingLog
 * provide a project manifest and a log that keeps what it is told.
 */
package com.welvilio.compile;

import com.welvilio.compile.util.Annotations;
import com.welvilio.compile.util.Log;
import com.welvilio.objectweb.asm.ClassReader;
import com.welvilio.objectweb.asm.ClassWriter;
import com.welvilio.objectweb.asm.Type;
import com.welvilio.objectweb.asm.commons.ClassRemapper;
import com.welvilio.objectweb.asm.commons.SimpleRemapper;
import com.welvilio.objectweb.asm.tree.AbstractInsnNode;
import com.welvilio.objectweb.asm.tree.AnnotationNode;
import com.welvilio.objectweb.asm.tree.ClassNode;
import com.welvilio.objectweb.asm.tree.LdcInsnNode;
import com.welvilio.objectweb.asm.tree.MethodInsnNode;
import com.welvilio.objectweb.asm.tree.MethodNode;
import com.welvilio.objectweb.asm.tree.VarInsnNode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The tests' app: classes compiled from src/test/java/com/example/app (and the SDK's Agent), put
 * into folders and jars, and what the rewritten bytecode reports, read back with ASM.
 */
final class TestApp {

    /**
     * Internal-name prefixes with slashes; callers add ".class" where a file or jar entry is
     * meant.
     */
    static final String APP = "com/example/app/";
    static final String AGENT = "com/welvilio/agent/android/Agent";

    static byte[] bytes(String internalName) throws Exception {
        // The leading slash makes the lookup absolute on the classpath; a name with no compiled
        // class gives a null URL and the call fails.
        return Files.readAllBytes(Paths.get(TestApp.class.getResource("/" + internalName + ".class").toURI()));
    }

    static byte[] read(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    /**
     * Copies the classes into the folder, each under its package's folders.
     */
    static File copyClasses(File dir, String... internalNames) throws Exception {
        for (String name : internalNames) {
            File file = new File(dir, name + ".class");
            // Creates each package's folders, e.g. com/example/app/ for APP + "R", before writing
            // the file.
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), bytes(name));
        }
        return dir;
    }

    /**
     * Writes a jar of the given entry names and contents, in that order.
     */
    static File jar(File file, Object... entries) throws Exception {
        file.getParentFile().mkdirs();
        JarOutputStream out = new JarOutputStream(new FileOutputStream(file));
        // Entries alternate name and bytes, so an odd count fails on the missing bytes, and a
        // repeated name makes putNextEntry throw.
        for (int i = 0; i < entries.length; i += 2) {
            out.putNextEntry(new ZipEntry((String) entries[i]));
            out.write((byte[]) entries[i + 1]);
        }
        out.close();
        return file;
    }

    static byte[] entry(File jar, String name) throws Exception {
        ZipFile zip = new ZipFile(jar);
        try {
            // getEntry gives null for a name not in the jar, so a missing entry fails here rather
            // than yielding empty bytes.
            InputStream in = zip.getInputStream(zip.getEntry(name));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Copies in 1024-byte chunks until read returns -1; closing the zip in finally also
            // closes this stream.
            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } finally {
            zip.close();
        }
    }

    /**
     * The same class under another internal name.
     */
    static byte[] renamed(byte[] classBytes, String newName) {
        ClassReader reader = new ClassReader(classBytes);
        // Flags 0 compute neither frames nor max stack, which is enough because remapping changes
        // only names, not the shape of the code.
        ClassWriter writer = new ClassWriter(0);
        // Maps the old internal name to the new one wherever it occurs, including the class's
        // references to itself.
        reader.accept(new ClassRemapper(writer, new SimpleRemapper(reader.getClassName(), newName)), 0);
        return writer.toByteArray();
    }

    /**
     * Each call into the SDK, as "method>call(arguments)", e.g.
     * "onCreate>onLifecycleEnter(onCreate,this)"; an argument is "this", "#slot", a constant, or
     * the call that returned it.
     */
    static List<String> reports(byte[] classBytes) {
        ClassNode node = new ClassNode();
        new ClassReader(classBytes).accept(node, 0);
        List<String> result = new ArrayList<String>();
        for (MethodNode method : node.methods) {
            for (AbstractInsnNode insn : method.instructions.toArray()) {
                if (!(insn instanceof MethodInsnNode)) {
                    continue;
                }
                MethodInsnNode call = (MethodInsnNode) insn;
                // getInstance calls are not listed; where one feeds an argument directly it still
                // appears there as owner.getInstance.
                if (!call.owner.startsWith("com/welvilio/agent/android/") || call.name.equals("getInstance")) {
                    continue;
                }
                List<String> arguments = new ArrayList<String>();
                AbstractInsnNode argument = call;
                // Arguments are pushed in order, so the instruction just before the call is the
                // last one; stepping back once per argument type and inserting at the front
                // restores order, e.g. aload 1, aload 0, call gives "#1,this". Only one
                // instruction is taken per argument, so an argument built by several instructions
                // is described by its last one.
                for (int i = Type.getArgumentTypes(call.desc).length; i > 0; i--) {
                    argument = argument.getPrevious();
                    arguments.add(0, describe(argument));
                }
                result.add(method.name + ">" + call.name + "(" + String.join(",", arguments) + ")");
            }
        }
        return result;
    }

    private static String describe(AbstractInsnNode insn) {
        if (insn instanceof VarInsnNode) {
            int slot = ((VarInsnNode) insn).var;
            // Slot 0 holds this in an instance method; any other slot is a parameter or local.
            return slot == 0 ? "this" : "#" + slot;
        }
        if (insn instanceof LdcInsnNode) {
            // The constant's own text, e.g. a method name such as onCreate loaded with ldc.
            return String.valueOf(((LdcInsnNode) insn).cst);
        }
        if (insn instanceof MethodInsnNode) {
            // A value returned by a call is named by owner and method, without its descriptor.
            return ((MethodInsnNode) insn).owner + "." + ((MethodInsnNode) insn).name;
        }
        // Fallback for any other instruction; ASM gives -1 for labels and line numbers.
        return "opcode " + insn.getOpcode();
    }

    static boolean instrumented(byte[] classBytes) {
        ClassNode node = new ClassNode();
        new ClassReader(classBytes).accept(node, 0);
        // ASM leaves the list null when the class has none; only class-level annotations kept in
        // the class file but not at run time are checked.
        if (node.invisibleAnnotations != null) {
            for (AnnotationNode annotation : node.invisibleAnnotations) {
                if (annotation.desc.equals(Annotations.INSTRUMENTED)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Defines the class in a new loader and initializes it, so the JVM verifies it.
     */
    static Class<?> load(byte[] classBytes) throws Exception {
        class Loader extends ClassLoader {
            Loader() {
                super(TestApp.class.getClassLoader());
            }

            Class<?> define(byte[] b) {
                // A null name lets defineClass take the name from the bytes, whatever renamed gave
                // them.
                return defineClass(null, b, 0, b.length);
            }
        }
        Loader loader = new Loader();
        // Initializing makes the JVM link and verify the class and run its static initializer; a
        // new loader per call lets the same name be defined again, and the parent resolves the
        // classes it refers to.
        return Class.forName(loader.define(classBytes).getName(), true, loader);
    }

    /**
     * Writes an AndroidManifest.xml that declares MainActivity and DetailActivity, and one of
     * another package.
     */
    static void manifest(File file) throws Exception {
        file.getParentFile().mkdirs();
        // The activity names cover three forms: relative with a leading dot, bare, and fully
        // qualified in another package.
        Files.write(file.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"com.example.app\"><application>"
                + "<activity android:name=\".MainActivity\"/><activity android:name=\"DetailActivity\"/>"
                + "<activity android:name=\"com.example.other.Settings\"/>"
                + "</application></manifest>").getBytes("UTF-8"));
    }

    /**
     * A log that keeps its lines.
     */
    static class RecordingLog implements Log {

        /**
         * Every level, both warning and error overloads included, goes into this one list;
         * throwables are dropped, so only message text can be asserted.
         */
        final List<String> lines = new ArrayList<String>();

        public void info(String msg) {
            lines.add(msg);
        }

        public void debug(String msg) {
            lines.add(msg);
        }

        public void warning(String msg) {
            lines.add(msg);
        }

        public void warning(String msg, Throwable th) {
            lines.add(msg);
        }

        public void error(String msg) {
            lines.add(msg);
        }

        public void error(String msg, Throwable th) {
            lines.add(msg);
        }
    }
}
