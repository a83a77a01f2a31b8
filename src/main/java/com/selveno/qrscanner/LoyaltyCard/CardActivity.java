/*
 * Keeps loyalty cards in the default shared preferences as one JSON array string and lists each
 * card as its format above its contents. Tapping a card draws its barcode in an image view. The
 * add button starts Main_noGS for a result; onActivityResult appends the returned pair, saves the
 * whole array again and rebuilds the list. List positions index straight into cards, so the array
 * and the adapter must change together.
 */
package com.selveno.qrscanner.LoyaltyCard;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.WriterException;
import com.selveno.qrscanner.Main_noGS;
import com.selveno.qrscanner.QRCode;
import com.selveno.qrscanner.R;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Loyalty cards: each scanned with Main_noGS in its scanCard mode, kept in the preferences as
 * [format, contents] pairs, and shown as its barcode when tapped.
 */
public class CardActivity extends AppCompatActivity {
    /**
     * The value under this key is the JSON text of the whole array, for example
     * [["QR_CODE","abc"]].
     */
    private static final String PREF_CARDS = "loyalty_cards";
    private static final int RC_SCAN_CARD = 1;

    private SharedPreferences prefs;
    private JSONArray cards;
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cards);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        try {
            // A missing key gives an empty array; text that does not parse also starts an empty
            // array, and the next saved card replaces the stored value.
            cards = new JSONArray(prefs.getString(PREF_CARDS, "[]"));
        } catch (JSONException e) {
            cards = new JSONArray();
        }
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ListView list = findViewById(R.id.card_list);
        list.setAdapter(adapter);
        showCards();

        ImageView barcode = findViewById(R.id.card_barcode);
        list.setOnItemClickListener((parent, view, position, id) -> {
            JSONArray card = cards.optJSONArray(position);
            try {
                // Element 1 is the contents and element 0 is the format name passed to
                // getSimpleBitmap. If the format cannot encode the contents, a toast is shown and
                // the previous image stays.
                barcode.setImageBitmap(new QRCode(card.optString(1))
                        .getSimpleBitmap(QRCode.DEFAULT_FG, null, card.optString(0)));
            } catch (WriterException e) {
                Toast.makeText(this, getString(R.string.err) + ": " + getString(R.string.err_create_code), Toast.LENGTH_SHORT).show();
            }
        });
        findViewById(R.id.card_add).setOnClickListener(v -> startActivityForResult(
                new Intent(this, Main_noGS.class).putExtra("scanCard", 1), RC_SCAN_CARD));
    }

    private void showCards() {
        adapter.clear();
        for (int i = 0; i < cards.length(); i++) {
            JSONArray card = cards.optJSONArray(i);
            adapter.add(card.optString(0).replace("_", " ") + "\n" + card.optString(1));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == RC_SCAN_CARD && resultCode == RESULT_OK && data != null) {
            // Builds the pair in the same [format, contents] order that showCards and the click
            // handler read.
            cards.put(new JSONArray().put(data.getStringExtra("format")).put(data.getStringExtra("contents")));
            prefs.edit().putString(PREF_CARDS, cards.toString()).apply();
            showCards();
        }
    }
}
