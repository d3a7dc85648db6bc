// slf4j's binding to Android's log (see StaticLoggerBinder): one AndroidLogger per logger name.
package org.slf4j.impl;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class AndroidLoggerFactory implements ILoggerFactory {

    private final ConcurrentMap<String, Logger> loggers = new ConcurrentHashMap<>();

    @Override
    public Logger getLogger(String name) {
        // Keyed by full name, unlike slf4j-android, which keys loggers by shortened tag.
        Logger logger = loggers.get(name);
        if (logger == null) {
            Logger created = new AndroidLogger(name);
            logger = loggers.putIfAbsent(name, created);
            if (logger == null) {
                logger = created;
            }
        }
        return logger;
    }
}
