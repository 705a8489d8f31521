package jp.co.soltavex.chaos.android;

/**
 * イメージ ダウンロード
 *
 */
public class ImageDataDto {

    /** ファイルパス */
    public String filePath;

    /** url スキーム. */
    public String urlScheme;

    /** データ名. */
    public String dataName;

    /**
     * MD5 checksum.
     */
    public String md5;

    /**
     * 写真メッセージ.
     */
    public String message;

    /**
     * ファイル URL を取得する.
     * @return ファイルパス
     */
    public String getFileUrl() {
        return urlScheme + "://" + filePath + "/" + dataName;
    }
}
