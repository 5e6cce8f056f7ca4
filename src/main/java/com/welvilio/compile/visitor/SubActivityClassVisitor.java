/*
 * Adds no behaviour of its own: it inherits the lifecycle list and the report from
 * ActivityClassVisitor, as a separate type for its own kind of class.
 */
package com.welvilio.compile.visitor;

import com.welvilio.compile.InstrumentationContext;
import com.welvilio.compile.util.Log;
import com.welvilio.objectweb.asm.ClassVisitor;

/**
 * For an activity that the manifest declares and that extends one of the app's own activities:
 * its lifecycle methods report as in ActivityClassVisitor.
 */
public class SubActivityClassVisitor extends ActivityClassVisitor {

    public SubActivityClassVisitor(ClassVisitor cv, InstrumentationContext context, Log log) {
        super(cv, context, log);
    }
}
