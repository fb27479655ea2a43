/*
 * Opens a URL in WebViewActivity: on the UI thread of the current AxmolActivity it starts that
 * activity with the URL stored under the "url" extra.
 */
package com.solvibex.ui;

import android.content.Intent;

import com.solvibex.ui.webview.WebViewActivity;

import dev.axmol.lib.AxmolActivity;

public class KUWebModalController {
    static void show(final String url_) {
        ((AxmolActivity) AxmolActivity.getContext()).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(AxmolActivity.getContext(), WebViewActivity.class);
                intent.putExtra("url", url_);
                AxmolActivity.getContext().startActivity(intent);
            }
        });
    }
}
