/*
 * Serializable data holder for one signing record: an object id, user, doctor and team names, a
 * wtx file, a validity window and sign images, each kept as a String behind a getter and setter.
 * It has no logic, so every field starts as null until a setter runs, and the no-argument
 * constructor leaves it that way.
 */
package com.obraren.app.hdoctor.entity;

import java.io.Serializable;

public class SignInfo implements Serializable {
    //私有变量
    private String obj_id;
    private String user_name;

    public String getObjid() {
        return obj_id;
    }

    public void setObjid(String objid) {
        this.obj_id = objid;
    }

    public String getUserName() {
        return user_name;
    }

    public void setUserName(String username) {
        this.user_name = username;
    }

    public String getDocName() {
        return doc_name;
    }

    public void setDocName(String docName) {
        this.doc_name = docName;
    }

    public String getTeamName() {
        return team_name;
    }

    public void setTeamName(String teamName) {
        this.team_name = teamName;
    }

    public String getWtxFile() {
        return wtx_file;
    }

    public void setWtxFile(String wtxFile) {
        this.wtx_file = wtxFile;
    }

    public String getValidStartDate() {
        return valid_start_date;
    }

    public void setValidStartDate(String validStartDate) {
        this.valid_start_date = validStartDate;
    }

    public String getValidEndDate() {
        return valid_end_date;
    }

    public void setValidEndDate(String validEndDate) {
        this.valid_end_date = validEndDate;
    }

    private String doc_name;
    private String team_name;
    private String wtx_file;
    /**
     * The validity start and end are stored as raw strings; nothing here parses them or checks
     * that start comes before end.
     */
    private String valid_start_date;
    private String valid_end_date;

    public String getSignImages() {
        return sign_images;
    }

    public void setSignImages(String signImages) {
        this.sign_images = signImages;
    }

    /**
     * All sign images travel in this one String rather than a list; any splitting is left to the
     * code that reads it.
     */
    private String sign_images;
    //无参数的构造函数
    public SignInfo(){

    }
}
