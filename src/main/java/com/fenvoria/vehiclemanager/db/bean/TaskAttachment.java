/*
 * ORMLite mapping for the task_attachment table, with one image per row, each tied to one Task
 * record, holding the image's relative path and local absolute path.
 */
package com.fenvoria.vehiclemanager.db.bean;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * 任务表量检测图片表
 *
 */
@DatabaseTable(tableName = "task_attachment")
public class TaskAttachment {

    @DatabaseField(id = true)//量检测图片ID
    private String  task_attachment_id;

    /**
     * Only the Task's ID is stored, in task_id, which cannot be null, so each image must be given
     * its Task before saving. Auto-refresh loads the full Task whenever an attachment is read.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true,  columnName="task_id", canBeNull = false)
    private Task task;//任务

    @DatabaseField
    private String  task_attachment_url;//图片相对路径

    @DatabaseField
    private String  task_attachment_path;//相片本地绝对路径



    public String getTask_attachment_id() {
        return task_attachment_id;
    }

    public void setTask_attachment_id(String task_attachment_id) {
        this.task_attachment_id = task_attachment_id;
    }

    public Task getTask() {
        return task;
    }

    public void setTask(Task task) {
        this.task = task;
    }

    public String getTask_attachment_url() {
        return task_attachment_url;
    }

    public void setTask_attachment_url(String task_attachment_url) {
        this.task_attachment_url = task_attachment_url;
    }

    public String getTask_attachment_path() {
        return task_attachment_path;
    }

    public void setTask_attachment_path(String task_attachment_path) {
        this.task_attachment_path = task_attachment_path;
    }
}
