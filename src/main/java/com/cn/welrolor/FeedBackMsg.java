/*
 * Holds one feedback entry: the added and updated times as strings, a comment, the feedback text
 * and an integer handling flag. The fields are public and are also reached through getters and
 * setters, which read and write the same storage.
 */
package com.cn.welrolor;

public class FeedBackMsg {
	
	public String Addtime;
	public String Comment;
	public String Updatetime;
	public String Fback_content;
	public int Is_deal;
	
	/**
	 * Leaves every string null and Is_deal at 0, for code that fills the fields afterwards.
	 */
	public FeedBackMsg(){
		
	}

	public FeedBackMsg(String addtime, String comment, String updatetime,
			String fback_content, int is_deal) {
		super();
		Addtime = addtime;
		Comment = comment;
		Updatetime = updatetime;
		Fback_content = fback_content;
		Is_deal = is_deal;
	}

	public String getAddtime() {
		return Addtime;
	}

	public void setAddtime(String addtime) {
		Addtime = addtime;
	}

	public String getComment() {
		return Comment;
	}

	public void setComment(String comment) {
		Comment = comment;
	}

	public String getUpdatetime() {
		return Updatetime;
	}

	public void setUpdatetime(String updatetime) {
		Updatetime = updatetime;
	}

	public int getIs_deal() {
		return Is_deal;
	}

	public void setIs_deal(int is_deal) {
		Is_deal = is_deal;
	}

	public String getFback_content() {
		return Fback_content;
	}

	public void setFback_content(String fback_content) {
		Fback_content = fback_content;
	}
}
