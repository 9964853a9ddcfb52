/*
 * Turns a list of text rows into the bytes of a one-sheet xlsx workbook held in memory, list row r
 * becoming sheet row r with cells in the same order.
 */
package kd.imc.bds.common.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Excel 工具
 */
public class ExcelUtil {
    /**
     * An xlsx workbook of one sheet holding the rows as text cells.
     */
    public static byte[] createExcel(List<List<String>> rows) throws IOException {
        try (XSSFWorkbook workbook = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = workbook.createSheet();
            for (int r = 0; r < rows.size(); r++) {
                Row row = sheet.createRow(r);
                // Rows may differ in length; each fills only the cells it has, leaving the rest
                // blank.
                for (int c = 0; c < rows.get(r).size(); c++) {
                    row.createCell(c).setCellValue(rows.get(r).get(c));
                }
            }
            // The bytes are taken before the try block closes both resources.
            workbook.write(out);
            return out.toByteArray();
        }
    }
}
