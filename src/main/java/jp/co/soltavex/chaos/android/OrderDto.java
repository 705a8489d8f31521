/*
 * Mutable record of one order row, plus its signed data and signature.
 */
package jp.co.soltavex.chaos.android;

public class OrderDto {
	public int id;
	public String orderId;
	public String productId;
	public int completionFlg;
	public String signedData;
	public String signature;
}
