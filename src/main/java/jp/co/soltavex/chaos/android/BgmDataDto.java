/*
 * Plain holder of four public string fields for one music download.
 */
package jp.co.soltavex.chaos.android;

/**
 * 音楽 ダウンロード
 */
public class BgmDataDto {
	public String filePath;
	public String dataName;
	public String md5;
	public String urlScheme;
}
