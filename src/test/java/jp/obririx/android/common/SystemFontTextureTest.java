/*
 * Checks how SystemFontTexture measures text and draws it into a 128 px wide int buffer indexed y
 * * 128 + x. The first test checks that measured width grows with the text, that a short word inks
 * only the first line band, and that a long text wraps into the band below. The second test builds
 * a line that a period would start, then compares every pixel with a Canvas reference to show that
 * the last letter moves down with the period.
 */
package jp.obririx.android.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SystemFontTextureTest {
	/** Rows of a 128 px wide texture holding a drawn pixel. */
	private static int inkRows(int[] pixels, int from, int to) {
		int rows = 0;
		// Each row is counted at most once, because the break leaves the row at its first nonzero
		// pixel, so the result never exceeds to - from.
		for (int y = from; y < to; y++) {
			for (int x = 0; x < 128; x++) {
				if (pixels[y * 128 + x] != 0) {
					rows++;
					break;
				}
			}
		}
		return rows;
	}

	@Test
	public void textIsDrawnAndWrapsBelowAtTheTextureWidth() {
		float one = SystemFontTexture.getTextWidth("Goal", 20);
		assertTrue(one > 0 && SystemFontTexture.getTextWidth("Goal Goal", 20) > one);
		int[] pixels = new int[128 * 64];
		SystemFontTexture.createSystemFontTexture("Goal", Color.WHITE, 100, 40, 20, pixels);
		// At size 20 the first line lies within rows 0 to 20, and a single word leaves every row
		// below it blank.
		assertTrue(inkRows(pixels, 0, 21) > 5);
		assertEquals(0, inkRows(pixels, 21, 64));
		SystemFontTexture.createSystemFontTexture("Goal Goal Goal Goal Goal", Color.WHITE, 100, 40, 20, pixels);
		assertTrue(inkRows(pixels, 21, 41) > 5);
	}

	@Test
	public void aLineNeverStartsWithAPeriod() {
		// Finds a size at which "aaa…a" fills the 128 px line and a following '.' would start the next one.
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		String text;
		int size = 10, n;
		// Grows the size from 11 until the n letters that fill 128 px are still all that fit once
		// ".b" follows them, so the period would begin the second line.
		do {
			paint.setTextSize(++size);
			n = paint.breakText("a".repeat(99), true, 128, null);
			text = "a".repeat(n) + ".b";
		} while (paint.breakText(text, true, 128, null) != n);
		int[] pixels = new int[128 * 128];
		SystemFontTexture.createSystemFontTexture(text, Color.WHITE, 100, 100, size, pixels);

		Bitmap expected = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
		paint.setColor(Color.WHITE);
		// Expected layout: n - 1 letters on the first line at baseline size, then the last letter,
		// the period and b on the second line at baseline 2 * size.
		new Canvas(expected).drawText(text.substring(0, n - 1), 0, size, paint);
		new Canvas(expected).drawText("a.b", 0, 2 * size, paint);
		int[] want = new int[128 * 128];
		expected.getPixels(want, 0, 128, 0, 0, 128, 128);
		// An exact pixel match also requires SystemFontTexture to use the same anti-aliased paint
		// and the same baselines as this reference.
		assertArrayEquals(want, pixels);
	}
}
