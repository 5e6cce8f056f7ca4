/*
 * One method whose URL.openConnection call is the tests' example of a wrapped call site.
 */
package com.example.app;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Test input: a plain class that opens a URL connection.
 */
public class Downloader {

    public int fetch(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        return connection.getResponseCode();
    }
}
