/*
 * Registers a Guice assisted-inject factory for StreamOutputBuffer. Callers pass the output and
 * its journal, and the injector supplies the metric registry and object mapper.
 */
package org.zennoren.enterprise.integrations.outputs.journaled.common;

import com.google.inject.AbstractModule;
import com.google.inject.assistedinject.FactoryModuleBuilder;

import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.output.StreamOutputBuffer;

/**
 * The bindings the journaled outputs share.
 */
public class JournaledOutputModule extends AbstractModule {
    @Override
    protected void configure() {
        install(new FactoryModuleBuilder().build(StreamOutputBuffer.Factory.class));
    }
}
