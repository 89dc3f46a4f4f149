/*
 * ORMLite maps this Serializable class to the cart table, with _id generated on insert.
 */
package com.cn.welrolor;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * @description  购物车
 */
@DatabaseTable(tableName = "cart")
public class POCart implements Serializable {

    @DatabaseField(generatedId = true)
    public long _id;

    // id
    @DatabaseField
    public String courseId;
    /**
     * 标题
     */
    @DatabaseField
    public String title;
    /**
     * 用户id
     */
    @DatabaseField
    public String userid;
    /**
     * 图片路径
     */
    @DatabaseField
    public String imgPath;

    /**
     * 课程类型
     */
    @DatabaseField
    public String courseType;

    /**
     * Not annotated, so not stored: it lives only in memory and is false for rows read back from
     * the table.
     */
    public boolean isSelected;

    @DatabaseField
    public String instrName;

    @DatabaseField
    public String price;

}
