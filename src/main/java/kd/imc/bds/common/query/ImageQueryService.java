package kd.imc.bds.common.query;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bds.common.utils.HttpUtil;
import kd.imc.bds.common.utils.ImcConfigUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 影像查询服务
 */
public class ImageQueryService {
    private static final Log logger = LogFactory.getLog(ImageQueryService.class);

    /**
     * The tax numbers of the group's own companies, comma-separated, from the EAS inner-trade lookup
     * (bds_config eas_inner_tax_url); "" when it is not set or does not answer.
     */
    public static String getInnerTaxS() {
        String url = ImcConfigUtil.getValue("bds_config", "eas_inner_tax_url");
        if (StringUtils.isEmpty(url)) {
            return "";
        }
        try {
            JSONObject answer = JSONObject.parseObject(HttpUtil.doPostJson(url + "/innerTaxNos", "{}"));
            return StringUtils.defaultString(answer.getString("data"));
        } catch (IOException | RuntimeException e) {
            logger.error("EAS内部交易税号查询接口调用失败", e);
            return "";
        }
    }

    /**
     * Whether the invoice is an inner trade: every one of its tax numbers (seller, buyer) is one of the
     * group's.
     */
    public static boolean judgeInnerInvoice(String innerTaxS, String[] taxNos) {
        if (StringUtils.isBlank(innerTaxS)) {
            return false;
        }
        List<String> inner = Arrays.asList(innerTaxS.split(","));
        return Arrays.stream(taxNos).allMatch(taxNo -> StringUtils.isNotBlank(taxNo) && inner.contains(taxNo.trim()));
    }
}
