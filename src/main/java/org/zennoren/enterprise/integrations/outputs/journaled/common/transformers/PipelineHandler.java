/*
 * A disruptor work handler that runs each event's message through the pipelines listed in the
 * output configuration, using the injected interpreter, and writes the result back onto the event.
 * initialize must run before the first onEvent, because pipelineIds stays null until then and
 * onEvent reads it unguarded. The nested Config declares the optional text field that the ids are
 * read from.
 */
package org.zennoren.enterprise.integrations.outputs.journaled.common.transformers;

import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableSet;
import com.lmax.disruptor.WorkHandler;

import java.util.Set;

import javax.inject.Inject;

import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.sender.SenderEvent;
import org.zennoren.plugins.pipelineprocessor.processors.PipelineInterpreter;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.configuration.fields.ConfigurationField;
import org.graylog2.plugin.configuration.fields.TextField;
import org.graylog2.plugin.outputs.MessageOutput;

/**
 * The pipeline stage: runs each message through the pipelines the output's config names (none: the
 * message passes unchanged).
 */
public class PipelineHandler implements WorkHandler<SenderEvent> {
    private static final String CK_PIPELINES = "pipelines";

    private final PipelineInterpreter interpreter;
    private Set<String> pipelineIds;

    @Inject
    public PipelineHandler(PipelineInterpreter interpreter) {
        this.interpreter = interpreter;
    }

    public void initialize(Configuration configuration) {
        // Each id is trimmed, empty pieces are dropped and duplicates collapse in the set. So "a,
        // ,b,a" yields {a, b}, and an absent or blank setting yields an empty set.
        pipelineIds = ImmutableSet.copyOf(Splitter.on(',').trimResults().omitEmptyStrings()
                .split(configuration.getString(CK_PIPELINES, "")));
    }

    @Override
    public void onEvent(SenderEvent event) {
        if (!pipelineIds.isEmpty()) {
            event.setMessage(interpreter.process(event.getMessage(), pipelineIds));
        }
    }

    public static class Config extends MessageOutput.Config {
        @Override
        public ConfigurationRequest getRequestedConfiguration() {
            final ConfigurationRequest cr = new ConfigurationRequest();
            cr.addField(new TextField(CK_PIPELINES, "Pipelines", "",
                    "Comma-separated ids of the pipelines each message runs through before it is formatted",
                    ConfigurationField.Optional.OPTIONAL));
            return cr;
        }
    }
}
