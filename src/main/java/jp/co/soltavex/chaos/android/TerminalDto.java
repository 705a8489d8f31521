/*
 * Plain holder for a device name, model name and message.
 */
package jp.co.soltavex.chaos.android;

public class TerminalDto {
	public String deviceName;
	public String modelName;
	public String message;
}
