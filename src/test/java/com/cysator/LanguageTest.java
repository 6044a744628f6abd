/*
 * The language file: typed commands answer in the English of assets/cysator/lang/en_us.json,
 * the families the code builds at run time (cutscene scenes and modes, test groups and marks)
 * resolve, and no reply shows a raw translation key. Every key of the mod that the code names
 * literally has an entry whose %s fit the arguments passed at the call.
 */
package com.cysator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import host.StandInHost;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class LanguageTest {

    /** A translation key of the mod left untranslated in what the player sees. */
    private static final Pattern RAW_KEY = Pattern.compile("\\b[a-z_]+\\.cysator\\.[a-z0-9_.]+");
    /** A text made from a literal key of the mod, up to the quote that closes the key. */
    private static final Pattern TEXT = Pattern.compile("\\b(?:m_237115_|m_237110_|translatable|m_118938_)\\(\"([a-z0-9_]+\\.cysator\\.[a-z0-9_.]+)\"(?=\\s*[,)])");
    /** A test reply's literal key, which TestSay puts under test.cysator. */
    private static final Pattern SAID = Pattern.compile("(?:TestSay\\.text\\(|TestSay\\.(?:ok|info|fail)\\([\\w.]+(?:\\(\\))?,\\s*"
            + "|\\.title\\(TestSay\\.Tone\\.\\w+,\\s*|\\.line\\(|\\.lineIf\\([^;\"]*?,\\s*)\"([a-z0-9_.]+)\"(?=\\s*[,)])");
    /** One placeholder: %s or %d, or %n$s with its number. */
    private static final Pattern HOLE = Pattern.compile("%(?:(\\d+)\\$)?[sd]");

    @Test
    void commandsAnswerInEnglish() {
        StandInHost host = StartTest.host();
        String where = host.run("/cysator test where");
        assertTrue(where.contains("Where Dev stands:"), where);
        assertTrue(where.contains("Nothing is running."), where);

        String core = host.run("/cysator test list core");
        assertTrue(core.contains("Where you stand, stopping and resetting tests."), core);
        assertTrue(core.contains("[changes character]"), core);

        String cutscenes = host.run("/cysator animations transforms quick");
        assertTrue(cutscenes.contains("Transformation cutscenes: now quick."), cutscenes);

        for (String shown : new String[] {where, core, cutscenes}) {
            assertFalse(RAW_KEY.matcher(chat(shown)).find(), shown);
        }
    }

    @Test
    void everyLiteralKeyHasAnEntryThatFitsItsArguments() throws IOException {
        JsonObject lang;
        try (var in = new InputStreamReader(LanguageTest.class.getResourceAsStream("/assets/cysator/lang/en_us.json"),
                StandardCharsets.UTF_8)) {
            lang = JsonParser.parseReader(in).getAsJsonObject();
        }
        List<String> wrong = new ArrayList<>();
        List<Path> sources;
        try (Stream<Path> all = Files.walk(Path.of("../src/main/java"))) {
            sources = all.filter(p -> p.toString().endsWith(".java")).toList();
        }
        for (Path file : sources) {
            String code = Files.readString(file);
            check(lang, TEXT.matcher(code), "", code, file, wrong);
            if (file.toString().contains("command" + file.getFileSystem().getSeparator() + "test")) {
                check(lang, SAID.matcher(code), "test.cysator.", code, file, wrong);
            }
        }
        assertEquals(List.of(), wrong);
    }

    /** Every entity type of the mod has its English name: a summoned prop answers by it. */
    @Test
    void everyEntityOfTheModHasItsName() {
        String summoned = StartTest.host().run("/summon cysator:conquest_prop");
        assertTrue(summoned.contains("Summoned new Conquest Prop"), summoned);
        StartTest.host().player().m_284548_().m_142646_().m_142273_().forEach(e -> {
            if (e instanceof com.cysator.conquest.ConquestPropEntity) e.m_146870_();
        });
        List<String> unnamed = new ArrayList<>();
        net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getEntries().forEach(e -> {
            String key = e.getValue().m_20675_();
            if (key.startsWith("entity.cysator.") && e.getValue().m_20676_().getString().equals(key)) unnamed.add(key);
        });
        assertEquals(List.of(), unnamed);
    }

    private static void check(JsonObject lang, Matcher m, String prefix, String code, Path file, List<String> wrong) {
        while (m.find()) {
            String key = prefix + m.group(1);
            if (!lang.has(key)) {
                wrong.add(file.getFileName() + ": no entry for " + key);
                continue;
            }
            int holes = 0;
            Matcher h = HOLE.matcher(lang.get(key).getAsString().replace("%%", ""));
            for (int plain = 0; h.find(); ) {
                holes = Math.max(holes, h.group(1) == null ? ++plain : Integer.parseInt(h.group(1)));
            }
            int args = arguments(code, m.end());
            if (args >= 0 && args != holes) {
                wrong.add(file.getFileName() + ": " + key + " has " + holes + " %s for " + args + " arguments");
            }
        }
    }

    /** The arguments after the key up to the call's closing bracket, or -1 for an array of them. */
    private static int arguments(String code, int at) {
        int depth = 0;
        int count = 0;
        for (int i = at; i < code.length(); i++) {
            char c = code.charAt(i);
            if (c == '"' || c == '\'') {
                for (i++; code.charAt(i) != c; i++) {
                    if (code.charAt(i) == '\\') i++;
                }
            } else if (c == '(' || c == '{' || c == '[') {
                depth++;
            } else if (c == ')' || c == '}' || c == ']') {
                if (depth-- == 0) return count;
            } else if (c == ',' && depth == 0) {
                if (code.startsWith("new Object[]", skipBlank(code, i + 1))) return -1;
                count++;
            }
        }
        return -1;
    }

    private static int skipBlank(String code, int i) {
        while (Character.isWhitespace(code.charAt(i))) i++;
        return i;
    }

    /** Only the chat lines: the host's own log lines name classes, not texts. */
    private static String chat(String shown) {
        StringBuilder out = new StringBuilder();
        shown.lines().filter(l -> l.startsWith("[chat]")).forEach(l -> out.append(l).append('\n'));
        return out.toString();
    }
}
