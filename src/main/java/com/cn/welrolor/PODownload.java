/*
 * ORMLite maps this Serializable class to the download table: one row per download, with a status
 * code, progress values and a generated _id.
 */
package com.cn.welrolor;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

@DatabaseTable(tableName = "download")
public class PODownload implements Serializable {

    @DatabaseField(generatedId = true)
    public long _id;

    @DatabaseField
    public String title;

    @DatabaseField
    public String videoId;

    @DatabaseField
    public String videooldId;

    @DatabaseField
    public String userid;


    @DatabaseField
    public String courseId;

    @DatabaseField
    public String md5videoId;

    @DatabaseField
    public String isFree;

    @DatabaseField
    public Date createTime;

    @DatabaseField
    public int status;

    @DatabaseField
    public String endtime;

    @DatabaseField
    public int progress;

    @DatabaseField
    public int definition;

    @DatabaseField
    public String progressText;

    public PODownload() {


    }


    /**
     * Maps the status code to display text: 100 is waiting, 200 downloading, 300 paused and 400
     * done. Any other value, including the default 0 of a new object, shows the failure text, so a
     * row saved before its status is set reads as failed.
     */
    public String getStatusInfo() {
        String statusInfo = "";
        switch (status) {
            case 100:
                statusInfo = "等待中";
                break;
            case 200:
                statusInfo = "下载中";
                break;
            case 300:
                statusInfo = "暂停中";
                break;
            case 400:
                statusInfo = "已下载";
                break;
            default:
                statusInfo = "下载失败";
                break;
        }

        return statusInfo;
    }
}
