/*
 * Drives ClassWriteDispatcher directly on compiled test classes and checks results through TestApp
 * helpers: which reports land in which methods, whether the Instrumented marker appears, and
 * whether the result still loads. Further tests cover the three ways a class is excluded: by
 * package, by an existing marker, and by a white list. Settings live in static state and files, so
 * a test that sets the system property or writes the config file undoes both in finally.
 */
package com.welvilio.compile;

import static com.welvilio.compile.TestApp.APP;
import static com.welvilio.compile.TestApp.bytes;
import static com.welvilio.compile.TestApp.instrumented;
import static com.welvilio.compile.TestApp.load;
import static com.welvilio.compile.TestApp.manifest;
import static com.welvilio.compile.TestApp.renamed;
import static com.welvilio.compile.TestApp.reports;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welvilio.compile.TestApp.RecordingLog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The rules of ClassWriteDispatcher.write, which every hook hands its classes to; null means the
 * class is left as it is.
 */
public class DispatchRulesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A fresh dispatcher per call, so each class starts with its own context and log.
     */
    private byte[] dispatch(byte[] classBytes) throws Exception {
        return new MyMain.ClassWriteDispatcher(new RecordingLog()).visitClassBytes(classBytes);
    }

    @Test
    public void eachBranchAddsItsReportsInOrderAndTheClassVerifies() throws Exception {
        File project = tmp.newFolder("app");
        manifest(new File(project, "AndroidManifest.xml"));
        // Points MyPremain at the new folder and rereads the manifest, so DetailActivity counts as
        // declared before any dispatch.
        MyPremain.premain("projectPath=" + project.getPath(), null);

        // Insertion order keeps the classes in the order listed, so a failure names the first
        // branch that broke.
        Map<String, List<String>> expected = new LinkedHashMap<String, List<String>>();
        // A framework activity that is a listener too gets both.
        expected.put("MainActivity", Arrays.asList("onCreate>onLifecycleEnter(onCreate,this)",
                "onResume>onLifecycleEnter(onResume,this)", "onClick>onClickEventEnter(#1,this)"));
        expected.put("DetailActivity", Arrays.asList("onPause>onLifecycleEnter(onPause,this)"));
        // Neither a framework activity nor in the manifest: the default pair only.
        expected.put("OtherActivity", Collections.<String>emptyList());
        expected.put("MainActivity$1", Arrays.asList("onClick>onClickEventEnter(#1,L" + APP + "MainActivity;)"));
        // A member listener reports its own outer class, not that of another nested type it names.
        expected.put("MainActivity$Tabs", Arrays.asList("onClick>onClickEventEnter(#1,L" + APP + "MainActivity;)"));
        // The page reports take slots 1 and 2, then this, matching the loads that
        // WebViewClassVisitor emits.
        expected.put("PageClient", Arrays.asList("onPageStarted>onPageStartedEnter(#1,#2,this)",
                "onPageFinished>onPageFinishedEnter(#1,#2,this)"));
        expected.put("Downloader", Arrays.asList("fetch>openConnection(java/net/URL.openConnection)"));

        for (Map.Entry<String, List<String>> branch : expected.entrySet()) {
            byte[] result = dispatch(bytes(APP + branch.getKey()));
            assertEquals(branch.getKey(), branch.getValue(), reports(result));
            // The marker must appear exactly when some report was added.
            assertEquals(branch.getKey(), !branch.getValue().isEmpty(), instrumented(result));
            // Loading the result checks that the injected bytecode verifies.
            load(result);
        }
    }

    @Test
    public void excludedPackagesAreLeftAlone() throws Exception {
        byte[] downloader = bytes(APP + "Downloader");
        // Each name moves the same bytes into an excluded package: android/, com/google/ or
        // com/welvilio/. The unmoved original below must still be rewritten, so the package alone
        // decides.
        for (String name : Arrays.asList("android/net/Downloader", "com/google/net/Downloader",
                "com/welvilio/net/Downloader")) {
            assertNull(name, dispatch(renamed(downloader, name)));
        }
        assertNotNull(dispatch(downloader));
    }

    @Test
    public void anInstrumentedClassIsLeftAlone() throws Exception {
        byte[] once = dispatch(bytes(APP + "PageClient"));

        // The first result already carries the marker, which the first pass records as a tag, so
        // the second dispatch returns null.
        assertNull(dispatch(once));
    }

    @Test
    public void theWhiteListComesFromTheFileBesideTheCodeElseFromTheSystemProperty() throws Exception {
        // The file sits beside the folder or jar holding MyMain's classes; it must not exist yet,
        // or it would override the property.
        File config = new File(new File(MyMain.class.getProtectionDomain().getCodeSource().getLocation().toURI())
                .getParentFile(), "SDKConfig.properties");
        assertFalse(config.exists());
        // Dotted names separated by ";" with spaces around them; a class on the white list is left
        // unrewritten.
        System.setProperty("welvilio_white_list", "com.example.app.MainActivity; #com.example.app.Downloader");
        try {
            // An outer class takes its nested classes with it; an entry with "#" is dropped.
            assertNull(dispatch(bytes(APP + "MainActivity")));
            assertNull(dispatch(bytes(APP + "MainActivity$1")));
            // Downloader's entry starts with "#", so it is dropped and the class is still
            // rewritten.
            assertNotNull(dispatch(bytes(APP + "Downloader")));

            // Once the file exists its list wins: MainActivity from the property is rewritten
            // again, and the change shows on the very next dispatch.
            Files.write(config.toPath(), "white_list=com.example.app.Downloader;com.example.app.PageClient".getBytes("UTF-8"));
            assertNull(dispatch(bytes(APP + "Downloader")));
            assertNull(dispatch(bytes(APP + "PageClient")));
            assertNotNull(dispatch(bytes(APP + "MainActivity")));
        } finally {
            // Both sources are removed, so later tests see neither.
            config.delete();
            System.clearProperty("welvilio_white_list");
        }
    }
}
