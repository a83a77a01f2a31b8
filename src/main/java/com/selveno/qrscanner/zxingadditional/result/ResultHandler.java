/*
 * Builds the list of action labels, as string resource ids, for a parsed scan result: the caller's
 * own actions come first, and copy and share are always last. handleButtonPress switches on the
 * label id, so the ids also serve as action codes, and the open-link and Wi-Fi cases cast result
 * to the matching parsed type. The Wi-Fi action goes either to the system Wi-Fi settings or to the
 * add-networks screen, whose answer comes back to the activity under REQUEST_WIFI_ADD.
 */
package com.selveno.qrscanner.zxingadditional.result;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiNetworkSuggestion;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.URIParsedResult;
import com.google.zxing.client.result.WifiParsedResult;
import com.selveno.qrscanner.R;

import java.util.ArrayList;

/**
 * The actions offered for a decoded result: its type's own action, where it has one, then copy
 * and share of the text.
 */
public class ResultHandler {
    private static final String TAG = "ResultHandler";
    /**
     * ScanResult.onActivityResult reads the outcome of an add-networks request under this code.
     */
    public static final int REQUEST_WIFI_ADD = 1000;

    private final Activity activity;
    private final ParsedResult result;
    private final String text;
    private final int[] buttons;

    ResultHandler(Activity activity, ParsedResult result, String text, int... ownButtons) {
        this.activity = activity;
        this.result = result;
        this.text = text;
        // For example, one own button, open link, gives [open link, copy, share], three entries.
        buttons = new int[ownButtons.length + 2];
        System.arraycopy(ownButtons, 0, buttons, 0, ownButtons.length);
        buttons[ownButtons.length] = R.string.button_copy;
        buttons[ownButtons.length + 1] = R.string.button_share;
    }

    public int getButtonCount() {
        return buttons.length;
    }

    /**
     * The button's label, a string resource id.
     */
    public int getButtonText(int index) {
        return buttons[index];
    }

    public void handleButtonPress(int index) {
        try {
            // An id outside the four cases does nothing.
            switch (buttons[index]) {
                case R.string.button_open_link:
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(((URIParsedResult) result).getURI())));
                    break;
                case R.string.button_wifi:
                    connectWifi((WifiParsedResult) result);
                    break;
                case R.string.button_copy:
                    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setPrimaryClip(ClipData.newPlainText(activity.getString(R.string.app_name), text));
                    Toast.makeText(activity, R.string.copied, Toast.LENGTH_SHORT).show();
                    break;
                case R.string.button_share:
                    Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
                    activity.startActivity(Intent.createChooser(send, activity.getString(R.string.button_share)));
                    break;
            }
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "No app for this action", e);
        }
    }

    /**
     * From Android 11 the system adds the network on request. WifiNetworkSuggestion has no WEP,
     * so a WEP network, like any network below Android 11, gets the Wi-Fi settings.
     */
    private void connectWifi(WifiParsedResult wifi) {
        // A null encryption becomes an empty string, which, like nopass, matches neither branch
        // below, so the suggestion is built as an open network.
        String security = wifi.getNetworkEncryption() == null ? "" : wifi.getNetworkEncryption().toUpperCase();
        // For example, any network on Android 10, and a WEP network on Android 11 or later, opens
        // the Wi-Fi settings for manual joining.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || security.equals("WEP")) {
            activity.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            return;
        }
        WifiNetworkSuggestion.Builder builder = new WifiNetworkSuggestion.Builder()
                .setSsid(wifi.getSsid())
                .setIsHiddenSsid(wifi.isHidden());
        // startsWith covers names such as WPA and WPA2, which are all passed as WPA2 passphrases.
        if (security.startsWith("WPA")) {
            builder.setWpa2Passphrase(wifi.getPassword());
        } else if (security.equals("SAE")) {
            builder.setWpa3Passphrase(wifi.getPassword());
        }
        ArrayList<WifiNetworkSuggestion> networks = new ArrayList<>();
        networks.add(builder.build());
        Intent intent = new Intent(Settings.ACTION_WIFI_ADD_NETWORKS);
        intent.putParcelableArrayListExtra(Settings.EXTRA_WIFI_NETWORK_LIST, networks);
        activity.startActivityForResult(intent, REQUEST_WIFI_ADD);
    }
}
