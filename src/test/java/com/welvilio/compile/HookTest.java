/*
 * Exercises each MyMain entry point on real files in temporary folders: a single class file, a
 * folder of classes, and jars. Results are checked by reading back entries and the reports TestApp
 * finds in them. Most hooks rewrite in place, so a file that should stay untouched is compared
 * byte for byte with the compiled original. Hooks read MyPremain's project path and the
 * Ant-or-Gradle choice, so tests that need a project call project(), which reruns premain for a
 * fresh folder. Logged outcomes are checked against RecordingLog's recorded lines.
 */
package com.welvilio.compile;

import static com.welvilio.compile.TestApp.AGENT;
import static com.welvilio.compile.TestApp.APP;
import static com.welvilio.compile.TestApp.bytes;
import static com.welvilio.compile.TestApp.copyClasses;
import static com.welvilio.compile.TestApp.entry;
import static com.welvilio.compile.TestApp.jar;
import static com.welvilio.compile.TestApp.load;
import static com.welvilio.compile.TestApp.read;
import static com.welvilio.compile.TestApp.reports;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.welvilio.compile.TestApp.RecordingLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * MyMain's hooks as a build calls them, on class files, folders and jars.
 */
public class HookTest {

    /**
     * Downloader after a full rewrite: the openConnection call in fetch is wrapped, and nothing
     * else.
     */
    private static final List<String> WRAPPED = Collections.singletonList(
            "fetch>openConnection(java/net/URL.openConnection)");

    @ClassRule
    public static TemporaryFolder projectPath = new TemporaryFolder();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Collects every logged message in lines, which the tests search for exact text.
     */
    private final RecordingLog log = new RecordingLog();

    /**
     * MyMain takes its project path, where welvilio.txt goes, when it loads: one for the class.
     */
    @BeforeClass
    public static void loadMyMain() throws Exception {
        MyPremain.premain("projectPath=" + projectPath.getRoot().getPath(), null);
        // Forces MyMain's static initialization now, after premain has set the class-wide path,
        // rather than in whichever test first touches it.
        Class.forName(MyMain.class.getName());
    }

    private File project(boolean ant) throws Exception {
        File project = tmp.newFolder("app");
        if (ant) {
            // An empty build.xml is enough for MyPremain.isAntAssemble to report an Ant build.
            new File(project, "build.xml").createNewFile();
        }
        // Reruns premain, so later hooks read this folder as the project path.
        MyPremain.premain("projectPath=" + project.getPath(), null);
        return project;
    }

    private File downloaderJar(File file) throws Exception {
        return jar(file, APP + "Downloader.class", bytes(APP + "Downloader"));
    }

    private List<String> downloaderReports(File jar) throws Exception {
        return reports(entry(jar, APP + "Downloader.class"));
    }

    @Test
    public void startHookClassRewritesOneFileInPlace() throws Exception {
        File file = new File(copyClasses(tmp.getRoot(), APP + "Downloader"), APP + "Downloader.class");

        // Returns true, and the class file is overwritten, so reading it back shows the wrap.
        assertTrue(MyMain.startHookClass(file, log));

        assertEquals(WRAPPED, reports(read(file)));
    }

    @Test
    public void startHookJarRewritesAppClassesAndCopiesTheRest() throws Exception {
        byte[] downloader = bytes(APP + "Downloader");
        // Alongside the app class, the jar holds the same bytes under the SDK and support
        // packages, plus a non-class resource.
        File jar = jar(new File(tmp.getRoot(), "libs/app.jar"), APP + "Downloader.class", downloader,
                "com/welvilio/agent/android/Sdk.class", downloader, "android/support/v4/Compat.class", downloader,
                "assets/notes.txt", "notes".getBytes("UTF-8"));

        // false asks for a full rewrite rather than the agent-only one.
        assertTrue(MyMain.startHookJar(jar, log, false));

        assertEquals(WRAPPED, downloaderReports(jar));
        // Classes in excluded packages and non-class entries come through byte for byte.
        assertArrayEquals(downloader, entry(jar, "com/welvilio/agent/android/Sdk.class"));
        assertArrayEquals(downloader, entry(jar, "android/support/v4/Compat.class"));
        assertArrayEquals("notes".getBytes("UTF-8"), entry(jar, "assets/notes.txt"));
    }

    @Test
    public void startHookJarForTheAgentOnlyLogsAJarWithoutIt() throws Exception {
        File jar = downloaderJar(new File(tmp.getRoot(), "libs/app.jar"));

        // true asks for the agent-only rewrite; with no Agent class in the jar it logs that and
        // changes nothing, not even the app class.
        MyMain.startHookJar(jar, log, true);

        assertTrue(log.lines.contains("BRSDK Fail : CNFA"));
        assertArrayEquals(bytes(APP + "Downloader"), entry(jar, APP + "Downloader.class"));
    }

    @Test
    public void hookSimpleJarRewritesAClassFolder() throws Exception {
        File dir = copyClasses(tmp.newFolder("classes"), APP + "Downloader", APP + "PageClient");

        // Takes the folder with no log argument and rewrites every class under it.
        MyMain.hookSimpleJar(dir);

        assertEquals(WRAPPED, reports(read(new File(dir, APP + "Downloader.class"))));
        // PageClient gets its two page reports.
        assertEquals(2, reports(read(new File(dir, APP + "PageClient.class"))).size());
    }

    @Test
    public void hookClassesLogsAFolderWithNoClasses() throws Exception {
        // A folder with no class files is not an error; it only logs this message.
        MyMain.hookClasses(tmp.newFolder("empty"), log);

        assertTrue(log.lines.contains("BRSDK FCFE"));
    }

    @Test
    public void hookJarsInAGradleBuildTakesClassesAndJarsUnderBuildFoldersOnce() throws Exception {
        File project = project(false);
        File classes = copyClasses(new File(project, "build/classes"), APP + "Downloader");
        File classFile = new File(classes, APP + "Downloader.class");
        File jar = downloaderJar(new File(project, "bin/lib.jar"));
        File other = new File(project, "bin/notes.txt");
        Files.write(other.toPath(), "notes".getBytes("UTF-8"));
        File outside = downloaderJar(new File(project, "libs/lib.jar"));

        // The same hook gets all four files. The class file under build and the jar under bin are
        // rewritten, the non-class file there is only logged, and the jar under libs stays as
        // compiled.
        for (File file : Arrays.asList(classFile, jar, other, outside)) {
            MyMain.hookJars(file, log);
        }

        assertEquals(WRAPPED, reports(read(classFile)));
        assertEquals(WRAPPED, downloaderReports(jar));
        assertTrue(log.lines.contains("Gradle -- Other file:" + other.getPath()));
        assertArrayEquals(bytes(APP + "Downloader"), entry(outside, APP + "Downloader.class"));

        // A path is taken once: the same file, put back as it was, stays so.
        copyClasses(classes, APP + "Downloader");
        MyMain.hookJars(classFile, log);
        assertArrayEquals(bytes(APP + "Downloader"), read(classFile));
    }

    @Test
    public void hookJarsInAnAntBuildTakesEveryFileAsAJar() throws Exception {
        // In an Ant build the extension does not matter: this .input file is opened as a jar.
        File input = downloaderJar(new File(project(true), "bin/classes.input"));

        MyMain.hookJars(input, log);
        // A folder is not opened as a jar even in Ant; the last logged line says it was skipped.
        MyMain.hookJars(copyClasses(new File(input.getParentFile(), "classes"), APP + "Downloader"), log);

        assertEquals(WRAPPED, downloaderReports(input));
        // The folder is passed over, not opened as a jar.
        assertEquals("Check -- directory, return", log.lines.get(log.lines.size() - 1));
    }

    @Test
    public void hookLocalJarsRewritesBinFullyAndElsewhereTheAgentOnly() throws Exception {
        File project = project(false);
        // Named as on Windows, where the path holds backslashes.
        File binJar = jar(new File(project, "bin\\lib.jar"), APP + "Downloader.class", bytes(APP + "Downloader"),
                AGENT + ".class", bytes(AGENT));
        File binDir = copyClasses(new File(project, "bin/classes"), APP + "Downloader");
        File sdkJar = jar(new File(project, "libs/sdk.jar"), APP + "Downloader.class", bytes(APP + "Downloader"),
                AGENT + ".class", bytes(AGENT));

        // Inputs under bin, jar or folder, get the full rewrite; the libs jar gets only the Agent
        // rewrite. Where '/' is the separator, binJar is one file literally named "bin\lib.jar",
        // so the bin check must accept either separator.
        MyMain.hookLocalJar(Arrays.asList(binJar, binDir, sdkJar));

        assertEquals(WRAPPED, downloaderReports(binJar));
        assertEquals(WRAPPED, reports(read(new File(binDir, APP + "Downloader.class"))));
        assertArrayEquals(bytes(APP + "Downloader"), entry(sdkJar, APP + "Downloader.class"));
        // Loading the rewritten Agent and calling isInstrumented reflectively shows the agent-only
        // rewrite took effect.
        assertEquals(true, load(entry(sdkJar, AGENT + ".class")).getMethod("isInstrumented").invoke(null));

        // An input is taken once: the same jar, put back as it was, stays so.
        downloaderJar(binJar);
        MyMain.hookLocalJar(Collections.singletonList(binJar));
        assertArrayEquals(bytes(APP + "Downloader"), entry(binJar, APP + "Downloader.class"));
    }

    @Test
    public void hookLocalJarInAnAntBuildReturnsAnInstrumentedCopy() throws Exception {
        File input = downloaderJar(new File(project(true), "libs/app.jar"));
        File output = new File(tmp.newFolder("out"), "app.jar");

        // With build.xml present, the hook writes an instrumented jar at the output location and
        // returns that new file.
        File result = MyMain.hookLocalJar(input, output.getPath());

        assertNotEquals(input, result);
        assertEquals(output.getParentFile(), result.getParentFile());
        assertEquals(WRAPPED, downloaderReports(result));
        // The input stays as compiled; only the returned copy is rewritten.
        assertArrayEquals(bytes(APP + "Downloader"), entry(input, APP + "Downloader.class"));
    }

    @Test
    public void hookLocalJarOutsideAntReturnsTheInputAsItIs() throws Exception {
        File input = downloaderJar(new File(project(false), "libs/app.jar"));

        // Without build.xml the hook returns the very same File object and writes nothing.
        assertSame(input, MyMain.hookLocalJar(input, new File(tmp.getRoot(), "app.jar").getPath()));

        assertArrayEquals(bytes(APP + "Downloader"), entry(input, APP + "Downloader.class"));
    }
}
