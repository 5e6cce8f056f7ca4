/*
 * Runs MyMain.hookJars over each command-line path in turn, with the log the agent set up. This
 * lets the rewrite run over chosen inputs without a full build.
 */
import com.welvilio.compile.MyMain;
import com.welvilio.compile.MyPremain;

import java.io.File;

/**
 * Plays a build's dex step for the agent, and no more: before the step would read its inputs, it
 * hands each of them to MyMain.hookJars. Run it with the jar as the agent and on the class path:
 * java -javaagent:compile/target/welvilio-compile.jar=projectPath=APP
 * -cp compile/target/welvilio-compile.jar examples/DexStep.java APP/bin/classes.jar
 */
public class DexStep {

    public static void main(String[] args) {
        for (String arg : args) {
            // Each path goes through the same entry point a build's dex step would use.
            MyMain.hookJars(new File(arg), MyPremain.getLog());
        }
    }
}
