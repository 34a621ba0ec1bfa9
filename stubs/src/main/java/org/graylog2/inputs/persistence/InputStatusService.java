/* Stand-in for the log server's plug-in API: the store of each input's state, one JSON file an input under data_dir. */
package org.graylog2.inputs.persistence;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;

import javax.inject.Inject;
import javax.inject.Named;
import javax.inject.Singleton;

@Singleton
public class InputStatusService {
    private final ObjectMapper objectMapper;
    private final Path folder;

    @Inject
    public InputStatusService(ObjectMapper objectMapper, @Named("data_dir") Path dataDir) {
        this.objectMapper = objectMapper;
        this.folder = dataDir.resolve("input-status");
    }

    public synchronized Optional<InputStatusRecordData> get(String inputId) {
        final Path file = folder.resolve(inputId + ".json");
        try {
            return Files.exists(file) ? Optional.of(objectMapper.readValue(file.toFile(), InputStatusRecordData.class)) : Optional.empty();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public synchronized void save(String inputId, InputStatusRecordData data) {
        try {
            Files.createDirectories(folder);
            // The log server keeps input status records in MongoDB; this stub writes each one as a
            // JSON file under data_dir/input-status and replaces any earlier file.
            objectMapper.writerFor(InputStatusRecordData.class).writeValue(folder.resolve(inputId + ".json").toFile(), data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
