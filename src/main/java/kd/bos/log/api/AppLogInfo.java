/*
 * A plain record with one get/set pair per field and no checks, so every field stays null until
 * set. The example's record helper fills the common fields, and the service writers read them. The
 * tests show that T_LOG_APP stores modifyContent cut to CommonUtils.MODIFY_CONTENT_LENGTH and
 * opDescription cut to 255 characters.
 */
package kd.bos.log.api;

import java.util.Date;

/**
 * 应用日志记录: who did what, where and when. language is the record's language, such as zh_CN,
 * in which the login-log path resolves names; modifyContentTag holds the full modify content.
 */
public class AppLogInfo {
    /**
     * In the login path the tests expect 0 to be labelled as an unknown user, -1 as anonymous and
     * null as an empty user.
     */
    private Long userID;
    /**
     * In the tests both null and "" give the empty-app label.
     */
    private String bizAppID;
    private Long orgID;
    private String bizObjID;
    /**
     * May hold several addresses separated by commas.
     */
    private String clientIP;
    private String clientType;
    private Date opTime;
    private String opName;
    /**
     * The tests expect null and "" to be written to the login table as "".
     */
    private String opDescription;
    private String clientName;
    private String modifyBillID;
    /**
     * Written cut to 2000 characters, while modifyContentTag carries the full text.
     */
    private String modifyContent;
    private String modifyContentTag;
    private String modifyFields;
    private String modifyBillNo;
    /**
     * A language code such as en_US, in which the login-log path looks names up.
     */
    private String language;
    private String status;

    public Long getUserID() {
        return userID;
    }

    public void setUserID(Long userID) {
        this.userID = userID;
    }

    public String getBizAppID() {
        return bizAppID;
    }

    public void setBizAppID(String bizAppID) {
        this.bizAppID = bizAppID;
    }

    public Long getOrgID() {
        return orgID;
    }

    public void setOrgID(Long orgID) {
        this.orgID = orgID;
    }

    public String getBizObjID() {
        return bizObjID;
    }

    public void setBizObjID(String bizObjID) {
        this.bizObjID = bizObjID;
    }

    public String getClientIP() {
        return clientIP;
    }

    public void setClientIP(String clientIP) {
        this.clientIP = clientIP;
    }

    public String getClientType() {
        return clientType;
    }

    public void setClientType(String clientType) {
        this.clientType = clientType;
    }

    public Date getOpTime() {
        return opTime;
    }

    public void setOpTime(Date opTime) {
        this.opTime = opTime;
    }

    public String getOpName() {
        return opName;
    }

    public void setOpName(String opName) {
        this.opName = opName;
    }

    public String getOpDescription() {
        return opDescription;
    }

    public void setOpDescription(String opDescription) {
        this.opDescription = opDescription;
    }

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public String getModifyBillID() {
        return modifyBillID;
    }

    public void setModifyBillID(String modifyBillID) {
        this.modifyBillID = modifyBillID;
    }

    public String getModifyContent() {
        return modifyContent;
    }

    public void setModifyContent(String modifyContent) {
        this.modifyContent = modifyContent;
    }

    public String getModifyContentTag() {
        return modifyContentTag;
    }

    public void setModifyContentTag(String modifyContentTag) {
        this.modifyContentTag = modifyContentTag;
    }

    public String getModifyFields() {
        return modifyFields;
    }

    public void setModifyFields(String modifyFields) {
        this.modifyFields = modifyFields;
    }

    public String getModifyBillNo() {
        return modifyBillNo;
    }

    public void setModifyBillNo(String modifyBillNo) {
        this.modifyBillNo = modifyBillNo;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
