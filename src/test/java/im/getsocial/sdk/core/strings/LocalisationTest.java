/*
 * Checks how Localisation chooses a language. setUserLanguageCode normalises the code it is given,
 * and getLanguageStrings returns the matching string table, falling back to English. The first
 * test shows that the chosen code reaches the server with the user's push registration and is used
 * for a screen title. The second walks the code mapping case by case. The methods are static, so
 * each test sets the language it needs before checking.
 */
package im.getsocial.sdk.core.strings;

import static im.getsocial.sdk.core.SdkTestSupport.currentUserGuid;
import static im.getsocial.sdk.core.SdkTestSupport.freshDevice;
import static im.getsocial.sdk.core.SdkTestSupport.freshServer;
import static im.getsocial.sdk.core.SdkTestSupport.hostActivity;
import static im.getsocial.sdk.core.SdkTestSupport.start;
import static im.getsocial.sdk.core.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import im.getsocial.sdk.core.GetSocial;
import im.getsocial.sdk.core.UI.builder.NotificationsViewBuilder;
import im.getsocial.standin.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class LocalisationTest {

    @Test
    public void theUsersLanguageReachesTheServerAndTheScreens() {
        StandInServer server = freshServer();
        freshDevice();
        // Set before start, so the registration the start sends can already carry "de".
        Localisation.setUserLanguageCode("de");
        ActivityController<Activity> host = hostActivity();
        assertNull(start(host.get(), "demo-app"));
        // Takes the host through start, resume and visible so the screen shown below has a visible
        // activity.
        host.start().resume().visible();

        String guid = currentUserGuid();
        // Element 1 of the array from pushRegistrationOf is the language the server stored for
        // that user.
        waitFor("the user's language on the server", () -> "de".equals(server.pushRegistrationOf(guid)[1]));

        NotificationsViewBuilder.construct().show();
        waitFor("the notifications screen", () -> GetSocial.getController().getCurrentContentView() != null);
        ArrayList<View> titles = new ArrayList<>();
        // The title view is found by its content description "Window Title", searching from the
        // root view of the current content.
        GetSocial.getController().getCurrentContentView().getRootView()
                .findViewsWithText(titles, "Window Title", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(new de().NotificationTitle, ((TextView) titles.get(0)).getText().toString());
        // Closes the screen so it does not stay open for later tests.
        GetSocial.getController().closeView(false);
    }

    @Test
    public void languageCodesAndLocalisedTextsFallBackToEnglish() {
        Localisation.setUserLanguageCode("de");
        assertEquals(new de().PostButton, Localisation.getLanguageStrings().PostButton);
        assertEquals(new de().ConnectionLostTitle, Localisation.getLanguageStrings().ConnectionLostTitle);
        // A JSON object keyed by language code gives the entry for the current language.
        assertEquals("Hallo", Localisation.getLocalisedString("{\"en\":\"Hello\",\"de\":\"Hallo\"}"));

        Localisation.setUserLanguageCode("zh-TW");
        // zh-TW maps to zh-Hant and selects the zhHant table.
        assertEquals("zh-Hant", Localisation.getUserLanguageCode());
        assertEquals(new zhHant().PostButton, Localisation.getLanguageStrings().PostButton);

        // pt-br keeps its region and selects ptBR, unlike fr-CA below, which loses its region.
        Localisation.setUserLanguageCode("pt-br");
        assertEquals(new ptBR().PostButton, Localisation.getLanguageStrings().PostButton);
        Locale device = Locale.getDefault();
        // The default locale is changed only around getDeviceLanguageCode and restored right
        // after, so the device's pt-BR code goes through the same mapping.
        Locale.setDefault(new Locale("pt", "BR"));
        Localisation.setUserLanguageCode(Localisation.getDeviceLanguageCode());
        Locale.setDefault(device);
        assertEquals(new ptBR().ConnectionLostTitle, Localisation.getLanguageStrings().ConnectionLostTitle);

        Localisation.setUserLanguageCode("in-ID"); // what Android reports for an Indonesian device
        assertEquals("id", Localisation.getUserLanguageCode());

        Localisation.setUserLanguageCode("fr-CA");
        assertEquals("fr", Localisation.getUserLanguageCode());
        // With "fr" missing from this JSON, the English text is returned. Text that is not JSON
        // comes back unchanged.
        assertEquals("Hello", Localisation.getLocalisedString("{\"en\":\"Hello\",\"de\":\"Hallo\"}"));
        assertEquals("plain text", Localisation.getLocalisedString("plain text"));

        Localisation.setUserLanguageCode("xx");
        // An unknown code falls back to en, and the English table is used.
        assertEquals("en", Localisation.getUserLanguageCode());
        assertEquals(new en().PostButton, Localisation.getLanguageStrings().PostButton);
    }
}
