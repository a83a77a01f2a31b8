/*
 * A form where the user types text and picks a barcode format from a spinner. The button hands
 * both to ScanResult with the IS_CREATING_QR flag set, then closes this form. Back leads to the
 * scanner rather than to whatever screen is below.
 */
package com.selveno.qrscanner;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Makes a code from typed text in a chosen format and shows it on ScanResult.
 */
public class Create extends AppCompatActivity {
    /**
     * The formats that zxing can write.
     */
    private static final String[] FORMATS = {"QR_CODE", "AZTEC", "DATA_MATRIX", "PDF_417", "CODABAR", "CODE_39",
            "CODE_93", "CODE_128", "EAN_8", "EAN_13", "ITF", "UPC_A", "UPC_E"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create);
        EditText text = findViewById(R.id.create_text);
        Spinner format = findViewById(R.id.create_format);
        // The spinner holds the FORMATS strings as they are, so getSelectedItem returns one of
        // those exact names, such as CODE_128.
        format.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, FORMATS));
        findViewById(R.id.create_button).setOnClickListener(v -> {
            // Empty text is refused with a toast, and no screen is started.
            if (text.getText().toString().isEmpty()) {
                Toast.makeText(this, R.string.err_empty_text, Toast.LENGTH_SHORT).show();
                return;
            }
            Intent intent = new Intent(this, ScanResult.class);
            intent.putExtra("text", text.getText().toString());
            intent.putExtra("type", (String) format.getSelectedItem());
            intent.putExtra(ScanResult.IS_CREATING_QR, true);
            startActivity(intent);
            // Finishing removes this form from the back stack, so leaving ScanResult does not
            // return to it.
            finish();
        });
    }

    /**
     * The scanner finished itself when it opened this screen.
     */
    @Override
    public void onBackPressed() {
        // Starting Main_noGS explicitly before finishing is what makes back lead to the scanner
        // here.
        startActivity(new Intent(this, Main_noGS.class));
        finish();
    }
}
