/*
 * Checks that the comma-separated key=value string given to MyPremain.premain sets the project
 * path, fills activityFromManifest from the project's AndroidManifest.xml, drives isAntAssemble
 * and opens a log file whose debug lines depend on the debug key. Each test builds its own project
 * folder and calls premain afresh before reading the static state back.
 */
package com.welvilio.compile;

import static com.welvilio.compile.TestApp.manifest;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The agent start: premain's arguments reach the settings that MyMain reads.
 */
public class MyPremainTest {

    /**
     * The manifest's three activities as internal names: ".MainActivity" and "DetailActivity"
     * resolve against the package com.example.app, while the fully qualified one keeps its own
     * package.
     */
    private static final HashSet<String> ACTIVITIES = new HashSet<String>(Arrays.asList(
            "com/example/app/MainActivity", "com/example/app/DetailActivity", "com/example/other/Settings"));

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void premainArgumentsReachTheLogTheProjectTheManifestAndTheAntCheck() throws Exception {
        File project = tmp.newFolder("app");
        manifest(new File(project, "AndroidManifest.xml"));
        File logFile = new File(tmp.getRoot(), "agent.log");

        // The instrumentation argument is null, so everything asserted below comes from the
        // argument string alone.
        MyPremain.premain("projectPath=" + project.getPath() + ",logFile=" + logFile.getPath() + ",debug=true", null);

        assertEquals(project.getPath(), MyPremain.getProjectPath());
        assertEquals(ACTIVITIES, MyPremain.activityFromManifest);
        assertFalse(MyPremain.isAntAssemble());
        // build.xml is created only after premain has run, so the next assertion holds only if
        // isAntAssemble looks for the file when called.
        new File(project, "build.xml").createNewFile();
        assertTrue(MyPremain.isAntAssemble());
        MyPremain.getLog().debug("dex step");
        // The file is read while the log is still open, so the debug line must already be written
        // out.
        assertTrue(new String(Files.readAllBytes(logFile.toPath()), "UTF-8").contains("dex step"));
    }

    @Test
    public void withoutDebugTheLogHasNoDebugLinesAndTheManifestMayStandUnderSrcMain() throws Exception {
        File project = tmp.newFolder("app");
        manifest(new File(project, "src/main/AndroidManifest.xml"));
        File logFile = new File(tmp.getRoot(), "agent.log");

        // No debug key here: info lines must still reach the file while debug lines are dropped.
        MyPremain.premain("projectPath=" + project.getPath() + ",logFile=" + logFile.getPath(), null);
        MyPremain.getLog().debug("dex step");
        MyPremain.getLog().info("done");

        assertEquals(ACTIVITIES, MyPremain.activityFromManifest);
        String text = new String(Files.readAllBytes(logFile.toPath()), "UTF-8");
        assertTrue(text.contains("done"));
        assertFalse(text.contains("dex step"));
    }
}
