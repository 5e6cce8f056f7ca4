/*
 * The tests expect isInstrumented to return true after the rewrite.
 */
package com.welvilio.agent.android;

/**
 * Test input: the SDK's Agent as an app links it, before the build rewrites it.
 */
public class Agent {

    public static boolean isInstrumented() {
        return false;
    }
}
