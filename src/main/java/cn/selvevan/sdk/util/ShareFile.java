/*
 * Plain data holder for one file to share. WifiWaiter reads its path and displayName.
 */
package cn.selvevan.sdk.util;

// 待分享的一个文件
public class ShareFile {
	public String path;
	public String displayName;
	public String mimeType;
	public long id;
	public String uri;
}
