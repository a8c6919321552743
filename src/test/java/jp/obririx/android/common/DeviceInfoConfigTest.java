/*
 * Checks the asset, package-config and device-info helpers against the installed app under
 * Robolectric. The first test reads bundled assets and writes package metadata through a started
 * game, then reads them back. The second sets the locale by qualifiers and sets the OS release and
 * default time zone, then restores the time zone.
 */
package jp.obririx.android.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.os.Bundle;

import java.util.TimeZone;

import jp.obririx.UEFAFLICK.NativeLibLoader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoConfigTest {
	@Test
	public void assetsAndConfigReadTheInstalledApp() {
		NativeLibLoader game = Robolectric.buildActivity(NativeLibLoader.class).setup().get();
		AssetsFile assets = new AssetsFile();
		String[] lines = assets.ReadVersion(game).split("\n");
		// Only the first three lines of the version text are compared.
		assertArrayEquals(new String[] {"1.0.0", "1", "4194304"}, java.util.Arrays.copyOf(lines, 3));
		assertTrue(assets.IsExist(game, "version.txt"));
		assertFalse(assets.IsExist(game, "main.obb"));
		assertEquals("jp.obririx.UEFAFLICK", AssetsFile.getPackageName(game));

		jp.obririx.android.common.Config config = new jp.obririx.android.common.Config();
		assertEquals(1, config.getVersionCode(game));
		assertEquals("1.0.0", config.getVersionName(game));
		// The metadata is written into the package manager's own package info, which is where
		// getConfigData and getConfigIntData read it from.
		ApplicationInfo app = shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).applicationInfo;
		app.metaData = new Bundle();
		app.metaData.putString("server", "flick");
		app.metaData.putInt("level", 9);
		assertArrayEquals("flick".getBytes(), config.getConfigData(game, "server"));
		// An unknown key returns the same bytes as the previous lookup, and getDataLength reports
		// 5, the length of those bytes.
		assertArrayEquals("flick".getBytes(), config.getConfigData(game, "missing"));
		assertEquals(5, config.getDataLength());
		assertEquals(9, config.getConfigIntData(game, "level"));
	}

	@Test
	@Config(qualifiers = "ja-rJP")
	public void deviceInfoFollowsLocaleReleaseAndZone() {
		Robolectric.buildActivity(NativeLibLoader.class).setup();
		TimeZone zone = TimeZone.getDefault();
		// The default time zone is process-wide, so it is saved before the change and restored in
		// finally.
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		ShadowBuild.setVersionRelease("15.1");
		try {
			LanguageInfo language = new LanguageInfo();
			assertArrayEquals("ja".getBytes(), language.getLanguageCode());
			assertEquals(2, language.getLanguageCodeLength());
			assertEquals("ja_JP", LocaleInfo.getLocaleCode());
			assertEquals("15.1", OsVersionInfo.getOsVersion());
			assertEquals("Asia/Tokyo", TimeZoneInfo.getTimeZone());
		} finally {
			TimeZone.setDefault(zone);
		}
	}
}
