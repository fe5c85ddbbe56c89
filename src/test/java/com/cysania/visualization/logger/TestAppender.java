package com.cysania.visualization.logger;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Appender of the tests' logger configurations: keeps every event, rendered on the thread that
 * logged it, so that tests can read the entries back.
 */
public class TestAppender extends AppenderSkeleton {

	/**
	 * The list is shared by all tests and never cleared. CopyOnWriteArrayList lets find iterate
	 * while background threads add events.
	 */
	static final List<LoggingEvent> events = new CopyOnWriteArrayList<LoggingEvent>();

	/**
	 * Waits up to five seconds for the entry whose rendered text holds the given text.
	 */
	static LoggingEvent find(String text) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			for (LoggingEvent event : events)
				if (event.getRenderedMessage().contains(text))
					return event;
			Thread.sleep(50);
		}
		throw new AssertionError("No entry holds " + text);
	}

	protected void append(LoggingEvent event) {
		// LoggingEvent caches the rendered text, so reading it here fixes the text with the
		// logging thread's details before the event is stored.
		event.getRenderedMessage();
		events.add(event);
	}

	public void close() {
	}

	public boolean requiresLayout() {
		return false;
	}
}
