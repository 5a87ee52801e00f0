/*
 * Captures log events in memory for the logging tests. get attaches a single appender to the root
 * logger on first use and empties its list on every call, so each test sees only its own lines.
 * Tests call get before the request and then filter by logger name with of.
 */
package com.quamemex.baymax.logger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;

/**
 * Test appender on the root logger: keeps the log events so tests can read the lines written.
 */
public class LogCapture extends AbstractAppender {

	/**
	 * Shared across test classes, so the appender is attached to the root logger once.
	 */
	private static LogCapture instance;

	/**
	 * A copy-on-write list lets events be appended while a test reads or filters them.
	 */
	private final List<LogEvent> events = new CopyOnWriteArrayList<>();

	private LogCapture() {
		super("capture", null, null, true, Property.EMPTY_ARRAY);
	}

	/** Installs the appender once and clears what earlier tests left. */
	public static synchronized LogCapture get() {
		if (instance == null) {
			instance = new LogCapture();
			// The appender is started before it is added so it accepts events at once.
			instance.start();
			LoggerContext ctx = (LoggerContext) LogManager.getContext(false);
			ctx.getConfiguration().getRootLogger().addAppender(instance, null, null);
			ctx.updateLoggers();
		}
		// Events from earlier tests are dropped on every call, not just the first.
		instance.events.clear();
		return instance;
	}

	@Override
	public void append(LogEvent event) {
		// Log4j may reuse mutable events, so an immutable copy is stored.
		events.add(event.toImmutable());
	}

	/** Events of the named logger, in order. */
	public List<LogEvent> of(String loggerName) {
		return events.stream().filter(e -> loggerName.equals(e.getLoggerName())).collect(Collectors.toList());
	}
}
