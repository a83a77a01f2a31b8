package com.selveno.qrscanner.zxingadditional.result;

import android.app.Activity;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;
import com.selveno.qrscanner.R;

public final class ResultHandlerFactory {

    private ResultHandlerFactory() {
    }

    /**
     * Picks the actions from the type that zxing parses the result as. Types without an action of
     * their own are handled as text.
     */
    public static ResultHandler makeResultHandler(Activity activity, Result rawResult) {
        ParsedResult result = ResultParser.parseResult(rawResult);
        switch (result.getType()) {
            case URI:
                return new ResultHandler(activity, result, rawResult.getText(), R.string.button_open_link);
            case WIFI:
                return new ResultHandler(activity, result, rawResult.getText(), R.string.button_wifi);
            default:
                return new ResultHandler(activity, result, rawResult.getText());
        }
    }
}
