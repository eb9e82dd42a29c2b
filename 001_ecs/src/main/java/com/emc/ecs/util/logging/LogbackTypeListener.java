package com.emc.ecs.util.logging;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.google.inject.TypeLiteral;
import com.google.inject.spi.TypeEncounter;
import com.google.inject.spi.TypeListener;

/**
 * Told of every type Guice injects. The program's classes hold their own static loggers, so
 * there is nothing to inject; each type is only traced.
 */
public class LogbackTypeListener implements TypeListener {

	private final static Logger log = LoggerFactory.getLogger(LogbackTypeListener.class);

	@Override
	public <I> void hear(TypeLiteral<I> type, TypeEncounter<I> encounter) {
		log.trace("Injecting {}", type);
	}
}
