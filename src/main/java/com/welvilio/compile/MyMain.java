/*
 * Rewrites the compiled classes of an Android build in place using chains of bytecode visitors. It
 * works on a bin folder of class files, on directories of classes, or on jar archives. The entry
 * points (main, both hookLocalJar overloads, hookSimpleJar and hookJars) pick the files, gather
 * class files or open jars, and pass each class's bytes to ClassWriteDispatcher. Its write method
 * runs a prefilter pass into a shared context, then picks a visitor chain from the class name,
 * superclass, interfaces, a white list and a manifest activity list. Static target and
 * classFileList lists, and the log field, are shared across calls.
 */
package com.welvilio.compile;

import com.welvilio.compile.util.Annotations;
import com.welvilio.compile.util.FileLogImpl;
import com.welvilio.compile.util.Log;
import com.welvilio.compile.util.SystemErrLog;
import com.welvilio.compile.visitor.ActionClassVisitor;
import com.welvilio.compile.visitor.ActivityClassVisitor;
import com.welvilio.compile.visitor.AgentClassVistitor;
import com.welvilio.compile.visitor.AnnotationClassVisitor;
import com.welvilio.compile.visitor.InnerActionClassVisitor;
import com.welvilio.compile.visitor.PrefilterClassVisitor;
import com.welvilio.compile.visitor.SubActivityClassVisitor;
import com.welvilio.compile.visitor.WebViewClassVisitor;
import com.welvilio.compile.visitor.WrapMethodClassVisitor;
import com.welvilio.objectweb.asm.ClassReader;
import com.welvilio.objectweb.asm.ClassVisitor;
import com.welvilio.objectweb.asm.ClassWriter;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class MyMain {
    /**
     * Project path taken from MyPremain; BIN_FILE_PATH is its bin subfolder, and main scans only
     * that folder.
     */
    private static final String CURRENT_WORK_PATH = MyPremain.getProjectPath();
    private static final String BIN_FILE_PATH = CURRENT_WORK_PATH + File.separator + "bin";

    /**
     * Filled by getClassFiles through all levels of its recursion. hookClasses clears it before
     * each scan, but main does not.
     */
    private static ArrayList<File> classFileList = new ArrayList<File>();
    /**
     * Reassigned by main, by most entry points, by startHookClass and by every
     * ClassWriteDispatcher constructor, so it holds whichever log was set last.
     */
    private static Log log;
    private static String[] traceMethods = new String[]{
            "onCreate"
    };

    /**
     * write appends each direct superclass that matched activityClasses; duplicates are kept.
     */
    private static ArrayList<String> baseClasses = new ArrayList<String>();
    /**
     * Absolute paths already handed to a hook. checkFile and the Collection overload of
     * hookLocalJar store them with forward slashes, while the File overload stores the raw
     * absolute path.
     */
    private static ArrayList<String> target = new ArrayList<String>();

    /**
     * Internal (slash-separated) name of the agent class, which write sends through its own
     * visitor chain ahead of every other check.
     */
    private static final String WELVILIO_AGENT = "com/welvilio/agent/android/Agent";

    /**
     * Internal names compared exactly against a class's direct superclass by
     * isIncludedSuperClassName. A class extending a subclass of one of these does not match here,
     * though it can still be reached through the manifest activity list.
     */
    private static ArrayList<String> activityClasses = new ArrayList<String>(Arrays.asList(new String[]{
            "android/app/Activity", "android/app/Fragment", "android/accounts/AccountAuthenticatorActivity",
            "android/app/ActivityGroup", "android/app/TabActivity", "android/app/AliasActivity",
            "android/app/ExpandableListActivity", "android/app/ListActivity", "android/app/LauncherActivity",
            "android/preference/PreferenceActivity", "android/app/NativeActivity", "android/support/v4/app/FragmentActivity",
            "android/support/v4/app/Fragment", "android/support/v4/app/DialogFragment", "android/support/v4/app/ListFragment",
            "android/support/v7/app/ActionBarActivity", "android/support/v7/app/AppCompatActivity",
            "android/support/v7/app/AppCompatDialogFragment", "org/apache/cordova/CordovaActivity"
    }));

    /**
     * Listener interfaces in internal form, with $ marking nested types. A class that directly
     * implements any of them counts as a view action class in write.
     */
    private static ArrayList<String> interfaceClasses = new ArrayList<String>(Arrays.asList(new String[]{
            "android/support/v4/view/ViewPager$OnPageChangeListener", "android/widget/AdapterView$OnItemClickListener",
            "android/widget/AdapterView$OnItemSelectedListener", "android/view/View$OnClickListener",
            "android/support/v7/widget/Toolbar$OnMenuItemClickListener", "android/view/MenuItem$OnMenuItemClickListener"
    }));

    /**
     * Standalone run over the bin folder. Each class file is read, passed to the dispatcher, and
     * overwritten only when bytes come back. A failure on one file is logged and the loop moves on
     * to the next. ClassNotFoundException can arise here only from the dispatcher constructor.
     */
    public static void main(String[] args) throws Exception {
        Map<String, String> argsOptions = Collections.emptyMap();
        log = new SystemErrLog(argsOptions);

        log.debug("binFilePath:" + BIN_FILE_PATH);
        File file = new File(BIN_FILE_PATH);
        InputStream inputStream = null;

        byte[] result = null;
        // Null when there is no bin folder; getClassFiles has logged it.
        ArrayList<File> classFiles = getClassFiles(file, log);
        // getClassFiles returns null only when the bin path is not a directory, so nothing is
        // rewritten in that case.
        if (classFiles == null) {
            return;
        }
        for (File classFile : classFiles) {
            log.debug("classFile: " + classFile.getName());
            try {
                inputStream = new FileInputStream(classFile);

                result = new ClassWriteDispatcher(log).visitClassBytes(inputStream);

                // The input must be closed before the file is deleted and rewritten below.
                inputStream.close();
                if (result != null) {

                    classFile.delete();
                    FileOutputStream fout = new FileOutputStream(classFile);
                    fout.write(result);
                    fout.flush();
                    fout.close();
                    log.debug("rewrited " + classFile.toString());
                }
            } catch (FileNotFoundException e) {
                log.error("err", e);
            } catch (IOException e) {
                log.error("err", e);
            } catch (ClassNotFoundException e) {
                log.error("err", e);
            }
        }

    }

    /**
     * Admits a file for hooking at most once. Directories, paths already in target, and paths
     * outside a bin, build or ant-build folder are refused. An accepted path is recorded in
     * target, so a second call with the same path returns false. Example: C:\app\build\a.jar
     * becomes C:/app/build/a.jar, which contains /build/, so it is accepted and recorded.
     */
    private static boolean checkFile(File file, Log log) {
        String path = file.getAbsolutePath();
        // Windows separators are normalized so the target lookup and the folder tests below both
        // match.
        if (path.contains("\\")) {
            path = path.replace("\\", "/");
        }

        if (file.isDirectory()) {
            log.debug("Check -- directory, return");
            return false;
        }

        if (target.contains(path)) {
            log.debug("Check -- have rewrited : " + path);
            return false;
        }

        if (!(path.contains("/bin/") || path.contains("/build/") || path.contains("/ant-build/"))) {
            return false;
        }

        log.debug("rewritting jar : " + path);
        target.add(path);
        return true;

    }

    /**
     * Copies the whole of src into dest through file channels, starting at offset 0 and running
     * for the source size; dest is created or truncated by its output stream.
     */
    private static void fileChannelCopy(File src, File dest) throws Exception {
        FileInputStream fi = new FileInputStream(src);
        FileOutputStream fo = new FileOutputStream(dest);
        FileChannel in = fi.getChannel();
        FileChannel out = fo.getChannel();
        in.transferTo(0, in.size(), out);
        fi.close();
        in.close();
        fo.close();
        out.close();
    }

    /**
     * For each input not seen before: under a /bin/ folder, jars are fully instrumented and any
     * other input is scanned as a class directory; everywhere else only the agent class inside the
     * jar is rewritten. The path is recorded before hooking, so a failed input is not retried on a
     * later call.
     */
    public static void hookLocalJar(Collection<File> inputs) {
        log = MyPremain.getLog();

        for (File input : inputs) {
            String path = input.getAbsolutePath();
            if (path.contains("\\")) {
                path = path.replace("\\", "/");
            }
            if (target.contains(path)) {
                continue;
            }

            target.add(path);

            if (path.contains("/bin/")) {

                if (path.endsWith(".jar")) {
                    startHookJar(input, log, false);
                } else {
                    hookClasses(input, log);
                }
            } else {
                log.debug("local debug version, hook agent only : ");

                startHookJar(input, log, true);
            }
        }

    }

    /**
     * Works only in Ant assembly mode. It copies the input to a new jar named from output plus a
     * time-based hash, instruments that copy and returns it. A repeated path, an exception or any
     * other mode returns the input unchanged. Example: output out/lib.jar with hash 123 gives
     * out/lib123.jar.
     */
    public static File hookLocalJar(File input, String output) {
        File result = input;
        String path = input.getAbsolutePath();
        if (MyPremain.isAntAssemble()) {

            if (target.contains(path)) {
                return result;
            }

            target.add(path);
            log = MyPremain.getLog();

            // hashCode of the current millisecond string; it can be negative, which puts a minus
            // sign in the file name.
            String hashCode = String.valueOf(String.valueOf(System.currentTimeMillis()).hashCode());
            String temp = output.replace(".jar", hashCode) + ".jar";
            File dest = new File(temp);
            try {
                // An existing file with the same name is recreated empty before the copy is
                // written over it.
                if (dest.exists()) {
                    dest.delete();
                    dest.createNewFile();
                }
                // The jar is instrumented in place at dest, so the original input jar stays
                // untouched.
                fileChannelCopy(input, dest);
                startHookJar(dest, log, false);
                result = dest;
            } catch (Exception e) {

                log.error("BRA Exception", e);
            }

        } else {
            Map<String, String> argsOptions = Collections.emptyMap();
            log = new SystemErrLog(argsOptions);
            log.error("BRC Not Ant Compile");
        }

        return result;
    }

    /**
     * Treats the given file as a class directory. getClassFiles returns null for a plain file, so
     * hookClasses then only logs FCFE.
     */
    public static void hookSimpleJar(File file) {
        log = MyPremain.getLog();
        log.info("hookSimpleJar " + file.getAbsolutePath());

        hookClasses(file, log);

    }

    /**
     * Runs only for files that checkFile admits. Outside Ant assembly, the file extension picks a
     * class or jar rewrite and any other file is only logged. Under Ant, every admitted file is
     * handled as a jar.
     */
    public static void hookJars(File file, Log log) {

        if (!MyMain.checkFile(file, log)) {
            return;
        }

        String path = file.getAbsolutePath().trim();
        if (!MyPremain.isAntAssemble()) {
            if (path.endsWith(".class")) {
                if (!MyMain.startHookClass(file, log)) {
                    log.error("Gradle --  Hook exception : " + path);
                }

            } else if (path.endsWith(".jar")) {
                if (MyMain.startHookJar(file, log, false)) {
                    log.debug("Gradle --  Finish : " + path);
                } else {
                    log.error("Gradle --  Hook exception : " + path);
                }


            } else {
                log.debug("Gradle -- Other file:" + path);
            }

        } else {

            boolean bRet = MyMain.startHookJar(file, log, false);
            if (bRet) {
                log.debug("Ant --  Finish : " + path);
            } else {
                log.error("Ant --  Hook exception : " + path);
            }
        }
    }

    /**
     * Reads SDKConfig.properties from the folder that holds this tool's code source. The result
     * stays true when the file or key is missing, or when reading fails. With the key present,
     * Boolean.parseBoolean yields true only for "true" in any case, so "yes" gives false.
     */
    private static boolean ignoreThirdJar() {
        boolean result = true;
        try {
            String jarFilePathTmp = MyMain.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
            File temp = new File(jarFilePathTmp);

            String configPath = temp.getParent() + File.separator + "SDKConfig.properties";
            File configFile = new File(configPath);
            if (configFile.exists()) {
                InputStream in = new BufferedInputStream(new FileInputStream(configFile));
                Properties p = new Properties();
                p.load(in);
                in.close();
                if (p.containsKey("ignore_third_jar")) {
                    result = Boolean.parseBoolean(p.getProperty("ignore_third_jar").trim());
                }
            }

        } catch (Exception e) {

            e.printStackTrace();
        }

        return result;
    }

    /**
     * Builds the white list from the white_list key of the same config file. Dotted class names
     * separated by semicolons are trimmed and converted to internal form. Example: "com.a.Main;
     * com.a.Other" gives com/a/Main and com/a/Other. With no config file it falls back to the
     * system property. Unlike that fallback, this path does not drop entries containing #.
     */
    private static ArrayList<String> getWhiteList() {
        ArrayList<String> result = new ArrayList<String>();
        try {
            String jarFilePathTmp = MyMain.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath();
            File temp = new File(jarFilePathTmp);

            String configPath = temp.getParent() + File.separator + "SDKConfig.properties";
            File configFile = new File(configPath);

            if (configFile.exists()) {
                try {
                    InputStream in = new BufferedInputStream(new FileInputStream(configFile));
                    Properties p = new Properties();
                    p.load(in);
                    in.close();
                    if (p.containsKey("white_list")) {
                        String whiteList = p.getProperty("white_list").trim();
                        if (whiteList.contains(";")) {
                            String[] activities = whiteList.split(";");

                            for (String activity : activities) {
                                activity = activity.trim();
                                // Blank pieces from doubled or trailing semicolons are skipped.
                                if (activity.length() > 0)
                                    result.add(activity.replace(".", "/"));
                            }

                        } else {
                            result.add(whiteList.replace(".", "/"));
                        }
                    }
                } catch (FileNotFoundException e1) {
                    e1.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                result = getWhiteListFromSystem();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Reads the welvilio_white_list system property the same way. If the property is absent, the
     * list is empty. Entries containing # are dropped, so "com.a.Main;#com.b.X" gives only
     * com/a/Main. A single entry without a semicolon is neither trimmed nor checked for blankness.
     */
    public static ArrayList<String> getWhiteListFromSystem() {
        ArrayList<String> result = new ArrayList<String>();
        String whiteList = System.getProperty("welvilio_white_list");

        if (null != whiteList) {
            if (whiteList.contains(";")) {
                String[] activities = whiteList.split(";");

                for (String activity : activities) {
                    activity = activity.trim();
                    if (activity.length() > 0 && !activity.contains("#"))
                        result.add(activity.replace(".", "/"));
                }

            } else if (!whiteList.contains("#")) {
                result.add(whiteList.replace(".", "/"));
            }
        }
        return result;

    }

    /**
     * Rebuilds the whole jar in memory. Every entry is copied under its name into a new
     * JarOutputStream, and class bytes are replaced when the dispatcher returns non-empty output.
     * The original file is then deleted and rewritten at the same path. If the delete fails, it
     * returns false and leaves the file as it was. Any exception aborts the whole jar with false.
     */
    public static boolean startHookJar(File file, Log log, boolean onlyHookAgent) {
        log.error("BHJ : " + file.getAbsolutePath());
        byte[] result = null;

        ByteArrayOutputStream mByteArrayOutputStream = new ByteArrayOutputStream();
        boolean bFound = false;
        ZipFile mZipFile = null;
        try {
            JarOutputStream jarOutputStream = new JarOutputStream(mByteArrayOutputStream);
            mZipFile = new ZipFile(file);
            Enumeration<? extends ZipEntry> entries = mZipFile.entries();
            while (entries.hasMoreElements()) {

                ZipEntry entry = entries.nextElement();
                InputStream mInputStream = mZipFile.getInputStream(entry);
                String name = entry.getName();
                // A fresh JarEntry with only the name is created, so the original entry's time and
                // compression details are not carried over.
                JarEntry entryout = new JarEntry(name);
                jarOutputStream.putNextEntry(entryout);

                BufferedInputStream in = new BufferedInputStream(mInputStream);

                ByteArrayOutputStream mArrayOutputStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];

                // Each entry is read fully into memory in 1024-byte chunks before it is examined.
                while (true) {
                    int count = in.read(buffer);

                    if (count == -1) {
                        break;
                    }

                    mArrayOutputStream.write(buffer, 0, count);
                }

                // Reset for every entry so a previous class's output is never written under this
                // entry's name.
                result = null;

                // In agent-only mode, only the agent class entry is rewritten; bFound records
                // whether the jar contained it.
                if (onlyHookAgent) {
                    if (name.equals("com/welvilio/agent/android/Agent.class")) {
                        result = new ClassWriteDispatcher(log).visitClassBytes(mArrayOutputStream.toByteArray());
                        bFound = true;
                    }
                } else {
                    // Outside that mode, com/welvilio/ classes other than the agent and all
                    // android/support/ entries are copied unchanged. Other .class entries are
                    // instrumented, and non-class files are copied as they are.
                    if (name.startsWith("com/welvilio/")) {

                        if (name.equals("com/welvilio/agent/android/Agent.class")) {
                            result = new ClassWriteDispatcher(log).visitClassBytes(mArrayOutputStream.toByteArray());
                            bFound = true;
                        }

                    }
                    // 支持库不进行插桩
                    else if (name.startsWith("android/support/")) {

                    } else if (name.endsWith(".class")) {
                        // A new dispatcher is built for each class. A ClassNotFoundException from
                        // its constructor reaches the outer catch and abandons the whole jar.
                        result = new ClassWriteDispatcher(log).visitClassBytes(mArrayOutputStream.toByteArray());

                    }
                }

                in.close();
                mInputStream.close();

                // A null or empty result means the class was skipped, so the original bytes are
                // written under the entry.
                if (result != null && result.length > 0) {
                    jarOutputStream.write(result);
                    jarOutputStream.flush();
                    log.error("BRCFJ " + name);
                } else {
                    log.debug("No need to hook:" + name);
                    jarOutputStream.write(mArrayOutputStream.toByteArray());
                }

                mArrayOutputStream.flush();
                mArrayOutputStream.close();
            }

            // A missing agent is only logged; the rebuilt jar is still written back.
            if (onlyHookAgent && !bFound) {
                log.error("BRSDK Fail : CNFA");
            }

            jarOutputStream.flush();
            jarOutputStream.close();

            // The zip must be closed before the delete, and the file is made writable so that a
            // read-only jar can still be removed.
            mZipFile.close();
            file.setWritable(true);
            file.delete();
            if (file.exists()) {
                log.error("CND " + file.getAbsolutePath());
                return false;
            } else {
                // Writes the in-memory jar back to the original path, replacing the deleted file.
                FileOutputStream write = new FileOutputStream(file.getAbsolutePath());
                write.write(mByteArrayOutputStream.toByteArray());
                write.flush();
                write.close();
                mByteArrayOutputStream.close();

                return true;
            }

        } catch (Exception e) {
            log.error("BRSDK -- Fail", e);
            // Closing the zip closes its entry streams too, so the jar is not left locked.
            if (mZipFile != null) {
                try {
                    mZipFile.close();
                } catch (IOException ignored) {
                }
            }
            return false;
        }

    }

    /**
     * Prints the message to standard output and does nothing else.
     */
    public void testForPlugin(String msg) {
        System.out.println("testForPlugin : " + msg);
    }

    /**
     * Reads one class file, rewrites it and replaces the file. The result is true both after a
     * rewrite and when the dispatcher returns null (class left unchanged). It is false on read
     * errors, on constructor failure, or when the old file cannot be deleted. The dispatcher gets
     * a fresh SystemErrLog held in MyMain.log, while messages here go to the caller's log.
     */
    public static boolean startHookClass(File classFile, Log log) {

        Map<String, String> argsOptions = new HashMap<String, String>();
        MyMain.log = new SystemErrLog(argsOptions);

        log.debug("rewritting class :" + classFile.getAbsolutePath());

        InputStream inputStream = null;
        try {

            inputStream = new FileInputStream(classFile);
            BufferedInputStream in = new BufferedInputStream(inputStream);

            ByteArrayOutputStream mArrayOutputStream = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];

            while (true) {
                int count = in.read(buffer);

                if (count == -1) {
                    break;
                }

                mArrayOutputStream.write(buffer, 0, count);
                mArrayOutputStream.flush();
            }

            // Both streams are closed before the file is deleted below.
            inputStream.close();
            in.close();

            byte[] result = new ClassWriteDispatcher(MyMain.log).visitClassBytes(mArrayOutputStream.toByteArray());
            mArrayOutputStream.close();
            // A null result means the class is excluded, already instrumented or white-listed, so
            // the file is kept as it is.
            if (result != null) {
                classFile.delete();
                if (classFile.exists()) {
                    log.error("CND " + classFile.getAbsolutePath());
                    return false;
                } else {
                    FileOutputStream fout = new FileOutputStream(classFile);
                    fout.write(result);
                    fout.flush();
                    fout.close();
                    log.error("BRCFD " + classFile.toString());
                    return true;
                }
            }
            return true;
        } catch (FileNotFoundException e) {
            log.error("BE", e);
        } catch (IOException e) {
            log.error("BE", e);
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            log.error("BE", e);
        }
        return false;
    }

    /**
     * Clears the shared list, scans the directory, then hooks each class in turn. The loop stops
     * at the first failure, and that class replaces file so the error message names it. On success
     * the message names the directory.
     */
    public static void hookClasses(File file, Log log) {

        boolean result = false;
        classFileList.clear();

        ArrayList<File> classFiles = getClassFiles(file, log);

        if (classFiles != null && classFiles.size() > 0) {
            for (File classFile : classFiles) {
                result = startHookClass(classFile, log);
                if (!result) {
                    // On failure the loop breaks, so the classes after the failing one are not
                    // rewritten.
                    file = classFile;
                    break;
                }
            }

            if (!result) {
                log.error("BRSDK hook exception : " + file.getAbsolutePath());
            } else {
                log.error("BRSDK finish : " + file.getAbsolutePath());
            }
        } else {
            // Reached when the input is not a directory or holds no eligible class files.
            log.error("BRSDK FCFE");
        }

    }

    /**
     * Writes the bytes under the fixed /root/class/ folder, creating parent folders as needed.
     * Example: com/a/B.class goes to /root/class/com/a/B.class. I/O errors are printed, not
     * thrown.
     */
    public static void write2File(String fileName, byte[] classByte) {

        String fileNameTmp = "/root/class/" + fileName;
        try {
            File mFile = new File(fileNameTmp);
            File file = new File(mFile.getParent());
            file.mkdirs();
            FileOutputStream fout = new FileOutputStream(mFile);
            fout.write(classByte);
            fout.flush();
            fout.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Holds the config and the instrumentation context for one dispatcher. write resets the
     * context on every call, so one instance can process several classes one after another, but
     * the calls must not overlap.
     */
    public static class ClassWriteDispatcher {

        private final Log log;
        private final ClassRemapperConfig config;
        private final InstrumentationContext context;

        /**
         * Besides storing its own log, the constructor also replaces the static MyMain.log.
         */
        public ClassWriteDispatcher(Log log) throws ClassNotFoundException {
            this.log = log;
            config = new ClassRemapperConfig(log);
            context = new InstrumentationContext(config, log);
            MyMain.log = log;
        }

        /**
         * For in-memory class bytes. The prefilter pass skips code, debug information and frames,
         * since it only needs the class header data that write reads back from the context.
         * Returns null when the bytes cannot be parsed as a class.
         */
        public byte[] visitClassBytes(byte[] clazzByte) {

            try {
                ClassReader classReader = new ClassReader(clazzByte);
                // Passing the reader lets unchanged parts be copied directly. With COMPUTE_MAXS,
                // stack and local sizes are recomputed.
                ClassWriter classWriter = new ClassWriter(classReader, ClassWriter.COMPUTE_MAXS);
                // These flags apply only to the prefilter accept in write; the rewriting passes
                // there use EXPAND_FRAMES.
                int flag = ClassReader.SKIP_CODE | ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES;
                byte[] result = write(classReader, classWriter, flag);

                return result;
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * For a stream. The prefilter here skips only code, so debug information and frames are
         * still visited in that pass. An IOException while reading gives null.
         */
        public byte[] visitClassBytes(InputStream clazz) {

            try {
                ClassReader classReader = new ClassReader(clazz);
                ClassWriter classWriter = new ClassWriter(classReader, ClassWriter.COMPUTE_MAXS);
                int flag = ClassReader.SKIP_CODE;
                return write(classReader, classWriter, flag);
            } catch (IOException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Makes two passes over the class. The prefilter fills the context, then one visitor chain
         * writes the class. Checks run in this order: agent class, excluded package prefixes,
         * listener interfaces, white list, the INSTRUMENTED tag, activity superclass, manifest
         * activity, view action, WebViewClient, and finally the default chain. A null return tells
         * callers to leave the class unchanged.
         */
        public byte[] write(ClassReader classReader, ClassWriter classWriter, int flag) throws IOException {

            // The white list is re-read from disk or the system property on every call, so config
            // changes take effect between classes.
            ArrayList<String> whiteList = getWhiteList();

            boolean isViewAction = false;
            // Cleared before the prefilter so values from the previously processed class do not
            // mix with this one.
            context.reset();
            classReader.accept(new PrefilterClassVisitor(context, log), flag);

            {

                String superName = context.getSuperClassName();
                log.debug("superName : " + superName);

                String[] implInterfaces = context.getImplInterfaces();
                String className = context.getClassName();
                log.debug("className : " + className);

                ClassVisitor cv;
                cv = classWriter;
                // Checked before the package exclusion below, which would otherwise skip the agent
                // because it lies under an excluded prefix.
                if (WELVILIO_AGENT.equals(className)) {

                    cv = new AgentClassVistitor(cv, context, log);
                    classReader.accept(cv, ClassReader.EXPAND_FRAMES);
                    new FileLogImpl(CURRENT_WORK_PATH + "/welvilio.txt")
                            .info(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())
                                    + " BRSDK v" + MyPremain.getVersion() + " \u5b93\u5c80\u721c\u93b4\u612c\u59db");
                    // After rewriting the agent class, a timestamped line is appended to
                    // welvilio.txt in the project path.
                    return classWriter.toByteArray();
                }

                // Platform, Google and the tool's own packages are never rewritten here.
                if (className.startsWith("android/")
                        || className.startsWith("com/google/")
                        || className.startsWith("com/welvilio/")) {
                    return null;
                }

                // Only the direct interfaces recorded by the prefilter are checked; the first
                // match sets the flag and ends the loop.
                for (int i = 0; i < implInterfaces.length; i++) {
                    if (interfaceClasses.contains(implInterfaces[i])) {
                        isViewAction = true;
                        log.error("find view action class : " + className + " interface : "
                                + implInterfaces[i]);
                        break;
                    }
                }

                // A nested class matches by its outer name. com/a/Main$1 splits at $ into
                // com/a/Main, so listing com/a/Main also skips all its inner classes. A top-level
                // name must match exactly.
                for (String activity : whiteList) {
                    if (className.contains("$")) {
                        String majorClassName = className.split("\\$")[0];
                        if (activity.equals(majorClassName)) {
                            log.error("BRSDK White list " + className);
                            return null;
                        }
                    } else {
                        if (className.equals(activity)) {
                            log.error("BRSDK White list " + className);
                            return null;
                        }
                    }
                }

                if (context.hasTag(Annotations.INSTRUMENTED)) {
                    // 已插过桩
                    return null;

                }

                // Each new wrapper becomes the outermost visitor, so events pass through
                // ActionClassVisitor (when present), then ActivityClassVisitor,
                // WrapMethodClassVisitor and AnnotationClassVisitor before reaching the writer.
                if (isIncludedSuperClassName(superName)) {

                    baseClasses.add(superName);
                    log.debug("tracing class " + context.getFriendlyClassName());

                    cv = new AnnotationClassVisitor(cv, context, log);
                    cv = new WrapMethodClassVisitor(cv, context, log);
                    cv = new ActivityClassVisitor(cv, context, log);
                    if (isViewAction) {
                        cv = new ActionClassVisitor(cv, context, log);
                    }

                    classReader.accept(cv, ClassReader.EXPAND_FRAMES);
                    return classWriter.toByteArray();
                }

                // Manifest-declared activities whose direct superclass is not listed get
                // SubActivityClassVisitor in place of ActivityClassVisitor.
                if (MyPremain.activityFromManifest.contains(className)) {

                    cv = new AnnotationClassVisitor(cv, context, log);
                    cv = new WrapMethodClassVisitor(cv, context, log);
                    cv = new SubActivityClassVisitor(cv, context, log);
                    if (isViewAction) {
                        cv = new ActionClassVisitor(cv, context, log);
                    }

                    classReader.accept(cv, ClassReader.EXPAND_FRAMES);
                    return classWriter.toByteArray();

                } else {

                    // A listener class that is neither an activity nor a manifest activity gets
                    // InnerActionClassVisitor.
                    if (isViewAction) {
                        cv = new AnnotationClassVisitor(cv, context, log);
                        cv = new WrapMethodClassVisitor(cv, context, log);
                        cv = new InnerActionClassVisitor(cv, context, log);
                        classReader.accept(cv, ClassReader.EXPAND_FRAMES);
                        return classWriter.toByteArray();

                    } else {

                        // WebViewClient subclasses get WebViewClassVisitor and skip
                        // WrapMethodClassVisitor.
                        if (superName.equals("android/webkit/WebViewClient")) {
                            cv = new AnnotationClassVisitor(cv, context, log);
                            cv = new WebViewClassVisitor(cv, context, log);
                            classReader.accept(cv, ClassReader.EXPAND_FRAMES);
                            return classWriter.toByteArray();
                        }

                        // Any class that reaches this point is rewritten. Here
                        // AnnotationClassVisitor is outermost, the reverse of the order in the
                        // other chains.
                        cv = new WrapMethodClassVisitor(cv, context, log);
                        cv = new AnnotationClassVisitor(cv, context, log);
                        classReader.accept(cv, ClassReader.EXPAND_FRAMES);
                        return classWriter.toByteArray();
                    }
                }
            }

        }

    }

    /**
     * Exact match of the direct superclass against activityClasses. A null name is logged and
     * gives false; this check runs inside the loop, which always executes because the list is
     * non-empty.
     */
    private static boolean isIncludedSuperClassName(String superClassName) {
        boolean result = false;
        for (String name : activityClasses) {
            if (superClassName == null) {
                log.error("the name of packageName is null");
                return false;
            }
            if (superClassName.equals(name)) {
                return true;
            }
        }
        return result;
    }

    /**
     * Walks the directory tree and adds each class file to the static classFileList, skipping
     * R.class and any name containing R$ (e.g. R$layout.class, and also FooR$1.class). The
     * recursive calls fill the same list, so their return values are not needed. A non-directory
     * input returns null.
     */
    private static ArrayList<File> getClassFiles(File file, Log log) {
        if (!file.isDirectory()) {
            log.error("BRSDK CPE");
            return null;
        }
        File[] tmpFiles = file.listFiles();

        for (File tmp : tmpFiles) {
            if (tmp.isDirectory()) {
                getClassFiles(tmp, log);
            } else {
                String fileName = tmp.getName();
                if (fileName.endsWith(".class") && !fileName.equals("R.class") && !fileName.contains("R$")) {
                    classFileList.add(tmp.getAbsoluteFile());
                }
            }
        }
        return classFileList;
    }
}
