// Stand-in for ShareSDK's one-key-share GUI: show() hands what was set to Android's ACTION_SEND chooser.
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.content.Intent;

/**
 * 标题和文本放在 EXTRA_SUBJECT、EXTRA_TEXT，其余各项放在同名的 extra（titleUrl、url、comment、site、siteUrl、imageUrl）。
 */
public class OnekeyShare {
	private final Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain");

	/**
	 * This is empty in this stub. ShareSDK's OnekeyShare uses it to make authorization go through
	 * the web page instead of a platform client's SSO.
	 */
	public void disableSSOWhenAuthorize() {
	}

	public void setTitle(String title) {
		send.putExtra(Intent.EXTRA_SUBJECT, title);
	}

	public void setTitleUrl(String titleUrl) {
		send.putExtra("titleUrl", titleUrl);
	}

	public void setText(String text) {
		send.putExtra(Intent.EXTRA_TEXT, text);
	}

	public void setUrl(String url) {
		send.putExtra("url", url);
	}

	public void setComment(String comment) {
		send.putExtra("comment", comment);
	}

	public void setSite(String site) {
		send.putExtra("site", site);
	}

	public void setSiteUrl(String siteUrl) {
		send.putExtra("siteUrl", siteUrl);
	}

	public void setImageUrl(String imageUrl) {
		send.putExtra("imageUrl", imageUrl);
	}

	public void show(Context context) {
		context.startActivity(Intent.createChooser(send,
				send.getStringExtra(Intent.EXTRA_SUBJECT)));
	}
}
