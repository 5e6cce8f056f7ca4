/*
 * Runs MyMain's jobs against one project folder for the whole class: the class rule folder
 * outlives every test, and startAgent calls premain before any test reaches MyMain. One test
 * rewrites compiled classes under the project's bin folder and checks the SDK calls with
 * TestApp.reports. The other hooks a jar in libs and checks that only the agent class changed and
 * that a note was written.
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
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The jobs that work in MyMain's project path, which is fixed when MyMain loads: premain sets it
 * first (each test class runs in a JVM of its own).
 */
public class ProjectPathTest {

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static File project;

    @BeforeClass
    public static void startAgent() throws Exception {
        project = tmp.newFolder("app");
        MyPremain.premain("projectPath=" + project.getPath(), null);
    }

    @Test
    public void mainRewritesEveryClassUnderBinButTheRClasses() throws Exception {
        // MainActivity must be rewritten, while R and R$id must come back byte for byte.
        File bin = copyClasses(new File(project, "bin"), APP + "MainActivity", APP + "R", APP + "R$id");

        // No arguments are passed, so main finds bin through the project path premain set.
        MyMain.main(new String[0]);

        // Each lifecycle method reports its own name as a constant plus this; onClick passes local
        // slot 1 before this.
        assertEquals(Arrays.asList("onCreate>onLifecycleEnter(onCreate,this)", "onResume>onLifecycleEnter(onResume,this)",
                "onClick>onClickEventEnter(#1,this)"), reports(read(new File(bin, APP + "MainActivity.class"))));
        assertArrayEquals(bytes(APP + "R"), read(new File(bin, APP + "R.class")));
        assertArrayEquals(bytes(APP + "R$id"), read(new File(bin, APP + "R$id.class")));
    }

    @Test
    public void startHookJarForTheAgentOnlyRewritesTheAgentAndLeavesANote() throws Exception {
        byte[] downloader = bytes(APP + "Downloader");
        // The jar holds the SDK's Agent next to an app class, so the test can tell which entries
        // were touched.
        File jar = jar(new File(project, "libs/sdk.jar"), AGENT + ".class", bytes(AGENT),
                APP + "Downloader.class", downloader);

        assertTrue(MyMain.startHookJar(jar, MyPremain.getLog(), true));

        // Loading the rewritten Agent in a fresh loader makes the JVM verify the new bytes and
        // lets its static isInstrumented run without clashing with an Agent already loaded.
        assertEquals(true, load(entry(jar, AGENT + ".class")).getMethod("isInstrumented").invoke(null));
        assertArrayEquals(downloader, entry(jar, APP + "Downloader.class"));
        // The note lands in the project path set by premain, not beside the jar.
        assertTrue(new File(project, "welvilio.txt").length() > 0);
    }
}
