/*
 * ORMLite maps this class to the history table, storing user, vid, course and status as text under
 * a generated _id.
 */
package com.cn.welrolor;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName="history")
public class POHistory {

	public POHistory(){
		
	}
	@DatabaseField(generatedId=true)
	public  long _id;
	@DatabaseField
	public String userid;
	@DatabaseField
	public String vid;
	@DatabaseField
	public String courseId;
	@DatabaseField
	public String status;
}
