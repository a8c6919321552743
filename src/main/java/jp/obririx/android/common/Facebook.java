/*
 * Wraps the Facebook Android SDK session behind a polling interface: most operations start an
 * asynchronous Graph API request, dialog or download, and its callback stores the result in a
 * field and moves the shared m_Status from ON_REQUEST to REQUEST_COMPLETE. A caller starts an
 * operation, polls GetStatus until it returns 2, then reads the matching getter, such as
 * fbGetFacebookId, fbGetPlayerFriendIdList or fbGetProfilePicture. The invite flow runs
 * fbInvitableFriends, then GetInviteFriendName (and optionally GetInviteFriendImageUrl), then
 * DispInviteDialog, which maps chosen indexes to ids and opens fbRequest. A profile picture comes
 * from fbGetProfilePictureRequest, which resolves a URL and hands it to fbGetProfilePictureBinary
 * to download the bytes on a background thread.
 */
package jp.obririx.android.common;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphObject;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The constructor is package-private and there is no static state, so each instance keeps its own
 * status and results while the SDK's active Session is shared process-wide.
 */
public class Facebook
{
    // ==========================================================
    // Constant
    // ==========================================================
    private static final String TAG = "PESCM Facebook.java";

    /**
     * GetStatus hands these values to callers, so their numbering is part of the interface: 0
     * before any work, 1 while a request is pending, 2 once its callback has stored a result or
     * given up.
     */
    private static final int    E_FB_STATE_IDLE              = 0;
    private static final int    E_FB_STATE_ON_REQUEST        = E_FB_STATE_IDLE + 1;
    private static final int    E_FB_STATE_REQUEST_COMPLETE  = E_FB_STATE_ON_REQUEST + 1;

    /**
     * Returned as the id whenever no user is known: before any profile response, and when the me
     * request yields no user.
     */
    private static final String zeroId = "0";

    // ==========================================================
    // Data
    // ==========================================================
    private String                   m_accessToken;
    /**
     * One status is shared by every operation, so only one request can be tracked at a time; a
     * second operation started before the first completes overwrites the state, and whichever
     * callback finishes first marks it complete.
     */
    private int                      m_Status            = E_FB_STATE_IDLE;
    /**
     * Registered with openActiveSession in fbLogin; it receives every session state change and
     * fetches the id once per login.
     */
    private Session.StatusCallback   statusCallback      = new SessionStatusCallback();
    /**
     * Last activity passed to a dialog method; dialog listeners show their toasts through it, so a
     * later call replaces the context an earlier dialog reports to.
     */
    private Activity                 m_Activity         = null;
    private String                   m_Id               = null;
    private String                   m_Locale           = null;
    /**
     * The data array of the latest invitable friends response; names, picture URLs and the ids
     * used by DispInviteDialog are all read from it by index, so those arrays line up entry by
     * entry.
     */
    private JSONArray                m_JsonArray        = null;
    private String[]                 m_NameArray;
    private String[]                 m_UrlArray         = null;
    private String[]                 m_PlayerFriendIdArray   = null;
    /**
     * Downloaded picture bytes, null while a request from fbGetProfilePictureRequest is in flight
     * or after a failed one; m_ReceiveDataLength counts the bytes read into the work buffer.
     */
    private byte[]                   m_PictureData      = null;
    private int                      m_ReceiveDataLength= 0;
    /**
     * Once-per-login guard for the me request: set by the first open-session callback or by
     * fbIsOpened, cleared by fbLogout so the next login fetches the id again.
     */
    private boolean                  m_GetMyProfile     = false;

    // ==========================================================
    // Constructors
    // ==========================================================
    Facebook()
    {

    }

    // ==========================================================
    // Methods
    // ==========================================================

    public void fbLogin(Activity activity)
    {
        Log.d(TAG,"************ fbLogin:0000 *************");
        List<String> permissions = new ArrayList<String>();
        permissions.add("user_friends, publish_actions");

        // Marks the login as pending before the session opens; SessionStatusCallback moves it to
        // complete when the id arrives, or when the session ends up not open.
        fbSetStatus(E_FB_STATE_ON_REQUEST);
        Session.getActiveSession();
        // Passing true lets the SDK show its login UI when the session cannot open without it;
        // state changes arrive at statusCallback.
        Session.openActiveSession(activity, true, permissions, statusCallback);
    }

    //ＩＤの取得
    private final void GetMyProfile(final Activity activity, final Session session)
    {
        // The status goes to ON_REQUEST before the request is posted, so a poller waits for both
        // the id and the locale.
        fbSetStatus(E_FB_STATE_ON_REQUEST);
        // The request is built and started on the UI thread of the given activity; its callback
        // runs later and writes the shared fields.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                Request.newMeRequest(session, new Request.GraphUserCallback() {
                    @Override
                    public void onCompleted(GraphUser user, Response response) {

                        if (user != null) {
                            m_Id = user.getId();
                            {
                                try {
                                    GraphObject graphObj = response.getGraphObject();
                                    String fullStr = graphObj.getInnerJSONObject().getString("locale");
                                    // Keeps the last two characters of the locale string, e.g.
                                    // ja_JP gives JP; a response without a locale throws
                                    // JSONException and leaves m_Locale as it was.
                                    m_Locale = fullStr.substring(fullStr.length() - 2);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            // With no user the id falls back to "0" and the locale to an empty
                            // string, which fbGetLocale returns as is.
                            m_Id = zeroId;
                            m_Locale = "";
                        }
                        Log.d(TAG, "************ fbId:"+m_Id+" *************");
                        Log.d(TAG, "************ Locale:"+m_Locale+" *************");

                        // Set on every outcome, so a polling caller is never left waiting on this
                        // request.
                        fbSetStatus(E_FB_STATE_REQUEST_COMPLETE);
                    }
                }).executeAsync();
            }
        });
    }

    /**
     * Called by the SDK on each session state change, including the change that opens the session
     * after login.
     */
    private class SessionStatusCallback implements Session.StatusCallback {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            Log.d(TAG,"************ SessionStatusCallback:0000/"+state.toString()+" *************");
            if (session.isOpened()) {
                //初回限定でIDを取得する
                if( m_GetMyProfile == false) {
                    // The flag flips before the request is sent, so a repeated opened callback
                    // does not start a second me request. This path stores only the id; the locale
                    // is set only by GetMyProfile.
                    m_GetMyProfile = true;
                    Log.d(TAG, "************ SessionStatusCallback:0001 *************");
                    Request.newMeRequest(session, new Request.GraphUserCallback() {
                        @Override
                        public void onCompleted(GraphUser user, Response response) {
                            // A null user stores "0", the same fallback GetMyProfile uses.
                            m_Id = user != null ? user.getId() : zeroId;
                            Log.d(TAG, "************ fbId:" + m_Id + " *************");
                            fbSetStatus(E_FB_STATE_REQUEST_COMPLETE);
                        }
                    }).executeAsync();
                }
            } else {
                if( state.toString()=="OPENING")
                {
                    fbSetStatus(E_FB_STATE_ON_REQUEST);
                }else {
                    // A closed or failed session ends the pending wait so a polling caller stops;
                    // m_Id keeps whatever it held before.
                    fbSetStatus(E_FB_STATE_REQUEST_COMPLETE);
                }
                Log.d(TAG,"************* m_Status: "+m_Status+" *****************");
            }
        }
    }

    //FacebookID 取得処理
    public String fbGetFacebookId()
    {
        Log.d(TAG,"************ GetFacebookId Return:"+this.m_Id+" *************");
        // Null means no me request has answered yet; callers get "0" instead, the same value a
        // failed request stores.
        return m_Id == null ? zeroId : m_Id;
    }

    //FacebookTokenの取得
    public String fbGetAccessToken()
    {
        // Stays empty when no session is active or the active one is not open.
        String acToken = "";

        Session session = Session.getActiveSession();
        if (session != null && session.isOpened()) {
            acToken = session.getAccessToken();
            System.out.println("************ fbGetAccessToken Return *************");
        }
        return acToken;
    }

    //FriendID リスト取得
    public void fbGetFriendList(final Activity activity)
    {
        Log.d(TAG, "************ fbGetFriendList Start !!!!!!!!!!!!!!!  *************");
        Session session = Session.getActiveSession();
        // Without an open session nothing is sent and the status is left as it was, so a poller
        // sees whatever the previous operation set.
        if (session != null && session.isOpened())
        {
            fbSetStatus(E_FB_STATE_ON_REQUEST);

            activity.runOnUiThread(new Runnable() {
                public void run() {
                    Request.newMyFriendsRequest(session, new Request.GraphUserListCallback() {
                        @Override
                        public void onCompleted(List<GraphUser> users, Response response) {
                            Log.d(TAG,"newMyFriendsRequest completed.");
                            try {
                                // A null users list throws, and the list is then cleared, so a
                                // failed request leaves no earlier friend ids. The status is set
                                // to COMPLETE either way.
                                final int size = users.size();
                                // The array is sized to the returned list and filled in list
                                // order, replacing any earlier result.
                                m_PlayerFriendIdArray = new String[size];
                                int nCount = 0;
                                for (final GraphUser friend : users) {
                                    Log.d( TAG, "[" + nCount + "/" + size + "]" );
                                    m_PlayerFriendIdArray[nCount] = friend.getId();
                                    Log.d(TAG, "  FriendID  : " + m_PlayerFriendIdArray[nCount]);
                                    Log.d( TAG, "  FriendName: " + friend.getName() );
                                    ++nCount;
                                }
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                                m_PlayerFriendIdArray = null;
                            }
                            fbSetStatus(E_FB_STATE_REQUEST_COMPLETE);
                        }
                    }).executeAsync();
                }
            });
        }
    }

    //FreindID Listの取得
    public final String[] fbGetPlayerFriendIdList()
    {
        // Returns the stored array itself; it is null before the first successful friend request
        // and after a failed one.
        return m_PlayerFriendIdArray;
    }

    //ログイン状況の確認
    public boolean fbIsOpened(final Activity activity)
    {
        Log.d(TAG,"************ fbIsOpend:0000 *************");
        Session session= Session.getActiveSession();
        // Starts true; only the branch with no active session and no cached token, and the
        // not-opened branch, report false.
        boolean bRet = true;
        Log.d(TAG,"************ fbIsOpend:0001 *************");
        if( session==null )
        {
            Log.d(TAG,"************ fbIsOpend:0002 *************");
            // With no active session, a new one is created from the activity and made active, so
            // later getActiveSession calls find it.
            session = new Session(activity);
            Session.setActiveSession(session);
            // CREATED_TOKEN_LOADED means the SDK found a cached token, so the session is opened
            // for read and true is returned at once, even though the open finishes later.
            if( session.getState().equals(SessionState.CREATED_TOKEN_LOADED))
            {
                Log.d(TAG, "************ fbIsOpend:0003 *************");
                session.openForRead(new Session.OpenRequest(activity));
            } else {
                bRet = false;
            }
        }else if( !session.isOpened() )
        {
            Log.d(TAG, "************ fbIsOpend:0004 *************");
            bRet = false;
        } else if( m_GetMyProfile == false) {
            // An open session whose profile was not yet fetched starts GetMyProfile, which also
            // reads the locale.
            m_GetMyProfile = true;
            GetMyProfile(activity,session);
        }

        Log.d(TAG,"************ fbIsOpend:0005 *************");
        //初回に一回だけ通す処理
        if( m_Status == E_FB_STATE_IDLE )
        {
            fbSetStatus(E_FB_STATE_REQUEST_COMPLETE);
        }
        return bRet;
    }


    //シェア
    public void fbShare(final Activity activity)
    {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // Stored for the listener below, which shows its toasts through it.
                m_Activity = activity;

                Bundle params = new Bundle();
                params.putString("name", "Facebook SDK for Android");
                params.putString("caption", "Build great social apps and get more installs.");
                params.putString("description", "The Facebook SDK for Android makes it easier and faster to develop Facebook integrated Android apps.");
                params.putString("link", "http://www.publisher.example/");

                // The feed dialog is bound to the active session and the fixed parameters above;
                // the status is never touched, so pollers get no signal from sharing.
                WebDialog feedDialog = (
                        new WebDialog.FeedDialogBuilder(activity,
                                Session.getActiveSession(),
                                params))
                        .setOnCompleteListener(new WebDialog.OnCompleteListener() {

                            @Override
                            public void onComplete(Bundle values,
                                                   FacebookException error) {
                                // Each outcome ends in a toast only: posted when a post_id is
                                // present, cancelled when there is no post_id or the cancel
                                // exception arrives, and an error message otherwise.
                                if (error == null) {
                                    // When the story is posted, echo the success
                                    // and the post Id.
                                    final String postId = values.getString("post_id");
                                    if (postId != null) {
                                        Toast.makeText(m_Activity,
                                                "Posted story, id: " + postId,
                                                Toast.LENGTH_SHORT).show();
                                    } else {
                                        // User clicked the Cancel button
                                        Toast.makeText(m_Activity.getApplicationContext(),
                                                "Publish cancelled",
                                                Toast.LENGTH_SHORT).show();
                                    }
                                } else if (error instanceof FacebookOperationCanceledException) {
                                    // User clicked the "x" button
                                    Toast.makeText(m_Activity.getApplicationContext(),
                                            "Publish cancelled",
                                            Toast.LENGTH_SHORT).show();
                                } else {
                                    // Generic, ex: network error
                                    Toast.makeText(m_Activity.getApplicationContext(),
                                            "Error posting story",
                                            Toast.LENGTH_SHORT).show();
                                }
                            }
                        }).build();
                feedDialog.show();
            }
        });
    }

    /**
     * Posts content straight to the user's feed through the Graph API without a dialog; title is
     * only logged.
     */
    public final void fbShareDirect(final Activity activity, int baseShareId, final String title, final String content)
    {
        Session session = Session.getActiveSession();
        Log.d(TAG, "************ fbShareDirect *************");

        // Without an open session nothing is posted and the status is not changed.
        if (session != null && session.isOpened()) {
            fbSetStatus(E_FB_STATE_ON_REQUEST);

            // Captures the session checked above, so the post goes through that session even if
            // another becomes active before the UI thread runs it.
            final Session sess = session;

            activity.runOnUiThread(new Runnable() {
                public void run() {
                    m_Activity = activity;

                    Bundle params = new Bundle();
                    int addId = baseShareId + 1;
                    String addIdStr = "";

                    if (addId < 10) {
                        addIdStr = "00" + addId;
                    } else if (addId < 100) {
                        addIdStr = "0" + addId;
                    } else {
                        addIdStr += addId;
                    }
                    String replacePicture = "https://cdn.publisher.example/asx/images/Facebook_uefa.jpg";
                    params.putString("name", "PES FLICK");
                    params.putString("caption", "PES FLICK");
                    // The caller's content becomes the post text; name, caption and picture are
                    // fixed.
                    params.putString("message", content);
                    Log.d(TAG,"!!!!!!!!!!!!!! title : "+title + " : "+content+ " !!!!!!!!!!!!!");
                    params.putString("picture", replacePicture);

                    // POST to /me/feed with the captured session; the callback only logs the raw
                    // response.
                    Request request = new Request(sess, "/me/feed", params,
                            HttpMethod.POST, new Request.Callback() {
                        public void onCompleted(Response response) {
                            Log.d(TAG, "************ /me/feed *************");
                            Log.d(TAG, "!! "+response.getRawResponse() + " !!");
                            // Completes on success and failure alike, so callers cannot read the
                            // post outcome from the status.
                            fbSetStatus(E_FB_STATE_REQUEST_COMPLETE);
                        }
                    });
                    request.executeAsync();
                }
            });
        }
    }

    /**
     * Opens the Requests dialog addressed to the comma-separated ids in toList; results surface as
     * toasts only and the status is not changed.
     */
    public final void fbRequest(final Activity activity, final String toList)
    {

        activity.runOnUiThread(new Runnable() {
            public void run() {
                m_Activity = activity;
                Bundle params;
                Session activesession = Session.getActiveSession();

                // With no open session the dialog is skipped silently.
                if (activesession != null && activesession.isOpened())
                {
                    params = new Bundle();
                    params.putString("message", "Let' play UEFA Champions League PES FLICK with me!");
                    params.putString("title", "PES FLICK");
                    params.putString("to", toList);

                    WebDialog requestsDialog = (
                            new WebDialog.RequestsDialogBuilder(activity, activesession, params))
                            .setOnCompleteListener(new WebDialog.OnCompleteListener() {
                                @Override
                                public void onComplete(Bundle values,
                                                       FacebookException error)
                                {
                                    // An error shows a cancel toast for the cancel exception and a
                                    // network toast for anything else; without an error, a request
                                    // id means the request was sent and its absence means the user
                                    // backed out.
                                    if (error != null)
                                    {
                                        if (error instanceof FacebookOperationCanceledException) {
                                            Toast.makeText(m_Activity.getApplicationContext(),
                                                    "Request cancelled",
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                        else {
                                            Toast.makeText(m_Activity.getApplicationContext(),
                                                    "Network Error",
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                    else
                                    {
                                        final String requestId = values.getString("request");

                                        if (requestId != null) {
                                            Toast.makeText(m_Activity.getApplicationContext(),
                                                    "Request sent",
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                        else {
                                            Toast.makeText(m_Activity.getApplicationContext(),
                                                    "Request cancelled",
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                }})
                            .build();

                    requestsDialog.show();
                }
            }
        });
    }

    /**
     * Queries /me/taggable_friends and only logs the raw response; it neither checks the session
     * nor changes the status, so nothing can wait on it.
     */
    public final void fbTaggableFriends()
    {
        Log.d(TAG,"************ fbTaggableFriend:0000 *************");
        Session session = Session.getActiveSession();
        Request request = new Request(session, "/me/taggable_friends", null, HttpMethod.GET, new Request.Callback()
        {
            public void onCompleted(Response response)
            {
                Log.d(TAG, ""+response.getRawResponse());
            }
        });
        request.executeAsync();
    }

    public final void fbInvitableFriends(final Activity activity)
    {
        Log.d(TAG, "************ fbInviteFriend Start !!!!!!!!!!!!!!!  *************");
        Session session = Session.getActiveSession();
        // Without an open session nothing is requested and the status stays as it was.
        if (session != null && session.isOpened()) {
            fbSetStatus(E_FB_STATE_ON_REQUEST);
            final Session sess = session;
            activity.runOnUiThread(new Runnable() {
                public void run() {

                    // GET /me/invitable_friends; each entry carries id, name and picture.data.url,
                    // which the getters below read later.
                    Request request = new Request(sess, "/me/invitable_friends", null, HttpMethod.GET, new Request.Callback() {
                        public void onCompleted(Response response) {
                            Log.d(TAG,"************ "+response.getRawResponse()+" *************");
                            Log.d(TAG, ""+response.getRawResponse());
                            // A missing raw response skips parsing and leaves m_JsonArray from any
                            // earlier request in place.
                            if(response.getRawResponse()!=null)
                            {
                                JSONObject json;
                                try {
                                    json = new JSONObject(response.getRawResponse());
                                    // m_JsonArray is replaced before the loop, so a malformed
                                    // entry that throws still leaves the new array stored; the
                                    // loop itself only logs.
                                    m_JsonArray = json.getJSONArray("data");
                                    for(int i=0;i<m_JsonArray.length();i++)
                                    {
                                        JSONObject obj = (JSONObject)m_JsonArray.get(i);
                                        String id = obj.getString("id");
                                        Log.d(TAG,"InviteID: " + id);
                                        //Facebook User Name
                                        String name = obj.getString("name");
                                        Log.d(TAG,"Invitable Player Name: " + name);
                                        //Facebook Profile Picture URL
                                        obj = obj.getJSONObject("picture");
                                        obj = obj.getJSONObject("data");
                                        String profpic_url = obj.getString("url");
                                        Log.d(TAG,"Profile Picture URL: " + profpic_url);
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Status completes on every path, including a parse failure.
                            fbSetStatus(E_FB_STATE_REQUEST_COMPLETE);
                        }
                    });
                    request.executeAsync();
                }
            });
        }
    }

    public final void fbLogout()
    {
        Log.d(TAG,"************ fbLogout:0000 *************");
        Session session= Session.getActiveSession();

        // Only an open session is closed; otherwise the call just completes the status.
        if( session != null && session.isOpened() ) {
            fbSetStatus(E_FB_STATE_ON_REQUEST);
            Log.d(TAG,"************ fbLogout:0001 *************");
            try {
                // Closes the session and drops its token, so a later fbIsOpened finds the active
                // session not open and reports false until fbLogin runs again.
                Session.getActiveSession().closeAndClearTokenInformation();
                // Reset so the next login fetches the id again.
                m_GetMyProfile  = false;
                Log.d(TAG,"************ fbLogout:0002 *************");
            }catch(NullPointerException e){
                Log.d(TAG,"************ fbLogout:0003 *************");
            }
            // Logout runs synchronously, so the status passes ON_REQUEST and COMPLETE within this
            // call.
            fbSetStatus(E_FB_STATE_REQUEST_COMPLETE);
        }	else	{
            Log.d(TAG, "Not Logged in.");
            fbSetStatus(E_FB_STATE_REQUEST_COMPLETE);
        }

    }

    public final int GetStatus()
    {
        // Returns 0, 1 or 2, matching the status constants.
        return m_Status;
    }

    //フレンド招待者のリストを返す
    public final String[] GetInviteFriendName()
    {
        // With no invitable list or an empty one, the previous m_NameArray is returned unchanged,
        // which may be null or names from an earlier list.
        if(m_JsonArray!=null){
            final int dataCount = m_JsonArray.length();
            if(dataCount>0) {
                // Rebuilt on each call and indexed like m_JsonArray, so an index a caller picks
                // from it is valid for DispInviteDialog.
                m_NameArray = new String[dataCount];
                JSONObject obj;
                for (int i=0; i < dataCount; i++) {
                    try {
                        obj = (JSONObject)m_JsonArray.get(i);
                        m_NameArray[i] = obj.getString("name");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // A bad entry stops the loop, leaving that slot and all later ones null.
                        break;
                    }
                }
            }
        }
        return m_NameArray;
    }

    public final String[] GetInviteFriendImageUrl()
    {
        // Needs m_JsonArray from a completed fbInvitableFriends. The result has one slot per
        // entry, and after a malformed entry the remaining slots stay null.
        m_UrlArray = new String[m_JsonArray.length()];
        try {
        for (int i=0;i<m_JsonArray.length();i++)
        {
            JSONObject obj = (JSONObject)m_JsonArray.get(i);
            obj = obj.getJSONObject("picture");
            obj = obj.getJSONObject("data");
            m_UrlArray[i] = obj.getString("url");
        }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return m_UrlArray;
    }

    public final void ClearInterfaceData()
    {
        // m_JsonArray is kept, but DispInviteDialog does nothing until GetInviteFriendName
        // rebuilds the names.
        m_NameArray = null;
        m_UrlArray = null;
    }

    public final void DispInviteDialog(final Activity activity,int[] friendIndex)
    {
        // Both a selection and a prior GetInviteFriendName call are required; otherwise no dialog
        // opens.
        if(friendIndex!= null && m_NameArray != null)
        {
            String[] friendID;
            int i = 0;
            // Ids are collected in m_JsonArray order, so friendIndex values are the same positions
            // the name and URL arrays use.
            friendID = new String[m_JsonArray.length()];
            try {
                for (i = 0; i < m_JsonArray.length(); i++) {
                    JSONObject obj = (JSONObject) m_JsonArray.get(i);
                    friendID[i] = obj.getString("id");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // friendIndex is terminated by -1
            String friendList = "";
            // Indexes are read until -1, which must be present. Example: friendIndex {2, 0, -1}
            // with ids a, b, c gives c,a; {-1} alone gives an empty list.
            for (i = 0; friendIndex[i]!= -1; i++) {
                if (i != 0) {
                    friendList = friendList + "," + friendID[friendIndex[i]];
                } else {
                    friendList = friendList + friendID[friendIndex[i]];
                }
            }
            // The joined ids become the to parameter of the Requests dialog.
            fbRequest(activity, friendList);
        }
    }
    //プロフィール写真取得リクエスト
    public final void fbGetProfilePictureRequest(final Activity activity,final String id)
    {
        final Session sess = Session.getActiveSession();
        // The picture is cleared and the status set before any branch, so a poller never reads an
        // earlier picture as the result of this request.
        m_PictureData = null;
        fbSetStatus(E_FB_STATE_ON_REQUEST);
        if (sess != null && sess.isOpened()) {
            Bundle params = new Bundle();
            // redirect false asks the picture edge for JSON holding data.url instead of the image
            // itself; type square selects the square variant.
            params.putBoolean("redirect", false);
            params.putString("type", "square");

            Log.d(TAG,"*************** Request fbGetProfilePictureRequest 001:"+id+" *****************");
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    // Path is /{id}/picture for the given user id, sent with the open session.
                    Request request = new Request(sess, "/" + id + "/picture", params, HttpMethod.GET, new Request.Callback() {
                        public void onCompleted(Response response) {
                            Log.d(TAG, "*************** Request fbGetProfilePictureRequest 002 *****************");
                            final String rawResponse = response.getRawResponse();
                            Log.d(TAG, "*************** Request fbGetProfilePictureRequest 003 *****************");
                            try {
                                JSONObject json = new JSONObject(rawResponse);
                                json = json.getJSONObject("data");
                                String url = json.getString("url");
                                Log.d(TAG, "*************** Request fbGetProfilePictureRequest 004:" + url + " *****************");
                                Log.d(TAG, "Profile Pic:" + url);
                                // A null activity makes the binary fetch start its thread directly
                                // without touching the status, which was already set to ON_REQUEST
                                // above. COMPLETE is set once the bytes are stored. A failed
                                // request (no response, or no data.url in it) sets COMPLETE with no
                                // picture.
                                fbGetProfilePictureBinary(null, url);
                            } catch (JSONException | NullPointerException e) {
                                e.printStackTrace();
                                fbSetStatus(E_FB_STATE_REQUEST_COMPLETE);
                            }
                        }});
                    request.executeAsync();
                }
            });

        } else {
            // Without a session the public picture URL is fetched directly; the downloader follows
            // redirects.
            Log.d(TAG, "Not Logged in. But Continue Process.");
            activity.runOnUiThread( new Runnable(){
                public void run(){
                    String url = "https://graph.facebook.com/"+id+"/picture/?type=square";
                    fbGetProfilePictureBinary(null, url);
                }
            });
        }
    }

    public final void fbGetProfilePictureBinary(final Activity activity,final String pictureUrl)
    {
        // A null activity starts the download thread at once and leaves the status alone, so the
        // caller must already have set ON_REQUEST; a non-null activity sets ON_REQUEST itself and
        // starts the thread from its UI thread.
        if ( activity == null ){
            // Network I/O runs on a separate thread because Android does not allow it on the main
            // thread.
            Thread th = new Thread(new Runnable(){
                public void run(){
                    fbGetProflePictureRequest(pictureUrl);
                }
            });
            Log.d(TAG,"*************** Request fbGetProfilePictureBinary 001 *****************");
            th.start();
        }
        else{
            Log.d(TAG,"*************** Request fbGetProfilePictureBinary 011 *****************");
            fbSetStatus(E_FB_STATE_ON_REQUEST);
            activity.runOnUiThread(new Runnable(){
                public void run()
                {
                    Thread th = new Thread(new Runnable(){
                        public void run()
                        {
                            fbGetProflePictureRequest(pictureUrl);
                        }
                    });
                    th.start();
                }
            });
        }
    }

    private final void fbGetProflePictureRequest(String pictureUrl)
    {
        // Locking on this makes concurrent downloads run one after another, so one thread's byte
        // count and buffer copy do not interleave with another's writes to the shared picture
        // fields.
        synchronized(this)
        {
            HttpURLConnection urlConnection = null;
            try {
                Log.d(TAG,"*************** Request fbGetProfilePictureBinary 002 *****************");
                URL url = new URL(pictureUrl);
                Log.d(TAG,"*************** Request fbGetProfilePictureBinary 003 *****************");
                urlConnection = (HttpURLConnection) url.openConnection();
                Log.d(TAG,"*************** Request fbGetProfilePictureBinary 004 *****************");
                // Connect and read each time out after 60000 ms, i.e. 60 s; a timeout raises an
                // IOException and ends the request with no picture.
                urlConnection.setConnectTimeout(60000);
                urlConnection.setReadTimeout(60000);
                urlConnection.setRequestProperty("Accept-Language", "jp");
                urlConnection.setRequestMethod("GET");
                // Redirects are followed so a URL that answers with a redirect still yields the
                // image bytes.
                urlConnection.setInstanceFollowRedirects(true);

                Log.d(TAG,"*************** URL : "+pictureUrl+" *****************");
                urlConnection.connect();
                urlConnection.getHeaderFields();

                Log.d(TAG,"*************** Request fbGetProfilePictureBinary 005 *****************");
                BufferedInputStream mIn = new BufferedInputStream(urlConnection.getInputStream());

                Log.d(TAG,"*************** Request fbGetProfilePictureBinary 006 *****************");
                // Cleared again here because a direct call to fbGetProfilePictureBinary reaches
                // this point without fbGetProfilePictureRequest clearing it.
                m_PictureData = null;
                // The work buffer of 1024*20 = 20480 bytes caps the stored picture: once it is
                // full the requested length is 0, read returns 0 and the loop ends, so a larger
                // image keeps only its first 20480 bytes.
                int workDataSize = 1024*20;
                byte[] workData = new byte[workDataSize];
                int readSize=0;
                m_ReceiveDataLength = 0;
                Log.d(TAG,"*************** Request fbGetProfilePictureBinary 007 *****************");

                // Read until the stream ends or the work buffer is full
                do{
                    // readSize is added at the top of the next pass, so the first pass adds 0 and
                    // the final -1 is never added. Trace: reads of 8000 and 7000, then -1, give a
                    // length of 15000.
                    m_ReceiveDataLength += readSize;
                    readSize = mIn.read(workData,m_ReceiveDataLength,workDataSize-m_ReceiveDataLength);
                }while(readSize > 0);

                Log.d(TAG,"*************** Request fbGetProfilePictureBinary 008 DataLength:"+m_ReceiveDataLength+" *****************");
                // Copies only the bytes read, so the stored array's length is the image size up to
                // the cap.
                m_PictureData = new byte[m_ReceiveDataLength];
                System.arraycopy(workData,0,m_PictureData,0,m_ReceiveDataLength);
                Log.d(TAG,"*************** Request fbGetProfilePictureBinary 009 *****************");
                // The status changes only after the copy has been stored.
                fbSetStatus(E_FB_STATE_REQUEST_COMPLETE);
            } catch (IOException e) {
                e.printStackTrace();
                // A failed download ends the request with no picture.
                fbSetStatus(E_FB_STATE_REQUEST_COMPLETE);
            } finally {
                if (urlConnection != null) urlConnection.disconnect();
            }
        }
    }

    //プロフィール写真の取得
    public final byte[] fbGetProfilePicture()
    {
        // Null before any download, while a request from fbGetProfilePictureRequest is in flight,
        // and after a failed one.
        return m_PictureData;
    }

    private final void fbSetStatus(int status)
    {
        Log.d(TAG,"********* State Change!!! "+m_Status+" -> "+status+" **************");
        // Every status change goes through here and is logged with its old and new values; nothing
        // ever sets IDLE again.
        m_Status = status;
    }

    public final String fbGetLocale()
    {
        Log.d(TAG,"********* fbGetLocale: 0001 **************");
        if( m_Locale !=null ){
            Log.d(TAG,"********* fbGetLocale: 0002 m_Locale = "+m_Locale+" **************");
        }
        // Null until GetMyProfile has answered, empty when it found no user, otherwise a
        // two-letter suffix such as JP; the id-only request in SessionStatusCallback leaves it
        // untouched.
        return m_Locale;
    }
}
