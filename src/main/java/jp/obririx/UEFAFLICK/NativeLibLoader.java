/*
 * Hosts the native game as a NativeActivity and bridges it to platform services. It loads three
 * native libraries, hands static helpers a context, checks for the expansion file or starts its
 * download, hides the system bars, and routes Google Play Games sign-in and achievements through a
 * GameHelper. The public achievement methods post their work to the UI thread. mSignInState
 * records why a sign-in was started, so onSignInSucceeded can open the achievements screen
 * afterward. onActivityResult passes each result on to the Facebook session, the billing helper
 * and the GameHelper.
 */
package jp.obririx.UEFAFLICK;

import android.app.Activity;
import android.app.NativeActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.facebook.AppEventsLogger;
import com.facebook.Session;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.vending.expansion.downloader.Helpers;

import java.util.ArrayList;

import jp.obririx.android.common.AssetsFile;
import jp.obririx.android.common.Config;
import jp.obririx.android.common.OpenURL;
import jp.obririx.android.downloader.DownloaderActivity;
import jp.obririx.android.inappbilling.InAppBillingPes;

public class NativeLibLoader extends NativeActivity implements GameHelper.GameHelperListener {
	
	private static String TAG = "NativeLibLoader";

	private String mPurchaseData;
	private String mDataSignature;
	
    private Handler mHandler;

    protected GameHelper mHelper;

    // 選択した GameClient の種類を表すフラグ
    public final static int CLIENT_GAMES = 0x01;

    /**
     * Bitmask passed to GameHelper when getGameHelper creates it; changing it after the helper
     * exists has no effect.
     */
    protected int mRequestedClients = CLIENT_GAMES;
    protected boolean mDebugLog = true;
    
    public static int REQUEST_ACHIEVEMENTS = 1001; // 実績表示用リクエストコード
    private static final int SIGN_IN_STATE_NONE = 0x00;
    private static final int SIGN_IN_STATE_SHOW_ACHIEVEMENT = 0x01;
    private static final int SIGN_IN_STATE_AUTHENTICATION = 0x02;
    /**
     * Set to SHOW_ACHIEVEMENT or AUTHENTICATION just before a user sign-in and reset to NONE by
     * either sign-in callback; only SHOW_ACHIEVEMENT changes what success does.
     */
    private int mSignInState = SIGN_IN_STATE_NONE;

    static {
    	Log.v(TAG, "Static Constructor");
    	// Runs once when the class loads, before any constructor, so native code is present by
    	// onCreate; a missing library throws UnsatisfiedLinkError.
    	System.loadLibrary("avs2-core");
    	System.loadLibrary("afp-core");
    	System.loadLibrary("UEFAShoot");
    }
    
    public NativeLibLoader() {
		Log.v(TAG, "Object Constructor");
		// Static helpers receive this activity before onCreate and hold it in static fields, so
		// they keep referring to this instance.
		LocalNotification.setContext(this);
		PlatformStore.setContext(this);
		OpenURL.setContext(this);
	}
    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mHandler = new Handler();

        Config config = new Config();
        // The expansion check is skipped when the version name is DevelopBuild.
        if(!config.getVersionName(this).equals("DevelopBuild")) {
        
	        AssetsFile assets = new AssetsFile();
	        // The version asset is read as lines: index 1 is parsed as the version code and index
	        // 2 as the expansion file size. For example, lines a, 12, 5000 give code 12 and size
	        // 5000. A size of 0 skips the check, and a non-numeric line throws
	        // NumberFormatException.
	        String[] strInfo = assets.ReadVersion(this).split("\n");
	        if(strInfo.length > 2 && strInfo[2].length() > 0) {
	        	int versionCode = Integer.parseInt(strInfo[1]);
	    		int expCpkSize = Integer.parseInt(strInfo[2]);
	    		if(expCpkSize > 0){
					// true asks for the main expansion file name for that version code.
					String ExpansionfileName = Helpers.getExpansionAPKFileName(this, true, versionCode);
					// 拡張ファイルが無ければダウンローダーを起動する
					if (!Helpers.doesFileExist(this, ExpansionfileName, expCpkSize, false)) {
						// The downloader is started on top while this activity continues its own
						// setup below.
						Intent i = new Intent(getApplicationContext(), DownloaderActivity.class);
						startActivity(i);
					}
				}
			}
        }
        // From here on mHelper is non-null, so the null checks elsewhere only matter before
        // onCreate has run.
        if (mHelper == null) {
            getGameHelper();
        }
        mHelper.setup(this);
        mHelper.setConnectOnStart(false);
        
        Log.d(TAG, "**** OnCreate:0002 --- Start NativeLibLoader ****");
	}


	@Override
	public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
		View view = super.onCreateView(parent, name, context, attrs);
		// Reapplies the immersive flags whenever a view is created; onWindowFocusChanged does the
		// same when focus returns, since the bars can come back while focus is elsewhere.
		hideSystemUI();
		return view;
	}

	@Override
    protected void onStart() {
        super.onStart();
        if(mHelper != null) mHelper.onStart(this);
    }

	@Override
    protected void onStop() {
        super.onStop();
		if(mHelper != null) mHelper.onStop();
    }

	@Override
	protected void onPause() {
		super.onPause();

		// Logs 'app deactivate' App Event.
		AppEventsLogger.deactivateApp(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Every return to the foreground clears all posted notifications after logging activation.
		System.out.println("************** OnResume NativeActivity !!!!!!!! *************");
		// Logs 'app activate' App Event.
		AppEventsLogger.activateApp(this);
    	
        // 通知を全てクリアする
        LocalNotification.cancelAll();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		super.onActivityResult(requestCode, resultCode, data);

        if (Session.getActiveSession() != null) {
            Session.getActiveSession().onActivityResult(this,
                requestCode, resultCode, data);
         }
        System.out.println("************** Wake Up NativeActivity "+requestCode+" !!!!!!!! *************");
		// IInAppBillingService Feature
		if (requestCode == 1 && data != null) {
			String purchaseData = data.getStringExtra("purchaseData");
			String dataSignature = data.getStringExtra("dataSignature");
			System.out.println("************ purchaseData : " + purchaseData + " ***************");
			System.out.println("************ dataSignature: " + dataSignature + " ***************");
		}
		// InAppBillingPes の購入結果はその IabHelper に渡す
		if (requestCode == InAppBillingPes.getRequestCode() && InAppBillingPes.getIabHelperInstance() != null) {
			InAppBillingPes.getIabHelperInstance().handleActivityResult(requestCode, resultCode, data);
		}

        // サインイン結果は GameHelper に渡し、リスナー経由で通知させる
		if( mHelper!=null){
			// A reconnect-required result from the achievements screen disconnects the helper
			// before it receives the result.
			if (requestCode == REQUEST_ACHIEVEMENTS) {
			switch (resultCode) {
			case GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED:
				mHelper.disconnect();
				break;
			}
			}
			mHelper.onActivityResult(requestCode, resultCode, data);
		}
        
        if (Session.getActiveSession() != null) {
            Session.getActiveSession().onActivityResult(this,
                requestCode, resultCode, data);
         }
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if( hasFocus){
		hideSystemUI();
		}
	}
	
    @Override
    public void onSignInFailed() {
        // Sign-in に失敗した状態
    	setSignInState(SIGN_IN_STATE_NONE);
    }
    
	@Override
    public void onSignInSucceeded() {
        // Sign-in に成功した状態
		if( mSignInState == SIGN_IN_STATE_SHOW_ACHIEVEMENT){
		// Completes a showAchievement call that had to sign in first.
		requestAchievementMenu();
		}
		// The state is reset on both success and failure, so a later unrelated sign-in will not
		// reopen achievements.
		setSignInState( SIGN_IN_STATE_NONE);
    }
	
	private void setSignInState( int state){
		this.mSignInState = state;
	}
	

    /**
     * Lazily creates one helper with mRequestedClients and the current debug flag; later calls
     * return the same instance.
     */
    public GameHelper getGameHelper(){
    	Log.d(TAG, "************ call getGameHelper ***************");
    	if( mHelper==null){
    		mHelper = new GameHelper(this, mRequestedClients);
    		mHelper.enableDebugLog(mDebugLog);
    	}
    	return mHelper;
    }
    
    protected GoogleApiClient getApiClient(){
    	if( mHelper==null){
    		return null;
    	}else{
    		return mHelper.getApiClient();
    	}
    }

	private void requestAchievementMenu(){
		// The result comes back to onActivityResult with REQUEST_ACHIEVEMENTS.
		startActivityForResult(Games.Achievements.getAchievementsIntent(getApiClient()), REQUEST_ACHIEVEMENTS);
	}

    /**
     * These wrappers do nothing or return false or null while no helper exists.
     */
    protected void beginUserInitiatedSignIn(boolean showAuthenticationUI) {
    	if( mHelper!=null){
    		mHelper.beginUserInitiatedSignIn(showAuthenticationUI);
    	}
    }
    
    protected void signOut() {
    	if( mHelper!=null){
    		mHelper.signOut();
    	}
    }
    
    protected void enableDebugLog(boolean enabled){
    	mDebugLog = enabled;
    	if( mHelper!=null){
    		mHelper.enableDebugLog(enabled);
    	}
    }
    
    protected void reconnectClient(){
    	if( mHelper!=null){
    		mHelper.reconnectClient();
    	}
    }
    
    protected boolean hasSignInError(){
    	return (mHelper==null)?false:mHelper.hasSignInError();
    }
    
    protected GameHelper.SignInFailureReason getSignInError(){
    	return (mHelper==null)?null:mHelper.getSignInError();
    }
    
    public boolean isSignedIn() {
    	return (mHelper==null)?false:mHelper.isSignedIn();
    }
    
	public void authenticate(Activity activity){
		Log.d(TAG, "************ call authenticate ***************");
		// The signed-in check runs on the caller's thread; only the sign-in itself is posted to
		// the UI thread.
		if( !isSignedIn()){
			activity.runOnUiThread( new Runnable(){
		
				@Override
				public void run(){
					mSignInState = SIGN_IN_STATE_AUTHENTICATION;
					beginUserInitiatedSignIn( true);
				}
			});
		}else{
			Log.d(TAG, "already signin.");
		}
	}

	public void showAchievement(Activity activity){
		Log.d(TAG, "************ call showAchievement ***************");
		// Unlike authenticate, the signed-in check here happens inside the posted Runnable on the
		// UI thread.
		activity.runOnUiThread( new Runnable(){

	        @Override
	        public void run(){
	        	// 未サインインならサインイン成功後に実績画面を表示する
	            if( !isSignedIn()){
	            	mSignInState = SIGN_IN_STATE_SHOW_ACHIEVEMENT;
	            	beginUserInitiatedSignIn( true);
	            }else{
	            	requestAchievementMenu();
	            }
	        }
	               
    	});
	}
	
	public void unlockAchievement(Activity activity, int achIdx){
		Log.d(TAG, "************ call unlockAchievement ***************");
		activity.runOnUiThread( new Runnable(){
	        @Override
	        public void run(){
	            if( isSignedIn()){
	            	// An index with no entry gives an empty id and is skipped without a call.
	            	String achStr = Achievements.getString(achIdx);
	            	if(!achStr.isEmpty()){
	            		Log.d(TAG, "************ call Games.Achievements.unlock ***************");
	            		Log.d(TAG, achStr);
	            		Games.Achievements.unlock(getApiClient(), achStr);
	            	}
	            }
	        }
		});
	}

	public void unlockAchievements(Activity activity, final int[] achIdxs){
		Log.d(TAG, "************ call unlockAchievements ***************");
		activity.runOnUiThread( new Runnable(){
	        @Override
	        public void run(){
	            if( isSignedIn()){
	            	ArrayList<String> achStrs = new ArrayList<String>();
	            	// Ids are collected first: for example, indices 0, 42, 1 yield the ids for 0
	            	// and 1, 42 is dropped, and each id is then unlocked by its own call.
	            	for(int achIdx : achIdxs) {
		            	String achStr = Achievements.getString(achIdx);
		            	if(!achStr.isEmpty()){ 
		            		achStrs.add(achStr);
		            	}
	            	}
	            	if(!achStrs.isEmpty()){
	            		Log.d(TAG, "************ call Games.Achievements.unlock ***************");
	            		for(String achStr : achStrs) {
	            			Log.d(TAG, achStr);
	            			Games.Achievements.unlock(getApiClient(), achStr);
	            		}
	            	}
	            }
	        }
		});
	}
	
	/**
	 * Unlike the others, this runs on the calling thread and takes the achievement id directly.
	 * Like them, it sends nothing unless signed in.
	 */
	public void increaseAchievement(Activity activity, String achId, int score){
		Log.d(TAG, "************ call increaseAchievement ***************");
		if( isSignedIn()) Games.Achievements.increment(getApiClient(), achId, score);
	}

	//Android 4.4以上でステータスバーを非表示
	private void hideSystemUI(){
		// Below KitKat nothing changes, because IMMERSIVE_STICKY is unavailable there; the layout
		// flags let content draw under the hidden bars.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			getWindow().getDecorView().setSystemUiVisibility(
				View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
				|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
				| View.SYSTEM_UI_FLAG_FULLSCREEN
				| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY//Android 4.4以降
			);
		}
	}
}
