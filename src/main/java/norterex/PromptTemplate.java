package norterex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.yaml.snakeyaml.Yaml;

/**
 * A saved prompt that the prompts menu runs by name.
 */
record PromptTemplate(@NotNull String name, @NotNull String prompt) {
    /**
     * The saved prompts of a YAML file, a list of entries with a name and a prompt; none when there is no file.
     */
    @NotNull
    static List<PromptTemplate> load(@NotNull Path file) throws IOException {
        if (!Files.isRegularFile(file))
            return List.of();
        List<Map<String, Object>> entries = new Yaml().load(Files.readString(file));
        List<PromptTemplate> templates = new ArrayList<>();
        for (Map<String, Object> entry : entries != null ? entries : List.<Map<String, Object>>of())
            templates.add(new PromptTemplate(String.valueOf(entry.get("name")), String.valueOf(entry.get("prompt"))));
        return templates;
    }
}
