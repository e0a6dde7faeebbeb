/*
 * Shows a web page inside the main activity. onCreateView builds a WebView with JavaScript turned
 * on, loads url, and keeps MainActivity's back toolbar titled with the page title. goBack walks
 * back through the page history and, once none is left, asks MainActivity to switch to its current
 * tab. The host activity must be a MainActivity, because both methods cast to it.
 */
package browser;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;
import com.velvavan.tec.ui.activity.main.MainActivity;

/**
 * A page shown over the main screen's tabs in the X5 WebView, with a back arrow and its title.
 */
public class BrowserFragment extends Fragment {
    /**
     * This must be set before the view is created, because onCreateView loads it straight away.
     */
    public String url;
    public WebView webView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        webView = new WebView(requireContext());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        // Each title the page reports replaces the toolbar text, which stays empty until the first
        // title arrives.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                ((MainActivity) requireActivity()).showBackToolbar(title);
            }
        });
        ((MainActivity) requireActivity()).showBackToolbar("");
        webView.loadUrl(url);
        return webView;
    }

    /** Steps back in the page's history; with none left, returns to the current tab. */
    public void goBack() {
        if (webView.canGoBack()) {
            webView.goBack();
            return;
        }
        MainActivity main = (MainActivity) requireActivity();
        main.switchTab(main.currentTab);
    }
}
