/*
 * Serializable holder of identifier, status and message fields; toString writes "code:" followed
 * by the id value and a comma, then concatenates the remaining fields except key with no
 * separators.
 */
package jp.co.soltavex.chaos.android;

import java.io.Serializable;

public class UuidDto implements  Serializable{

	private static final long serialVersionUID = -6068921611998443806L;
	public int id;
	public int status;
	public String udId;
	public String hint;
	public String uuId;
	public String renewDateStr;
	public String key;
	public String message;
	public int code;

	public String toString() {
		StringBuilder sb = new StringBuilder();

		sb.append("code:" + this.id + ",");

		sb.append(this.status);
		sb.append(this.udId);
		sb.append(this.hint);
		sb.append(this.uuId);
		sb.append(this.renewDateStr);
		sb.append(this.message);
		sb.append(this.code);

		return sb.toString();
	}
}
