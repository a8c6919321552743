/*
 * Renders text with the system font into an ARGB bitmap whose sides are rounded up to powers of
 * two, and copies its pixels into the caller's array. Text is wrapped greedily to the texture
 * width, with Japanese and ASCII line-breaking rules that move a break back by one character.
 */
package jp.obririx.android.common;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class SystemFontTexture {
	private static Paint getPaint(int color, int fontsize) {
		Paint paint = new Paint();
		paint.setColor(color);
		paint.setTextSize(fontsize);
		paint.setAntiAlias(true);
		return paint;
	}

	
	/*******************************
	*　テキスト文字列の実際の幅を計算
	*@param String text テキスト
	*@param int fontsize　フォントサイズ
	********************************/
	public static float getTextWidth(String text, int fontsize) {
		Paint paint = getPaint(Color.WHITE, fontsize);
		return paint.measureText(text);
	}

	public static void createSystemFontTexture(String text, int color, int w, int h, int fontsize, int[] output_pixels) {
		// テクスチャは2の乗数である必要
		int texture_width = 1;
		int texture_height = 1;
		while (texture_width < w) {
			texture_width <<= 1;
		}
		
		while (texture_height < h) {
			texture_height <<= 1;
		}

		// y is a baseline, so the first line's baseline sits one font size below the top.
		int x = 0, y = fontsize;

		Bitmap bitmap = Bitmap.createBitmap(texture_width, texture_height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		
		Paint paint = getPaint(color, fontsize);

		char[] linehead_wrap_char = { '\'', '"', 'ャ', 'ュ', 'ョ', 'ッ', 'ゃ', 'ゅ', 'ょ', 'っ', '。', '、', '）', ')', '】', 'ー', '」', '.', ',', '“', '”', };
		char[] lineend_wrap_char = { '\'', '"', '（', '(', '【', '「', '“', '”' };
		while ( true ) {
			// breakText counts how many characters fit within the texture width. It returns 0 once
			// the text is empty, which ends the loop.
			int break_count = paint.breakText(text, true, texture_width, null);
			
			// 最後まで来たら抜ける
			if (break_count == 0) {
				break;
			}

			// 行頭禁則文字が来たら、その直前で改行しないよう1文字手前で区切る
			try {
				char c;
				// If the next line would start with a forbidden character, the line gives up its
				// last character. For example, with "あいう。" and a break_count of 3 at '。', "あい" is
				// drawn and "う。" starts the next line.
				c = text.charAt(break_count);
				for (int i = 0; i < linehead_wrap_char.length; ++i) {
					if (linehead_wrap_char[i] == c) {
						--break_count;
						break;
					}
				}
				// 行末禁則文字が来たらその手前で改行させる
				c = text.charAt(break_count - 1);
				for (int i = 0; i < lineend_wrap_char.length; ++i) {
					if (lineend_wrap_char[i] == c) {
						--break_count;
						break;
					}
				}
			} catch (StringIndexOutOfBoundsException stringindexerror) {
				// 文字列のインデクスが範囲外の場合はそのまま区切る
			}

			// 上記の条件が成立したらその文字列までを書き込みする
			String line_text = text.substring(0, break_count);
			canvas.drawText(line_text, x, y, paint);
			y += fontsize;
			
			// Stops once the next baseline lies below the texture, and drops any text that is
			// left.
			if( y > texture_height ){
				// 溢れたら抜ける
				break;
			}

			// 次の処理のために描画済みの文字列を削除
			text = text.substring(break_count);
		}
		
		// Bitmapからピクセルを読み込み
		bitmap.getPixels(output_pixels, 0, texture_width, 0, 0, texture_width, texture_height);
		bitmap.recycle();
	}
}
