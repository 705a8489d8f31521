/*
 * Plain holder pairing a product id with its price as text.
 */
package jp.co.soltavex.chaos.android;

public class PurchasePriceDto {
	public String productId;
	public String price;
}
