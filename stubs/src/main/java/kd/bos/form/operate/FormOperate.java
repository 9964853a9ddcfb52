package kd.bos.form.operate;

/**
 * Stand-in for the platform's form operation: its key.
 */
public class FormOperate {
    private final String operateKey;

    public FormOperate(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }
}
