/*
 * Holds what the first pass learns about a class, plus a flag the second pass raises, in one
 * mutable object that reset makes reusable for the next class. Wrapper lookups go through it to
 * the shared config, so visitors need only the context.
 */
package com.welvilio.compile;

import com.welvilio.compile.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * The state of the class being rewritten, shared by the visitors of one ClassWriteDispatcher.
 * PrefilterClassVisitor fills it in the first pass; the visitors of the second pass read it and
 * mark it modified.
 */
public class InstrumentationContext {

    private final ClassRemapperConfig config;
    private final Log log;

    private String className;
    private String superClassName;
    /**
     * Starts empty rather than null, and reset restores that, so a caller can loop over it before
     * any class is seen.
     */
    private String[] implInterfaces = new String[0];

    /**
     * Descriptors of the class's annotations.
     */
    private final Set<String> tags = new HashSet<String>();

    /**
     * Stays false until some visitor injects code; AnnotationClassVisitor reads it in visitEnd to
     * decide whether to add the marker.
     */
    private boolean modified;

    public InstrumentationContext(ClassRemapperConfig config, Log log) {
        this.config = config;
        this.log = log;
    }

    /**
     * Must run before each class's first pass. Otherwise the previous class's tags and flag carry
     * over, and a leftover Instrumented tag would stop the marker from being added.
     */
    public void reset() {
        className = null;
        superClassName = null;
        implInterfaces = new String[0];
        tags.clear();
        modified = false;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    /**
     * The class name with dots, e.g. com.example.Main for com/example/Main.
     */
    public String getFriendlyClassName() {
        // Needs the name that the first pass sets; while className is still null this throws
        // NullPointerException.
        return className.replace('/', '.');
    }

    public String getSuperClassName() {
        return superClassName;
    }

    public void setSuperClassName(String superClassName) {
        this.superClassName = superClassName;
    }

    public String[] getImplInterfaces() {
        return implInterfaces;
    }

    public void setImplInterfaces(String[] implInterfaces) {
        this.implInterfaces = implInterfaces;
    }

    public void addTag(String tag) {
        tags.add(tag);
    }

    public boolean hasTag(String tag) {
        return tags.contains(tag);
    }

    public void markModified() {
        modified = true;
    }

    public boolean isModified() {
        return modified;
    }

    /**
     * Owner, name and descriptor of the static method that wraps the result of that call, or null.
     */
    public String[] getMethodWrapper(String owner, String name, String desc) {
        return config.getMethodWrapper(owner, name, desc);
    }
}
