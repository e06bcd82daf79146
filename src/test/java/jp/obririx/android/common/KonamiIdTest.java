/*
 * Checks how new VIEW intents delivered to GameActivity update KonamiId's static code and break
 * flag. The statics are reset first because they outlive each test.
 */
package jp.obririx.android.common;

import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;
import com.epicgames.ue4.GameActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class KonamiIdTest {

    private static Intent view(String uri) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }

    @Test
    public void newIntentSetsCodeAndBreakThenKeepsCodeWhenEmpty() {
        KonamiId.setCode("");
        KonamiId.setIsBreak(false);
        ActivityController<GameActivity> start = Robolectric.buildActivity(GameActivity.class).setup();
        // The break value "TRUE" is read as true regardless of case.
        start.newIntent(view("pesam://app/konamiid?code=abc&break=TRUE"));
        assertEquals("abc", KonamiId.getCode());
        assertTrue(KonamiId.getIsBreak());

        // An empty code keeps the earlier "abc", and any break value other than true-like gives
        // false.
        start.newIntent(view("pesam://app/konamiid?code=&break=no"));
        assertEquals("abc", KonamiId.getCode());
        assertFalse(KonamiId.getIsBreak());

        // A path other than konamiid leaves the code untouched even though the intent carries one.
        start.newIntent(view("pesam://app/other?code=zzz&break=true"));
        assertEquals("abc", KonamiId.getCode());
        assertFalse(KonamiId.getIsBreak());
    }
}
