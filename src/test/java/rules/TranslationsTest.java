package rules;

import static org.junit.Assert.assertEquals;

import com.evnelio.common.models.Translation;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.dashboard.charts3.TranslationManager;

/** UI text from the server's translations, and what shows where a translation is missing. */
@RunWith(RobolectricTestRunner.class)
public class TranslationsTest {

    private final TranslationManager texts = TranslationManager.getInstance();

    @Test
    public void translateUsesLoadedTextThenBuiltInEnglishThenTheKeyWithoutApi() {
        assertEquals("Orientation", texts.translate("API_NMG_Orientation"));
        assertEquals("Cancel", texts.translate("API_Cancel"));
        // the untranslated no-internet text becomes the app's own string resource
        assertEquals("No internet connection", texts.translateOrFallback("API_List_No_Internet_Connection"));

        texts.saveTranslations(Arrays.asList(
                translation("API_Cancel", "Abbrechen"),
                translation("API_NMG_Orientation", "Ausrichtung"),
                translation("API_Send_Logs", null)));
        assertEquals("Abbrechen", texts.translate("API_Cancel"));
        assertEquals("Ausrichtung", texts.translate("API_NMG_Orientation"));
        assertEquals("Send_Logs", texts.translate("API_Send_Logs"));
        assertEquals("Retry", texts.translate("API_Retry"));
    }

    @Test
    public void formatFillsPlaceholdersByPosition() {
        texts.saveTranslations(Arrays.asList(translation("API_Updated", "{0} of {1} updated, {0} left")));
        assertEquals("3 of 5 updated, 3 left", texts.format("API_Updated", "3", "5"));
        assertEquals("3 of {1} updated, 3 left", texts.format("API_Updated", "3"));
        assertEquals("Missing", texts.format("API_Missing", "3"));
    }

    private static Translation translation(String key, String value) {
        JsonObject json = new JsonObject(); // as the cache holds it
        json.addProperty("key", key);
        json.addProperty("value", value);
        return new Gson().fromJson(json, Translation.class);
    }
}
