/*
 * Checks the mission counter that Incentive writes through IncentiveProvider, reached with a
 * started game's ContentResolver. The tests show the table holding at most one row, with id and
 * completed_mission columns. Only the table's own URI is served.
 */
package jp.obririx.android.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import jp.obririx.UEFAFLICK.IncentiveProvider;
import jp.obririx.UEFAFLICK.NativeLibLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IncentiveTest {
	private static final Uri TABLE = Uri.parse(IncentiveProvider.URI_INCENTIVE_TO_PCM);

	private static int stored(ContentResolver r) {
		// Reads completed_mission and fails unless the table holds exactly one row.
		try (Cursor c = r.query(TABLE, null, null, null, null)) {
			assertEquals(1, c.getCount());
			c.moveToFirst();
			return c.getInt(c.getColumnIndex("completed_mission"));
		}
	}

	@Test
	public void missionNumberIsStoredAndNeverLowered() {
		NativeLibLoader game = Robolectric.buildActivity(NativeLibLoader.class).setup().get();
		ContentResolver r = game.getContentResolver();
		// Each pair is the number sent and the value stored afterwards: 5 is stored, 3 leaves 5,
		// and 7 raises it to 7. Every call reports true.
		int[][] steps = {{5, 5}, {3, 5}, {7, 7}};
		for (int[] s : steps) {
			assertTrue(Incentive.updateCompleteMissionNo(game, s[0]));
			assertEquals(s[1], stored(r));
		}
	}

	@Test
	public void providerServesItsTableAndRejectsAnyOtherUri() {
		ContentResolver r = Robolectric.buildActivity(NativeLibLoader.class).setup().get().getContentResolver();
		ContentValues v = new ContentValues();
		v.put("id", 1);
		v.put("completed_mission", 2);
		Uri row = r.insert(TABLE, v);
		assertEquals(Uri.parse(TABLE + "/1"), row);
		// A second insert with the same id throws SQLException.
		assertThrows(SQLException.class, () -> r.insert(TABLE, v));
		v.put("completed_mission", 4);
		assertEquals(1, r.update(TABLE, v, "id=?", new String[] {"1"}));
		assertEquals(4, stored(r));
		// Both the row URI returned by insert and an unknown path are rejected by every operation
		// with IllegalArgumentException.
		for (Uri bad : new Uri[] {row, Uri.parse("content://jp.obririx.UEFAFLICK.IncentiveProvider/other")}) {
			assertThrows(IllegalArgumentException.class, () -> r.query(bad, null, null, null, null));
			assertThrows(IllegalArgumentException.class, () -> r.insert(bad, v));
			assertThrows(IllegalArgumentException.class, () -> r.update(bad, v, null, null));
			assertThrows(IllegalArgumentException.class, () -> r.delete(bad, null, null));
		}
		// Deleting by id removes the one row, leaving the table empty.
		assertEquals(1, r.delete(TABLE, "id=?", new String[] {"1"}));
		assertEquals(0, r.query(TABLE, null, null, null, null).getCount());
	}
}
