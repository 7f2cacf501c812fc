/*
 * Checks the informational screens reached from HomeActivity: the product list and the static HTML
 * pages shown in ShowStaticInfo's WebView from the app's assets. Each test builds the home
 * activity, clicks a button and lets AppDriver.next pick up the started activity. It then compares
 * the WebView's last loaded URL with the asset file named in string resources, and checks the
 * logo's visibility.
 */
package de.dalmerix.kwnoisemeasuringandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ProductsAndInfoTest {

    @After
    public void forgetSingletons() {
        // Singletons hold the flow models, so they are dropped to keep each test's screens
        // independent.
        SingletonFactory.deleteAllSingletons();
    }

    /**
     * Clicks a home button and returns the ShowStaticInfo activity it started.
     */
    private static ShowStaticInfo open(HomeActivity home, int buttonId) {
        home.findViewById(buttonId).performClick();
        return AppDriver.next(home, ShowStaticInfo.class);
    }

    private static String shownUrl(ShowStaticInfo info) {
        return shadowOf((WebView) info.findViewById(R.id.content_webview)).getLastLoadedUrl();
    }

    /**
     * The list has seven rows. The row at index 2 must use the _03 header, description and file
     * resources, so row positions map to resource numbers one higher. Clicking the row loads that
     * asset file.
     */
    @Test
    public void sevenProductsOpenTheirPages() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.button_products).performClick();
        ProductList products = AppDriver.next(home, ProductList.class);
        ViewGroup rows = (ViewGroup) products.findViewById(R.id.ll_product_list);
        assertEquals(7, rows.getChildCount());
        View row = rows.getChildAt(2);
        assertEquals(products.getString(R.string.product_header_03), ((TextView) row.findViewById(R.id.tv_product_header)).getText().toString());
        assertEquals(products.getString(R.string.product_description_03), ((TextView) row.findViewById(R.id.tv_product_description)).getText().toString());
        assertNotNull(((ImageView) row.findViewById(R.id.iv_product_icon)).getDrawable());

        row.performClick();
        ShowStaticInfo page = AppDriver.next(products, ShowStaticInfo.class);
        String file = products.getString(R.string.product_file_03);
        assertEquals("file:///android_asset/" + file, shownUrl(page));
        // The asset must exist and hold text, not merely be named.
        assertFalse(KWApp.readAssetIntoString(page, file).isEmpty());
        assertEquals(View.VISIBLE, page.findViewById(R.id.kw_logo).getVisibility());
    }

    /**
     * The company page hides the logo while the impressum shows it. The impressum's HTML calls
     * back into the app through the JSInterface bridge, and calling its back handler finishes the
     * screen.
     */
    @Test
    public void companyAndImpressumPagesAndTheirBackCall() {
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ShowStaticInfo company = open(home, R.id.button_dalmerix);
        assertEquals("file:///android_asset/" + home.getString(R.string.kutzner_weber_html), shownUrl(company));
        assertEquals(View.INVISIBLE, company.findViewById(R.id.kw_logo).getVisibility());

        ShowStaticInfo impressum = open(home, R.id.button_impressum);
        String file = home.getString(R.string.impressum_html);
        assertEquals("file:///android_asset/" + file, shownUrl(impressum));
        assertEquals(View.VISIBLE, impressum.findViewById(R.id.kw_logo).getVisibility());
        assertTrue(KWApp.readAssetIntoString(impressum, file).contains("JSInterface.backButtonPressed"));

        // Fetches the object registered on the WebView under "JSInterface", the same name the
        // page's script calls.
        Object bridge = shadowOf((WebView) impressum.findViewById(R.id.content_webview)).getJavascriptInterface("JSInterface");
        ((ShowStaticInfo.JSInterface) bridge).backButtonPressed(0);
        assertTrue(impressum.isFinishing());
    }
}
