/*
 * Reads every stored Code row once, newest first, and lists each as its text above its format and
 * timestamp. Tapping a row opens ScanResult with that row's text and type and a "back" extra of
 * "history". Back starts Main_noGS and closes the list.
 */
package com.selveno.qrscanner;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.selveno.qrscanner.adapter.Code;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import static nl.qbusict.cupboard.CupboardFactory.cupboard;

/**
 * The stored codes, newest first. A tapped one opens in ScanResult, which does not store it again.
 */
public class History extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SQLiteDatabase db = new DbHelper(this).getReadableDatabase();
        // Rows with the same time are ordered by the higher _id first, so entries saved in the
        // same millisecond keep a fixed order. The query runs only here, so rows added later
        // appear only when the activity is created again.
        final List<Code> codes = cupboard().withDatabase(db).query(Code.class).orderBy("time DESC, _id DESC").list();
        // The pattern puts three spaces between the date and the time; getView puts three more
        // between the format name and this stamp.
        final SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy   HH:mm:ss");

        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<Code>(this, android.R.layout.simple_list_item_2, android.R.id.text1, codes) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                // Underscores in the stored format become spaces, so CODE_128 is shown as CODE
                // 128.
                Code code = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(code.text);
                ((TextView) view.findViewById(android.R.id.text2)).setText(code.type.replace("_", " ")
                        + "   " + sdf.format(new Date(code.time)));
                return view;
            }
        });
        list.setOnItemClickListener((parent, view, position, id) -> {
            Intent intent = new Intent(this, ScanResult.class);
            intent.putExtra("text", codes.get(position).text);
            intent.putExtra("type", codes.get(position).type);
            // Tells ScanResult that the entry was opened from this list and not from a new scan.
            intent.putExtra("back", "history");
            startActivity(intent);
        });
        setContentView(list);
    }

    /**
     * The scanner and the result screen finished themselves when they opened this screen.
     */
    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, Main_noGS.class));
        finish();
    }
}
