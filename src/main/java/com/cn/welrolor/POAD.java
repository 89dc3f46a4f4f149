/*
 * ORMLite maps this class to the ad table. _id is assigned by the database on insert, and every
 * other column, picture width and height included, is stored as text.
 */
package com.cn.welrolor;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * @description 广告推荐对象
 */
@DatabaseTable(tableName = "ad")
public class POAD {

    @DatabaseField(generatedId = true)
    public long _id;
    @DatabaseField
    public String title;
    @DatabaseField
    public String picurl;
    @DatabaseField
    public String pic_width;
    @DatabaseField
    public String pic_height;
    @DatabaseField
    public String adid;
    @DatabaseField
    public String url;
    @DatabaseField
    public String alt;
    @DatabaseField
    public String adsay;

}
