/*
 * Gives the polling inputs a shared life cycle and shared helpers. launch schedules poll on the
 * executor. Subclasses read and save a checkpoint through the input status service, keyed by input
 * id, and decrypt secrets from the configuration. They hand each JSON record to the input as one
 * raw message for its codec.
 */
package org.zennoren.enterprise.integrations.office365;

import com.codahale.metrics.MetricSet;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Optional;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.graylog2.inputs.persistence.InputStatusRecordData;
import org.graylog2.inputs.persistence.InputStatusService;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.fields.ConfigurationField;
import org.graylog2.plugin.configuration.fields.NumberField;
import org.graylog2.plugin.inputs.MessageInput;
import org.graylog2.plugin.inputs.codecs.CodecAggregator;
import org.graylog2.plugin.inputs.transports.Transport;
import org.graylog2.plugin.journal.RawMessage;
import org.graylog2.security.encryption.EncryptedValue;
import org.graylog2.security.encryption.EncryptedValueService;
import org.graylog2.shared.utilities.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The part the log-event transports share: from launch to stop, poll runs on the input's executor
 * every polling interval (minutes), each run reading from the input's checkpoint on. A failed poll
 * is logged and the next one tries again.
 */
public abstract class PollingTransport implements Transport {
    private static final Logger LOG = LoggerFactory.getLogger(PollingTransport.class);

    private static final String CK_POLLING_INTERVAL = "polling_interval";
    /**
     * Minutes; used both as the field's default and when the key is unset.
     */
    private static final int DEFAULT_POLLING_INTERVAL = 5;

    protected final Configuration configuration;
    private final ScheduledExecutorService executor;
    protected final ObjectMapper objectMapper;
    private final EncryptedValueService encryptedValueService;
    private final InputStatusService inputStatusService;

    protected PollingTransport(Configuration configuration,
                               ScheduledExecutorService executor,
                               ObjectMapper objectMapper,
                               EncryptedValueService encryptedValueService,
                               InputStatusService inputStatusService) {
        this.configuration = configuration;
        this.executor = executor;
        this.objectMapper = objectMapper;
        this.encryptedValueService = encryptedValueService;
        this.inputStatusService = inputStatusService;
    }

    protected static NumberField pollingIntervalField() {
        return new NumberField(CK_POLLING_INTERVAL, "Polling Interval", DEFAULT_POLLING_INTERVAL, "Minutes between two polls",
                ConfigurationField.Optional.NOT_OPTIONAL, NumberField.Attribute.ONLY_POSITIVE);
    }

    @Override
    public void launch(MessageInput input) {
        // A fixed delay counts from the end of one poll, so polls of this input never overlap, and
        // the first runs at once with delay 0. The catch is needed because a periodic task that
        // throws has its later runs suppressed, so one failure would end polling.
        executor.scheduleWithFixedDelay(() -> {
            try {
                poll(input);
            } catch (Exception e) {
                LOG.error("Input [{}] of type [{}] failed to poll: {}", input.getId(), input.getName(), ExceptionUtils.getRootCauseMessage(e), e);
            }
        }, 0, configuration.getInt(CK_POLLING_INTERVAL, DEFAULT_POLLING_INTERVAL), TimeUnit.MINUTES);
    }

    protected abstract void poll(MessageInput input) throws Exception;

    @Override
    public void stop() {
        // shutdownNow interrupts a running poll and cancels the schedule; a shut-down executor
        // rejects new tasks, so launch cannot schedule on it again.
        executor.shutdownNow();
    }

    protected String secret(String key) {
        // The configuration's raw source holds the serialized encrypted value; it is converted
        // back to EncryptedValue and decrypted on each call.
        return encryptedValueService.decrypt(objectMapper.convertValue(configuration.getSource().get(key), EncryptedValue.class));
    }

    protected <T extends InputStatusRecordData> Optional<T> checkpoint(MessageInput input, Class<T> type) {
        // A status record of another type, or no record, gives an empty Optional, so a subclass
        // starts fresh rather than failing on a foreign record.
        return inputStatusService.get(input.getId()).filter(type::isInstance).map(type::cast);
    }

    protected void saveCheckpoint(MessageInput input, InputStatusRecordData checkpoint) {
        inputStatusService.save(input.getId(), checkpoint);
    }

    protected void handOver(MessageInput input, JsonNode record) throws IOException {
        // The record is serialized back to JSON bytes, which the input's codec parses.
        input.processRawMessage(new RawMessage(objectMapper.writeValueAsBytes(record)));
    }

    @Override
    public void setMessageAggregator(CodecAggregator aggregator) {
        // Records are handed to the input one by one.
    }

    @Override
    public MetricSet getMetricSet() {
        return null;
    }
}
