/*
 * Stand-in for the host platform login module's authorization-confirmation record: who confirmed
 * which operation of which form, how, when and with what result.
 */
package kd.bos.login.utils.log;

import java.util.Date;

public class OperateConfirmLog {
    private String formNumber;
    private String verifyOperate;
    private String verifyMode;
    private String opResult;
    private Date opDate;
    private Long opUser;

    public String getFormNumber() {
        return formNumber;
    }

    public void setFormNumber(String formNumber) {
        this.formNumber = formNumber;
    }

    public String getVerifyOperate() {
        return verifyOperate;
    }

    public void setVerifyOperate(String verifyOperate) {
        this.verifyOperate = verifyOperate;
    }

    public String getVerifyMode() {
        return verifyMode;
    }

    public void setVerifyMode(String verifyMode) {
        this.verifyMode = verifyMode;
    }

    public String getOpResult() {
        return opResult;
    }

    public void setOpResult(String opResult) {
        this.opResult = opResult;
    }

    public Date getOpDate() {
        return opDate;
    }

    public void setOpDate(Date opDate) {
        this.opDate = opDate;
    }

    public Long getOpUser() {
        return opUser;
    }

    public void setOpUser(Long opUser) {
        this.opUser = opUser;
    }
}
