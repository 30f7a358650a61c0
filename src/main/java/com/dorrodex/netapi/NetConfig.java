package com.dorrodex.netapi;

/**
 * Server-side display settings (the advert shown under the notes title bar). The current
 * values are in current; nothing fills them yet, so the fields stay null.
 */
public class NetConfig {
	public static NetConfig current = new NetConfig();

	public String advTitle;
	public String advContent;
	public String advIcon;
	public String advUrl;
}
