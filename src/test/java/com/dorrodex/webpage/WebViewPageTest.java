/*
 * Checks where links go: a link in the first-run terms text starts a system ACTION_VIEW activity,
 * while MainPage.openUrl with an address on the app's own site pushes a WebViewPage that loads it
 * in place, starts no activity and is closed by back.
 */
package com.dorrodex.webpage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.dorrodex.yunxiaoji.AppDriver;
import com.dorrodex.yunxiaoji.MainPage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebViewPageTest {
    @Rule
    public final AppDriver app = new AppDriver();
    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Depth-first search for the first TextView whose text contains part; unlike AppDriver.find it
     * matches substrings, ignores visibility and walks children first to last.
     */
    private static TextView textWith(View view, String part) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(part)) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            TextView found = textWith(((android.view.ViewGroup) view).getChildAt(i), part);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void ownSiteLinksOpenInTheAppOthersGoToTheSystem() throws Exception {
        // Set before launch so AppDriver.launch starts no server replacement.
        System.setProperty("yunxiaoji.host", "http://127.0.0.1:9");
        // the first-run terms link to another site: the system opens it
        app.launch();
        TextView terms = textWith(app.root(), "《云小记用户协议》");
        // The terms text carries its links as ClickableSpans; calling the first one's onClick acts
        // as a tap on it.
        ClickableSpan[] links = ((Spanned) terms.getText()).getSpans(0, terms.length(), ClickableSpan.class);
        links[0].onClick(terms);
        Intent view = shadowOf(context).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://notes.example/agreement.html", view.getDataString());
        app.click("同意并继续");
        app.answerPermissions(true);

        // an address on the app's own site opens in the app's web page; back closes it
        // (the link tap in a note that leads here measures text as 0 wide under the test fonts)
        shadowOf(context).clearNextStartedActivities();
        MainPage.getInstance().openUrl("http://help.appsite.example/faq.html");
        AppDriver.idle();
        WebViewPage page = (WebViewPage) MainPage.getInstance().getTopPage();
        // AppDriver.field reads the private webView, looking in superclasses too; the shadow
        // records the last URL loaded.
        WebPageView web = (WebPageView) AppDriver.field(page, "webView");
        assertEquals("http://help.appsite.example/faq.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(context).getNextStartedActivity() == null);
        app.back();
        assertTrue(MainPage.getInstance().getTopPage() instanceof com.dorrodex.yunxiaoji.NotesPage);
    }
}
