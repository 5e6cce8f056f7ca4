/*
 * Keeps the agent's settings in static fields that the hooks read through getters: the project
 * path, the log, and the set of activities parsed from the manifest. The static block fills the
 * set using the working directory as the project path. premain then replaces the path and the log
 * from its arguments and parses the manifest again, so readers should come after premain.
 * isAntAssemble decides the build kind only by whether build.xml exists.
 */
package com.welvilio.compile;

import com.welvilio.compile.util.FileLogImpl;
import com.welvilio.compile.util.Log;
import com.welvilio.compile.util.SystemErrLog;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * The agent class, and the build's settings that MyMain reads. The build's JVM starts it with
 * -javaagent:welvilio-compile.jar=projectPath=APP,logFile=LOG,debug=true; the build then calls
 * MyMain's hooks, so nothing is registered with the Instrumentation.
 */
public class MyPremain {

    private static final String VERSION = "1.0.0";

    /**
     * Defaults to the JVM's working directory until premain receives projectPath.
     */
    private static String projectPath = System.getProperty("user.dir");

    /**
     * Empty options keep debug lines off until premain swaps in a log built from the agent
     * arguments.
     */
    private static Log log = new SystemErrLog(Collections.<String, String>emptyMap());

    /**
     * Internal names (com/example/Main) of the activities that the project's AndroidManifest.xml
     * declares.
     */
    public static final Set<String> activityFromManifest = new HashSet<String>();

    static {
        // Static initializers run in text order, so projectPath, log and the set above are already
        // assigned here; moving this block above them would meet null fields.
        readManifest();
    }

    /**
     * The arguments are "key=value" pairs separated by ",": projectPath, logFile and debug (any
     * value turns debug lines on).
     */
    public static void premain(String agentArgs, Instrumentation inst) {
        Map<String, String> options = new HashMap<String, String>();
        if (agentArgs != null) {
            // For example, "projectPath=APP,debug" gives {projectPath: APP, debug: ""}, and the
            // empty value still counts as non-null, so debug lines are on. Only the first "="
            // splits, so a value may hold more.
            for (String arg : agentArgs.split(",")) {
                String[] pair = arg.split("=", 2);
                options.put(pair[0].trim(), pair.length > 1 ? pair[1].trim() : "");
            }
        }

        if (options.containsKey("projectPath")) {
            projectPath = options.get("projectPath");
        }
        if (options.containsKey("logFile")) {
            log = new FileLogImpl(options, options.get("logFile"));
        } else {
            log = new SystemErrLog(options);
        }
        log.debug("projectPath:" + projectPath);
        readManifest();
    }

    /**
     * Reads each activity of AndroidManifest.xml at the project path, else at
     * src/main/AndroidManifest.xml under it. A name that starts with "." or holds no "." is relative
     * to the manifest's package.
     */
    private static void readManifest() {
        // Cleared first, so the second call (from premain, after the static block) drops
        // activities found under the old path.
        activityFromManifest.clear();
        File manifest = new File(projectPath, "AndroidManifest.xml");
        if (!manifest.exists()) {
            manifest = new File(projectPath, "src/main/AndroidManifest.xml");
        }
        if (!manifest.exists()) {
            return;
        }

        try {
            // The default factory is not namespace-aware, so getAttribute("android:name") below
            // matches the attribute by its literal prefixed name.
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(manifest)
                    .getDocumentElement();
            String packageName = root.getAttribute("package");
            NodeList activities = root.getElementsByTagName("activity");
            for (int i = 0; i < activities.getLength(); i++) {
                String name = ((Element) activities.item(i)).getAttribute("android:name");
                // With package com.example.app, both ".DetailActivity" and "DetailActivity" become
                // com/example/app/DetailActivity; a name with a dot anywhere else is taken as
                // already full.
                if (name.startsWith(".")) {
                    name = packageName + name;
                } else if (!name.contains(".")) {
                    name = packageName + "." + name;
                }
                activityFromManifest.add(name.replace('.', '/'));
            }
        } catch (Exception e) {
            // A parse failure is only logged, and the set keeps whatever was added before it.
            log.error("manifest " + manifest.getAbsolutePath(), e);
        }
    }

    public static String getProjectPath() {
        return projectPath;
    }

    public static Log getLog() {
        return log;
    }

    public static boolean isAntAssemble() {
        // The build counts as Ant only when build.xml exists in the project path.
        return new File(projectPath, "build.xml").exists();
    }

    public static String getVersion() {
        return VERSION;
    }
}
