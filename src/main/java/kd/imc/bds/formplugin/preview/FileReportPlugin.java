/*
 * Builds the report's data set. Submitted, undeleted bds_file rows are left-joined to bds_bill on
 * billid. Unless image_status is filtered, bds_bill_file rows joined the same way are unioned in.
 * Filters are split across three lists (file query, bill-file query and bill query) according to
 * where each one applies. A text condition built from the billno_search fast filter is applied to
 * the combined rows last, after the union.
 */
package kd.imc.bds.formplugin.preview;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FastFilter;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class FileReportPlugin extends AbstractReportListDataPlugin {

    private static final String BDSFILE = "bds_file";

    private static final String BDSBILLFILE = "bds_bill_file";

    private static final String BDSBILL = "bds_bill";


    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        FilterInfo filter = reportQueryParam.getFilter();

        // 用于存放文件查询过滤条件
        ArrayList<QFilter> Allfilters1 = new ArrayList<>();
        // Holds the filters for the bill-file query; the bill query uses only image_status
        // filters.
        ArrayList<QFilter> Allfilters2 = new ArrayList<>();
        // 用于存放单据查询条件
        ArrayList<QFilter> Allfilters3 = new ArrayList<>();

        // 影像文件，影像状态标志符
        boolean statusflag = true;

        String billno = "";
        // 影像单据，影像编号快速过滤
        StringBuilder sb = new StringBuilder();
        FastFilter fastFilter = filter.getFastFilter();
        if (fastFilter != null) {
            // 标记快速过滤标签数量
            int count = 0;
            List<QFilter> qFilters = fastFilter.getQFilters();
            for (QFilter qFilter : qFilters) {
                // Only billno_search becomes a text condition; every other fast filter is passed
                // to both file queries.
                if (qFilter.getProperties()[0].equals("billno_search")) {
                    count += 1;
                    String value = (String) qFilter.getValue();
                    // 取 # 之后的编号值
                    billno = value.substring(value.indexOf("#") + 1);

                    // The part after '#' is split on the backspace character, and each piece
                    // becomes an OR'd LIKE with single quotes doubled. For example, "x#A1" gives
                    // (image_no like '%A1%' ); a second billno_search is joined with " and (".
                    String[] billnoArray = billno.split("\b");
                    if (count == 1) {
                        sb.append("(");
                        for (int i = 0; i < billnoArray.length; i++) {
                            if (i > 0) {
                                sb.append("or ");
                            }
                            sb.append("image_no like '%").append(billnoArray[i].replace("'", "''")).append("%' ");
                        }
                        sb.append(")");

                    } else {
                        sb.append(" and (");
                        for (int i = 0; i < billnoArray.length; i++) {
                            if (i > 0) {
                                sb.append("or ");
                            }
                            sb.append("image_no like '%").append(billnoArray[i].replace("'", "''")).append("%' ");
                        }
                        sb.append(")");
                    }

                } else {
                    Allfilters1.add(qFilter);
                    Allfilters2.add(qFilter);
                }
            }
        }

        List<FilterItemInfo> filterItems = filter.getFilterItems();
        for (FilterItemInfo filterItemInfo : filterItems) {
            // Every filter item applies to the file query; image_status items also go to the bill
            // query, and all others go to the bill-file query.
            QFilter filter1 = new QFilter(filterItemInfo.getPropName(), filterItemInfo.getCompareType(), filterItemInfo.getValue());
            Allfilters1.add(filter1);

            if (filterItemInfo.getPropName().equals("image_status")) {
                Allfilters3.add(filter1);
                // Filtering on image status leaves out bill-file rows.
                statusflag = false;
            } else {
                Allfilters2.add(filter1);
            }
        }

        ORM orm = ORM.create();
        String selectFiles = "id fid,file_num file_num1,file_show_name,file_type,image_status image_status1,file_collect_type,create_time create_time1,creater,resource,file_collect_node,billtype,billid";

        // Only undeleted, submitted rows are kept, and this applies to the file query alone.
        QFilter deleteQF = new QFilter("delete_status", "=", "0");
        Allfilters1.add(deleteQF);

        // 只查询已提交的文件
        QFilter saveQF = new QFilter("status", "=", "submit");
        Allfilters1.add(saveQF);

        // 单据文件过滤掉 ele_image 为 0 的记录
        QFilter eleQF = new QFilter("ele_image", "!=", "0");
        Allfilters2.add(eleQF);

        // 查询文件
        DataSet ds = orm.queryDataSet(this.getClass().getName(), BDSFILE, selectFiles, Allfilters1.toArray(new QFilter[Allfilters1.size()]), null);


        // 关于影像单据的查询
        String selectFiles3 = "id,image_status,image_no,bill_type,creator.id creater1";
        // Because this is joined with LEFT, a bill excluded by the image_status filter leaves its
        // file rows with null bill columns. Those rows are still limited by the same filter on the
        // file's own image_status.
        DataSet billSet = orm.queryDataSet(this.getClass().getName(), BDSBILL, selectFiles3, Allfilters3.toArray(new QFilter[Allfilters3.size()]), null);

        // 文件根据关联单据字段找开来的结果集 左连接 单据的查询结果集
        JoinDataSet fileJs = ds.join(billSet, JoinType.LEFT);
        // bill_type is cast to String so that its type matches the bill-file branch's column in
        // the union.
        ds = fileJs.on("billid", "id")
                .select(new String[]{"fid", "file_num1", "file_show_name", "file_type", "image_no", "image_status1", "file_collect_type", "create_time1", "creater", "resource", "file_collect_node", "cast(bill_type as String) as bill_type"})
                .finish();

        if (statusflag) {
            // Constant columns ('7', 'resource_rim', '0') fill fields that bill files lack, so
            // this branch can supply the same columns as the file branch.
            String selectFiles2 = "id fid,id,file_name file_show_name,file_type,'7' file_collect_type,create_time create_time1,billid,'resource_rim' resource,'0' file_collect_node";

            // 查询单据文件，并进行文件的查询
            DataSet ds2 = orm.queryDataSet(this.getClass().getName(), BDSBILLFILE, selectFiles2, Allfilters2.toArray(new QFilter[Allfilters2.size()]), null);

            // 单据文件根据关联字段找到的结果集 左连接 单据的查询结果集
            JoinDataSet billFileJs = ds2.join(billSet, JoinType.LEFT);

            // file_num1 is set to the stringified id; FileReportFormPlugin detects bill-file rows
            // by this numeric value. creater is taken from the joined bill's creator.
            DataSet ds3 = billFileJs.on("billid", "id")
                    .select(new String[]{"fid", "cast(id as String) as file_num1", "file_show_name", "file_type", "image_no", "image_status image_status1", "file_collect_type", "create_time1", "creater1 as creater", "resource", "file_collect_node", "cast(bill_type as String) as bill_type"})
                    .finish();

            // 合并 两类文件的结果集
            ds = ds.union(ds3).select(new String[]{"fid", "file_num1", "file_show_name", "file_type", "image_no", "image_status1", "file_collect_type", "create_time1", "creater", "resource", "file_collect_node", "bill_type"});
        }

        // 对影像编号集合进行拼接，向数据库做模糊查询
        if (!StringUtils.isEmpty(sb.toString())) {
            // The LIKE condition runs after the union, so it filters both kinds of rows on the
            // joined image_no.
            ds = ds.where(sb.toString());
        }

        return ds;
    }

    /**
     * Returns true only when the text parses as a long; null or non-numeric text gives false.
     */
    public static boolean canBeParsedAsLong(String text) {
        try {
            Long.parseLong(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

}
