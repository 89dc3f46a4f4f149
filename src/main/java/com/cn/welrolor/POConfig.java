/*
 * ORMLite maps this class to the confighd table. The field initialisers give a new object its
 * defaults before it is first saved.
 */
package com.cn.welrolor;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * @description 配置信息表
 */
@DatabaseTable(tableName="confighd")
public class POConfig {
	
	@DatabaseField(generatedId=true)
	public long _id;
	
	/**
	 * A separate column from the generated _id, with a default of 1.
	 */
	@DatabaseField
	public int id = 1;
	
	@DatabaseField
	public int isfirst= 1;
	
	//是否是vip用户
	@DatabaseField
	public String isvip="false";
	
	//用户id
	@DatabaseField
	public String userid="";
	
	//用户账号
	@DatabaseField
	public String GroupName="";
	
	//密码
	@DatabaseField
	public String password;
	
	//是否记住密码  0：不记住    1：记住
	@DatabaseField
	public int remberpsw = 0;
	
	//premium的过期时间
	@DatabaseField
	public int CardDate = 0;
	
  //广告表过期时间
	@DatabaseField
	public String updatetimead;
	
	//录播分类树形表,过期时间	
	@DatabaseField
	public String updatetimeclass;
	
	//录播我的视频表,过期时间	
	@DatabaseField
	public String updatetimevideo;
	
	//录播搜索表,过期时间	
	@DatabaseField
	public String updatetimekeywords;
	
	/**
	 * 声明该字段表面数据库起始行的备注信息
	 */
	@DatabaseField
	public String comment1;
	
	/**
	 * 是否自动登录
	 */
	@DatabaseField
	public int autologin = 0;
}
