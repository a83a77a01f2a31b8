/*
 * Tests the rating prompt that the scanner shows from onResume. Each open builds a fresh scanner
 * up to resume, and the count of opens carries over from one instance to the next. The latest
 * alert dialog shows whether a new prompt appeared, because the shadow keeps the last one shown.
 * The star count then decides between a mail intent, no started activity when the store package is
 * present, and a store link otherwise.
 */
package com.selveno.qrscanner;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.RatingBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rating prompt as the scanner shows it from onResume.
 */
@RunWith(RobolectricTestRunner.class)
public class FiveStarsTest {
    private Main_noGS main;

    /**
     * Granted before each test so the scanner opens without a permission request in the way.
     */
    @Before
    public void grantCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /**
     * Opens the scanner that many times and gives the latest prompt.
     */
    private AlertDialog open(int times) {
        // Gives null until a prompt has appeared in this test and the last prompt after that, so
        // getting the same dialog again means no new prompt was shown.
        for (int i = 0; i < times; i++) main = Robolectric.buildActivity(Main_noGS.class).setup().get();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(AlertDialog prompt, int button) {
        prompt.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent rate(int stars) {
        // The fifth open shows the prompt; its rating bar is the second child of the prompt's
        // layout.
        AlertDialog prompt = open(5);
        ((RatingBar) ((LinearLayout) shadowOf(prompt).getView()).getChildAt(1)).setRating(stars);
        press(prompt, AlertDialog.BUTTON_POSITIVE);
        return shadowOf(main).getNextStartedActivity();
    }

    private static void linkOpensIn(String packageName) {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Registers a VIEW activity for the rustore scheme in the given package, so the link
        // resolves to that package.
        ComponentName activity = new ComponentName(packageName, packageName + ".Main");
        pm.addActivityIfNotPresent(activity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("rustore");
        pm.addIntentFilterForActivity(activity, filter);
    }

    @Test
    public void showsAtTheCountUntilNever() {
        // Four opens show nothing and the fifth shows the prompt. After Never (the neutral
        // button), six more opens leave the same dialog as the latest.
        assertNull(open(4));
        AlertDialog prompt = open(1);
        press(prompt, AlertDialog.BUTTON_NEUTRAL);
        assertEquals(prompt, open(6));
    }

    @Test
    public void laterCountsAgainFromZero() {
        AlertDialog later = open(5);
        // Later (the negative button) restarts the count: the next four opens show no new prompt,
        // and the fifth shows one.
        press(later, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(later, open(4));
        assertNotSame(later, open(1));
    }

    @Test
    public void lowRatingWritesToSupport() {
        // Three stars counts as low and leads to a mail; four and five count as high in the tests
        // below.
        Intent mail = rate(3);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse("mailto:feedback@mail.example"), mail.getData());
    }

    @Test
    public void highRatingRunsRuStoreReview() {
        PackageInfo store = new PackageInfo();
        store.packageName = "ru.vk.store";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(store);
        linkOpensIn("ru.vk.store");
        // With the store package installed, a five-star rating starts no activity from the
        // scanner.
        assertNull(rate(5));
    }

    @Test
    public void highRatingWithoutRuStoreOpensItsLink() {
        linkOpensIn("com.example.browser");
        Intent link = rate(4);
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(Uri.parse("rustore://app/com.selveno.qrscanner"), link.getData());
    }
}
