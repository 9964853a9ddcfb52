package kd.imc.bds.common.expense.third;

/**
 * 签收批次号的扩展实现：bds_config 的 sign_batch_no_service 配置其子类（需有公共无参构造），签收时由它生成批次号
 */
public abstract class SignBatchNoAbstractService {
    /**
     * The batch number of one signing.
     */
    public abstract String getSignBatchNo();
}
