/*
 * Turns the protobuf ForwardedMessage carried in a raw message's payload back into a message.
 * decode parses the payload and converts each entry of the forwarded field map through valueOf,
 * which picks a Java type from the case that is set on the value. A payload that does not parse is
 * logged and dropped. Factory and the empty Config let the input framework build the codec by
 * injection.
 */
package org.zennoren.enterprise.integrations.inputs.codec;

import com.google.inject.assistedinject.Assisted;
import com.google.protobuf.InvalidProtocolBufferException;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.zennoren.enterprise.integrations.outputs.forwarder.grpc.FieldValue;
import org.zennoren.enterprise.integrations.outputs.forwarder.grpc.ForwardedMessage;
import org.graylog2.plugin.Message;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.inputs.annotations.ConfigClass;
import org.graylog2.plugin.inputs.annotations.FactoryClass;
import org.graylog2.plugin.inputs.codecs.AbstractCodec;
import org.graylog2.plugin.inputs.codecs.Codec;
import org.graylog2.plugin.journal.RawMessage;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Decodes a forwarded message (the protobuf ForwardedMessage the forwarder output sent) back into
 * a message with the same fields.
 */
public class ForwarderCodec extends AbstractCodec {
    public static final String NAME = "Forwarder";
    private static final Logger LOG = LoggerFactory.getLogger(ForwarderCodec.class);

    @Inject
    public ForwarderCodec(@Assisted Configuration configuration) {
        super(configuration);
    }

    @Nullable
    @Override
    public Message decode(@Nonnull RawMessage rawMessage) {
        final ForwardedMessage forwarded;
        try {
            // A payload that is not a valid ForwardedMessage is logged, and null is returned
            // instead of an exception, so only that message is lost.
            forwarded = ForwardedMessage.parseFrom(rawMessage.getPayload());
        } catch (InvalidProtocolBufferException e) {
            LOG.error("Could not parse forwarded message.", e);
            return null;
        }
        final Map<String, Object> fields = new HashMap<>();
        // Each forwarded field keeps its name; only its value is converted.
        forwarded.getFieldsMap().forEach((name, value) -> fields.put(name, valueOf(value)));
        return new Message(fields);
    }

    /**
     * Chooses the getter by the oneof case that is set. Numbers and booleans come back boxed as
     * their own types, TIMESTAMP_MILLIS becomes a UTC DateTime (1000 gives one second past the
     * epoch), and any case not listed falls through to the string getter.
     */
    private static Object valueOf(FieldValue value) {
        switch (value.getValueCase()) {
            case INT_VALUE:
                return value.getIntValue();
            case LONG_VALUE:
                return value.getLongValue();
            case DOUBLE_VALUE:
                return value.getDoubleValue();
            case BOOL_VALUE:
                return value.getBoolValue();
            case TIMESTAMP_MILLIS:
                // The zone is fixed to UTC so the instant is not shown in the server's default
                // zone.
                return new DateTime(value.getTimestampMillis(), DateTimeZone.UTC);
            default:
                return value.getStringValue();
        }
    }

    @Override
    public String getName() {
        return NAME;
    }

    @FactoryClass
    public interface Factory extends Codec.Factory<ForwarderCodec> {
        @Override
        ForwarderCodec create(Configuration configuration);

        @Override
        Config getConfig();
    }

    @ConfigClass
    public static class Config extends AbstractCodec.Config {
    }
}
