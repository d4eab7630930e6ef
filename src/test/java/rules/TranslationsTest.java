package rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evnelio.common.models.Translation;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.dashboard.charts3.TranslationManager;

/** UI text from the server's translations, and what shows where a translation is missing. */
@RunWith(RobolectricTestRunner.class)
public class TranslationsTest {

    /**
     * JUnit builds a new test object for each test method, so this is fetched again for every
     * test.
     */
    private final TranslationManager texts = TranslationManager.getInstance();

    @Test
    public void translateUsesLoadedTextThenBuiltInEnglishThenTheKeyWithoutApi() {
        // Nothing has been saved yet in this test, so these two expect the built-in English texts
        // for their keys.
        assertEquals("Orientation", texts.translate("API_NMG_Orientation"));
        assertEquals("Cancel", texts.translate("API_Cancel"));
        // the untranslated no-internet text becomes the app's own string resource
        assertEquals("No internet connection", texts.translateOrFallback("API_List_No_Internet_Connection"));

        // API_Send_Logs is saved with a null value to show that a null does not count as a loaded
        // text.
        texts.saveTranslations(Arrays.asList(
                translation("API_Cancel", "Abbrechen"),
                translation("API_NMG_Orientation", "Ausrichtung"),
                translation("API_Send_Logs", null)));
        assertEquals("Abbrechen", texts.translate("API_Cancel"));
        assertEquals("Ausrichtung", texts.translate("API_NMG_Orientation"));
        // With no usable text, the result is the key with its API_ prefix removed: API_Send_Logs
        // gives Send_Logs.
        assertEquals("Send_Logs", texts.translate("API_Send_Logs"));
        // API_Retry was not in the saved list and still gets its built-in English text, so saving
        // a list keeps the keys it does not name.
        assertEquals("Retry", texts.translate("API_Retry"));
    }

    @Test
    public void formatFillsPlaceholdersByPosition() {
        texts.saveTranslations(Arrays.asList(translation("API_Updated", "{0} of {1} updated, {0} left")));
        // Placeholders are filled by argument position at every occurrence: both {0} become 3 and
        // {1} becomes 5.
        assertEquals("3 of 5 updated, 3 left", texts.format("API_Updated", "3", "5"));
        // With only one argument, {1} has nothing to take and stays in the text as written.
        assertEquals("3 of {1} updated, 3 left", texts.format("API_Updated", "3"));
        // An unknown key ignores the arguments and falls back to the key without API_, here
        // Missing.
        assertEquals("Missing", texts.format("API_Missing", "3"));
    }

    /**
     * The stand-in's en_US set has a text for every API_ key the sources name (string literals, not
     * comments; a literal ending in "_" is a prefix) and for the keys built from a prefix and a
     * seed value (a device's type, a scenario icon); a __MAX_N key's text has at most N characters.
     */
    @Test
    public void everyKeyTheSourcesNameHasAnEnglishTextWithinItsMaximum() throws IOException {
        JsonObject seed;
        try (Reader r = Files.newBufferedReader(Paths.get("stubs/server/seed.json"), StandardCharsets.UTF_8)) {
            seed = JsonParser.parseReader(r).getAsJsonObject();
        }
        Set<String> keys = new TreeSet<>();
        // The alternatives are a double-quoted literal (group 1 holds its inside, escapes allowed,
        // no line break), a char literal, a line comment or a block comment. Matching comments and
        // char literals whole makes the scan step over them, so a quote inside // "API_X" or
        // inside '"' never opens a literal. Only group 1 yields keys.
        Pattern literalOrComment = Pattern.compile("\"((?:\\\\.|[^\"\\\\\n])*)\"|'(?:\\\\.|[^'\\\\])'|//[^\n]*|/\\*[\\s\\S]*?\\*/");
        for (String root : new String[] {"src/main/java", "stubs/server"}) { // the app's keys, and the stand-in's error keys
            try (Stream<Path> files = Files.walk(Paths.get(root))) {
                // The stream is turned into an Iterable so that a plain loop can call
                // Files.readAllBytes, whose IOException a lambda could not throw; the try block
                // closes the directory walk.
                for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".java"))::iterator) {
                    Matcher m = literalOrComment.matcher(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
                    while (m.find()) {
                        // The whole literal must be API_ followed by word characters that end in a
                        // letter or digit. "API_Cancel" counts; "API_LoadControl_DeviceType_" (a
                        // prefix), "API_" alone and text with spaces do not.
                        if (m.group(1) != null && m.group(1).matches("API_\\w*[A-Za-z0-9]")) {
                            keys.add(m.group(1));
                        }
                    }
                }
            }
        }
        // A site without a home, or a home without devices or chargers, adds nothing. Each entry's
        // type completes the prefix: type X gives API_LoadControl_DeviceType_X.
        for (JsonElement site : seed.getAsJsonArray("sites")) {
            JsonObject home = site.getAsJsonObject().getAsJsonObject("home");
            for (String kind : new String[] {"devices", "chargers"}) {
                if (home != null && home.has(kind)) {
                    for (JsonElement device : home.getAsJsonArray(kind)) {
                        keys.add("API_LoadControl_DeviceType_" + device.getAsJsonObject().get("type").getAsString());
                    }
                }
            }
        }
        for (JsonElement icon : seed.getAsJsonObject("haIcons").getAsJsonArray("SCENARIOS_IMAGES")) {
            keys.add("API_" + icon.getAsString());
        }
        JsonObject english = seed.getAsJsonObject("translations").getAsJsonObject("en_US");
        // The pattern is anchored at the end and case-insensitive, so a key ending __MAX_20 or
        // __max_20 limits its text to 20 characters.
        Pattern max = Pattern.compile("__MAX_(\\d+)$", Pattern.CASE_INSENSITIVE);
        List<String> wrong = new ArrayList<>();
        for (String key : keys) {
            // A key absent from en_US counts as an empty text, so it fails the blank check below.
            String text = english.has(key) ? english.get(key).getAsString() : "";
            Matcher limit = max.matcher(key);
            // && binds tighter than ||, so a key is wrong when its text is blank, or when it has a
            // limit and the text exceeds it. A 21-character text under __MAX_20 is wrong; 20
            // characters pass.
            if (text.trim().isEmpty() || limit.find() && text.length() > Integer.parseInt(limit.group(1))) {
                wrong.add(key);
            }
        }
        // This guards against a scan that finds almost nothing, such as a wrong root or a broken
        // pattern, which would otherwise let the next check pass on an empty list.
        assertTrue(keys.size() > 800);
        assertTrue("no en_US text, or one past its __MAX_N: " + wrong, wrong.isEmpty());
    }

    private static Translation translation(String key, String value) {
        JsonObject json = new JsonObject(); // as the cache holds it
        json.addProperty("key", key);
        // addProperty stores a null value as JsonNull, so Gson gives the Translation no text, as
        // the API_Send_Logs case above relies on.
        json.addProperty("value", value);
        return new Gson().fromJson(json, Translation.class);
    }
}
