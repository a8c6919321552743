/*
 * Drives KWebDialog from a started NativeLibLoader activity. open shows a dialog whose WebView
 * loads the given URL, and the test fires that WebView's client callbacks by hand to check when
 * the page is shown or hidden. openWebView then shows a popup window that is placed at the given x
 * and y and loads its own URL. Each close call dismisses the newest window first: the popup on the
 * first call, the dialog on the next.
 */
package jp.obririx.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;

import jp.obririx.UEFAFLICK.NativeLibLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class KWebDialogTest {
	@Test
	public void pagesShowInDialogAndPopupReportToTheGameAndCloseInTurn() {
		NativeLibLoader game = Robolectric.buildActivity(NativeLibLoader.class).setup().get();
		String news = "https://news.example/today";
		KWebDialog.open(game, "News", news, 10, 20, 300, 200);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		// The WebView is read from the dialog's mWebView field by reflection, so renaming that
		// field breaks this line.
		WebView web = ReflectionHelpers.getField(dialog, "mWebView");
		assertEquals(news, shadowOf(web).getLastLoadedUrl());
		WebViewClient client = shadowOf(web).getWebViewClient();
		client.onPageFinished(web, news);
		assertEquals(View.VISIBLE, web.getVisibility());
		// An error reported before the load finishes keeps the page hidden: the next
		// onPageFinished leaves the view INVISIBLE instead of showing it.
		client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "refused", news);
		client.onPageFinished(web, news);
		assertEquals(View.INVISIBLE, web.getVisibility());
		// The next page that loads shows again.
		client.onPageStarted(web, news, null);
		client.onPageFinished(web, news);
		assertEquals(View.VISIBLE, web.getVisibility());

		String banner = "https://news.example/banner";
		KWebDialog.openWebView(game, banner, 5, 40, 200, 50, 300);
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		// The popup's placement comes from the window layout params of its root view; 5 and 40 are
		// the first two numbers given to openWebView.
		WindowManager.LayoutParams at = (WindowManager.LayoutParams) popup.getContentView().getRootView().getLayoutParams();
		assertEquals(5, at.x);
		assertEquals(40, at.y);
		assertEquals(banner, shadowOf((WebView) popup.getContentView()).getLastLoadedUrl());

		// The popup opened last is closed first while the dialog stays up; only the second close
		// dismisses the dialog.
		KWebDialog.close(game);
		assertFalse(popup.isShowing());
		assertTrue(dialog.isShowing());
		KWebDialog.close(game);
		assertFalse(dialog.isShowing());
	}
}
