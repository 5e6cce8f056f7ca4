package com.example.app;

/**
 * Test input: the resource class that a build generates.
 */
public final class R {

    public static final class id {
        public static final int main = 0x7f010001;
    }
}
