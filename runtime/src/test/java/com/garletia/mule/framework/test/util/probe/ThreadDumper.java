/*
 * Logs at error level one dump of every live JVM thread, read from the platform ThreadMXBean.
 */
package com.garletia.mule.framework.test.util.probe;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThreadDumper {

    private static final ThreadMXBean tmx = ManagementFactory.getThreadMXBean();
    private static final Logger LOGGER = LoggerFactory.getLogger(ThreadDumper.class);

    public static void logThreadDump() {
        // Both flags add locked monitors and synchronizers; the leading separator puts the first
        // thread below the log prefix.
        LOGGER.error(System.lineSeparator() + Arrays.stream(tmx.dumpAllThreads(true, true)).map(Object::toString).collect(Collectors.joining(System.lineSeparator())));
    }

}
