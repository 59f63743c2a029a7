package io.ralravex.sdk;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The system a submission comes from, named by name and version.
 */
public class Source {

    private final String name;
    private final String version;
    private final SourceType type;

    /**
     * Creates a source.
     * @param name the source system's name
     * @param version the source system's version
     * @param type the kind of source
     */
    @JsonCreator
    public Source(@JsonProperty("name") String name, @JsonProperty("version") String version,
            @JsonProperty("type") SourceType type) {
        this.name = name;
        this.version = version;
        this.type = type;
    }

    /**
     * @return the source system's name
     */
    public String getName() {
        return name;
    }

    /**
     * @return the source system's version
     */
    public String getVersion() {
        return version;
    }

    /**
     * @return the kind of source
     */
    public SourceType getType() {
        return type;
    }

    /**
     * @return the name and version joined by ':'
     */
    @JsonIgnore
    public String getId() {
        return name + ":" + version;
    }
}
