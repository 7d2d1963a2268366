package oracle.pgx.config;

import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.json.JsonMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

/**
 * Reads config documents (JSON) into raw, mutable maps.
 */
public final class ConfigParser {

    /**
     * Enum constants are read ignoring case, so documents may write "pg_view" for PG_VIEW.
     */
    static final ObjectMapper MAPPER = JsonMapper.builder()
            .enable(MapperFeature.ACCEPT_CASE_INSENSITIVE_ENUMS).build();

    private ConfigParser() {
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> parseRaw(InputStream input) throws IOException {
        return MAPPER.readValue(input, Map.class);
    }
}
