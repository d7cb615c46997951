package de.velsaren.android.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.velsaren.android.R;
import de.velsaren.android.core.BaseFragment;
import de.velsaren.android.data.OrderResponse;

/**
 * Shows a web page ("url") or an HTML text ("html"). Given an OrderResponse it shows the order's
 * payment page instead; once that page leads back to the shop (the success URL or any other shop
 * page), the host gets RESULT_OK with "order_response" and "url" (the address reached) and
 * finishes. The caller tells success from failure by comparing "url" with the success URL.
 */
public class WebViewFragment extends BaseFragment {

    private OrderResponse orderResponse;
    /**
     * Set once the payment outcome was handed to the host, so it is handed over only once.
     */
    private boolean paymentFinished = false;

    public static WebViewFragment newInstance(String url, String html) {
        WebViewFragment webViewFragment = new WebViewFragment();
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        bundle.putString("html", html);
        webViewFragment.setArguments(bundle);
        return webViewFragment;
    }

    public static WebViewFragment newInstance(OrderResponse orderResponse) {
        WebViewFragment webViewFragment = new WebViewFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("order_response", orderResponse);
        webViewFragment.setArguments(bundle);
        return webViewFragment;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web_view, container, false);
        // Both newInstance methods set arguments. With the url/html one, order_response is absent
        // and this is null.
        orderResponse = (OrderResponse) getArguments().getSerializable("order_response");
        String url = getArguments().getString("url");
        String html = getArguments().getString("html");

        WebView webView = (WebView) view.findViewById(R.id.web_view);
        // Payment pages need JavaScript.
        webView.getSettings().setJavaScriptEnabled(true);
        // With a client, links and redirects open in this view, not in a browser. The payment's end
        // is seen when the shop's page starts, so the shop has received that request by then.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // This runs for every page start, redirects included. paymentFinished stops a
                // second result when further pages start.
                finishPaymentIfReached(url);
            }
        });

        // The order case takes precedence over url and html, which newInstance(OrderResponse)
        // never sets. With neither url nor html, the view stays blank.
        if (orderResponse != null) {
            webView.loadUrl(orderResponse.getRedirect_url());
        } else if (url != null) {
            webView.loadUrl(url);
        } else if (html != null) {
            // A null base URL makes the WebView use about:blank as the page's origin.
            webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
        }
        return view;
    }

    /**
     * In the payment case, ends the payment when the URL is the success URL or a page of the shop
     * (the success URL's host) other than the payment page itself; pages of the payment provider
     * go on loading. The host gets the URL reached; only the success URL counts as paid.
     */
    private void finishPaymentIfReached(String url) {
        // Outside the payment case nothing happens, and after the first hand-over later pages are
        // ignored.
        if (orderResponse == null || url == null || paymentFinished) {
            return;
        }
        String successUrl = orderResponse.getSuccess_url();
        // With no success URL, equalsIgnoreCase(null) is false and the host is null, so neither
        // check can match and the payment page never finishes by itself.
        String successHost = successUrl != null ? Uri.parse(successUrl).getHost() : null;
        boolean isSuccessUrl = url.equalsIgnoreCase(successUrl);
        // The redirect URL itself is excluded, so a payment page hosted on the shop's own host
        // does not end the moment it starts. Whole URLs and hosts are compared case-insensitively.
        boolean leftPaymentPage = !url.equalsIgnoreCase(orderResponse.getRedirect_url()) && successHost != null
                && successHost.equalsIgnoreCase(Uri.parse(url).getHost());
        if (isSuccessUrl || leftPaymentPage) {
            paymentFinished = true;
            Activity activity = getActivity();
            // A detached fragment still sets the flag but sends no result.
            if (activity != null) {
                Intent data = new Intent();
                data.putExtra("order_response", orderResponse);
                data.putExtra("url", url);
                activity.setResult(Activity.RESULT_OK, data);
                activity.finish();
            }
        }
    }
}
