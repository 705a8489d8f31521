/*
 * Drives in-app billing through one shared static IabHelper and caches a pending purchase in the
 * Cocos2dxPrefsFile preferences until it is handed to the BillingReflectionListener that the
 * stored context must implement. Callers set the public key and product IDs and build the
 * inventory listener before init, which creates the helper, starts setup and, on success, queries
 * the inventory with that listener. A purchase from RequestPurchase, or one found unconsumed in
 * the inventory, is encrypted into the code1 to code5 entries, flagged with code-clear false, and
 * consumed. checkPurchaseRequest later decrypts those entries for the verify call;
 * purchaseEncryptedResponseClear or a failed check removes them and sets code-clear true.
 */
package jp.co.soltavex.chaos.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.security.Key;
import java.util.ArrayList;
import java.util.HashSet;

import jp.co.soltavex.chaos.util.IabHelper;
import jp.co.soltavex.chaos.util.IabResult;
import jp.co.soltavex.chaos.util.InappPurchaseEncrypter;
import jp.co.soltavex.chaos.util.Inventory;
import jp.co.soltavex.chaos.util.Logger;
import jp.co.soltavex.chaos.util.Purchase;

public class InappPurchase {
	/**
	 * Callbacks reach this interface only when billingActivity implements it; otherwise each call
	 * site just logs.
	 */
	public interface BillingReflectionListener {
		public void IabCommunicationFinished();
		public void callPurcaseVerifyApi(Context con,final String json, final String sign);
	}

	/**
	 * Product IDs checked by the inventory listener; SetProductID keeps them free of duplicates.
	 */
	private static ArrayList<String> purchasIDList = new ArrayList<String>();

	/**
	 * Read once, when init constructs the helper, so SetEncodePublicKey must be called before
	 * init.
	 */
	private static String base64EncodedPublicKey = "";
	
	/**
	 * Used both as a Context and, by cast, as an Activity for the UI thread and the purchase flow.
	 */
	static Context billingActivity;
	static IabHelper mHelper;
	static private BillingReflectionListener sBillingReflectionListener;
	private static final String TAG = chaos.class.getSimpleName();
	
	/**
	 * Built by CreateInventoryListener; init's setup callback passes whatever value this holds
	 * when setup finishes.
	 */
	private static IabHelper.QueryInventoryFinishedListener mGotInventoryListener= null;
	
	// Google Plyaトラブル回避用ダイアログ
	static AlertDialog alertDialog = null;
	// リトライ判定フラグ
	private static boolean isRetryReflectionAPI = false;

	/**
	 * Preference keys for one cached purchase: encrypted JSON, its IV, encrypted signature, its
	 * IV, and the Base64 AES key. A new cache overwrites all five, so only one pending purchase is
	 * held at a time.
	 */
	private static String[] prefcodecheck = {
		"code1",
		"code2",
		"code3",
		"code4",
		"code5"
	};
	
	static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		public void onConsumeFinished(Purchase purchase, IabResult result){
			Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

			// HandleDispose nulls the helper, so late callbacks stop here.
			if (mHelper == null) return;
			if (result.isSuccess()) {
				Logger.d(TAG, "Consumption successful. Provisioning.");
			}
			Log.d(TAG, "End consumption flow.");
		}

	};
	
	static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener= new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase, String psrsonalCode, String secureKey){
			Logger.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);


            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;
            // Either value missing means nothing is cached, consumed or sent for verification.
            if (psrsonalCode==null)return;
			if (secureKey==null)return;

            //TODO Android起動OFF対策
            //一旦情報を保存(キャッシュ)、何らかの理由で購入後タスクが完了しなかった場合は次回以降サーバリクエスト成功するまで保存を続ける
            //サーバリクエスト成功時に保存キャッシュは消す
            Context ctx = InappPurchase.billingActivity;
    		// The cache is written before consuming, so a purchase whose verify call never
    		// completes can be found again by checkPurchaseRequest.
    		SharedPreferences prefs =  ctx.getSharedPreferences("Cocos2dxPrefsFile", 0);
    		SharedPreferences.Editor editor = prefs.edit();
    		// One fresh key per purchase encrypts both strings and is itself stored under code5.
    		Key keyRandom = InappPurchaseEncrypter.makeRandomKey();
    		editor.putBoolean("code-clear", false);
    		// データ暗号化
    		String encryptjson = InappPurchaseEncrypter.getAESEncodeString(psrsonalCode, keyRandom);
    		editor.putString("code1", encryptjson);
    		Logger.d(TAG, "Saved ShredPreferences! code1:encryptjson");
    		
    		// The IV is read right after each encryption, so code2 and code4 each hold what the
    		// encrypter reports after its own call.
    		String base64encryptiv = Base64.encodeToString(InappPurchaseEncrypter.iv, Base64.URL_SAFE | Base64.NO_WRAP);
    		editor.putString("code2", base64encryptiv);
    		Logger.d(TAG, "Saved ShredPreferences! code2:base64encryptiv");
    		
    		String encryptsignaturre = InappPurchaseEncrypter.getAESEncodeString(secureKey, keyRandom);
    		editor.putString("code3", encryptsignaturre);
    		Logger.d(TAG, "Saved ShredPreferences! code3:encryptsignaturre");
    		
    		base64encryptiv = Base64.encodeToString(InappPurchaseEncrypter.iv, Base64.URL_SAFE | Base64.NO_WRAP);
    		editor.putString("code4", base64encryptiv);
    		Logger.d(TAG, "Saved ShredPreferences! code1:encryptjson");
    		
    		String base64key = Base64.encodeToString(keyRandom.getEncoded(), Base64.URL_SAFE | Base64.NO_WRAP);
    		editor.putString("code5", base64key);
    		Logger.d(TAG, "Saved ShredPreferences! code1:encryptjson");
    		
    		editor.commit();

            // 消費
            mHelper.consumeAsync(purchase, mConsumeFinishedListener);

			// Verification is requested after consumption has only been started, not finished.
			if(InappPurchase.billingActivity instanceof BillingReflectionListener){
				((BillingReflectionListener)InappPurchase.billingActivity).callPurcaseVerifyApi(InappPurchase.billingActivity, psrsonalCode, secureKey);
			}else{
				Logger.d(TAG, "billingActivity not implements BillingReflectionListener!!");
			}
		}
	};
	
	/**
	 * Resets the retry flag and replaces the helper; setup runs asynchronously and the inventory
	 * query starts only from its success callback.
	 */
	public static void init(Context activity)
    {
		billingActivity = activity;
		InappPurchase.isRetryReflectionAPI = false;

        // Create the helper, passing it our context and the public key to verify signatures with
        Logger.d(TAG, "Creating IAB helper.");
        mHelper = new IabHelper(billingActivity, base64EncodedPublicKey);

        // enable debug logging (for a production application, you should set this to false).
        mHelper.enableDebugLogging(true);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        Logger.d(TAG, "Starting setup.");
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {

                Logger.d(TAG, "Setup finished.");

                // On setup failure no inventory query runs, so the inventory listener and its
                // checkPurchaseRequest call never fire.
                if (!result.isSuccess()) {
                	// 課金承認失敗
                	Logger.d(TAG, "課金承認失敗");
                    return;
                }

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                Logger.d(TAG, "Setup successful. Querying inventory.");
                
                mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        });
	}
	
	/**
	 * The return value is inverted from the helper's: true means the helper did not take the
	 * result, false means it did or no helper exists.
	 */
	public static boolean HandleActivityResult(int requestCode, int resultCode, Intent data) {
		boolean bHandle;
		if (mHelper == null) return false;
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)){
		    // not handled, so handle it ourselves (here's where you'd
		    // perform any handling of activity results not related to in-app
		    // billing...
			bHandle = true;
		}
		else {
            Log.d(TAG, "onActivityResult handled by IABUtil.");
            bHandle = false;
		}
		return bHandle;
	}
	
	public static void HandleDispose() {
		if (mHelper != null) {
			mHelper.dispose();
		    mHelper = null;
		}
	}
	
	/**
	 * The list is rebuilt from a HashSet, so adding an ID twice keeps one copy (list "a" plus "a"
	 * stays one entry), and the order follows set iteration rather than insertion.
	 */
	public static void SetProductID(String productid) {
		Logger.d("purchase test", "set productid:" + productid);
		Logger.d("purchase test", "set productid:" + productid);
		
		HashSet<String> setID = null;
		if(purchasIDList.size() == 0)	// まだデータが無い
		{
			setID = new HashSet<String>();
		}
		else							// すでにデータが存在する
		{
			setID = new HashSet<String>(purchasIDList);
		}
		setID.add(productid);
		purchasIDList.clear();
		purchasIDList.addAll(setID);
	}

	public static void SetEncodePublicKey(String publickey) {
		Logger.d("purchase test", "set publickey:" + publickey);
		base64EncodedPublicKey = publickey;
	}
	
	public static boolean getIsRetryReflectionAPI() {
		return InappPurchase.isRetryReflectionAPI;
	}
	
	/**
	 * Must run before init's setup finishes; each call replaces the previous listener.
	 */
	public static void CreateInventoryListener()
	{
		if( mGotInventoryListener != null ) {
			mGotInventoryListener = null;
		}
		
		mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
			public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
		    
			    Logger.d(TAG, "Query inventory finished.");
	    	    // Preferences are fetched before the disposal check, so billingActivity must
	    	    // already be set.
	    	    Context ctx = InappPurchase.billingActivity;
	            SharedPreferences prefs =  ctx.getSharedPreferences("Cocos2dxPrefsFile", 0);
				SharedPreferences.Editor editor = prefs.edit();
			    // Have we been disposed of in the meantime? If so, quit.
			    if (mHelper == null) return;
		    
			    // Is it a failure?
			    if (result.isFailure()) {
			        Logger.d(TAG, "Failed to query inventory: " + result);
			        return;
			    }
			    else
			    {
			    	Logger.d(TAG, "Query inventory was successful.");
			    }

			    // 登録済みの商品IDごとに未消費の購入を確認する
			    for( int i=0; InappPurchase.purchasIDList.size() > i; i++ )
			    {
				    // Only IDs registered through SetProductID are looked up; others in the
				    // inventory are left untouched.
				    Purchase gasPurchase = inventory.getPurchase(InappPurchase.purchasIDList.get(i));
				    if (gasPurchase != null ) {
				    	
				    	
				    	Log.d(TAG, "We have gas. Consuming it.");
				    	
				    	// State 0 is cached and then consumed; any other state is consumed without
				    	// caching. Several state-0 purchases overwrite the same five keys, so the
				    	// last one in the list stays cached.
				    	if (gasPurchase.getPurchaseState() == 0) {
				        	
				        	Log.d(TAG, "gasPurchaseState is succcess.");

							//TODO Android起動OFF対策
			    			//一旦情報を保存(キャッシュ)、何らかの理由で購入後タスクが完了しなかった場合は次回以降サーバリクエスト成功するまで保存を続ける
			    			//サーバリクエスト成功時に保存キャッシュは消す
			    			Key keyRandom = InappPurchaseEncrypter.makeRandomKey();
			    			editor.putBoolean("code-clear", false);
			    			// データ暗号化
			    			String encryptjson = InappPurchaseEncrypter.getAESEncodeString(gasPurchase.getOriginalJson(), keyRandom);
			    			editor.putString("code1", encryptjson);
			    			
			    			String base64encryptiv = Base64.encodeToString(InappPurchaseEncrypter.iv, Base64.URL_SAFE | Base64.NO_WRAP);
			    			editor.putString("code2", base64encryptiv);
			    			
			    			String encryptsignaturre = InappPurchaseEncrypter.getAESEncodeString(gasPurchase.getSignature(), keyRandom);
			    			editor.putString("code3", encryptsignaturre);
			    			
			    			base64encryptiv = Base64.encodeToString(InappPurchaseEncrypter.iv, Base64.URL_SAFE | Base64.NO_WRAP);
			    			editor.putString("code4", base64encryptiv);
			    			
			    			String base64key = Base64.encodeToString(keyRandom.getEncoded(), Base64.URL_SAFE | Base64.NO_WRAP);
			    			editor.putString("code5", base64key);
			    			
			    			editor.commit();

				    		mHelper.consumeAsync(gasPurchase, mConsumeFinishedListener);
				        }
				    	else{//success以外
				    		Log.d(TAG, "not success　PurchaseState:"+gasPurchase.getPurchaseState());

			            	mHelper.consumeAsync(inventory.getPurchase(InappPurchase.purchasIDList.get(i)), mConsumeFinishedListener);
				    	}
				    	
				    }
			    }
			    
		        // Runs after the consume requests are started, so it sees the cache just written;
		        // with nothing pending, the listener is told communication finished and the retry
		        // flag resets.
		        if(!checkPurchaseRequest()){
			    	// Verify API通信終了 未反映の購入データ無し
		    		if(InappPurchase.billingActivity instanceof BillingReflectionListener){
						((BillingReflectionListener)InappPurchase.billingActivity).IabCommunicationFinished();
					}else{
						Logger.d(TAG, "billingActivity not implements BillingReflectionListener!!");
					}
		    		isRetryReflectionAPI = false;
		        }
			    
			    Logger.d(TAG, "Initial inventory query finished; enabling main UI.");
			}
		};
	}
	
	/**
	 * Returns true only when a cached purchase decrypted and a verify call was posted to the UI
	 * thread. A missing code-clear entry counts as nothing pending.
	 */
	public static boolean checkPurchaseRequest()
	{
		Logger.d(TAG, "checkPurchaseRequest　Start!");
		boolean ret = false;
    	Context ctx = InappPurchase.billingActivity;
    	SharedPreferences prefs =  ctx.getSharedPreferences("Cocos2dxPrefsFile", 0);
		SharedPreferences.Editor editor = prefs.edit();
		// ”code-clear”が無い場合は未反映データ無しとして扱う
		boolean bclear = prefs.getBoolean("code-clear", true);
		if(!bclear)
		{
			// データ破棄検出フラグ
			boolean bprefdestroy = false;
			// 全コードデータチェック データが消えていたら補償フローに入る
			for (int i = 0; i < prefcodecheck.length; i++) {
				// An empty entry in any of the five keys counts as lost data and stops the check.
				String code  = prefs.getString(prefcodecheck[i], "");
				if (code.equals("")) {
					// データが無いのでリフレクションAPIを呼ぶのを中断する
					Logger.d(TAG, "checkPurchaseRequest found destroyed refrection data...");
					bprefdestroy = true;
					break;
				}
			}

			// データ破棄がない場合
			if (!bprefdestroy) {
				final String keystr = prefs.getString("code5", "");
				byte[] keyBytes = Base64.decode(keystr, Base64.URL_SAFE | Base64.NO_WRAP);
				String encryptjsonstr = prefs.getString("code1", "");
				byte[] encryptjsonbytes = Base64.decode(encryptjsonstr, Base64.URL_SAFE | Base64.NO_WRAP);
				String jsonivstr = prefs.getString("code2", "");
				byte[] jsonivbytes = Base64.decode(jsonivstr, Base64.URL_SAFE | Base64.NO_WRAP);
				// code5 holds the key for both decryptions; code2 pairs with code1 and code4 with
				// code3.
				final String json = InappPurchaseEncrypter.getAESDecodeString(encryptjsonbytes, keyBytes, jsonivbytes);

				String encryptignaturestr = prefs.getString("code3", "");
				byte[] signaturebytes = Base64.decode(encryptignaturestr, Base64.URL_SAFE | Base64.NO_WRAP);
				byte[] signatureivbytes = Base64.decode(prefs.getString("code4", ""), Base64.URL_SAFE | Base64.NO_WRAP);
				final String signature = InappPurchaseEncrypter.getAESDecodeString(signaturebytes, keyBytes, signatureivbytes);

				// データ復号化できず
				if (json == null || signature == null) {
					// code-clear stays false on this path, so the next check finds the keys empty
					// and takes the lost-data branch, which sets it true.
					dispdialogReflectionApiParamError();

					// 無限ループ回避のための破棄
					// 全コードデータ破棄
					for (int i = 0; i < prefcodecheck.length; i++) {
						editor.remove(prefcodecheck[i]);
					}
					editor.commit();


				} else {

					((Activity) InappPurchase.billingActivity).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (InappPurchase.billingActivity instanceof BillingReflectionListener) {
								// Set only when a cached purchase is re-sent, letting callers tell
								// a retry through getIsRetryReflectionAPI from a fresh purchase.
								isRetryReflectionAPI = true;
								((BillingReflectionListener) InappPurchase.billingActivity).callPurcaseVerifyApi(InappPurchase.billingActivity, json, signature);
							} else {
								Logger.d(TAG, "billingActivity not implements BillingReflectionListener!!");
							}
							return;
							}

					});

					ret = true;

				}
			}else{

				// Clearing everything and setting code-clear true stops the same broken cache from
				// showing this dialog again on later checks.
				dispdialogReflectionApiParamError();

				//リフレクションAPI呼び出しできなかった場合は全データを破棄してサポートに問い合わせてもらう。
				//また、明示的にクリア済みフラグも立てておく。
				editor.putBoolean("code-clear", true);

				// 全コードデータ破棄
				for (int i = 0; i < prefcodecheck.length; i++) {
					editor.remove(prefcodecheck[i]);
				}
				editor.commit();

			}

		}
		else{
	    	Logger.d(TAG, "checkPurchaseRequest not found non-refrection data!");
		}

	    return ret;
	}

	/**
	 * A dialog still showing is dismissed first, so at most one error dialog stays open; the new
	 * one is built on the UI thread and cannot be cancelled, so only OK closes it.
	 */
	private static void dispdialogReflectionApiParamError() {
		if(alertDialog != null && alertDialog.isShowing()){
			alertDialog.dismiss();
			alertDialog = null;
		}
		((Activity)billingActivity).runOnUiThread(new Runnable() {
			@Override
			public void run() {
				alertDialog = new AlertDialog.Builder(billingActivity)
						.setTitle(	"ご確認ください")
						.setMessage("決済中にエラーが発生しました。\n" +
									"一度アプリを再起動して頂き、それでもゴールドが正常に付与されなかった場合は、\n" +
									"大変お手数ではございますが、タイトル画面左上のお問い合わせフォーム、または \n"+
									"support@mail.example \n" +
									"まで、ご連絡をお願い致します。")
						.setCancelable(false)
						.setPositiveButton("OK", new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						})
						.create();
				// ダイアログ表示
				alertDialog.show();
			}
		});
	}
	
	/**
	 * Marks the cache as handled and removes all five keys, so later checks find nothing pending
	 * and no retry repeats.
	 */
	public static void purchaseEncryptedResponseClear(Context context){
		SharedPreferences prefs =  context.getSharedPreferences("Cocos2dxPrefsFile", 0);
		SharedPreferences.Editor editor = prefs.edit();
		// コードデータの削除(リフレクションAPIのコールバックが返って来た際のリトライ無限ループ対策)
		editor.putBoolean("code-clear", true);
		for(int i = 0;i < prefcodecheck.length;i++){
			editor.remove(prefcodecheck[i]);
		}
		editor.commit();
	}
	
	/**
	 * Needs init to have created the helper; the result arrives through mPurchaseFinishedListener.
	 */
	public static void RequestPurchase(String productId, int rc_request, String devloper_payload) {
		mHelper.launchPurchaseFlow((Activity)billingActivity, productId, rc_request, mPurchaseFinishedListener, devloper_payload);
	}
}
