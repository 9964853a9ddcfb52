/*
 * Plain bean for one invoice of a batch. Every field starts null and is read and written unchanged
 * through its getter and setter, with no checks or conversions, so a JSON mapper that works by
 * property names can fill it and write it back.
 */
package kd.imc.bds.common.model.dklscanner;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 抵扣联发票：一个批次中的一张发票（页面缓存中的 JSON 与此同名）
 */
public class DklInvoice {
    private String url;
    private String seq;
    private Long type;
    private String no;
    private String code;
    /**
     * The getter returns this same Date object, so a caller that changes it also changes the
     * invoice.
     */
    private Date date;
    /**
     * The amounts are BigDecimal, so they keep their exact decimal digits.
     */
    private BigDecimal tax;
    private BigDecimal dkTax;
    private String recSt;
    private String key;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSeq() {
        return seq;
    }

    public void setSeq(String seq) {
        this.seq = seq;
    }

    public Long getType() {
        return type;
    }

    public void setType(Long type) {
        this.type = type;
    }

    public String getNo() {
        return no;
    }

    public void setNo(String no) {
        this.no = no;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public BigDecimal getTax() {
        return tax;
    }

    public void setTax(BigDecimal tax) {
        this.tax = tax;
    }

    public BigDecimal getDkTax() {
        return dkTax;
    }

    public void setDkTax(BigDecimal dkTax) {
        this.dkTax = dkTax;
    }

    public String getRecSt() {
        return recSt;
    }

    public void setRecSt(String recSt) {
        this.recSt = recSt;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
