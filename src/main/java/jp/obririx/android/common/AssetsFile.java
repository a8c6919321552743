package jp.obririx.android.common;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;

import java.io.InputStream;

public class AssetsFile
{

	public String
	ReadVersion( Activity activity )
	{
		String ret_str = null;

		// Fallback returned when version.txt cannot be opened or read: three newline-terminated
		// lines.
		ret_str = "App\nMain\nSub\n";

		try
		{
			String filename = "version.txt";

			// アセットマネージャをアクティビティから取得する
			AssetManager assetManager = activity.getResources().getAssets();

			// アセットマネージャを使ってファイルを読む
			InputStream inputStream = assetManager.open( filename );

			// 読んだファイルをバイト列として取り出す
			byte[] buf = new byte[1024];
			// A single read of at most 1024 bytes. Longer files are cut off, and only the bytes read
			// become the returned string.
			int len = inputStream.read( buf );
			inputStream.close();

			// バイト列を文字列に変換する
			ret_str = new String( buf, 0, Math.max( len, 0 ) );
		}
		catch( java.io.IOException e )
		{
		}

		return ret_str;
	}


	public
	boolean
	IsExist( Activity activity, String filename )
	{
		boolean result = false;

		try
		{
			// アセットマネージャをアクティビティから取得する
			AssetManager assetManager = activity.getResources().getAssets();

			// アセットマネージャを使ってファイルを読む
			InputStream inputStream = assetManager.open( filename );
			// Opening succeeding is the existence test, so the stream is closed without reading.
			inputStream.close();

			result = true;
		}
		catch( java.io.IOException e )
		{
		}

		return result;
	}


	public static String getPackageName( Context context )
	{
		return context.getPackageName();
	}
}
