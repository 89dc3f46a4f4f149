/*
 * ORMLite maps this Serializable class to the video table. The generated _id is the local row key,
 * while id holds the video's own number. Flags such as update, istop, isfree and isgood are ints,
 * and times and file size are kept as strings.
 */
package com.cn.welrolor;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

@DatabaseTable(tableName="video")
public class POVideo implements Serializable{
	
	/**
	 * Assigned by the database on insert, and distinct from the id column below.
	 */
	@DatabaseField(generatedId=true)
	public long _id;
	
	//ID
	@DatabaseField
	public long id;
	
	//ID所属分类
	@DatabaseField
	public long classid;
	
	//视频用户ID
	@DatabaseField
	public String userid;
	
	//视频标题
	@DatabaseField
	public String title;
	
	//视频图片
	@DatabaseField
	public String titlepic;
	
	//视频镜像地址
	@DatabaseField
	public String titleurl;
	
	//视频更新显示时间
	@DatabaseField
	public String newstime;
	
	//视频入库时间
	@DatabaseField
	public String truetime;
	
	//视频访问次数更新时间
	@DatabaseField
	public String lastdotime;
	
	//视频访问次数
	@DatabaseField
	public int onclick;
	
	//视频下载次数
	@DatabaseField
	public int totaldown;
	
	//视频是否更新标签(1:代表新,0:代表旧)
	@DatabaseField
	public int update;
	
	//视频是否推荐标签(1:代表热门)
	@DatabaseField
	public int istop;
	
	//视频是否免费
	@DatabaseField
	public int isfree;
	
	//视频是否精品标签(1:代表精品1)
	@DatabaseField
	public int isgood;
	
	//视频星星
	@DatabaseField
	public int star;
	
	//视频口令
	@DatabaseField
	public String keyid;
	
	//视频总分（及表决者）
	@DatabaseField
	public int moviefen;
	
	//视频说明（及表决者）
	@DatabaseField
	public String moviesay;
	
	//视频评论条数
	@DatabaseField
	public int plnum;
	
	//视频播放平台
	@DatabaseField
	public String player;
	
	//视频文件大小
	@DatabaseField
	public String filesize;
	
	//视频回放集数
	@DatabaseField
	public int episode;
}
