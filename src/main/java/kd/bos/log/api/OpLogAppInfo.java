package kd.bos.log.api;

/**
 * 操作日志记录: an AppLogInfo with the operation key and keyword, and the resource project and key
 * ids of the operation name and description. opDescArgs is a JSON list of the description's
 * format arguments.
 */
public class OpLogAppInfo extends AppLogInfo {
    private String opKey;
    private String keyWord;
    private String opProjId;
    private String opResId;
    private String opDescProjId;
    private String opDescResId;
    private String opDescArgs;

    public String getOpKey() {
        return opKey;
    }

    public void setOpKey(String opKey) {
        this.opKey = opKey;
    }

    public String getKeyWord() {
        return keyWord;
    }

    public void setKeyWord(String keyWord) {
        this.keyWord = keyWord;
    }

    public String getOpProjId() {
        return opProjId;
    }

    public void setOpProjId(String opProjId) {
        this.opProjId = opProjId;
    }

    public String getOpResId() {
        return opResId;
    }

    public void setOpResId(String opResId) {
        this.opResId = opResId;
    }

    public String getOpDescProjId() {
        return opDescProjId;
    }

    public void setOpDescProjId(String opDescProjId) {
        this.opDescProjId = opDescProjId;
    }

    public String getOpDescResId() {
        return opDescResId;
    }

    public void setOpDescResId(String opDescResId) {
        this.opDescResId = opDescResId;
    }

    public String getOpDescArgs() {
        return opDescArgs;
    }

    public void setOpDescArgs(String opDescArgs) {
        this.opDescArgs = opDescArgs;
    }
}
