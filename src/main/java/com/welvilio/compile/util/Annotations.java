/*
 * Holds the JVM type descriptors of two agent annotations, and tests whether a descriptor exactly
 * names the Instrumented one.
 */
package com.welvilio.compile.util;

public class Annotations {

    public static final String INSTRUMENTED = "Lcom/welvilio/agent/android/instrumentation/Instrumented;";
    public static final String CLASSREWRITER = "Lcom/welvilio/agent/android/instrumentation/ClassRewriter;";

    public static boolean isWelvilioInstrumented(String desc) {
        return INSTRUMENTED.equals(desc);
    }

}
