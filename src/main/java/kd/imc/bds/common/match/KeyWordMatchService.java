/*
 * Finds which configured keywords occur in an invoice's seller name, buyer name, remark and item
 * goods names. These texts are joined into one buffer, separated by newlines. Then every keyword
 * of every bds_keyword_rule row is searched for in it as a plain substring.
 */
package kd.imc.bds.common.match;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bds.common.utils.CommonUtils;

/**
 * 关键字匹配：关键字规则（bds_keyword_rule，明细 textvalues 为逗号分隔的关键字）在发票的销方、购方、备注和商品名称中出现的关键字
 */
public class KeyWordMatchService {
    private static final String[] INVOICE_TEXT_KEYS = {"salerName", "buyerName", "remark"};

    /**
     * The keywords of the rules found in the invoice's texts, each once, in rule order.
     */
    public static List<String> getKeyWordMatchResult(JSONObject invoice) {
        StringBuilder text = new StringBuilder();
        for (String key : INVOICE_TEXT_KEYS) {
            // A missing field counts as empty. The newline keeps a keyword from matching across
            // the end of one field and the start of the next.
            text.append(Objects.toString(invoice.getString(key), "")).append('\n');
        }
        JSONArray items = invoice.getJSONArray("items");
        for (int i = 0; items != null && i < items.size(); i++) {
            text.append(Objects.toString(items.getJSONObject(i).getString("goodsName"), "")).append('\n');
        }
        List<String> found = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bds_keyword_rule", "entryentity.textvalues as textvalues", new QFilter[0])) {
            for (String keyword : CommonUtils.getMultiValues(row.getString("textvalues"))) {
                // found.contains keeps a keyword listed by several rules to one entry, at its
                // first occurrence in query order.
                if (text.indexOf(keyword) >= 0 && !found.contains(keyword)) {
                    found.add(keyword);
                }
            }
        }
        return found;
    }
}
