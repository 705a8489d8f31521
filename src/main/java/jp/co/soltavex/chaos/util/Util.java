/*
 * Static helpers for an Android game client. They build server URLs from a numeric environment
 * code, read and write app-private and external-storage files, download content over HTTP, and
 * parse JSON arrays into DTO lists. They also map sound and BGM request strings to local file
 * names and read device identifiers and addresses. getHostName feeds getAccessUrl and
 * getPurcaseEndUrl. getBgmFileName, getSoundFileName and getFileNameFromAction all rewrite '/' to
 * '_', giving names like those listed in isLocalResouce. MAC_ADDRESS is the only static state the
 * methods share. Many methods catch exceptions and log them, returning null, an empty string,
 * false or 0 instead of throwing.
 */
package jp.co.soltavex.chaos.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.ImageView;

import com.account.util.Base64;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import jp.co.soltavex.chaos.android.BgmDataDto;
import jp.co.soltavex.chaos.android.Consts;
import jp.co.soltavex.chaos.android.ImageDataDto;
import jp.co.soltavex.chaos.android.PurchasePriceDto;
import jp.co.soltavex.chaos.android.R;
import jp.co.soltavex.chaos.android.TerminalDto;
import jp.co.soltavex.chaos.android.chaos;
import jp.co.soltavex.chaos.android.dao.UserDao;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class Util {
  private static final String TAG = Util.class.getSimpleName();

  public static Handler HANDLER = null;
  public static Runnable RUNNABLE = null;

  /**
   * Shared by every call of getMacAdressNoThread and overwritten on each poll, so it holds the
   * last address read rather than the first.
   */
  private static String MAC_ADDRESS = null;
  // Polls of getMacAdressNoThread, 2000 ms apart, before it gives up.
  private static final int MAC_RETRY_MAX = 5;


  /**
   * 端末の電話番号を取得する.
   * @return 端末の電話番号
   */
  public static String getPhoneNumber(Context context) {
    // Needs the phone-state permission, and getLine1Number may return null or an empty string when
    // the SIM does not expose a number; the value is passed through unchanged.
    TelephonyManager telMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    String phoneNumber = telMgr.getLine1Number();
    return phoneNumber;
  }

  /**
   * long型からyyyy.mm.dd.hh.mm.ssの日付文字列に変換する.
   */
  public static String getDotSeparateTime(long milliseconds) {
    // Uses the default time zone and locale, so 0 ms in a UTC zone gives "1970.01.01.00.00.00"; a
    // new formatter is built each call, so callers on different threads share none.
    Calendar cal = Calendar.getInstance();
    cal.setTimeInMillis(milliseconds);
    Date _dateMillis = cal.getTime();
    SimpleDateFormat formatDot = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss");
    return formatDot.format(_dateMillis);
  }

  public static String getAccessUrl(String uuid, String version, String encStr, String reqId, int env, Context context) {
    StringBuilder builder = new StringBuilder();
    // Only env 3 gets plain http; every other value, including unknown ones, gets https.
    if (3 == env) {
      builder.append("http://");
    } else {
      builder.append("https://");
    }
    builder.append(getHostName(env));
    builder.append("/game/userid/top/").append(uuid).append("/").append(reqId).append("/").append(version).append("/").append(Locale.getDefault().getLanguage());
    Logger.d(TAG, "getUrl:" + builder);
    return builder.toString();
  }

  public static String getPurcaseEndUrl(String uuid, String version, String androidMark, String reqId, int env, String devHost) {
    StringBuilder builder = new StringBuilder();
    if (3 == env) {
      builder.append("http://");
    } else {
      builder.append("https://");
    }
    builder.append(getHostName(env));
    // Same layout as getAccessUrl but under "/game/kakin/complete/", e.g.
    // ".../game/kakin/complete/u1/r9/1.0/en" for an English locale.
    builder.append("/game/kakin/complete/").append(uuid).append("/").append(reqId).append("/").append(version).append("/").append(Locale.getDefault().getLanguage());
    Logger.d(TAG, "getPurcaseEndUrl:" + builder);
    return builder.toString();
  }

  /**
   * 環境情報の"environment"が"0"以外の場合はtrueを返す.
   */
  public static boolean isRealEnvironment(HashMap<String, String> appDataMap) {
    boolean nonReal = false;
    if (appDataMap != null) {
      // Any value other than the exact string "0" counts, including a missing key: {} gives true,
      // {"environment":"2"} gives true, and a null map gives false.
      nonReal = !"0".equals(appDataMap.get("environment"));
    }
    return nonReal;
  }

  public static String getEnvironment(HashMap<String, String> appDataMap) {
    if (appDataMap == null) {
      return null;
    } else {
      // Returns the raw string, or null when the key is absent.
      return appDataMap.get("environment");
    }
  }

  /**
   * 引数のファイルが存在するかチェックする.
   *
   * @param filePath 存在チェックするファイルパス
   * @return 存在する場合はTrue
   */
  public static boolean existenceCheckFile(String filePath) {
    File file = new File(filePath);
    // Also true when the path is a directory, unlike isSameFileNameExist.
    return file.exists();
  }

  /**
   * 引数のファイル名からファイルの内容を読み込んでその内容を返す.
   *
   * @param fileName 読み込むファイル名
   * @return 読みこんだファイルの内容
   */
  public static String readFile(Context context, String fileName) {
    StringBuilder builder = new StringBuilder();
    BufferedReader reader = null;
    InputStream in = null;
    try {
      in = context.openFileInput(fileName);
      reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
      String str = null;
      // readLine drops line terminators and they are not re-added, so a file "a\nb" reads back as
      // "ab".
      while ((str = reader.readLine()) != null) {
        builder.append(str);
      }
      reader.close();
      in.close();
    } catch (Exception e) {
      // On any failure, such as a missing file, the text read so far is still returned, "" if
      // nothing was read.
      Logger.e(TAG, e.getMessage(), e);
    } finally {
      if (reader != null) {
        try {
          reader.close();
        } catch (Exception ignored) {
          //DO None
        }
      }
      if (in != null) {
        try {
          in.close();
        } catch (Exception ignored) {
          //DO None;
        }
      }
    }
    Logger.d(TAG, "readResult:" + builder);
    return builder.toString();
  }

  /**
   * ファイルに値を書き込む.
   *
   * @param writeData ファイルに書き込む内容
   * @param fileName  ファイル名
   */
  public static void writeFile(Context context, String writeData, String fileName) {
    PrintWriter pw = null;
    OutputStream out = null;
    try {
      // MODE_PRIVATE truncates an existing file, so each call replaces the whole content rather
      // than appending.
      out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
      pw = new PrintWriter(new OutputStreamWriter(out, "UTF-8"));
      // PrintWriter records write errors in a flag instead of throwing, so such errors do not
      // reach the catch below; no newline is added after writeData.
      pw.append(writeData);
      pw.close();
      out.close();
    } catch (Exception e) {
      Logger.e(TAG, e.getMessage(), e);
    } finally {
      if (pw != null) {
        try {
          pw.close();
        } catch (Exception ignored) {
        }
      }
      if (out != null) {
        try {
          out.close();
        } catch (Exception ignored) {
        }
      }
    }
  }

  public static String getMacAdressNoThread(Context context) {
    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
    // The cached value only decides whether Wi-Fi is switched on; the loop below re-reads the
    // address regardless.
    if (MAC_ADDRESS == null) {
      MAC_ADDRESS = wifiInfo.getMacAddress();
    }
    boolean wifiOnFlg = false;
    // wifiOnFlg records that this call asked for Wi-Fi to be enabled, so the same call disables it
    // again at the end.
    if (MAC_ADDRESS == null || "".equals(MAC_ADDRESS)) {
      wifiManager.setWifiEnabled(true);
      wifiOnFlg = true;
    }
    // This blocks the calling thread until a non-empty address is read, polling every 2000 ms for
    // at most MAC_RETRY_MAX polls or until the thread is interrupted.
    for (int retry = 0; retry < MAC_RETRY_MAX; retry++) {
      WifiManager loopWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
      WifiInfo loopWifiInfo = loopWifiManager.getConnectionInfo();
      // If every poll reads null or "", the method returns that value and the cache keeps it.
      MAC_ADDRESS = loopWifiInfo.getMacAddress();

      if (MAC_ADDRESS != null && !"".equals(MAC_ADDRESS)) {
        break;
      } else {
        try {
          Logger.d(TAG, "sleep 1 second getMacAdressNoThread....");
          // Five empty polls block the caller for about 10 seconds, which on the UI thread risks
          // an ANR.
          Thread.sleep(2000);
        } catch (InterruptedException ex) {
          // Restoring the interrupt flag lets the caller still see the interruption after the loop
          // ends early.
          Thread.currentThread().interrupt();
          break;
        } catch (Exception ex) {
          // Any other failure is logged and polling continues with the next attempt.
          Logger.d(TAG, ex.getMessage(), ex);
        }
      }
    }
    if (wifiOnFlg) {
      wifiManager.setWifiEnabled(false);
    }
    return MAC_ADDRESS;
  }

  /**
   * 基本環境情報を取得する.現在は常にnullを返す.
   */
  public static HashMap<String, String> getAppData(Context context) {
    HashMap<String, String> appDataMap = null;
    // With this null map, isRealEnvironment returns false and getEnvironment(map) returns null.
    return appDataMap;
  }

  /**
   * 実行環境の判定.
   */
  public static int getEnvironment() {
    // 2 maps in getHostName to the www host, and the URL builders use https for it.
    int retEnv = 2; // リリース
    return retEnv;
  }

  /**
   * 結果jsonからstatusを抽出する.
   */
  public static String getResultJson(String jsonStr) {
    String status = null;
    // Null or empty input returns null without logging.
    if (jsonStr == null || "".equals(jsonStr)) {
      return status;
    } else {
      try {
        JSONObject jObj = new JSONObject(jsonStr);
        // A body that is not JSON, or has no "status" key, throws here; the catch leaves status
        // null.
        status = jObj.getString("status");
      } catch (Exception ex) {
        //nop
      }
    }

    Logger.d(TAG, "getResultJson:" + status);
    return status;
  }

  /**
   * FlashPlayerがインストールされているか否かを判定する.
   *
   * @return インストールされている場合はtrue
   */
  public static boolean isInstalledFlashPlayer(Context context) {
    // Below API 11 the method reports installed without scanning any packages.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
      return true;
    }

    PackageManager packageManager = context.getPackageManager();
    // Lists every installed package and looks for an exact package-name match; the metadata flag
    // plays no part in the match.
    List<PackageInfo> packageInfoList = packageManager.getInstalledPackages(PackageManager.GET_META_DATA);

    for (int i = 0; i < packageInfoList.size(); i++) {
      final String packName = packageInfoList.get(i).packageName;
      if ("com.adobe.flashplayer".equals(packName)) {
        return true;
      }
    }
    return false;
  }

  /**
   * 音楽リストをパースする.
   *
   * @param json パースするjson
   * @return 音楽リスト
   */
  public static ArrayList<BgmDataDto> parseBgmJson(String json) {
    Logger.d("contents.info.json", "" + json);
    ArrayList<BgmDataDto> dataList = null;
    // Null or empty JSON gives null rather than an empty list, so callers can tell "no data" from
    // "empty array".
    if (json == null || "".equals(json)) {
      return dataList;
    }
    dataList = new ArrayList<BgmDataDto>();
    try {
      JSONArray array = new JSONArray(json);

      for (int i = 0; i < array.length(); i++) {
        // A non-object element throws ClassCastException and a missing key throws from getString;
        // both end the loop, so the list keeps only the entries before the bad one, e.g. 1 of 3 if
        // the second lacks "md5".
        JSONObject jObj = (JSONObject) array.get(i);
        BgmDataDto dto = new BgmDataDto();
        dto.filePath = jObj.getString("filePath");
        dto.dataName = jObj.getString("dataName");
        dto.md5 = jObj.getString("md5");
        dto.urlScheme = jObj.getString("urlScheme");

        Logger.d("----------- music data name ---------", "music.dataName:" + dto.dataName);
        dataList.add(dto);
      }
    } catch (Exception e) {
      Log.e(TAG, e.getMessage(), e);
    }
    return dataList;
  }

  /**
   * 端末情報をパースする.
   *
   * @param json パースするjson
   * @return 端末リスト
   */
  public static ArrayList<TerminalDto> parseTerminalJson(String json) {
    Logger.d("terminal.json", "" + json);
    ArrayList<TerminalDto> terminalList = null;
    // Same null-versus-list rule and partial result on a bad element as parseBgmJson; each element
    // needs both "device" and "model".
    if (json == null || "".equals(json)) {
      return terminalList;
    }
    terminalList = new ArrayList<TerminalDto>();
    try {
      JSONArray array = new JSONArray(json);

      for (int i = 0; i < array.length(); i++) {
        JSONObject jObj = (JSONObject) array.get(i);
        TerminalDto dto = new TerminalDto();
        dto.deviceName = jObj.getString("device");
        dto.modelName = jObj.getString("model");

        Logger.d("----------- model -----------", "terminal.model:" + dto.modelName);
        Logger.d("----------- device -----------", "terminal.device:" + dto.deviceName);
        terminalList.add(dto);
      }
    } catch (Exception ex) {
      Log.e(TAG, ex.getMessage(), ex);
    }
    return terminalList;
  }

  /**
   * 画像リストをパースする.
   *
   * @param json パースするjson
   * @return 画像リスト
   */
  public static ArrayList<ImageDataDto> parseImgJson(String json) {
    Logger.d("contents.info.json", "" + json);
    ArrayList<ImageDataDto> dataList = null;
    // Same contract as parseBgmJson, with the same four required keys per element.
    if (json == null || "".equals(json)) {
      return dataList;
    }
    dataList = new ArrayList<ImageDataDto>();
    try {
      JSONArray array = new JSONArray(json);

      for (int i = 0; i < array.length(); i++) {
        JSONObject jObj = (JSONObject) array.get(i);
        ImageDataDto dto = new ImageDataDto();
        dto.filePath = jObj.getString("filePath");
        dto.dataName = jObj.getString("dataName");
        dto.md5 = jObj.getString("md5");
        dto.urlScheme = jObj.getString("urlScheme");
        dataList.add(dto);
      }
    } catch (Exception ex) {
      Log.e(TAG, ex.getMessage(), ex);
    }
    return dataList;
  }

  /**
   * @param bytes MD5ハッシュを生成するバイトデータ.
   * @return バイトデータからMD5ハッシュ.
   * @throws java.security.NoSuchAlgorithmException
   */
  public static String crypt(byte[] bytes) throws NoSuchAlgorithmException {
    // Null and empty arrays are rejected up front with an unchecked exception, not an empty hash.
    if (bytes == null || bytes.length == 0) {
      throw new IllegalArgumentException("bytes to encript cannot be null or zero length");
    }
    // MD5 is a required algorithm on Java platforms, so the checked exception is declared but not
    // expected in practice.
    MessageDigest md = MessageDigest.getInstance("MD5");
    byte[] md5 = md.digest(bytes);
    return hashByte2MD5(md5);

  }

  private static String hashByte2MD5(byte[] md5) {
    StringBuilder hexString = new StringBuilder();
    for (int i = 0; i < md5.length; i++) {
      // Pads bytes below 0x10 with a leading zero, so 0x0a becomes "0a" and 0xff stays "ff"; a
      // 16-byte digest always gives 32 lowercase hex characters.
      if ((md5[i] & 0xff) < 0x10) {
        hexString.append("0" + Integer.toHexString((0xFF & md5[i])));
      } else {
        hexString.append(Integer.toHexString(0xFF & md5[i]));
      }
    }
    return hexString.toString();
  }

  /**
   * sdcardからファイルを読み込む.
   *
   * @param filePath sdcardのファイル名
   * @return ファイルの内容
   */
  public static byte[] readSdCardFile(String filePath) {
    byte[] returnVal = null;
    try (FileInputStream fis = new FileInputStream(filePath)) {
      // The buffer is sized from available() and filled by a single read; if read throws after
      // allocation, the allocated array is still returned.
      returnVal = new byte[fis.available()];
      fis.read(returnVal);
    } catch (Exception ex) {
      Logger.e(TAG, ex.getMessage(), ex);
    } catch (OutOfMemoryError outErr) {
      Logger.e(TAG, outErr.getMessage(), outErr);
    }
    return returnVal;
  }

  /**
   * sdcardパスを拾う.
   *
   * @return sdcardパス
   */
  public static String getSdcardPath() {
    String path = Environment.getExternalStorageDirectory().getAbsolutePath();
    return path;
  }

  public static ArrayList<String> getAudioFileNameList(String targetDir) {
    ArrayList<String> fileNames = null;
    // targetDir is appended with no separator, so it must begin with "/", e.g. "/music".
    File f = new File(Util.getSdcardPath() + targetDir);
    File[] files = f.listFiles();
    // Returns null both when the path is not a listable directory and when it is empty, never an
    // empty list; subdirectory names are included and order is unspecified.
    if (files != null && files.length > 0) {
      fileNames = new ArrayList<String>();
      for (int i = 0; i < files.length; i++) {
        File nowFile = files[i];
        fileNames.add(nowFile.getName());
      }
    }
    return fileNames;
  }

  /**
   * コンテンツをダウンロードする.
   *
   * @param urlStr   ダウンロードするURL
   * @param filePath 保存するローカルのファイルパス
   * @return 成功の場合はtrue
   */
  public static boolean downloadContents(String urlStr, String filePath) {
    Logger.d(TAG, "download uri:" + urlStr);
    boolean result = false;
    int BUFFER_SIZE = 10 * 1024;
    BufferedInputStream in = null;
    BufferedOutputStream out = null;
    try {
      URI uri = new URI(urlStr);
      HttpClient httpClient = new DefaultHttpClient();
      // Only the connect timeout is set to 15000 ms.
      httpClient.getParams().setParameter("http.connection.timeout", 15000);

      HttpGet request = new HttpGet();
      request.setURI(uri);
      HttpResponse httpResponse = httpClient.execute(request);
      int resCode = httpResponse.getStatusLine().getStatusCode();
      // Any status other than 200 leaves result false and creates no file.
      if (resCode == 200) {
        File file = new File(filePath);
        in = new BufferedInputStream(httpResponse.getEntity().getContent(), BUFFER_SIZE);
        // false opens the file for overwrite, so an existing download at filePath is replaced.
        out = new BufferedOutputStream(new FileOutputStream(file, false), BUFFER_SIZE);
        byte[] buf = new byte[BUFFER_SIZE];
        int size = 0;
        while ((size = in.read(buf)) != -1) {
          out.write(buf, 0, size);
        }
        out.flush();
        out.close();
        in.close();
        // true is set only after the whole body is copied; a failure during the copy returns false
        // and can leave a partial file at filePath.
        result = true;
      }
    } catch (URISyntaxException uriEx) {
      Logger.d(TAG, uriEx.getMessage(), uriEx);
    } catch (ClientProtocolException protocolEx) {
      Logger.d(TAG, protocolEx.getMessage(), protocolEx);
    } catch (IOException ioEx) {
      Logger.d(TAG, ioEx.getMessage(), ioEx);
    } catch (Exception ex) {
      Logger.d(TAG, ex.getMessage(), ex);
    } finally {
      if (out != null) {
        try {
          out.flush();
          out.close();
        } catch (Exception ignored) {
        }
      }
      if (in != null) {
        try {
          in.close();
        } catch (Exception ignored) {
        }
      }
    }
    return result;
  }

  /**
   * SDカードが利用できるかチェックする.
   *
   * @return SDカードが利用可能な場合は true
   */
  public static boolean isSDCardAvailable() {
    // Only MEDIA_MOUNTED counts; a card mounted read-only gives false.
    return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
  }

  /**
   * フォルダを作成する.
   *
   * @return 存在している・作成できた場合は true
   */
  public static boolean isMkdir(String dir) {
    File f_dir = new File(dir);
    // mkdirs runs only when the path is absent; an existing plain file at that path still returns
    // true.
    return f_dir.exists() || f_dir.mkdirs();
  }

  /**
   * 同じファイル名が存在しているかどうかを調べる.
   *
   * @return ファイルが存在する場合はtrue
   */
  public static boolean isSameFileNameExist(String filePath) {
    File file = new File(filePath);
    boolean isExist = false;
    // A directory at the path counts as not existing.
    if (file.exists() && file.isFile()) {
      Logger.v(TAG, "File has already existed. filePath is " + filePath);
      isExist = true;
    } else {
      Logger.v("--------- file check --------", "path:" + filePath);
      isExist = false;
    }
    return isExist;
  }

  /**
   * BGMのファイル名を取得する.
   *
   * @param requestFileName コンテンツ名からBGM名に変換する
   * @return　変換後のファイル名
   */
  public static String getBgmFileName(String requestFileName) {
    String fileName = null;
    Logger.d(TAG, "requestFileName:" + requestFileName);

    // The "jingle" substring test comes second, so any name containing it is returned unchanged,
    // slashes included; "quest" becomes "music_001", and an unlisted "event/1" falls to the last
    // branch and becomes "event_1".
    if ("theme".equals(requestFileName)) {
      fileName = "music_006";
    } else if (requestFileName.indexOf("jingle") != -1) { //ジングルの場合
      fileName = requestFileName;
    } else if ("gacha".equals(requestFileName)) { //ガチャの場合
      fileName = "music_005";
    } else if ("quest".equals(requestFileName)) {
      fileName = "music_001";
    } else if ("powerup".equals(requestFileName)) {
      fileName = "music_002";
    } else if ("bossbattle".equals(requestFileName)) {
      fileName = "music_003";
    } else if ("userbattle".equals(requestFileName)) {
      fileName = "music_004";
    } else {
      fileName = Util.replaceSlash(requestFileName);
    }
    Logger.d(TAG, "playBGM.fileName:" + fileName);

    return fileName;
  }

  /**
   * 効果音のファイル名を取得する.
   */
  public static String getSoundFileName(String requestFileName) {
    String fileName = null;

    // Only the exact "button/1" maps to "button_1".
    if ("button/1".equals(requestFileName)) {
      fileName = "button_1";
    } else if (requestFileName.indexOf("anime_gacha") != -1 || requestFileName.indexOf("anime_evolve") != -1) {
      fileName = Util.replaceSlash(requestFileName);
    } else if (requestFileName.indexOf("effect") != -1) {
      fileName = requestFileName;
      // String.replace swaps every occurrence, and "3000" wins over "5100", e.g. "effect/3000"
      // becomes "effect/1300" and then "effect_1300".
      if (requestFileName.indexOf("3000") != -1) {
        fileName = requestFileName.replace("3000", "1300");
      } else if (requestFileName.indexOf("5100") != -1) {
        fileName = requestFileName.replace("5100", "5000");
      }
      fileName = Util.replaceSlash(fileName);
    } else {
      fileName = requestFileName;
      fileName = Util.replaceSlash(fileName);
    }
    Logger.d(TAG, "playSE.fileName:" + fileName);
    return fileName;
  }

  /**
   * ローカルリソースかどうかを判定する.
   *
   * @param fileName ローカルリソース名
   * @return ローカルリソースならtrue
   */
  public static boolean isLocalResouce(String fileName) {
    boolean result = false;
    // An exact, case-sensitive comparison against 17 fixed names; names produced by getBgmFileName
    // or getSoundFileName such as "music_001" or "button_1" match.
    if ("anime_evolve_1100".equals(fileName) || "anime_gacha_1101".equals(fileName) || "anime_gacha_1200".equals(fileName)
        || "anime_gacha_1300".equals(fileName) || "anime_gacha_1400".equals(fileName) || "button_1".equals(fileName)
        || "effect_1300".equals(fileName) || "jingle_levelup".equals(fileName) || "jingle_questclear".equals(fileName)
        || "jingle_youwin".equals(fileName) || "music_005".equals(fileName) || "music_006".equals(fileName)
        || "music_008".equals(fileName) || "music_001".equals(fileName) || "music_002".equals(fileName)
        || "music_003".equals(fileName) || "music_004".equals(fileName)) {
      result = true;
    }
    return result;
  }

  /**
   * スラッシュを置き換える.
   *
   * @param oldStr 元の文字列
   * @return 変換後の文字列
   */
  public static String replaceSlash(String oldStr) {
    String returnVal = "";
    try {
      // A null input throws here and the catch returns "", so null and empty input both give "".
      returnVal = oldStr.replace("/", "_");
    } catch (Exception ex) {
      Logger.e(TAG, ex.getMessage(), ex);
    }
    return returnVal;
  }

  /**
   * action/からファイル名を取り出す.
   */
  public static String getFileNameFromAction(String actionStr) {
    String returnVal = null;
    // The prefix is matched anywhere in the string and removed wherever it occurs, not only at the
    // start.
    if (actionStr.indexOf("action:playSEInDocuments/") != -1) {
      returnVal = actionStr.replace("action:playSEInDocuments/", "");
      if (returnVal.indexOf("/") != -1) {
        // The text after the first '/' is a loop count; "-1" or "0" is dropped, so
        // "action:playSEInDocuments/se/0" gives "se", while "se/3" gives "se_3".
        String roopNum = returnVal.substring(returnVal.indexOf("/") + 1);
        if ("-1".equals(roopNum) || "0".equals(roopNum)) {
          returnVal = returnVal.substring(0, returnVal.indexOf("/")).replace("/", "_");
        } else {
          returnVal = returnVal.replace("/", "_");
        }
      } else {
        returnVal = returnVal.replace("/", "_");
      }
    } else if (actionStr.indexOf("action:playBGMInDocuments/") != -1) {
      // Same handling as the SE branch, e.g. "action:playBGMInDocuments/town/-1" gives "town".
      returnVal = actionStr.replace("action:playBGMInDocuments/", "");
      if (returnVal.indexOf("/") != -1) {
        String roopNum = returnVal.substring(returnVal.indexOf("/") + 1);
        if ("-1".equals(roopNum) || "0".equals(roopNum)) {
          returnVal = returnVal.substring(0, returnVal.indexOf("/")).replace("/", "_");
        } else {
          returnVal = returnVal.replace("/", "_");
        }
      } else {
        returnVal = returnVal.replace("/", "_");
      }
    } else if (actionStr.indexOf("action:playSE/") != -1) {
      // The plain forms keep everything after the prefix, e.g. "action:playSE/button/1" gives
      // "button_1"; an unrecognised action returns null.
      returnVal = actionStr.replace("action:playSE/", "").replace("/", "_");
    } else if (actionStr.indexOf("action:playBGM/") != -1) {
      returnVal = actionStr.replace("action:playBGM/", "").replace("/", "_");
    }

    return returnVal;
  }

  /**
   * action/からアクション名を取り出す.
   *
   * @return アクション名
   */
  public static String getActionName(String actionStr) {
    String returnVal = "";
    // Substring checks in this order decide the name; no match returns "".
    if (actionStr.indexOf("action:announceRead") != -1) {
      returnVal = "announceRead";
    } else if (actionStr.indexOf("action:authFacebook") != -1) { //facebook連携
      returnVal = "authFacebook";
    } else if (actionStr.indexOf("action:authTwitter") != -1) { //twitter連携
      returnVal = "authTwitter";
    }
    return returnVal;
  }

  /**
   * action/からアクションのパラメータを取り出す.
   *
   * @return アクションのパラメータ
   */
  public static String getActionParan(String actionStr) {
    String returnVal = "";
    if (actionStr.indexOf("/") != -1) {
      // The result keeps the leading slash: "action:foo/bar" gives "/bar", and no slash gives "".
      returnVal = actionStr.substring(actionStr.indexOf("/"));
    }
    return returnVal;
  }

  /**
   * 日付を取得する.(yyyyMMddHHmmssSSS)
   */
  public static String getDateStr() {
    // Always 17 digits (year down to milliseconds) in the default time zone.
    SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmssSSS");
    Date date = new Date();
    String sendTime = format.format(date);
    return sendTime;
  }

  /**
   * SharePreferenceデータを全消去する.
   */
  public static void deletePrefKeys(Context context) {
    SharedPreferences preference = context.getSharedPreferences("legend_contents", Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = preference.edit();
    Map<String, ?> keys = preference.getAll();
    // Each key of the "legend_contents" file is removed individually; with no keys, commit is
    // skipped.
    if (keys.size() > 0) {
      for (String key : keys.keySet()) {
        Logger.d("-------- delete -------", "delete:" + key);
        editor.remove(key);
      }
      // commit writes synchronously and blocks the caller until the file is saved.
      editor.commit();
    }
  }

  /**
   * SDカード上のファイルを削除する.
   *
   * @param delFilePath 削除するファイル
   */
  public static void deleteSdFile(String delFilePath) {
    try {
      // Null or empty paths are ignored, and only regular files are deleted; a directory at the
      // path is left in place.
      if (delFilePath != null && !"".equals(delFilePath)) {
        if (Util.isSameFileNameExist(delFilePath)) {
          File delFile = new File(delFilePath);
          delFile.delete();
        }
      }
    } catch (Exception ex) {
      Logger.e(TAG, ex.getMessage(), ex);
    }
  }

  /**
   * イメージファイルの拡張子を削除する.
   */
  public static String removeImgExtension(String param) {
    String retStr = param;

    // Only all-lower and all-upper spellings are covered, so ".Png" stays; matches anywhere are
    // removed, e.g. "a.png.bak" becomes "a.bak".
    String[] removeStr = {".jpg", ".jpg".toUpperCase(), ".jpeg", ".jpeg".toUpperCase(), ".png", ".png".toUpperCase(), ".gif", ".gif".toUpperCase()};
    for (String nowStr : removeStr) {
      retStr = retStr.replace(nowStr, "");
    }
    return retStr;
  }

  /**
   * VersionCodeを取得する.
   *
   * @return VersionCode
   */
  public static int getVersionCode(PackageManager pm) {
    int versionCode = 0;
    try {
      // The Java package of the chaos class is used as the application package name; any lookup
      // failure leaves 0.
      versionCode = pm.getPackageInfo(chaos.class.getPackage().getName(), 0).versionCode;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return versionCode;
  }

  /**
   * base64on用画像接頭辞を取得する.
   */
  public static String getBase64ImgPrefix(String fileName) {
    String preFix = "";
    // Checks run on the lower-cased name as substrings, png first, then gif; jpg, jpeg and any
    // other name all get the jpg prefix.
    if (fileName.toLowerCase().indexOf(".png") != -1) {
      preFix = "data:image/png;base64,";
    } else if (fileName.toLowerCase().indexOf(".gif") != -1) {
      preFix = "data:image/gif;base64,";
    } else if (fileName.toLowerCase().indexOf(".jpg") != -1 || fileName.toLowerCase().indexOf(".jpeg") != -1) {
      preFix = "data:image/jpg;base64,";
    } else {
      preFix = "data:image/jpg;base64,";
    }
    return preFix;
  }

  /**
   * base64で文字列を取得する.
   *
   * @return base64で文字列
   */
  public static String getBase64Str(InputStream is) {
    String base64Str = "";
    // Copies the stream into memory in 1000-byte chunks before encoding the whole buffer at once.
    byte[] buffer = new byte[1000];
    ByteArrayOutputStream bos = new ByteArrayOutputStream();

    try {
      while (true) {
        int size = is.read(buffer, 0, buffer.length);
        if (size == -1) {
          break;
        }
        bos.write(buffer, 0, size);
      }
      // The caller's stream is closed here on success; after an IOException it is left open and ""
      // is returned.
      is.close();
      base64Str = Base64.encode(bos.toByteArray());
    } catch (IOException e) {
      e.printStackTrace();
    }

    return base64Str;
  }

  /**
   * 端末のグローバルIPを取得する.
   *
   * @return 端末のグローバルIP
   */
  public static String getPublicIpAddress() {
    String retPublicIp = null;
    URI uri;
    try {
      // Fetches the first line of a plain-text IP echo page with a 5000 ms connect timeout;
      // non-200 responses and handled errors give null.
      uri = new URI("http://icanhazip.com/");
      HttpClient httpClient = new DefaultHttpClient();
      httpClient.getParams().setParameter("http.connection.timeout", 5000);

      HttpGet request = new HttpGet();
      request.setURI(uri);
      HttpResponse httpResponse = httpClient.execute(request);
      int resCode = httpResponse.getStatusLine().getStatusCode();

      Logger.d(TAG, "get public ip resCode:" + resCode);
      if (resCode == 200) {
        InputStreamReader isr = new InputStreamReader(httpResponse.getEntity().getContent());
        BufferedReader br = new BufferedReader(isr);
        retPublicIp = br.readLine();
        Logger.d(TAG, "publicIp=" + retPublicIp);
        br.close();
        isr.close();
      }
    } catch (URISyntaxException e) {
      e.printStackTrace();
    } catch (ClientProtocolException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return retPublicIp;
  }

  /**
   * ホスト名を取得する.
   *
   * @param env 環境
   */
  public static String getHostName(int env) {
    // Codes 0, 1 and 4 to 8 each select their own host, 3 selects Consts.LOCAL_HOST, and 2 and any
    // unlisted value select the www host.
    return (env == 0) ? "alpha.game-api.example" :
        ((4 == env) ? "beta.game-api.example" :
            ((5 == env) ? "gamma.game-api.example" :
                ((6 == env) ? "delta.game-api.example" :
                    ((7 == env) ? "epsilon.game-api.example" :
                        ((8 == env) ? "zeta.game-api.example" :
                            ((1 == env) ? "preprod.game-api.example" :
                                ((3 == env) ? Consts.LOCAL_HOST :
                                    ((2 == env) ? "www.game-api.example" : "www.game-api.example"))))))));
  }

  /**
   * 端末のプライベートIPを取得する.
   *
   * @return 端末のプライベートIP
   */
  public static String getPrivateIpAddress(Context context) {
    WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    WifiInfo wifiInfo = wifiManager.getConnectionInfo();
    int ipAddress = wifiInfo.getIpAddress();
    // Any non-zero int is formatted here. 0, when Wi-Fi has no address, falls through to the
    // interface scan below.
    if (ipAddress != 0) {
      String ip = "" + ((ipAddress >> 0) & 0xff) + "." + ((ipAddress >> 8) & 0xff) + "." + ((ipAddress >> 16) & 0xff) + "." + ((ipAddress >> 24) & 0xff);
      Logger.d(TAG, "wifi address=" + ip);
      return ip;
    }

    try {
      // Returns the first non-loopback address that matches the digit-and-dot pattern; IPv6
      // strings contain ':' and are skipped, and finding none gives null.
      for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
        NetworkInterface intf = en.nextElement();
        for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
          InetAddress inetAddress = enumIpAddr.nextElement();
          String hostAddress = inetAddress.getHostAddress();
          Logger.d(TAG, "3g address=" + hostAddress);

          if (!inetAddress.isLoopbackAddress() && !"127.0.0.1".equals(hostAddress) && !"0.0.0.0".equals(hostAddress)) {
            if (hostAddress.matches("^[0-9¥.]+$")) {
              return hostAddress;
            }
          }
        }
      }
    } catch (SocketException ex) {
      ex.printStackTrace();
    }

    return null;
  }

  public static String getAndroidId(Context context) {
    String androidId = null;
    try {
      // A null result or any exception yields "0", so callers never get null from this method.
      androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
      if (androidId == null) {
        androidId = "0";
      }
    } catch (Exception ex) {
      androidId = "0";
    }
    return androidId;
  }

  public static void sendApiGetMethod(String url, String apiName) {
    // apiName is used only in log lines, so null is replaced by "" to keep them readable.
    if (apiName == null) {
      apiName = "";
    }
    try {
      Logger.d(TAG, apiName + " url:" + url);
      URI uri = new URI(url);
      HttpClient httpClient = new DefaultHttpClient();
      httpClient.getParams().setParameter("http.connection.timeout", 15000);

      HttpGet request = new HttpGet();
      request.setURI(uri);
      HttpResponse httpResponse = httpClient.execute(request);
      // The status is only logged; callers get no result and cannot tell success from failure.
      int resCode = httpResponse.getStatusLine().getStatusCode();
      Logger.d(TAG, apiName + " resCode:" + resCode);
      if (resCode == 200) {
        Logger.d(TAG, apiName + " Success!");
      }
    } catch (URISyntaxException e) {
      e.printStackTrace();
    } catch (ClientProtocolException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * 課金価格リストを取得する.
   *
   * @return 課金価格リスト
   */
  public static ArrayList<PurchasePriceDto> getPurchasePriceList() {
    HttpClient httpClient = new DefaultHttpClient();
    HttpGet request = new HttpGet("https://cdn.game-api.example/android/purchase/purchasePrice.json");
    ArrayList<PurchasePriceDto> purchasePriceList = null;
    try {
      HttpResponse response = httpClient.execute(request);
      int statusCode = response.getStatusLine().getStatusCode();
      // null means no usable response (non-200, empty body or network error), while a non-null
      // list may be partial if a JSON element fails below.
      if (200 != statusCode) {
        return purchasePriceList;
      }
      ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
      response.getEntity().writeTo(outputStream);
      // Decodes the body with the platform default charset.
      String json = outputStream.toString();
      Logger.d(TAG, "purchase price json" + json);
      if (json == null || "".equals(json)) {
        return purchasePriceList;
      }
      purchasePriceList = new ArrayList<PurchasePriceDto>();
      try {
        JSONArray array = new JSONArray(json);

        for (int i = 0; i < array.length(); i++) {
          JSONObject jObj = (JSONObject) array.get(i);
          PurchasePriceDto dto = new PurchasePriceDto();
          dto.productId = jObj.getString("productId");
          dto.price = jObj.getString("price");
          purchasePriceList.add(dto);
        }

      } catch (Exception ex) {
        Log.e(TAG, ex.getMessage(), ex);
      }
    } catch (UnknownHostException uEx) {
      Logger.d(TAG, uEx.getMessage(), uEx);
    } catch (Exception ex) {
      Logger.d(TAG, ex.getMessage(), ex);
    }
    return purchasePriceList;
  }

  /**
   * URLが対象の場合、CaSPConnectにリゾースIDを送信する.
   *
   * @param url 判定するURL
   */
  public static void sendCaSpConnectIfTargetUrl(Context context, String url) {
    Logger.d("sendCaSpConnectIfTargetUrl", "url:" + url);
    int resId = 0;
    // The registration URL is tested first, so it wins when a URL contains both resource strings;
    // with no match resId stays 0.
    if (url.indexOf(context.getResources().getString(R.string.casp_con_cid_reg_id_url)) != -1) {
      Logger.d("sendCaSpConnectIfTargetUrl", "reg id completed!");
      resId = R.integer.casp_con_cid_reg_id;
    } else if (url.indexOf(context.getResources().getString(R.string.casp_con_cid_tutorial_url)) != -1) {
      Logger.d("sendCaSpConnectIfTargetUrl", "tutorial completed!");
      resId = R.integer.casp_con_cid_tutorial;
    }

    // The final copy lets the anonymous Runnable capture the chosen id; with 0 the thread starts
    // and does nothing.
    final int paramResId = resId;
    Thread t = new Thread(new Runnable() {
      @Override
      public void run() {
        if (paramResId > 0) {
          Util.sendCaSpConnect(context, paramResId);
        }
      }
    });
    t.start();
  }

  /**
   * @param convResId リゾースID
   */
  public static void sendCaSpConnect(Context context, int convResId) {
    // An empty LinkedHashMap, so the three-argument overload logs no options.
    Map<String, String> options = new LinkedHashMap<String, String>();
    sendCaSpConnect(context, convResId, options);
  }

  /**
   * CaSPConnect送信用の値をログに出力する.
   *
   * @param convResId リゾースID
   */
  public static void sendCaSpConnect(Context context, int convResId, Map<String, String> options) {

    UserDao dao = new UserDao();
    String uuId = dao.getUuid(context);

    if (Logger.DEBUG) {
      // Options are logged in the map's iteration order, and only when debug logging is on.
      Iterator<String> keys = options.keySet().iterator();
      while (keys.hasNext()) {
        String key = keys.next();
        Logger.d(TAG, "sendCaSpConnect Options Key:" + key + " value:" + options.get(key));
      }
    }
    // Resolves the resource id to its integer value; an unknown id throws a resource-not-found
    // exception to the caller.
    int convId = context.getResources().getInteger(convResId);

    Logger.d(TAG, "sendCaSpConnect:" + uuId + " convId:" + convId);
  }

  /**
   * FacebookアプリIDをログに出力する.
   */
  public static void sendFacebookPublishInstall(Context context) {
    // The background thread only reads a string resource and logs it.
    Thread t = new Thread(new Runnable() {
      @Override
      public void run() {
        String facebookAppId = context.getResources().getString(R.string.facebook_app_id);
        Logger.d(TAG, "facebookAppId:" + facebookAppId);
      }
    });
    t.start();
  }

  /**
   * ランダムでローディング画像を指定する.
   */
  public static void setLoadingImage(Context context, ImageView loadingImage) {
    try {
      if (isSDCardAvailable()) {
        String loadingImgDirStr =
            Util.getSdcardPath() + "/download/legend-jp/info/li";
        if (loadingImgDirStr == null || "".equals(loadingImgDirStr)) {
          return;
        }

        File loadingImgDir = new File(loadingImgDirStr);
        // listFiles returns null when the directory is missing, which skips the image; an empty
        // directory divides by zero below and ends in the catch.
        File[] loadingImgArray = loadingImgDir.listFiles();
        if (loadingImgArray != null) {
          // Index is the current time modulo the file count; with 4 files and a time ending in 7,
          // the index is 3.
          int fileIdx = (int) (System.currentTimeMillis() % loadingImgArray.length);
          SharedPreferences pref = context.getSharedPreferences("loading_image_setting", Context.MODE_PRIVATE);
          int lastLoadFileIdx = pref.getInt("last_load_file_idx", 0);
          // A repeat of the last index moves one step with wrap-around (3 of 4 becomes 0), so two
          // calls in a row differ whenever there are at least 2 files.
          if (fileIdx == lastLoadFileIdx) {
            if (fileIdx == (loadingImgArray.length - 1)) {
              fileIdx = 0;
            } else {
              fileIdx++;
            }
          }
          loadingImage.setImageURI(Uri.fromFile(loadingImgArray[fileIdx]));
          // Storing the index used is what lets the next call avoid repeating it.
          pref.edit().putInt("last_load_file_idx", fileIdx).commit();
        }
      }
    } catch (Exception e) {
      Logger.e(TAG, "setLoadingImage error:", e);
    }
  }

  /**
   * キャッシュファイルを削除する.
   */
  public static void clearApplicationData(File cache) {
    // The parent of the cache directory is the app data directory; every entry except lib,
    // shared_prefs and files is deleted, including the cache directory itself.
    File appDir = new File(cache.getParent());
    if (appDir.exists()) {
      String[] children = appDir.list();
      for (String s : children) {
        if (!s.equals("lib") && !s.equals("shared_prefs") && !s.equals("files")) {
          deleteDir(new File(appDir, s));
          Logger.d(TAG, "**************** File /data/data/APP_PACKAGE/" + s + " DELETED *******************");
        }
      }
    }
  }

  /**
   * 指定ファイルを削除する.
   */
  public static boolean deleteDir(File dir) {
    // Deletes depth-first and stops at the first child that cannot be deleted, returning false and
    // leaving the remaining entries; a plain file skips the loop and is deleted directly.
    if (dir != null && dir.isDirectory()) {
      String[] children = dir.list();
      for (int i = 0; i < children.length; i++) {
        boolean success = deleteDir(new File(dir, children[i]));
        if (!success) {
          return false;
        }
      }
    }
    return dir.delete();
  }
}
