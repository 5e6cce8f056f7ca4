/*
 * Loads the call-wrapping table once per JVM into a static map that every instance shares. Lookups
 * join owner, name and descriptor into the same key form that the properties file uses.
 */
package com.welvilio.compile;

import com.welvilio.compile.util.Log;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * The call-wrapping map, read from type_map.properties beside this class. An entry maps a call site
 * "owner.name(desc)return" to the static method that takes the call's result and returns it, in
 * the same form.
 */
public class ClassRemapperConfig {

    private static final String METHOD_WRAPPERS = "type_map.properties";

    /**
     * Call site to wrapper, the wrapper split into owner, name and descriptor. Read once: MyMain
     * makes a config for every class it rewrites.
     */
    private static Map<String, String[]> methodWrappers;

    public ClassRemapperConfig(Log log) {
        // Locking on the class lets concurrent constructors read the file only once. After that
        // the map is never read again, and a failed read leaves an empty map cached, not null.
        synchronized (ClassRemapperConfig.class) {
            if (methodWrappers == null) {
                methodWrappers = readMethodWrappers(log);
            }
        }
    }

    private static Map<String, String[]> readMethodWrappers(Log log) {
        Map<String, String[]> result = new HashMap<String, String[]>();
        Properties p = new Properties();
        try {
            InputStream in = ClassRemapperConfig.class.getResourceAsStream(METHOD_WRAPPERS);
            p.load(in);
            in.close();
        } catch (Exception e) {
            // A missing or unreadable resource is only logged; the loop then finds no names, so no
            // call is wrapped.
            log.error("BRSDK " + METHOD_WRAPPERS, e);
        }

        for (String callSite : p.stringPropertyNames()) {
            String wrapper = p.getProperty(callSite).trim();
            int descStart = wrapper.indexOf('(');
            // The last '.' before '(' splits owner from name. For example, "a/B.w(I)I" gives
            // descStart 5 and nameStart 3, so "a/B", "w" and "(I)I"; each value must hold a '('
            // with a '.' before it.
            int nameStart = wrapper.lastIndexOf('.', descStart);
            result.put(callSite, new String[]{wrapper.substring(0, nameStart),
                    wrapper.substring(nameStart + 1, descStart), wrapper.substring(descStart)});
        }
        return result;
    }

    /**
     * Returns owner, name and descriptor of the wrapper for that call, or null when it is not
     * wrapped.
     */
    public String[] getMethodWrapper(String owner, String name, String desc) {
        // The owner arrives slash-separated, so a file key reads like
        // "java/net/URL.openConnection()Ljava/net/URLConnection;".
        return methodWrappers.get(owner + "." + name + desc);
    }
}
