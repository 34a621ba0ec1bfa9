/*
 * A disruptor work handler that turns each event into the bytes to send. initialize picks, from
 * the injected set of transformers, the one whose getName matches the configured name. onEvent
 * then stores that transformer's output as the event's payload. initialize has to run first, since
 * transformer is null until it does. The nested Config offers the name of each injected
 * transformer as a dropdown choice, with JSONTransformer.NAME as the default.
 */
package org.zennoren.enterprise.integrations.outputs.journaled.common.transformers;

import com.lmax.disruptor.WorkHandler;

import java.io.IOException;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.zennoren.enterprise.integrations.outputs.journaled.common.buffers.sender.SenderEvent;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.configuration.fields.ConfigurationField;
import org.graylog2.plugin.configuration.fields.DropdownField;
import org.graylog2.plugin.inputs.MisfireException;
import org.graylog2.plugin.outputs.MessageOutput;

/**
 * The transform stage: makes the bytes to send with the transformer the output's config names.
 */
public class TransformHandler implements WorkHandler<SenderEvent> {
    private static final String CK_TRANSFORMER = "transformer";

    private final Set<AbstractOutputTransformer> transformers;
    private AbstractOutputTransformer transformer;

    @Inject
    public TransformHandler(Set<AbstractOutputTransformer> transformers) {
        this.transformers = transformers;
    }

    public void initialize(Configuration configuration) throws MisfireException {
        // An absent setting falls back to JSONTransformer.NAME. A name that no injected
        // transformer reports fails initialization with MisfireException.
        final String name = configuration.getString(CK_TRANSFORMER, JSONTransformer.NAME);
        transformer = transformers.stream().filter(t -> t.getName().equals(name)).findFirst()
                .orElseThrow(() -> new MisfireException("Unknown transformer: " + name));
    }

    @Override
    public void onEvent(SenderEvent event) throws IOException {
        event.setPayload(transformer.transform(event));
    }

    public static class Config extends MessageOutput.Config {
        private final Set<AbstractOutputTransformer> transformers;

        @Inject
        public Config(Set<AbstractOutputTransformer> transformers) {
            this.transformers = transformers;
        }

        @Override
        public ConfigurationRequest getRequestedConfiguration() {
            final ConfigurationRequest cr = new ConfigurationRequest();
            // Each name is both the option value and its label. Collectors.toMap throws
            // IllegalStateException on duplicate keys, so two transformers that report the same
            // name make building this request fail.
            cr.addField(new DropdownField(CK_TRANSFORMER, "Message format", JSONTransformer.NAME,
                    transformers.stream().collect(Collectors.toMap(AbstractOutputTransformer::getName, AbstractOutputTransformer::getName)),
                    "How each message is written: json (all fields), full_message, pipeline_message (the message field after the pipelines) or no_op (as journaled)",
                    ConfigurationField.Optional.NOT_OPTIONAL));
            return cr;
        }
    }
}
