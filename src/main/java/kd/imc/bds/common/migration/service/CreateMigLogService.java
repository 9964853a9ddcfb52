/*
 * Reads the first sheet of an attachment workbook into one map per data row, keyed by the
 * requested headers. The first physical row names the columns, and each requested header is looked
 * up there; a missing one stops the read. Cells are rendered as their displayed text by a
 * DataFormatter and trimmed. Empty cells are left out, and rows left with no values are dropped.
 * Any exception while opening or reading yields null.
 */
package kd.imc.bds.common.migration.service;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bds.common.utils.FileUtils;

/**
 * 迁移日志的 Excel 读取
 */
public class CreateMigLogService {
    private static final Log LOGGER = LogFactory.getLog(CreateMigLogService.class);

    /**
     * The rows of the first sheet of the Excel attachment under the headers of its first row, each row
     * header to cell text (blank rows skipped); null when the file cannot be read or lacks a header.
     */
    public List<Map<String, String>> readExcelFirstSheet(String url, String[] headers) {
        try (InputStream in = FileUtils.getAttachStream(url); Workbook workbook = WorkbookFactory.create(in)) {
            Sheet sheet = workbook.getSheetAt(0);
            DataFormatter formatter = new DataFormatter();
            Map<String, Integer> columns = new HashMap<>();
            Row head = sheet.getRow(sheet.getFirstRowNum());
            // A null header row leaves the column map empty, so every requested header then counts
            // as missing. When two header cells carry the same text, the later column wins.
            for (int c = 0; head != null && c < head.getLastCellNum(); c++) {
                columns.put(formatter.formatCellValue(head.getCell(c)).trim(), c);
            }
            for (String header : headers) {
                if (!columns.containsKey(header)) {
                    LOGGER.info("【影像迁移】Excel缺少列{}：{}", header, url);
                    return null;
                }
            }
            List<Map<String, String>> rows = new ArrayList<>();
            for (int r = sheet.getFirstRowNum() + 1; r <= sheet.getLastRowNum(); r++) {
                Row row = sheet.getRow(r);
                Map<String, String> values = new HashMap<>();
                for (String header : headers) {
                    // A missing row gives an empty string, and POI's DataFormatter also formats a
                    // missing cell as an empty string, so either one simply adds no key.
                    String text = row == null ? "" : formatter.formatCellValue(row.getCell(columns.get(header))).trim();
                    if (!text.isEmpty()) {
                        values.put(header, text);
                    }
                }
                if (!values.isEmpty()) {
                    rows.add(values);
                }
            }
            return rows;
        } catch (Exception e) {
            LOGGER.error("【影像迁移】Excel读取失败：{}，{}", url, e);
            return null;
        }
    }
}
