package kd.imc.bds.common.expense;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bds.common.expense.bean.FileDownBean;
import kd.imc.bds.common.utils.DateUtils;
import kd.imc.bds.common.utils.FileUtils;

/**
 * 影像导出：单据的影像文件（bds_file，未删除）按影像编号分目录打成一个 zip，存入文件服务
 */
public class ImageExportService implements IImageExportService {
    private static final Log LOGGER = LogFactory.getLog(ImageExportService.class);

    @Override
    public String[] getFileZip(List<FileDownBean> bills, String name) {
        List<Long> billIds = new ArrayList<>(bills.size());
        bills.forEach(bean -> billIds.add(bean.getBillId()));
        Map<Long, String> imageNos = new HashMap<>();
        for (DynamicObject bill : QueryServiceHelper.query("bds_bill", "id,image_no", new QFilter[]{new QFilter("id", "in", billIds)})) {
            imageNos.put(bill.getLong("id"), bill.getString("image_no"));
        }
        List<DynamicObject> files = QueryServiceHelper.query("bds_file", "billid,file_url,file_name",
                new QFilter[]{new QFilter("billid", "in", billIds), new QFilter("delete_status", "=", "0")});
        if (files.isEmpty()) {
            return new String[]{"", ResManager.loadKDString("所选单据没有影像文件", "ImageExportService_1", "imc-bds-formplugin")};
        }
        String zipName = (name == null ? ResManager.loadKDString("影像文件", "ImageExportService_2", "imc-bds-formplugin")
                + DateUtils.format(new Date(), "yyyyMMddHHmmss") : name) + ".zip";
        ByteArrayOutputStream zipBytes = new ByteArrayOutputStream();
        Set<String> entries = new HashSet<>();
        try (ZipOutputStream zip = new ZipOutputStream(zipBytes)) {
            for (DynamicObject file : files) {
                String entry = imageNos.get(file.getLong("billid")) + "/" + file.getString("file_name");
                for (int n = 1; !entries.add(entry); n++) {
                    entry = imageNos.get(file.getLong("billid")) + "/" + n + "_" + file.getString("file_name");
                }
                zip.putNextEntry(new ZipEntry(entry));
                try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(file.getString("file_url"))) {
                    zip.write(FileUtils.getByte(in));
                }
                zip.closeEntry();
            }
        } catch (IOException e) {
            LOGGER.error("影像打包失败", e);
            return new String[]{"", e.getMessage()};
        }
        String url = FileServiceFactory.getAttachmentFileService().upload("export/" + System.nanoTime() + "/" + zipName,
                new ByteArrayInputStream(zipBytes.toByteArray()));
        return new String[]{url, ""};
    }
}
