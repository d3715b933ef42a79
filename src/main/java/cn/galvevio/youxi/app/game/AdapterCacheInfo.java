/*
 * Holds one download's state, copied from a cursor row and cached per package.
 */
package cn.galvevio.youxi.app.game;

public class AdapterCacheInfo {
	public long downloadId;
	public long totalBytes;
	public long currentBytes;
	public int status;
	public String localUriString;
	public int reasonId;
    public String mediaType;
	public int visibility;
}
