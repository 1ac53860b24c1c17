// Stand-in for the Bukkit API (org.bukkit.configuration.file.FileConfigurationOptions): only what the plug-in calls.
package org.bukkit.configuration.file;

import java.util.ArrayList;
import java.util.List;

/** Options of a file configuration: the header comment lines written at the top of the file. */
public class FileConfigurationOptions {

    private List<String> header = new ArrayList<>();

    /** The header lines (without the leading "# "). */
    public List<String> getHeader() {
        return new ArrayList<>(header);
    }

    public FileConfigurationOptions setHeader(List<String> lines) {
        this.header = lines == null ? new ArrayList<>() : new ArrayList<>(lines);
        return this;
    }

    /** The header as one text with line breaks, or null when there is none. */
    public String header() {
        return header.isEmpty() ? null : String.join("\n", header);
    }

    public FileConfigurationOptions header(String value) {
        return setHeader(value == null ? null : List.of(value.split("\n", -1)));
    }
}
