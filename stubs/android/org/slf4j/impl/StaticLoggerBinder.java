// slf4j's binding to Android's log, written here because no served slf4j binding has the static
// debug switch the app calls (AndroidLogger.setDebugEnabled). slf4j-api 1.7 finds this class by
// name and takes its logger factory.
package org.slf4j.impl;

import org.slf4j.ILoggerFactory;
import org.slf4j.spi.LoggerFactoryBinder;

public class StaticLoggerBinder implements LoggerFactoryBinder {

    private static final StaticLoggerBinder SINGLETON = new StaticLoggerBinder();

    // the slf4j-api version this binding is written for
    public static String REQUESTED_API_VERSION = "1.6.99";

    private final ILoggerFactory loggerFactory = new AndroidLoggerFactory();

    private StaticLoggerBinder() {
    }

    public static StaticLoggerBinder getSingleton() {
        return SINGLETON;
    }

    @Override
    public ILoggerFactory getLoggerFactory() {
        return loggerFactory;
    }

    @Override
    public String getLoggerFactoryClassStr() {
        return AndroidLoggerFactory.class.getName();
    }
}
