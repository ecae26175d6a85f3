/*
 * Drives the About page of a signed-in activity, opened through the More popup, and checks its
 * text and accessibility description. It also checks both outcomes of the Download button: an
 * opened view intent when something can handle it, and a toast when nothing can.
 */
package cc.welbetix.xpnanny;

import static cc.welbetix.xpnanny.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {
    @Test public void aboutShowsVersionNamesAndDownloads() throws Exception {
        MainActivity a = signedIn();
        click(a, "More");
        find(a.more.getContentView(), TextView.class, "About").performClick();
        idle();
        String page = texts(a);
        assertTrue(page, page.contains("Version 1.2.33\nRelease Date: 2026-09-15"));
        // Each name must end a line, so a name is not matched as the prefix of a longer one.
        for (String name : AboutContent.CENTER_NAMES) assertTrue(name, page.contains(name + "\n"));
        assertTrue(page.contains(AboutContent.UPDATE_NOTICE) && page.contains(AboutContent.ICON_CREDITS));
        assertNotNull(described(a, AboutContent.about(a)));
        click(a, "Download");
        Intent view = shadowOf(a).getNextStartedActivity();
        assertEquals("https://apps.example/apps", view.getDataString());
        // With strict activity checking, the shadow package manager resolves no browser, so the
        // second click starts nothing and only shows the toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        click(a, "Download");
        assertEquals("No web browser is available.", ShadowToast.getTextOfLatestToast());
    }
}
