package com.ct.activity;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.CookieManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebView;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.shadows.ShadowWebView;

/**
 * The browser's part, which Robolectric's WebView leaves out: fetches the pages the app's WebViews load from the local
 * server, keeps their cookies in Android's CookieManager and hands each page to the app's WebViewClient and
 * WebChromeClient.
 */
public final class Browser {

	public final String url, html, title;

	private Browser(String url, String html) {
		this.url = url;
		this.html = html;
		Matcher m = Pattern.compile("<title>(.*?)</title>", Pattern.DOTALL).matcher(html);
		this.title = m.find() ? m.group(1) : "";
	}

	/** GET (body == null) or POST of a page, with the cookies of the CookieManager; spaces and non-ASCII characters of
	 * the address are percent-encoded (UTF-8) as a browser does, and error pages are shown too. */
	private static Browser fetch(String url, String body) {
		try {
			StringBuilder address = new StringBuilder();
			for (byte ch : url.getBytes(UTF_8))
				address.append(ch == ' ' || ch < 0 ? String.format("%%%02X", ch & 0xff) : String.valueOf((char) ch));
			HttpURLConnection c = (HttpURLConnection) new URL(address.toString()).openConnection();
			String cookie = CookieManager.getInstance().getCookie(url);
			if (cookie != null)
				c.setRequestProperty("Cookie", cookie);
			if (body != null) {
				c.setDoOutput(true);
				c.getOutputStream().write(body.getBytes(UTF_8));
			}
			List<String> set = c.getHeaderFields().get("Set-Cookie");
			if (set != null)
				for (String s : set)
					CookieManager.getInstance().setCookie(url, s);
			return new Browser(url, new String((c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes(), UTF_8));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** GETs a page without a WebView. */
	public static Browser get(String url) {
		return fetch(url, null);
	}

	/** Posts a form (name, value, name, value …) without a WebView. */
	public static Browser post(String url, String... fields) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < fields.length; i += 2)
			b.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], UTF_8));
		return fetch(url, b.toString());
	}

	/** Loads the page the WebView was last told to load (a new one goes into its history) and hands it to the app's clients. */
	public static Browser open(WebView view) {
		WebBackForwardList history = view.copyBackForwardList();
		if (history.getSize() == 0 || !history.getCurrentItem().getUrl().equals(view.getUrl()))
			shadowOf(view).pushEntryToHistory(view.getUrl());
		return show(view, fetch(view.getUrl(), null));
	}

	/** Submits the form of the WebView's page (name, value …) and shows the answer in it. */
	public static Browser submit(WebView view, String... fields) {
		return show(view, post(view.getUrl(), fields));
	}

	/** A tap on a link of the page: the app's WebViewClient decides; a link it leaves to the WebView is loaded. */
	public static Browser click(WebView view, String url) {
		ShadowWebView shadow = shadowOf(view);
		if (shadow.getWebViewClient().shouldOverrideUrlLoading(view, url))
			return null;
		view.loadUrl(url);
		return open(view);
	}

	/** The href of the first link of the page whose address contains the given text. */
	public String link(String part) {
		Matcher m = Pattern.compile("href=\"([^\"]*" + Pattern.quote(part) + "[^\"]*)\"").matcher(html);
		return m.find() ? m.group(1).replace("&amp;", "&") : null;
	}

	private static Browser show(WebView view, Browser page) {
		ShadowWebView shadow = shadowOf(view);
		shadow.getWebViewClient().onPageStarted(view, page.url, null);
		shadow.getWebViewClient().onPageFinished(view, page.url);
		if (shadow.getWebChromeClient() != null)
			shadow.getWebChromeClient().onReceivedTitle(view, page.title);
		return page;
	}
}
