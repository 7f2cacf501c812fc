/*
 * Shows a screen of static HTML in a WebView, with an optional logo above it. Its settings come
 * from a shared model that KWApp's flow models keep under TAG(); a default model is created and
 * stored if none is there. Inline HTML from the model takes priority over an asset file name.
 */
package de.dalmerix.kwnoisemeasuringandroid;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;

public class ShowStaticInfo extends KWActivity {
	
	private WebView contentWebView;
	private ImageView kwLogo;
	private ShowStaticInfoModel model;
	
	public class JSInterface {
		@JavascriptInterface
		public void backButtonPressed (int c) {
            ShowStaticInfo.this.clicked_back_button(null);
            Log.d(TAG(), "backButtonPressed() from ajs, c=" + c);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.show_static_info);
	    contentWebView = (WebView) findViewById(R.id.content_webview);
	    kwLogo = (ImageView) findViewById(R.id.kw_logo);
	    // The pages' back link calls JSInterface.backButtonPressed.
	    contentWebView.getSettings().setJavaScriptEnabled(true);
	    contentWebView.addJavascriptInterface(new JSInterface(), "JSInterface");
	    // The model is looked up by TAG() so that it can be filled in before this activity starts;
	    // a model created here is stored under the same key.
	    model = (ShowStaticInfoModel) KWApp.getFlowModels().models.get(TAG());
	    if (model == null) {
	        model = new ShowStaticInfoModel();
	        KWApp.getFlowModels().models.put(TAG(), model);
	    }
	    kwLogo.setVisibility(model.showKWLogo ? View.VISIBLE : View.INVISIBLE);
	    // The asset folder is also the base URL for inline HTML, so relative links and images in
	    // it resolve against the assets.
	    if (model.contentHtmlString == null) {
	        contentWebView.loadUrl("file:///android_asset/" + model.staticContentFileName);
	    } else {
	        contentWebView.loadDataWithBaseURL("file:///android_asset/", model.contentHtmlString, "text/html", "utf-8", null);
	    }
	}
	
	/**
	 * Key for this screen's model in the shared map and tag for its log lines.
	 */
	public static String TAG () {
	    return "ShowStaticInfo";
	}
}
