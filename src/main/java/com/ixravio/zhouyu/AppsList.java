/*
 * Shows, in a WebView that fills the screen, the URL passed as the intent's url extra. The tests
 * show MainActivity's more-apps dialog starting it.
 */
package com.ixravio.zhouyu;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class AppsList extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}
