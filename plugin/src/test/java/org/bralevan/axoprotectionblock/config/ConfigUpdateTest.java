/*
 * Checks that a server start merges newer default config and language files into the copies on
 * disk without losing the owner's edits. A first harness run writes the files. The test then
 * rewrites them as text to mimic an older version, changing both the live files and the stored
 * defaults under .defaults, so the plugin can tell the owner's changes apart from old defaults.
 * The second run must log the update, show the new messages, back up the owner's file and keep
 * their values. A third run must find nothing left to write.
 */
package org.bralevan.axoprotectionblock.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.server.StandInHarness;

class ConfigUpdateTest {
    private static final String PREFIX = "[AxoProtectionBlock] ";

    @TempDir
    Path folder;

    @Test
    void aNewerDefaultIsMergedIntoTheServersFilesKeepingTheOwnersChanges() throws Exception {
        // Starting and closing at once only writes the data folder and its default files.
        StandInHarness.start(folder).close();
        Path data = folder.resolve("plugins/AxoProtectionBlock");
        Path config = data.resolve("config.yml");
        Path english = data.resolve("lang/en_US.yml");
        // The copy of the defaults as last written, which the merge compares the live file
        // against.
        Path englishBefore = data.resolve("lang/.defaults/en_US.yml");

        // the files as an older version left them: its defaults lacked homes and language-current,
        // and said another reload-started text; the owner changed menus.size and version,
        // deleted web-import and switched language-changed off
        edit(config, text -> removeKey(text, "homes").replace("  size: 27", "  size: 54"));
        // homes is also removed from the stored defaults, so it counts as new and is added back to
        // config.yml.
        edit(data.resolve(".defaults/config.yml"), text -> removeKey(text, "homes"));
        // web-import is removed only from the live file, so its absence counts as the owner's
        // choice and must stay.
        edit(config, text -> removeKey(text, "web-import"));
        // version and language-changed differ from the stored defaults, so they count as the
        // owner's. reload-started matches the old default in both files, so it is replaced.
        // language-current is missing from both, so it is added.
        edit(english, text -> setKey(setKey(setKey(removeKey(text, "language-current"),
                "version", "'%prefix%Running %version%'"), "language-changed", ""), "reload-started", "old"));
        edit(englishBefore, text -> setKey(removeKey(text, "language-current"), "reload-started", "old"));
        // Saved to compare with the .bak file that the merge must write.
        String englishOfTheOwner = Files.readString(english);

        try (StandInHarness server = StandInHarness.start(folder)) {
            assertTrue(server.log().contains("INFO Archivo actualizado: lang/en_US.yml"), server.log().toString());
            server.run("join Steve op", "Steve: /apb language", "Steve: /apb version", "Steve: /apb language en_US",
                    "Steve: /apb reload").tick(3);
            // Changing the language sends nothing here because the owner set language-changed to
            // null. reload-started now shows the new default text.
            assertEquals(List.of(PREFIX + "Your current language is en_US.", PREFIX + "Running 6.0.8",
                    PREFIX + "Reloading the configuration...", PREFIX + "Configuration reloaded."), server.sentTo("Steve"));
        }
        assertEquals(englishOfTheOwner, Files.readString(data.resolve("lang/en_US.yml.bak")), "the owner's file is backed up");
        YamlConfiguration updated = YamlConfiguration.loadConfiguration(config.toFile());
        // The merged homes section brings its default delay of 3.
        assertEquals(3, updated.getInt("homes.teleport-delay"));
        assertEquals(54, updated.getInt("menus.size"));
        assertFalse(updated.contains("web-import"));
        assertEquals(4, YamlConfiguration.loadConfiguration(english.toFile()).getStringList("region-info").size());

        // once merged, a start has nothing more to write
        try (StandInHarness server = StandInHarness.start(folder)) {
            assertFalse(server.log().stream().anyMatch(line -> line.contains("Archivo actualizado")), server.log().toString());
        }
    }

    private interface Edit {
        String apply(String text);
    }

    private static void edit(Path file, Edit edit) throws IOException {
        String text = Files.readString(file);
        String changed = edit.apply(text);
        // Each edit must change the text, otherwise a replace that matched nothing would pass
        // silently.
        assertFalse(text.equals(changed), file.toString());
        Files.writeString(file, changed);
    }

    /** Removes a top-level key with its indented lines. */
    private static String removeKey(String text, String key) {
        // Multiline mode anchors ^ at each line start. The key line and the following lines that
        // start with a space or # are dropped together.
        return text.replaceFirst("(?m)^" + key + ":.*\\n(?:[ #].*\\n)*", "");
    }

    /** Sets a top-level key to the raw value (an empty value is YAML's null). */
    private static String setKey(String text, String key, String value) {
        // Unlike removeKey, only lines indented with a space are consumed, so a comment line that
        // follows survives. For example, "version: x" with the value 'a' becomes "version: 'a'".
        return text.replaceFirst("(?m)^" + key + ":.*\\n(?: .*\\n)*", key + ":" + (value.isEmpty() ? "" : " " + value) + "\n");
    }
}
