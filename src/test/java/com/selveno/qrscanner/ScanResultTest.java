/*
 * Drives ScanResult and History under Robolectric and checks what a user would see and what each
 * screen does next. Each test opens ScanResult through open, which passes text, type and an
 * optional back as intent extras and then drains the main looper. From there, buttons lays out the
 * action list to read its labels, press clicks one by index, and stored reads every saved Code
 * row. Outcomes are read from started intents, returned results, toasts, dialogs, database rows
 * and the bytes of a saved image.
 */
package com.selveno.qrscanner;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.selveno.qrscanner.adapter.Code;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScanResultTest {
    /**
     * Holds the controller of the activity last built by open; each call replaces it.
     */
    static ActivityController<ScanResult> controller;

    /**
     * ScanResult opened as the scanner opens it, or with back = "history" as History does. Its
     * AsyncTasks run in place.
     */
    static ScanResult open(String text, String type, String back) {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Intent intent = new Intent().putExtra("text", text).putExtra("type", type);
        if (back != null) intent.putExtra("back", back);
        // setup takes the activity through create, start and resume and makes it visible, so its
        // views exist before the test looks.
        controller = Robolectric.buildActivity(ScanResult.class, intent).setup();
        ScanResult result = controller.get();
        // Runs what the activity posted to the main thread, so views and the database are settled
        // before any assertion.
        shadowOf(Looper.getMainLooper()).idle();
        return result;
    }

    /**
     * Measuring and laying out the list at 1000 by 1000 pixels makes it create its item views.
     * Labels come back in child order, and each child must be a Button or the cast fails.
     */
    private static List<String> buttons(ScanResult result) {
        RecyclerView recycler = result.findViewById(R.id.recycler_view);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1000, 1000);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < recycler.getChildCount(); i++) {
            labels.add(((Button) recycler.getChildAt(i)).getText().toString());
        }
        return labels;
    }

    private static void press(ScanResult result, int position) {
        // Forces the layout first, so the child at position exists to be clicked.
        buttons(result);
        ((RecyclerView) result.findViewById(R.id.recycler_view)).getChildAt(position).performClick();
    }

    /**
     * Uses its own readable handle from DbHelper and lists every Code row, with no filter or
     * order.
     */
    private static List<Code> stored(ScanResult result) {
        return cupboard().withDatabase(new DbHelper(result).getReadableDatabase()).query(Code.class).list();
    }

    @Test
    public void scannedLinkIsShownStoredAndOpens() {
        ScanResult result = open("https://example.com/a", "QR_CODE", null);
        assertEquals("https://example.com/a", ((TextView) result.findViewById(R.id.qr_content)).getText().toString());
        // The type QR_CODE is expected to show with its underscore as a space.
        assertEquals("QR CODE", ((TextView) result.findViewById(R.id.content_type)).getText().toString());
        assertEquals(Arrays.asList("Open link", "Copy", "Share"), buttons(result));
        assertEquals(1, stored(result).size());
        assertEquals("QR_CODE", stored(result).get(0).type);

        press(result, 0);
        Intent view = shadowOf(result).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.com/a"), view.getData());
    }

    @Test
    public void resultFromHistoryIsNotStoredAgain() {
        ScanResult result = open("plain words", "CODE_128", "history");
        // Plain text gets only Copy and Share. With back set to history, nothing is written to the
        // database.
        assertEquals(Arrays.asList("Copy", "Share"), buttons(result));
        assertEquals(0, stored(result).size());
    }

    @Test
    public void wifiCodeAddsTheNetworkAndReportsTheOutcome() {
        // S carries the network name, T the security type and P the passphrase; the suggestion
        // sent must hold Home and secret123.
        ScanResult result = open("WIFI:S:Home;T:WPA;P:secret123;;", "QR_CODE", null);
        assertEquals(Arrays.asList("Connect to Wi-Fi", "Copy", "Share"), buttons(result));
        press(result, 0);
        ShadowActivity.IntentForResult request = shadowOf(result).getNextStartedActivityForResult();
        assertEquals(1000, request.requestCode);
        Intent add = request.intent;
        assertEquals(Settings.ACTION_WIFI_ADD_NETWORKS, add.getAction());
        WifiNetworkSuggestion network = add.<WifiNetworkSuggestion>getParcelableArrayListExtra(
                Settings.EXTRA_WIFI_NETWORK_LIST).get(0);
        assertEquals("Home", network.getSsid());
        assertEquals("secret123", network.getPassphrase());

        // Code 0 in the list is Settings.ADD_WIFI_RESULT_SUCCESS, for which the activity must show
        // wifi_add and open the Wi-Fi settings.
        shadowOf(result).receiveResult(add, Activity.RESULT_OK, new Intent().putIntegerArrayListExtra(
                Settings.EXTRA_WIFI_NETWORK_RESULT_LIST, new ArrayList<>(Arrays.asList(0))));
        assertEquals(result.getString(R.string.wifi_add), ShadowToast.getTextOfLatestToast());
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(result).getNextStartedActivity().getAction());

        // Code 1 is ADD_WIFI_RESULT_ADD_OR_UPDATE_FAILED. Only the start of the toast is compared,
        // so text after wifi_no_add may vary.
        shadowOf(result).receiveResult(add, Activity.RESULT_OK, new Intent().putIntegerArrayListExtra(
                Settings.EXTRA_WIFI_NETWORK_RESULT_LIST, new ArrayList<>(Arrays.asList(1))));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(result.getString(R.string.wifi_no_add)));
    }

    @Test
    public void saveWritesAPngToThePictures() {
        ScanResult result = open("save me", "QR_CODE", null);
        ShadowContentResolver resolver = shadowOf(result.getContentResolver());
        // With the counter at 0, the first insert gets the images URI ending in 1, the one
        // registered below, so the written image lands in png.
        resolver.setNextDatabaseIdForInserts(0);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), png);

        shadowOf(result).clickMenuItem(R.id.action_save);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(result.getString(R.string.save_qr), shadowOf(dialog).getMessage().toString());
        // Confirming starts the save; idling the looper lets it finish before the bytes are read.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("image/png", resolver.getInsertStatements().get(0).getContentValues().get(MediaStore.Images.Media.MIME_TYPE));
        // A PNG file opens with one byte and then the letters PNG, so bytes 1 to 3 spell them.
        assertEquals("PNG", new String(png.toByteArray(), 1, 3));
    }

    @Test
    public void backGoesToTheScannerUnlessFromHistory() {
        // Without a back extra, Back leads to Main_noGS. With back set to history, no activity
        // starts and ScanResult only finishes.
        ScanResult result = open("back", "QR_CODE", null);
        result.onBackPressed();
        assertEquals(Main_noGS.class.getName(), shadowOf(result).getNextStartedActivity().getComponent().getClassName());
        result = open("back", "QR_CODE", "history");
        result.onBackPressed();
        assertEquals(null, shadowOf(result).getNextStartedActivity());
        assertTrue(result.isFinishing());
    }

    @Test
    public void historyListsNewestFirstAndReopensWithoutStoring() {
        // Rows go in out of order by their third value (1000, 3000, 2000), so the newest-first
        // list must come from that value, not from insertion order.
        SQLiteDatabase db = new DbHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        cupboard().withDatabase(db).put(new Code("old", "QR_CODE", 1000L));
        cupboard().withDatabase(db).put(new Code("newest", "CODE_128", 3000L));
        cupboard().withDatabase(db).put(new Code("middle", "QR_CODE", 2000L));

        History history = Robolectric.buildActivity(History.class).setup().get();
        ListView list = (ListView) ((ViewGroup) history.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("newest", ((Code) list.getItemAtPosition(0)).text);
        assertEquals("old", ((Code) list.getItemAtPosition(2)).text);
        // Clicking row 0 must start an intent with that row's text and type and back set to
        // history, which keeps it from being stored again.
        list.performItemClick(null, 0, 0);
        Intent reopen = shadowOf(history).getNextStartedActivity();
        assertEquals("newest", reopen.getStringExtra("text"));
        assertEquals("CODE_128", reopen.getStringExtra("type"));
        assertEquals("history", reopen.getStringExtra("back"));
        history.onBackPressed();
        assertEquals(Main_noGS.class.getName(), shadowOf(history).getNextStartedActivity().getComponent().getClassName());
    }
}
