/*
 * A log4j Logger that discards every message sent through the methods it overrides.
 */
package com.eltavan.coptim;

import org.apache.log4j.Logger;

public class NullLogger extends Logger {
    private static NullLogger logInstance = new NullLogger("");

    protected NullLogger(String name) {
        super(name);
    }

    /**
     * The name is ignored; every caller gets the one instance created with an empty name.
     */
    public static Logger getLogger(String name) {
        return logInstance;
    }

    public void trace(Object message, Throwable t) {}

    public void trace(Object message) {}

    @Override
    public void debug(Object message) {}

    public void debug(Object message, Throwable t) {}

    @Override
    public void info(Object message) {}

    public void info(Object message, Throwable t) {}

    @Override
    public void error(Object message) {}

    @Override
    public void error(Object message, Throwable t) {}

    public void fatal(Object message) {}

    public void fatal(Object message, Throwable t) {}

    @Override
    public void warn(Object message) {}

    public void warn(Object message, Throwable t) {}
}
