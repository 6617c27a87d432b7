/*
 * ORMLite mapping for the org_message table, with one pushed message per row, tagged with the
 * account login name it belongs to. It stores a title, summary text, an action string, a path and
 * two status flags, all as strings. No method here reads or changes the flags on its own, so their
 * meaning comes from callers.
 */
package com.fenvoria.vehiclemanager.db.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 消息推送表
 *
 */
@DatabaseTable(tableName = "org_message")
public class OrgMessage {

    /**
     * Caller-supplied primary key that ORMLite does not generate, so two messages with the same ID
     * cannot both be inserted.
     */
    @DatabaseField(id = true)
    private String  org_message_id;//消息ID

    @DatabaseField
    private String  login_name;//用户login_name

    @DatabaseField
    private String  org_message_title;//消息标题

    @DatabaseField
    private String  org_message_content;//消息正文摘要

    @DatabaseField
    private String  org_message_action;//消息动作

    @DatabaseField
    private String  update_time;//更新时间

    /**
     * Read state is text, not a boolean, so checks must compare strings; this class does not fix
     * the values used.
     */
    @DatabaseField
    private String  is_read;//是否已读

    /**
     * Held in the same string form as is_read.
     */
    @DatabaseField
    private String  is_end;//是否已处理终端

    /**
     * Kept as raw text; nothing here checks that it is a valid path.
     */
    @DatabaseField
    private String  url_path;//地址



    public String getOrg_message_id() {
        return org_message_id;
    }

    public void setOrg_message_id(String org_message_id) {
        this.org_message_id = org_message_id;
    }

    public String getLogin_name() {
        return login_name;
    }

    public void setLogin_name(String login_name) {
        this.login_name = login_name;
    }

    public String getOrg_message_title() {
        return org_message_title;
    }

    public void setOrg_message_title(String org_message_title) {
        this.org_message_title = org_message_title;
    }

    public String getOrg_message_content() {
        return org_message_content;
    }

    public void setOrg_message_content(String org_message_content) {
        this.org_message_content = org_message_content;
    }

    public String getOrg_message_action() {
        return org_message_action;
    }

    public void setOrg_message_action(String org_message_action) {
        this.org_message_action = org_message_action;
    }

    public String getUpdate_time() {
        return update_time;
    }

    public void setUpdate_time(String update_time) {
        this.update_time = update_time;
    }

    public String getIs_read() {
        return is_read;
    }

    public void setIs_read(String is_read) {
        this.is_read = is_read;
    }

    public String getIs_end() {
        return is_end;
    }

    public void setIs_end(String is_end) {
        this.is_end = is_end;
    }

    public String getUrl_path() {
        return url_path;
    }

    public void setUrl_path(String url_path) {
        this.url_path = url_path;
    }
}
