/*
 * Shows web pages over an Activity, either in a translucent full-screen Dialog or in a
 * PopupWindow, each holding a WebView placed at a given pixel rectangle. The static open,
 * openWebView and close methods run on the UI thread. They keep one dialog in sDialog and one
 * popup in sPopup, dismissing the previous one before replacing it. MyWebViewClient hides the
 * WebView while a page loads, shows it when loading ends without error, and forwards page-finished
 * and error events to the native callbacks. mIsFailure is static, so every WebView built here
 * shares it.
 */
package jp.obririx.android.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import java.lang.reflect.Method;

public class KWebDialog extends Dialog {
    private FrameLayout mContentFrameLayout;
    private WebView mWebView;
    private LinearLayout mWebViewContainer;
    private String mDefaultUrl = "http://www.vendor.example";
    /**
     * Default rectangle in screen pixels, used unless the seven-argument constructor supplies one.
     */
    private int mLeft = 100;
    private int mTop = 50;
    private int mWidth = 1000;
    private int mHeight = 480;
    static final String TAG = "KWebDialog";

    // If you would like to do failure processing, you describe processing in onReceivedError.
    private static boolean mIsFailure = false;

	/**
	 * Translucent theme without a title bar, shared by every constructor.
	 */
	private final static int DEFAULT_THEME = android.R.style.Theme_Translucent_NoTitleBar;
	private static Dialog sDialog = null;
	private static PopupWindow sPopup = null;
	public KWebDialog(Context context) {
		super(context, DEFAULT_THEME);
	}

	/**
	 * x, y, w and h give the WebView's left, top, width and height in screen pixels; setUpWebView
	 * turns them into container padding.
	 */
	public KWebDialog(Context context, String caption, String url, int x, int y, int w, int h){
		super(context, DEFAULT_THEME);
		mDefaultUrl = url;
		mLeft = x;
		mTop = y;
		mWidth = w;
		mHeight = h;
	}

	public KWebDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
		super(context, DEFAULT_THEME);
		setCancelable(cancelable);
		setOnCancelListener(cancelListener);
	}

    @SuppressLint("SetJavaScriptEnabled")
	private void setUpWebView(){
    	mWebViewContainer = new LinearLayout(getContext());
    	mWebViewContainer.setOrientation(LinearLayout.VERTICAL);
        mWebView = new WebView(getContext()){
        	@Override
        	public void onWindowFocusChanged(boolean hasWindowFocus){
        		try {
                    super.onWindowFocusChanged(hasWindowFocus);
                }catch (NullPointerException e){
                    // WebView内部で発生するNPEは無視する
                }
        	}
        };

        // If you would like to do failure processing, you describe processing in onReceivedError.
        mIsFailure = false;
        mWebView.setWebViewClient(new MyWebViewClient());

        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.loadUrl(mDefaultUrl);
        mWebView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        mWebView.getSettings().setSavePassword (false);
        mWebView.getSettings().setSaveFormData (false);

        int w,h;
        int rightMargin;
        int bottomMargin;
        // Get window size.
        WindowManager wm = (WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        w = metrics.widthPixels;
        h = metrics.heightPixels;

        // Calculate web view window size for dialog.
        rightMargin = w - (mLeft + mWidth);
        bottomMargin = h - (mTop + mHeight);
        mWebViewContainer.setPadding(mLeft, mTop, rightMargin, bottomMargin);
        mWebViewContainer.addView(mWebView);
        mWebViewContainer.setBackgroundColor(Color.TRANSPARENT);
        // Taps on the padding around the WebView land on the container and cancel the dialog.
        mWebViewContainer.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				cancel();
			}
        });
        mContentFrameLayout.addView(mWebViewContainer);
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Created before setUpWebView, which adds the container to it, and set as the content view
        // afterwards.
        mContentFrameLayout = new FrameLayout(getContext());
        // Touches outside the dialog window also cancel it.
        setCanceledOnTouchOutside(true);
        setUpWebView();
        setContentView(mContentFrameLayout);
    }

	// Destroy the WebView when the dialog stops.
	@Override
	public void onStop(){
		// The WebView is detached from its container before destroy, and nulling it makes a second
		// onStop do nothing.
		if (mWebView != null){
			mWebView.stopLoading ();
			mWebView.setWebViewClient (null);
			mWebView.setWebChromeClient (null);
			mWebViewContainer.removeView (mWebView);
			mWebView.removeAllViews ();
			mWebView.destroy ();
			mWebView = null;
		}
	}

	/**
	 * Declared native. onPageFinished passes each finished URL to the first, and onReceivedError
	 * signals each load error through the second.
	 */
	static native void callbackOnClickingUrl(String url);
	static native void callbackReceivedError();

    /**
     * The context must be an Activity, because of the cast. Each call dismisses the earlier
     * sDialog and replaces it.
     */
    public static void open(final Context context, String caption, String url, final int x, final int y, final int w, final int h){
    	((Activity)context).runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if (sDialog != null){
					try{
						sDialog.dismiss();
					} catch (IllegalArgumentException e){
					}
				}
				sDialog = new KWebDialog(context, caption, url, x, y, w, h);
			    sDialog.setOnCancelListener(new OnCancelListener(){
					@Override
					public void onCancel(DialogInterface dialog) {
					}
			    });
			    sDialog.show();
			}
    	});
    }

    /**
     * Static nested client, so every instance reads and writes the same static mIsFailure.
     */
    private static class MyWebViewClient extends WebViewClient{
    	@Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.setVisibility(View.INVISIBLE);
	        return super.shouldOverrideUrlLoading(view, url);
	    }

	    @Override
	    public void onPageStarted(WebView view, String url, Bitmap favicon) {
	        // A new load starts with no failure; onReceivedError sets it again for this page.
	        mIsFailure = false;
	        view.setVisibility(View.INVISIBLE);
	        super.onPageStarted(view, url, favicon);
	    }

    	@Override
    	public void onPageFinished(WebView view, String url) {
    		// Set Web view visibility which depends on failure or not.
    		if (mIsFailure){
    			view.setVisibility(View.INVISIBLE);
    		} else {
    			view.setVisibility(View.VISIBLE);
    		}

    		// Notify native code that the page finished loading.
    		callbackOnClickingUrl(url);
    		super.onPageFinished(view, url);
    	}

    	@Override
	    public void onReceivedError (WebView view, int errorCode, String description, String failingUrl) {
    		mIsFailure = true;
			callbackReceivedError();
    		super.onReceivedError(view, errorCode, description, failingUrl);
    	}
    }

	/**
	 * Same set-up as setUpWebView but without padding, because the popup sets the size and
	 * position.
	 */
	private static WebView createWebView(Activity activity, String url){
		WebView web = new WebView(activity){
        	@Override
        	public void onWindowFocusChanged(boolean hasWindowFocus){
        		try {
                    super.onWindowFocusChanged(hasWindowFocus);
                }catch (NullPointerException e){
                    // WebView内部で発生するNPEは無視する
                }
        	}
        };
        // If you would like to do failure processing, you describe processing in onReceivedError.
        mIsFailure = false;
        web.setWebViewClient(new MyWebViewClient());
        web.getSettings().setJavaScriptEnabled(true);
        web.loadUrl(url);
        web.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        web.getSettings().setSavePassword (false);
        web.getSettings().setSaveFormData (false);

        return web;
	}

	/**
	 * The context must be an Activity because of the cast. duration is the fade-in time in
	 * milliseconds.
	 */
	public static void openWebView(final Context context, final String url, final int x, final int y, final int w, final int h, final int duration){
		final Activity activity = (Activity)context;
		activity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				WebView web = createWebView(activity,  url);

				int widthPixels, heightPixels;
				int areaWidth = w, areaHigh = h;
		        // Get window size.
		        WindowManager wm = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
		        Display display = wm.getDefaultDisplay();
		        DisplayMetrics metrics = new DisplayMetrics();
		        display.getMetrics(metrics);
		        widthPixels = metrics.widthPixels;
		        heightPixels = metrics.heightPixels;

		        Point displaySize = new Point();
		        display.getSize(displaySize);
		        Point size = new Point();
		        // Raw size including system bars: getRealSize from API 17, getRawWidth and
		        // getRawHeight through reflection on API 13 to 16, and getSize before that. If
		        // reflection fails, size stays 0 by 0 and the offset becomes plain y.
		        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
		        	display.getRealSize(size);
		        } else {
		            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
		                try {
		                	Method getRawWidth = Display.class.getMethod("getRawWidth");
		                	Method getRawHeight = Display.class.getMethod("getRawHeight");
		                	final int width = (Integer) getRawWidth.invoke(display);
		                	final int height = (Integer) getRawHeight.invoke(display);
		                	size.set(width, height);
		                } catch (Exception e) {
		                    e.printStackTrace();
		                }
		            } else {
		                display.getSize(size);
		            }
		        }

		        // An earlier popup is dismissed, since close only reaches the latest one.
		        if (sPopup != null){
		        	try{
		        		sPopup.dismiss();
		        	} catch (IllegalArgumentException e){
		        	}
		        }
		        sPopup = new PopupWindow(context);
		        Animation fadein = new AlphaAnimation(0, 1);
		        fadein.setDuration(duration);
		        fadein.setInterpolator(new AccelerateInterpolator(3.0f));
		        // The fade starts while the view is invisible; MyWebViewClient makes it visible
		        // after the page finishes without error.
		        web.startAnimation(fadein);
		        web.setVisibility(View.INVISIBLE);
		        web.setBackgroundColor(Color.TRANSPARENT);
		        // Both the WebView and the popup get transparent backgrounds, so only the page
		        // content is drawn.
		        sPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		        sPopup.setContentView(web);
		        sPopup.setWidth(areaWidth);
		        sPopup.setHeight(areaHigh);
		        // showAsDropDown places the popup under the decor view. An offset of y minus the raw
		        // screen height moves it back up to y from the top of the screen; for example, on
		        // a 720 px screen y=40 gives the offset -680.
		        int tmpY = y - size.y;
		        sPopup.showAsDropDown(activity.getWindow().getDecorView(), x, tmpY);
			}
		});
	}

	/**
	 * Dismisses the popup if one is open and otherwise the dialog. When both are open, the dialog
	 * stays until the next call.
	 */
	public static void close(final Context context){
    	((Activity)context).runOnUiThread(new Runnable(){
			@Override
			public void run() {
				if (sPopup != null){
					try{
						sPopup.dismiss();
					} catch (IllegalArgumentException e){
					}
					sPopup = null;
				} else if (sDialog != null){
					try{
						sDialog.dismiss();
					} catch (IllegalArgumentException e){
					}
		            sDialog = null;
				}
			}
    	});
	}
}
