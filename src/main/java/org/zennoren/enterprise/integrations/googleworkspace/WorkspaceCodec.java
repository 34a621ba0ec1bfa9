/*
 * Turns one Google Workspace activity record, given as a JSON payload, into a Graylog Message.
 * decode parses the payload and passes the tree to constructMessage. constructMessage takes the
 * source and timestamp from the id object and builds a short summary from the first event.
 * parseFields then copies selected id, actor and event values into named fields and ends with a
 * flattened description of the event parameters.
 */
package org.zennoren.enterprise.integrations.googleworkspace;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.assistedinject.Assisted;

import edu.emory.mathcs.backport.java.util.Collections;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.zennoren.plugins.pipelineprocessor.parser.ParseException;
import org.graylog2.plugin.Message;
import org.graylog2.plugin.configuration.Configuration;
import org.graylog2.plugin.configuration.ConfigurationRequest;
import org.graylog2.plugin.inputs.annotations.ConfigClass;
import org.graylog2.plugin.inputs.annotations.FactoryClass;
import org.graylog2.plugin.inputs.codecs.AbstractCodec;
import org.graylog2.plugin.inputs.codecs.Codec;
import org.graylog2.plugin.journal.RawMessage;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WorkspaceCodec is the class which decodes the messages fetched from GWorkspace Client
 */
public class WorkspaceCodec extends AbstractCodec {
    private static final Logger LOG = LoggerFactory.getLogger(WorkspaceCodec.class);

    public static final String NAME = "WorkspaceCodec";
    private final ObjectMapper objectMapper;
    /**
     * Scratch state for getEventDescription. It is reassigned during each call, and no earlier
     * value is ever read.
     */
    private String paramValue;
    private StringBuffer eventDescription;
    private Map<String, List<String>> paramEntryMap;
    private Map<String, List<String>> eventDescMap;
    private List<String> parameterValueList;

    @Inject
    protected WorkspaceCodec(@Assisted Configuration configuration, ObjectMapper objectMapper) {
        super(configuration);
        this.objectMapper = objectMapper;
    }

    /**
     * IOException and ParseException are wrapped in a RuntimeException, so a bad payload is
     * signalled by an exception, not by a null return.
     */
    @Nullable
    @Override
    public Message decode(@Nonnull RawMessage rawMessage) {
        try {
            LOG.debug("Attempting to decode Workspace log events.");
            final JsonNode jsonNode = this.objectMapper.readTree(rawMessage.getPayload());
            return constructMessage(rawMessage, jsonNode);
        } catch (IOException | ParseException e) {
            throw new RuntimeException("Could not deserialize Workspace log event.", e);
        }
    }

    @Override
    public String getName() {
        return NAME;
    }

    @FactoryClass
    public interface Factory extends Codec.Factory<WorkspaceCodec> {
        @Override
        WorkspaceCodec create(Configuration configuration);
        @Override
        WorkspaceCodec.Config getConfig();
    }

    /**
     * Requests no configuration options, so the codec has no user settings.
     */
    @ConfigClass
    public static class Config extends AbstractCodec.Config {
        @Override
        public ConfigurationRequest getRequestedConfiguration() {
            return new ConfigurationRequest();
        }
    }

    /**
     * Constructs the graylog message
     * @param rawMessage raw message payload
     * @param jsonNode json node
     * @return Message Constructed graylog message
     * @throws IOException
     * @throws ParseException
     */
    private Message constructMessage(RawMessage rawMessage, JsonNode jsonNode) throws IOException, ParseException {

        // getString gives an empty string when id or customerId is absent, so source can be empty.
        final String source = getString(jsonNode.path("id"), "customerId");
        // id.time must be ISO-8601 text that DateTime.parse accepts. It becomes the message
        // timestamp.
        final String creationTime = getString(jsonNode.path("id"), "time");

        final String summaryText = getSummaryText(jsonNode);
        final Message message = new Message(summaryText, source, DateTime.parse(creationTime));
        // Takes the input id from the first source node, so the raw message must carry at least
        // one source node.
        message.setSourceInputId(rawMessage.getSourceNodes().get(0).inputId);

        //Mapping the fetched fields to graylog compliant fields
        parseFields(jsonNode, message);

        return message;
    }

    /**
     * Constructs the summary text of the event
     * @param jsonNode payload data fetched
     * @return summary text
     */
    private String getSummaryText(JsonNode jsonNode) {
        StringBuilder summaryText = new StringBuilder();

        // Expects events to be a non-empty array, and only the first element is summarized. For
        // name edit and type access the text is "Google Workspace Log Event : [edit access] ".
        final JsonNode event = jsonNode.path("events").get(0);

        summaryText.append("Google Workspace Log Event ")
                .append(": [" + getString(event, "name") + " ")
                .append(getString(event, "type") + "] ");
        return summaryText.toString();
    }

    /**
     * Maps Workspace fields to graylog standard fields
     * @param jsonNode payload data
     * @param message graylog message
     * @throws IOException
     */
    private void parseFields(JsonNode jsonNode, Message message) throws IOException {

        // The same first-event rule applies: later events contribute no fields.
        final JsonNode event = jsonNode.path("events").get(0);
        final JsonNode id = jsonNode.path("id");
        final JsonNode actor = jsonNode.path("actor");

        // Workspace non-specific fields
        message.addField("source_ip", getString(jsonNode, "ipAddress"));
        message.addField("vendor_event_action", getString(event, "name"));

        //Workspace Event specific fields
        message.addField("gw_event_type", getString(event, "type"));
        message.addField("gw_time", getString(id, "time"));
        message.addField("destination_application_name", getString(id, "applicationName"));
        message.addField("gw_etag",getString(jsonNode, "etag"));
        message.addField("gw_customer_id", getString(id, "customerId"));
        message.addField("gw_unique_qualifier", getString(id, "uniqueQualifier"));

        //User specific fields
        final String callerType = getString(actor, "callerType");
        // A missing callerType reads as an empty string, so an actor with no callerType is treated
        // like USER and gets email and profile id. Any other caller type skips both fields.
        if (callerType.equals("USER") || callerType.equals("")) {
            message.addField("user_email", getString(actor, "email"));
            message.addField("user_id", getString(actor, "profileId"));
        }

        //calendar specific fields
        if (getString(id, "applicationName").equals("calendar")) {
            // Added only when id.applicationName is exactly calendar.
            message.addField("gw_owner_domain", getString(jsonNode, "ownerDomain"));
        }

        //Extracting vendor_event_description

        final JsonNode parameterNode = event.path("parameters");
        message.addField("vendor_event_description", getEventDescription(parameterNode));

    }

    /**
     * path never returns null. A missing key gives an empty string, an object or array gives an
     * empty string, and a JSON null gives the text null.
     */
    private String getString(JsonNode jsonNode, String key) {
        return jsonNode.path(key).asText();
    }

    /**
     * Generates event description from parameter node
     * @param parameterNode parameter node
     * @return eventDescription event description
     * @throws IOException
     */
    @SuppressWarnings("unchecked")
    private String getEventDescription(JsonNode parameterNode) throws IOException {
        // Both maps start empty on each call, so parameters that are missing or not an array give
        // an empty description.
        paramEntryMap = new HashMap<String, List<String>>();
        eventDescMap = new HashMap<String, List<String>>();
        if (parameterNode.isArray()) {
            final Iterator<JsonNode> elements = parameterNode.elements();

            while (elements.hasNext()) {
                // Each parameter object is read into a plain Map, for example {name: doc_id,
                // value: abc} or {name: visibility, multiValue: [a, b]}.
                paramEntryMap = objectMapper.readValue(elements.next().toString(), Map.class);
                // The value key is the first key in the object whose name does not contain "name",
                // such as value or multiValue. findFirst().get() requires such a key to exist.
                String key = paramEntryMap.keySet().stream().filter(keyEntry -> !keyEntry.contains("name")).findFirst().get();
                // A list value is kept as it is, and a single value is wrapped, so abc becomes
                // [abc] and [a, b] stays [a, b].
                parameterValueList = (paramEntryMap.get(key) instanceof List) ? (List<String>) paramEntryMap.get(key) : Collections.singletonList(paramEntryMap.get(key));
                // Keyed by the parameter name, so a repeated name overwrites the earlier entry.
                eventDescMap.put(String.valueOf(paramEntryMap.get("name")), parameterValueList);
            }
        }
        eventDescription = new StringBuffer();
        // Entries follow HashMap iteration order, not the order of the parameters.
        for (Map.Entry<String, List<String>> entry : eventDescMap.entrySet()) {
            // Each entry is written as "name: [values], ", for example "doc_id: [abc], ".
            paramValue = (entry.getValue() == null) ? "" : ("[" + StringUtils.join(entry.getValue(), ", ") + "]");
            eventDescription.append(entry.getKey()).append(":").append(" ").append(paramValue).append(",").append(" ");
        }

        if (eventDescription.length() > 0) {
            // Cuts from the last comma, which is always the separator after the final entry. For
            // example, "doc_id: [abc], " becomes "doc_id: [abc]".
            eventDescription.delete(eventDescription.lastIndexOf(","), eventDescription.length());
        }
        return eventDescription.toString();
    }
}
