/*
 * Drives the loyalty card screen end to end. The add button starts the scanner in card mode; a
 * cancelled result adds nothing, and an OK result with format and contents adds a card. A freshly
 * built screen then lists the card and draws a barcode that decodes to the same digits.
 */
package com.selveno.qrscanner;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;

import com.selveno.qrscanner.LoyaltyCard.CardActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CardActivityTest {

    /**
     * Takes the screen as a parameter because the test swaps to a new activity instance halfway
     * through.
     */
    private static ListView list(CardActivity cards) {
        return cards.findViewById(R.id.card_list);
    }

    @Test
    public void scannedCardIsKeptAndShowsItsBarcode() throws Exception {
        CardActivity cards = Robolectric.buildActivity(CardActivity.class).setup().get();
        cards.findViewById(R.id.card_add).performClick();
        ShadowActivity.IntentForResult scan = shadowOf(cards).getNextStartedActivityForResult();
        assertEquals(Main_noGS.class.getName(), scan.intent.getComponent().getClassName());
        assertEquals(1, scan.intent.getIntExtra("scanCard", 0));

        shadowOf(cards).receiveResult(scan.intent, Activity.RESULT_CANCELED, null);
        assertEquals(0, list(cards).getCount());
        shadowOf(cards).receiveResult(scan.intent, Activity.RESULT_OK,
                new Intent().putExtra("format", "EAN_13").putExtra("contents", "4006381333931"));
        assertEquals(1, list(cards).getCount());

        // A new instance shows the card was stored, not only kept in the first screen's adapter.
        cards = Robolectric.buildActivity(CardActivity.class).setup().get();
        // Each item is the format with the underscore shown as a space, a newline, then the
        // contents: EAN_13 is listed as "EAN 13".
        assertEquals("EAN 13\n4006381333931", list(cards).getItemAtPosition(0));
        list(cards).performItemClick(null, 0, 0);
        ImageView barcode = cards.findViewById(R.id.card_barcode);
        assertEquals("4006381333931", QRCodeTest.decode(((BitmapDrawable) barcode.getDrawable()).getBitmap()));
    }
}
