/*
 * Stores the highest completed mission number in a content provider row with id 1.
 * updateCompleteMissionNo reads the stored value first and writes only when the new number is
 * larger. When the update changes no rows, it inserts the row instead.
 */
package jp.obririx.android.common;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

public class Incentive {
    private static final int INCENTIVE_TO_PCM_ID = 1;

    /**
     * 達成ミッションNoをContentProviderに書き込みます。<br>
     * 既に書き込まれたミッションNo以下の値のミッションNoを達成しても
     * 上書きすることは出来ません。
     *
     * @param context       Activity.this等、コールするアクティビティを設定してください。
     * @param missionNo     達成ミッションNo
     * @return              反映済み、または反映されるとtrue,失敗するとfalseを返します。
     */
    public static boolean updateCompleteMissionNo(Context context, int missionNo) {
        Uri uri = Uri.parse("content://jp.obririx.UEFAFLICK.IncentiveProvider/incentive_to_pcm");

        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(uri, null, null, null, null);
        String missionNoInDb;
        int cMissionNo;
        // Only the first row is checked, because of the break. A stored value that is not a number
        // is logged and treated as absent, so the write still happens. Example: stored 5 with
        // missionNo 3 returns true without writing; missionNo 7 updates the row to 7.
        if (cursor != null) {
            while (cursor.moveToNext()) {
                missionNoInDb = cursor.getString(cursor.getColumnIndex("completed_mission"));
                try {
                    // DB値がミッションNo以上の場合
                    cMissionNo = Integer.valueOf(missionNoInDb);
                    if (cMissionNo >= missionNo) {
                        // 何もしない
                        Log.i("UEFA Flick", "Cleared Mission ID is smaller.");
                        cursor.close();
                        return true;
                    }
                } catch (NumberFormatException e) {
                    Log.e("UEFA Flick", e.getMessage());
                }
                break;
            }
            cursor.close();
        }

        ContentValues ctv = new ContentValues();
        ctv.put("completed_mission", missionNo);

        String idStr = Integer.toString(INCENTIVE_TO_PCM_ID);
        int rows;
        try {
            // If the update fails, the method returns false without trying the insert.
            rows = resolver.update(uri, ctv, "id=?", new String[]{idStr});
        } catch (Exception e) {
            Log.e("UEFA Flick", e.getMessage());
            return false;
        }

        // Zero rows updated means no row with id 1 exists yet, so the row is created with both
        // columns.
        if (rows == 0) {
            // データが空っぽだったら最初の値を入れる
            ctv = new ContentValues();
            ctv.put("id", INCENTIVE_TO_PCM_ID);
            ctv.put("completed_mission", missionNo);
            try {
                resolver.insert(uri, ctv);
            } catch (Exception e) {
                Log.e("UEFA Flick", e.getMessage());
                return false;
            }
        }
        return true;
    }
}
