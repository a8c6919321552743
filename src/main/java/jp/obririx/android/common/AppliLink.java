/*
 * Wraps the Applilink SDK in static methods. A caller can initialize the SDK, ask whether each ad
 * model may be shown, open full-screen ad views or an embedded banner, and then poll the results.
 * Each request gives the SDK an anonymous callback that writes only static fields here, so results
 * reach the caller through the Is*, Get* and isX getters rather than return values. Several Get*
 * state getters reset closed or failed codes to 0 as they return them, so each such outcome is
 * reported once. The four full-screen openers share one gate, isAppListOpening, so at most one
 * runs at a time, and every method taking a Context casts it to Activity.
 */
package jp.obririx.android.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import java.lang.reflect.Method;

import jp.applilink.sdk.applilink.ApplilinkNetwork;
import jp.applilink.sdk.common.ApplilinkConsts;
import jp.applilink.sdk.common.ApplilinkListenerContainer;
import jp.applilink.sdk.common.ApplilinkWebViewListener2;
import jp.applilink.sdk.common.ApplilinkWebViewListener4;
import jp.applilink.sdk.common.network.ApplilinkNetworkHandler;
import jp.applilink.sdk.common.util.LogUtils;
import jp.applilink.sdk.recommend.RecommendNetwork;

/**
 * アプリリンク ラッパークラス
 */
public class AppliLink {
	// ログタグ
	private static String TAG = "AppliLink";

	// クラスのインスタンス
	private static AppliLink instance = null;

	// 初期化フラグ
	private static boolean m_InitializeEnable = false;

	/**
	 * Integer ids match the model codes that getAdModel and getAdDisplayStatus switch on: 1 list,
	 * 4 permanent, 5 interstitial, 100 and 101 the two area shapes. getId yields the int to pass
	 * to those methods.
	 */
	public enum AaModel {
		LIST(1), PERMANENT(4), INTERSTITIAL(5), RECTANGLE(100), SQUARE(101);

		private final int id;

		private AaModel(final int id) {
			this.id = id;
		}

		public int getId() {
			return this.id;
		}
	}

	/**
	 * Starts SDK initialization unless an earlier call has already succeeded. The app id is sent
	 * as its decimal string (for example 1234 becomes "1234"), and envi goes through
	 * getEnvironment, so 3 picks sandbox and any other value picks release. The Context must be an
	 * Activity or the cast throws ClassCastException.
	 */
	public static void initialize( Context context , int appliId, int envi ) {
	    // The flag becomes true only in the success callback. A second call made while the first
	    // request is still pending, or made after a failure, therefore sends another request.
	    if (!m_InitializeEnable) {
	        LogUtils.debug( "************ AppliLink() initialize(" + appliId + ", " + envi + ") *************" );
			final Activity activity = (Activity)context;
			final String strAppliId = String.valueOf(appliId);
			final ApplilinkConsts.Environment environment = getEnvironment(envi);
			ApplilinkNetwork.initialize(activity, strAppliId, environment, new ApplilinkNetworkHandler() {
				@Override
				public void onSuccess( Object result ) {
			       LogUtils.debug( "************ AppliLink() initialize onSuccess *************" );
			       // Set only here, so a failed initialization leaves the flag false and a later
			       // initialize call tries again.
			       m_InitializeEnable = true;
				}
				@Override
				public void onFailure( Throwable e ) {
			       LogUtils.debug( "************ AppliLink() initialize onFailure *************" );
				}
			} );
	    }
	}

	public static void resume() {
	    // Forwards straight to the SDK's resume; no state of this class changes.
	    ApplilinkNetwork.resume();
	}

	public static void setUserId( String userId ) {
	    ApplilinkNetwork.setUserId(userId);
	}

	////////////////////////////////////
	/////
	//     アドリスト周り
	/////
	////////////////////////////////////

    // アプリリストの情報更新フラグ
    private static boolean isAppListCheck = false;
    private static boolean isAppListStatus = false;
    private static int unreadCount = 0;
    // アプリリストのステータス
    private static boolean isAppListOpening = false;

    /**
     * Asks the SDK whether the list banner may be shown and records only a yes in
     * m_RecommendListEnable, which IsAdStatusRecommend reads. isAppListCheck stays true while the
     * request is pending, so repeated calls send nothing until a callback clears it. Before
     * sending, it resets the list state and enable flag, so pollers read 0 and false until a
     * success arrives. Unlike getAdDisplayStatus with model 1, a successful answer here does not
     * set m_RecommendListState to 8.
     */
    public static void getAppListStatus() {
        if (isAppListCheck == false) {
            isAppListCheck = true;
            isAppListStatus = false;
            m_RecommendListState = 0;
            m_RecommendListEnable = false;

            ApplilinkNetworkHandler handler = new ApplilinkNetworkHandler() {
                @Override
                public void onSuccess(Object result) {
                    // Cleared before the type check, so a success that carries an unexpected
                    // result type still releases the in-flight gate.
                    isAppListCheck = false;
                    if (result instanceof RecommendNetwork.AdDisplayStatus) {
                        RecommendNetwork.AdDisplayStatus res = (RecommendNetwork.AdDisplayStatus) result;
                        // 現在、バナーが表示可能な状態かどうかが返ります
                        if (res.getBannerDisplayStatus() == 1) {
                            m_RecommendListEnable = true;
                        }
                    }
                }

                @Override
                public void onFailure(Throwable e) {
                    isAppListCheck = false;
                }
            };

            RecommendNetwork.getAppListStatus(handler);
        }
    }

    public static boolean isAppListCheck(){
        return isAppListCheck;
    }
    public static boolean isAppListStatus(){
        return isAppListStatus;
    }
    public static int unreadCount(){
        return unreadCount;
    }

    ////////////////////////////////////
    /////
    //     広告画面オープン関連
    /////
    ////////////////////////////////////

    public static void getAdDisplayStatus(final int model, final String adLocation) {
        LogUtils.debug("************ getAdDisplayStatus : " + adLocation + ", " + model + "*************");
        // Flags for the chosen model are cleared before the request, so pollers read false until
        // the server answers. Model 101, and any code not listed, changes no flag here or in the
        // callback. Until the answer comes, isRecommendCheck is true and further calls do nothing.
        if (isRecommendCheck == false) {
            isRecommendCheck = true;
            // The case labels are the AaModel ids. Each case clears only the flags of its own
            // model, so a pending request for one model leaves the others' earlier results
            // readable.
            switch (model) {
                case 1:
                    // Listモデル
                    m_RecommendListState = 0;
                    m_RecommendListEnable = false;
                    break;
                case 4:
                    // Permanentモデル
                    m_PermanentListState = 0;
                    m_PermanentListEnable = false;
                    m_UnreadCountPermanent = 0;
                    break;
                case 5:
                    // Interstitialモデル
                    m_InterstitialEnable = false;
                    break;
                case 100:
                    // AdAreaモデル
                    m_AdAreaState = 0;
                    m_AdAreaStateEnable = false;
                    break;
            }

            // 結果を処理するコールバックを生成
            ApplilinkNetworkHandler handler = new ApplilinkNetworkHandler() {
                @Override
                public void onSuccess(Object result)
                {
                    LogUtils.debug("getAdDisplayStatus finished successfully.");
                    // Released at the start of the callback, so every success reopens the gate,
                    // including one whose result is not an AdDisplayStatus or whose banner status
                    // is not 1.
                    isRecommendCheck = false;
                    if (result instanceof RecommendNetwork.AdDisplayStatus) {
                        RecommendNetwork.AdDisplayStatus res = (RecommendNetwork.AdDisplayStatus)result;
                        // バナーの状態
                        LogUtils.debug( "BannerStatus=" + String.valueOf(res.getBannerDisplayStatus()) );
                        // 未読通知数
                        LogUtils.debug( "UnreadCount=" + String.valueOf(res.getUnreadCount()) );
                        // 現在、バナーが表示可能な状態かどうかが返ります
                        if (res.getBannerDisplayStatus() == 1 ) {
                            // On banner status 1, the list, permanent and area models also get
                            // state 8, which the matching Get* getter returns without resetting
                            // because no switch case covers 8. For example, model 4 leaves
                            // GetAdStatusPermanent returning 8 on every poll until an open
                            // callback or SetAdStatusPermanent replaces it. Interstitial sets only
                            // its enable flag.
                            switch( model ){
                            case 1:
                                // Listモデル
                                m_RecommendListEnable = true;
                                m_RecommendListState = 8;
                                LogUtils.debug("m_RecommendListEnable = true");
                                break;
                            case 4:
                                // Permanentモデル
                                m_PermanentListEnable = true;
                                // Stored only for model 4 and only when status is 1; otherwise the
                                // 0 written before the request remains.
                                m_UnreadCountPermanent = res.getUnreadCount();
                                m_PermanentListState = 8;
                                LogUtils.debug("m_PermanentListEnable = true");
                                break;
                            case 5:
                                // Interstitialモデル
                                m_InterstitialEnable = true;
                                LogUtils.debug("m_InterstitialEnable = true");
                                break;
                            case 100:
                                // AdAreaモデル
                                m_AdAreaStateEnable = true;
                                m_AdAreaState = 8;
                                LogUtils.debug("m_AdAreaStateEnable = true");
                                break;
                            }
                        }
                    }
                }

                @Override
                public void onFailure(Throwable e) {
                    // リクエストに失敗した際に行う処理
                    LogUtils.debug("onFailure: " + e.getMessage());
                    // Failure changes no flag. Whatever the pre-request reset wrote stays, so
                    // pollers see false and state 0 for that model.
                    isRecommendCheck = false;
                }
            };

            // アプリリスト取得・パーマネントアプリリスト取得を行います
            ApplilinkConsts.AdModel adModel = getAdModel(model);
            RecommendNetwork.getAdDisplayStatus(adModel, adLocation, handler);
        }
    }

    // アプリリストのステータス
    private static boolean isRecommendCheck = false;
    private static boolean isRecommendStatus = false;

    /**
     * Opens the full-screen list view when no other full-screen view holds the gate, and does
     * nothing at all otherwise. Callbacks write m_RecommendListState as follows: 1 opened, 2
     * loaded, 3 closed, 4 for either failure, 6 closed with error. Sound and movie events write
     * m_MovieState as 1, 2, 3. Unlike openAdScreen, this does not reset m_MovieState, so a code
     * left over from an earlier view can still be read.
     */
    public static void openAppList(Context context, final String adLocation) {
        LogUtils.debug("************ AppliLink() openAppList(" + adLocation + ") *************");
        final Activity activity = (Activity)context;
        if (isAppListOpening == false) {
            // Set before the SDK call so a second call made during opening is ignored. Only the
            // closed and failed callbacks set it false again.
            isAppListOpening = true;

            RecommendNetwork.openAdScreen( activity, "appli List",
            ApplilinkConsts.AdModel.LIST, adLocation,
            new ApplilinkWebViewListener4() {
                @Override
                public void onClosedWithError(ApplilinkListenerContainer listenerContainer, int httpStatusCode, String str) {
                    LogUtils.debug( "************ [openAppList OnClosedWithError] *************" );
                    isAppListOpening = false;
                    m_RecommendListState = 6;
                }

                @Override
                public void onFailedOpen(ApplilinkListenerContainer listenerContainer, int httpStatusCode, String str, Throwable throwable) {
                    LogUtils.debug( "************ [openAppList OnFailedOpen] *************" );
                    LogUtils.debug( "************ " + throwable.getMessage() + " *************" );
                    isAppListOpening = false;
                    m_RecommendListState = 4;
                }

                @Override
                public void onFailed(ApplilinkListenerContainer listenerContainer, int httpStatusCode, String str, Throwable throwable) {
                    LogUtils.debug( "************ [openAppList OnFailed] *************" );
                    LogUtils.debug( "************ " + throwable.getMessage() + " *************" );
                    isAppListOpening = false;
                    m_RecommendListState = 4;
                }

                @Override
                public void onClosed(ApplilinkListenerContainer listenerContainer) {
                    LogUtils.debug( "************ [openAppList OnClosed] *************" );
                    isAppListOpening = false;
                    m_RecommendListState = 3;
                }

                @Override
                public void onOpened(ApplilinkListenerContainer listenerContainer) {
                    LogUtils.debug( "************ [openAppList OnOpened] *************" );
                    // Opened and loaded leave the gate held, because the view is still on screen
                    // and another open must wait for close.
                    m_RecommendListState = 1;
                }

                @Override
                public void onLoaded(ApplilinkListenerContainer listenerContainer) {
                    LogUtils.debug( "************ [openAppList onLoaded] *************" );
                    m_RecommendListState = 2;
                }

                @Override
                public void onSoundUseStarted(ApplilinkListenerContainer listenerContainer) {
                    LogUtils.debug( "************ [openAppList onSoundUseStarted] *************" );
                    m_MovieState = 1;

                }

                @Override
                public void onSoundUseFinished(
                    ApplilinkListenerContainer listenerContainer) {
                    LogUtils.debug( "************ [openAppList onSoundUseFinished] *************" );
                    m_MovieState = 2;
                }

                @Override
                public void onMovieFinished(ApplilinkListenerContainer listenerContainer) {
                    LogUtils.debug( "************ [openAppList onMovieFinished] *************" );
                    m_MovieState = 3;
                }
            });
        }
    }

    /**
     * Opens any ad model full-screen through the SDK, using the same shared gate as openAppList.
     * Whatever the model, the callbacks report into m_PermanentListState with the same codes
     * openAppList uses (1, 2, 3, 4, 6), so GetAdStatusPermanent is the getter to poll after this
     * call.
     */
    public static void openAdScreen( Context context, int model, final String adLocation ) {
        LogUtils.debug("************ AppliLink() openAdScreen(" + adLocation + ") *************");
        final Activity activity = (Activity)context;
        if (isAppListOpening == false) {
            isAppListOpening = true;
            // Movie state restarts at 0 so a code left by an earlier view cannot be mistaken for
            // this one's.
            m_MovieState = 0;

            ApplilinkConsts.AdModel adModel = getAdModel(model);
            RecommendNetwork.openAdScreen( activity, "appli List",
            adModel, adLocation,
            new ApplilinkWebViewListener4() {
                @Override
                public void onClosedWithError(ApplilinkListenerContainer listenerContainer, int httpStatusCode, String str) {
                    LogUtils.debug( "************ [openAdScreen OnClosedWithError] *************" );
                    isAppListOpening = false;
                    m_PermanentListState = 6;
                }

                @Override
                public void onFailedOpen(ApplilinkListenerContainer listenerContainer, int httpStatusCode, String str, Throwable throwable) {
                    LogUtils.debug( "************ [openAdScreen OnFailedOpen] *************" );
                    LogUtils.debug( "************ " + throwable.getMessage() + " *************" );
                    isAppListOpening = false;
                    m_PermanentListState = 4;
                }

                @Override
                public void onFailed(ApplilinkListenerContainer listenerContainer, int httpStatusCode, String str, Throwable throwable) {
                    LogUtils.debug( "************ [openAdScreen OnFailed] *************" );
                    LogUtils.debug( "************ " + throwable.getMessage() + " *************" );
                    isAppListOpening = false;
                    m_PermanentListState = 4;
                }

                @Override
                public void onClosed(ApplilinkListenerContainer listenerContainer) {
                    LogUtils.debug( "************ [openAdScreen OnClosed] *************" );
                    isAppListOpening = false;
                    m_PermanentListState = 3;
                }

                @Override
                public void onOpened(ApplilinkListenerContainer listenerContainer) {
                    LogUtils.debug( "************ [openAdScreen OnOpened] *************" );
                    m_PermanentListState = 1;
                }

                @Override
                public void onLoaded(ApplilinkListenerContainer listenerContainer) {
                    LogUtils.debug( "************ [openAdScreen onLoaded] *************" );
                    m_PermanentListState = 2;
                }
                
                @Override
                public void onSoundUseStarted(ApplilinkListenerContainer listenerContainer) {
                    LogUtils.debug( "************ [openAdScreen onSoundUseStarted] *************" );
                    m_MovieState = 1;
                }
                
                @Override
                public void onSoundUseFinished(
                        ApplilinkListenerContainer listenerContainer) {
                    LogUtils.debug( "************ [openAdScreen onSoundUseFinished] *************" );
                    m_MovieState = 2;
                }
                
                @Override
                public void onMovieFinished(ApplilinkListenerContainer listenerContainer) {
                    LogUtils.debug( "************ [openAppList onMovieFinished] *************" );
                    m_MovieState = 3;
                }
            });
        }
    }

    /**
     * True while a getAdDisplayStatus request is pending; further calls to it are ignored until
     * this is false again.
     */
    public static boolean isRecommendCheck(){
        return isRecommendCheck;
    }

    public static boolean isRecommendStatus(){
        return isRecommendStatus;
    }

    ////////////////////////////////////
    /////
    //     インターステッシャル関連
    /////
    ////////////////////////////////////

    // インタースティシャル表示に必要なフラグ一覧 （画面表示可能か等）
    private static boolean isInterstitialCheck = false;
    private static boolean isInterstitialOpening = true;

    /**
     * Opens an interstitial when the shared full-screen gate is free. Code 13 is written before
     * the SDK call, and GetAdStatusInterstitial returns 13 unchanged because its switch has no
     * such case. A poller therefore sees 13 until a callback writes 1, 2, 3, 4 or 6. The callbacks
     * release the gate the same way openAppList's do.
     */
    public static void openInterstitial(Context context, final String adLocation) {
        final Activity activity = (Activity)context;
        LogUtils.debug("************ openInterstitial() init *************");
        if (isAppListOpening == false) {
            isAppListOpening = true;
            m_InterstitialState = 13;

            RecommendNetwork.openInterstitial(activity, adLocation, new ApplilinkWebViewListener4() {
                @Override
                public void onClosedWithError(ApplilinkListenerContainer listenerContainer, int httpStatusCode, String str) {
                    LogUtils.debug( "************ [openInterstitial OnClosedWithError] 6, APPLI_VIEW_STATUS_CLOSED_WITH_ERROR *************" );
                    isAppListOpening = false;
                    m_InterstitialState = 6;
                }

                @Override
                public void onFailedOpen(ApplilinkListenerContainer listenerContainer, int httpStatusCode, String str, Throwable throwable) {
                    LogUtils.debug( "************ [openInterstitial OnFailedOpen] ************* 4, APPLI_VIEW_STATUS_OPEN_WITH_ERROR" );
                    LogUtils.debug( "************ " + throwable.getMessage() + " *************" );
                    isAppListOpening = false;
                    m_InterstitialState = 4;
                }

                @Override
                public void onFailed(ApplilinkListenerContainer listenerContainer, int httpStatusCode, String str, Throwable throwable) {
                    LogUtils.debug( "************ [openInterstitial OnFailed] ************* 4, APPLI_VIEW_STATUS_OPEN_WITH_ERROR" );
                    LogUtils.debug( "************ " + throwable.getMessage() + " *************" );
                    isAppListOpening = false;
                    m_InterstitialState = 4;
                }

                @Override
                public void onClosed(ApplilinkListenerContainer listenerContainer) {
                    LogUtils.debug( "************ [openInterstitial OnClosed] ************* 3, APPLI_VIEW_STATUS_CLOSED" );
                    isAppListOpening = false;
                    m_InterstitialState = 3;
                }

                @Override
                public void onOpened(ApplilinkListenerContainer listenerContainer) {
                    LogUtils.debug( "************ [openInterstitial OnOpened] ************* 1, APPLI_VIEW_STATUS_LOAD_STARTED" );
                    m_InterstitialState = 1;
                }

                @Override
                public void onLoaded(ApplilinkListenerContainer listenerContainer) {
                    LogUtils.debug( "************ [openInterstitial onLoaded] ************* 2, APPLI_VIEW_STATUS_OPEN" );
                    m_InterstitialState = 2;
                }
                
                @Override
                public void onSoundUseStarted(ApplilinkListenerContainer listenerContainer) {
                    LogUtils.debug( "************ [openInterstitial onSoundUseStarted] *************" );
                    m_MovieState = 1;
                }
                
                @Override
                public void onSoundUseFinished(
                        ApplilinkListenerContainer listenerContainer) {
                    LogUtils.debug( "************ [openInterstitial onSoundUseFinished] *************" );
                    m_MovieState = 2;
                }
                
                @Override
                public void onMovieFinished(ApplilinkListenerContainer listenerContainer) {
                    LogUtils.debug( "************ [openAppList onMovieFinished] *************" );
                    m_MovieState = 3;
                }
            });
        }
    }
    
    /**
     * Same flow and codes as openInterstitial, but for the movie interstitial. The callbacks write
     * m_InterstitialState, the field openInterstitial also uses, so GetAdStatusInterstitial
     * reports this view as well.
     */
    public static void openInterstitialMovie(Context context, final String adLocation) {
        final Activity activity = (Activity)context;
        LogUtils.debug("************ openInterstitialMovie() init *************");
        if (isAppListOpening == false) {
            isAppListOpening = true;
            m_InterstitialState = 13;
            
            RecommendNetwork.openInterstitialMovie(activity, adLocation, new ApplilinkWebViewListener4() {
                @Override
                public void onClosedWithError(ApplilinkListenerContainer listenerContainer, int httpStatusCode, String str) {
                    LogUtils.debug( "************ [openInterstitialMovie OnClosedWithError] *************" );
                    isAppListOpening = false;
                    m_InterstitialState = 6;
                }
                
                @Override
                public void onFailedOpen(ApplilinkListenerContainer listenerContainer, int httpStatusCode, String str, Throwable throwable) {
                    LogUtils.debug( "************ [openInterstitialMovie OnFailedOpen] *************" );
                    LogUtils.debug( "************ " + throwable.getMessage() + " *************" );
                    isAppListOpening = false;
                    m_InterstitialState = 4;
                }
                
                @Override
                public void onFailed(ApplilinkListenerContainer listenerContainer, int httpStatusCode, String str, Throwable throwable) {
                    LogUtils.debug( "************ [openInterstitialMovie OnFailed] *************" );
                    LogUtils.debug( "************ " + throwable.getMessage() + " *************" );
                    isAppListOpening = false;
                    m_InterstitialState = 4;
                }
                
                @Override
                public void onClosed(ApplilinkListenerContainer listenerContainer) {
                    LogUtils.debug( "************ [openInterstitialMovie OnClosed] *************" );
                    isAppListOpening = false;
                    m_InterstitialState = 3;
                }
                
                @Override
                public void onOpened(ApplilinkListenerContainer listenerContainer) {
                    LogUtils.debug( "************ [openInterstitialMovie OnOpened] *************" );
                    m_InterstitialState = 1;
                }
                
                @Override
                public void onLoaded(ApplilinkListenerContainer listenerContainer) {
                    LogUtils.debug( "************ [openInterstitialMovie onLoaded] *************" );
                    m_InterstitialState = 2;
                }
                
                @Override
                public void onSoundUseStarted(ApplilinkListenerContainer listenerContainer) {
                    LogUtils.debug( "************ [openInterstitialMovie onSoundUseStarted] *************" );
                    m_MovieState = 1;
                }
                
                @Override
                public void onSoundUseFinished(
                        ApplilinkListenerContainer listenerContainer) {
                    LogUtils.debug( "************ [openInterstitialMovie onSoundUseFinished] *************" );
                    // Keeps 3 if the movie has already finished. If the finish event comes first
                    // and sound-end comes second, the poller still sees 3 and not 2.
                    if (m_MovieState != 3) {
                        m_MovieState = 2;
                    }
                }
                
                @Override
                public void onMovieFinished(ApplilinkListenerContainer listenerContainer) {
                    LogUtils.debug( "************ [openAppList onMovieFinished] *************" );
                    m_MovieState = 3;
                }
            });
        }
    }

    public static boolean isInterstitialCheck(){
        return isInterstitialCheck;
    }

    /**
     * Returns the stored flag as it is; no method in this class writes it after startup.
     */
    public static boolean isInterstitialOpening(){
        return isInterstitialOpening;
    }

    ////////////////////////////////////
    /////
    //     うめこみ広告関連
    /////
    ////////////////////////////////////
    private static LinearLayout vg = null;
    private static PopupWindow sPopup = null;

    /**
     * Shows an embedded banner in a transparent PopupWindow along the bottom of the window and
     * asks the SDK to load the area into the popup's LinearLayout. All view work is posted to the
     * UI thread, which Android requires for creating and showing windows. The popup is always as
     * wide as the display, and its height is h scaled from a 1280-pixel reference height. The
     * callbacks only log, so no state field reflects this banner.
     */
    public static void openAdArea(Context context,
            final int x, final int y,
            final int w, final int h,
            final int model,
            final String adLocation,
            final int verticalAlign) {
        LogUtils.debug( "************ [openAdArea ] ( " + x + " , " + y + " ),( " +  w + " , " + h + " ) *************" );

        // Both mappings use defaults: an unknown model becomes LIST and an unknown alignment
        // becomes MIDDLE.
        final ApplilinkConsts.AdModel adModel = getAdModel(model);
        final ApplilinkConsts.AdVerticalAlign adVerticalAlign = getVerticalAlign(verticalAlign);

        final Activity activity = (Activity)context;
        activity.runOnUiThread( new Runnable() {
            public void run() {
                // vg and sPopup are static and hold only the most recent area. A second openAdArea
                // before closeAdView dismisses the earlier popup first, so closeAdView closes the
                // one that is showing.
                if (sPopup != null) {
                    // PopupWindow.dismiss can throw IllegalArgumentException when its window is no
                    // longer attached; that is ignored so a fresh popup is still created.
                    try {
                        sPopup.dismiss();
                    } catch (IllegalArgumentException e) {
                        // 何もしない
                    }
                }
                vg = new LinearLayout( activity );

                vg.setLayoutParams( new FrameLayout.LayoutParams( FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT ) );

                // 画面サイズ取得
                WindowManager wm = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
                Display disp = wm.getDefaultDisplay();

                DisplayMetrics disp_metrics = new DisplayMetrics();
                disp.getMetrics(disp_metrics);
                int ww = disp_metrics.widthPixels;
                int hh = disp_metrics.heightPixels;

                int areaWidth = ww;
                // 高さ1280基準でエリアの高さを換算
                int areaHigh = h * hh / 1280;

                Point size = new Point();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    disp.getRealSize(size);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
                    try {
                        Method mGetRawW = Display.class.getMethod("getRawWidth");
                        Method mGetRawH = Display.class.getMethod("getRawHeight");
                        int width = (Integer) mGetRawW.invoke(disp);
                        int height = (Integer) mGetRawH.invoke(disp);

                        size.set(width, height);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    disp.getSize(size);
                }


                sPopup = new PopupWindow(context);
                vg.setBackgroundColor(Color.argb(0, 0, 0, 0));
                // A transparent drawable and a zero-alpha layout background keep everything
                // outside the ad content see-through.
                sPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                sPopup.setContentView(vg);
                sPopup.setWidth(areaWidth);
                sPopup.setHeight(areaHigh);

               // showAsDropDown offsets from the anchor's bottom-left corner. With the decor view
               // as anchor, x shifts the popup right, and -areaHigh lifts its top that far above
               // the window's bottom, so it occupies the bottom strip.
               sPopup.showAsDropDown(activity.getWindow().getDecorView(), x, -areaHigh);

               Rect rc = new Rect(0, 0, 0, 0);

               // The listener only logs. m_AdAreaState and m_AdAreaStateEnable change only in
               // getAdDisplayStatus and SetAdStatusAdArea, never from this banner's open or close.
               RecommendNetwork.openAdArea(activity, vg, "banner", rc, adModel, adLocation, adVerticalAlign, new ApplilinkWebViewListener2() {

                @Override
                public void onClosedWithError(ApplilinkListenerContainer listenerContainer, int httpstatuscode, String str) {
                    LogUtils.debug("************ [openAdArea OnClosedWithError] *************");
                }

                @Override
                public void onClosed(ApplilinkListenerContainer listenerContainer) {
                    LogUtils.debug("************ [openAdArea OnClosed] *************");
                }

                @Override
                public void onFailedOpen(ApplilinkListenerContainer listenerContainer, int httpstatuscode, String str, Throwable throwable) {
                    LogUtils.debug("************ [openAdArea OnFailedOpen] *************");
                    LogUtils.debug("************ " + throwable.getMessage() + " *************");
                }

                @Override
                public void onOpened(ApplilinkListenerContainer listenerContainer) {
                    LogUtils.debug("************ [openAdArea OnOpened] *************");
                }

                @Override
                public void onLoaded(ApplilinkListenerContainer listenerContainer) {
                    LogUtils.debug("************ [openAdArea onLoaded] *************");
                }

                @Override
                public void onFailed(ApplilinkListenerContainer listenerContainer, int httpstatuscode, String str, Throwable throwable) {
                    LogUtils.debug("************ [openAdArea OnFailed] *************");
                    LogUtils.debug("************ " + throwable.getMessage() + " *************");
                }
                });
            }
        });
    }

    /**
     * Closes the banner. The SDK's closeAdArea is called once at once on the caller's thread with
     * a null view, and again on the UI thread with the stored layout. Both statics are then
     * nulled, so a repeated call makes only the null-view close and finds nothing more to release.
     */
    public static void closeAdView( Context context ){
        final Activity activity = (Activity)context;
        LogUtils.debug("************ closeAdView() java *************");

        RecommendNetwork.closeAdArea(activity, null);

        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (vg != null) {
                    RecommendNetwork.closeAdArea(activity, vg);
                    vg = null;
                }
                if (sPopup != null) {
                    try {
                        // Any IllegalArgumentException from dismiss is swallowed so the reference
                        // is still set to null below.
                        sPopup.dismiss();
                    } catch (IllegalArgumentException e) {
                        // 何もしない
                    }
                    sPopup = null;
                }
            }
        });
    }

    /**
     * Shared result fields, written by the SDK callbacks and read by the getters below. State
     * codes used in this class: 0 idle, 1 opened, 2 loaded, 3 closed, 4 failed, 6 closed with
     * error, 8 display allowed, 13 interstitial request sent.
     */
    private static int m_AdAreaState = 0;
    private static boolean m_AdAreaStateEnable = false;
    private static boolean m_RecommendListEnable = false;
    private static boolean m_PermanentListEnable = false;
    private static boolean m_InterstitialEnable = false;
    private static int m_RecommendListState = 0;
    private static int m_PermanentListState = 0;
    private static int m_InterstitialState = 0;
    /**
     * Only SetAdStatusInterstitialMovie changes this, and GetAdStatusInterstitialMovie resets it.
     */
    private static int m_InterstitialMovieState = 0;
    private static int m_MovieState = 0;
    private static int m_UnreadCountPermanent = 0;

    /**
     * True only after a status reply for the list model gave banner status 1. The next request for
     * the same model, or ClearEnableFlag, sets it false again.
     */
    public static boolean IsAdStatusRecommend(){
        return m_RecommendListEnable;
    }

    public static boolean IsAdStatusPermanent(){
        return m_PermanentListEnable;
    }

    public static boolean IsAdStatusInterstitial(){
        return m_InterstitialEnable;
    }

    public static boolean IsAdStatusAdArea() {
        return m_AdAreaStateEnable;
    }

    /**
     * Read-and-reset. The current code is returned, and codes 3 to 7 are cleared to 0 so a close
     * or failure is reported once. For example, after onClosed the first call returns 3 and the
     * next returns 0. Codes 0, 1, 2 and any code without a case, such as 8, stay as they are.
     */
    public static int GetAdStatusRecommend() {
        int ret = m_RecommendListState;
        switch (m_RecommendListState) {
            case 0 :    // IDLE
            case 1 :    // OPENED
            case 2 :    // LOADED
                break;

            case 3 :    // CLOSED
            case 4 :    // OPEN FAILED
            case 5 :
            case 6 :    // CLOSED WITH ERROR
            case 7 :
                m_RecommendListState = 0;
                break;
        }
        return ret;
    }

    /**
     * Same read-and-reset rule as GetAdStatusRecommend, applied to the field written by
     * openAdScreen and by getAdDisplayStatus with model 4.
     */
    public static int GetAdStatusPermanent() {
        int ret = m_PermanentListState;
        switch (m_PermanentListState) {
            case 0 :    // IDLE
            case 1 :    // OPENED
            case 2 :    // LOADED
                break;

            case 3 :    // CLOSED
            case 4 :    // OPEN FAILED
            case 5 :
            case 6 :    // CLOSED WITH ERROR
            case 7 :
                m_PermanentListState = 0;
                break;
        }
        return ret;
    }

    /**
     * Same rule for the interstitial field. 13, written by both interstitial openers, has no case
     * and so persists until a callback or SetAdStatusInterstitial replaces it.
     */
    public static int GetAdStatusInterstitial() {
        int ret = m_InterstitialState;
        switch (m_InterstitialState) {
            case 0:    // IDLE
            case 1:    // OPENED
            case 2:    // LOADED
                break;

            case 3:    // CLOSED
            case 4:    // OPEN FAILED
            case 5:
            case 6:    // CLOSED WITH ERROR
            case 7:
                m_InterstitialState = 0;
                break;
        }
        return ret;
    }
    
    /**
     * Same read-and-reset rule, for the field set only through SetAdStatusInterstitialMovie.
     */
    public static int GetAdStatusInterstitialMovie() {
        int ret = m_InterstitialMovieState;
        switch (m_InterstitialMovieState) {
            case 0:    // IDLE
            case 1:    // OPENED
            case 2:    // LOADED
                break;
                
            case 3:    // CLOSED
            case 4:    // OPEN FAILED
            case 5:
            case 6:    // CLOSED WITH ERROR
            case 7:
                m_InterstitialMovieState = 0;
                break;
        }
        return ret;
    }

    /**
     * Plain read with no reset, so 8 from a successful status reply stays until SetAdStatusAdArea
     * or the next request for model 100 changes it.
     */
    public static int GetAdStatusAdArea() {
        return m_AdAreaState;
    }
    /**
     * These setters let the caller overwrite a state directly, for example clearing a lingering 8
     * or 13 that the getters never reset.
     */
    public static void SetAdStatusRecommend(int s){
        m_RecommendListState = s;
    }

    public static void SetAdStatusPermanent(int s){
        m_PermanentListState = s;
    }

    public static void SetAdStatusInterstitial(int s){
        m_InterstitialState = s;
    }
    
    public static void SetAdStatusInterstitialMovie(int s){
        m_InterstitialMovieState = s;
    }

    public static void SetAdStatusAdArea(int s) {
        m_AdAreaState = s;
    }
    
    /**
     * Read-and-reset for movie events. 1 (sound started) persists while sound plays; 2 (sound
     * ended) and 3 (movie finished) are returned once and then cleared to 0.
     */
    public static int GetMovieStatus() {
        int m = m_MovieState;
        switch (m_MovieState) {
            case 1:    // 音声開始
                break;

            case 2:     // 音声終了
            case 3:     // 動画再生終了
                m_MovieState = 0;
                break;
        }
        return m;
    }

    /**
     * Set only by a successful getAdDisplayStatus for model 4 with banner status 1, and reset to 0
     * when a model-4 request starts.
     */
    public static int GetUnreadCountPermanent(){
        return m_UnreadCountPermanent;

    }

    public static void ClearFlag(){

    }

    /**
     * Clears the four enable flags only. State codes, the unread count and the in-flight gates
     * keep their values.
     */
    public static void ClearEnableFlag(){
        m_RecommendListEnable = false;
        m_PermanentListEnable = false;
        m_InterstitialEnable = false;
        m_AdAreaStateEnable = false;
    }

	////////////////////////////////////
	/////
	//     広告モデルファクトリ
	/////
	////////////////////////////////////

	private static ApplilinkConsts.AdModel getAdModel(int model) {
	    // Unknown model codes fall back to LIST, the same as code 1.
	    ApplilinkConsts.AdModel adModel = ApplilinkConsts.AdModel.LIST;
        switch( model ){
        case 1:
            adModel = ApplilinkConsts.AdModel.LIST;
            break;
        case 4:
            adModel = ApplilinkConsts.AdModel.PERMANENT;
            break;
        case 5:
            adModel = ApplilinkConsts.AdModel.INTERSTITIAL;
            break;
        case 100:
            adModel = ApplilinkConsts.AdModel.AREA_RECTANGLE;
            break;
        case 101:
            adModel = ApplilinkConsts.AdModel.AREA_SQUARE;
            break;
        }
        return adModel;
	}

	/**
	 * Alignment codes: 0 middle, 1 top, 2 bottom. Any other value also gives middle.
	 */
	private static ApplilinkConsts.AdVerticalAlign getVerticalAlign(int align) {
        ApplilinkConsts.AdVerticalAlign vAlign = ApplilinkConsts.AdVerticalAlign.MIDDLE;
	    switch( align ){
        case 0:
            vAlign = ApplilinkConsts.AdVerticalAlign.MIDDLE;
            break;
        case 1:
            vAlign = ApplilinkConsts.AdVerticalAlign.TOP;
            break;
        case 2:
            vAlign = ApplilinkConsts.AdVerticalAlign.BOTTOM;
            break;
	    }
        return vAlign;
	}

	////////////////////////////////////
	/////
	//     環境ファクトリ
	/////
	////////////////////////////////////

	private static ApplilinkConsts.Environment getEnvironment(int environment) {
	    // Only 3 selects the sandbox environment; every other value, including 0 and negatives,
	    // selects release.
	    ApplilinkConsts.Environment env = ApplilinkConsts.Environment.RELEASE;
	    switch( environment ) {
	    case 3:
	        env = ApplilinkConsts.Environment.SANDBOX;
	        break;
	    }
	    return env;
	}

	////////////////////////////////////
	/////
	//     その他
	/////
	////////////////////////////////////

    private int verbose = 1;
}
