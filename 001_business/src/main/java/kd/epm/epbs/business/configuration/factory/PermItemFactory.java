/*
 * Builds a lookup of permission items from classpath resources named in one configuration string.
 * The lookup maps a source form id to an operation key, and that key to a PermItemBean holding the
 * target form id and the permission item. genPermItems splits the string into paths and hands each
 * one to the CSV reader or the Excel reader. Both readers take four columns, skip a header row and
 * drop rows missing the source, target or item value. On failure they differ: CSV problems abort
 * with KDBizException, while a missing workbook or an IOException is only logged.
 */
package kd.epm.epbs.business.configuration.factory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.epm.epbs.business.permission.model.PermItemBean;
import kd.epm.epbs.common.util.ThrowableHelper;

import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 *
 * 权限业务实现工厂
 *
 */
public class PermItemFactory {
    private static final Log log = LogFactory.getLog(PermItemFactory.class);

    /**
     * Paths are split on semicolons and empty pieces are skipped. A name ending in .csv, in any
     * case, goes to readCSV, and anything else is read as an xlsx workbook. putAll replaces whole
     * inner maps: if a.csv maps F1 to {save} and a later b.xlsx maps F1 to {audit}, the result
     * holds only F1 to {audit}.
     */
    public static Map<String, Map<String, PermItemBean>> genPermItems(String filePath) {

        Map<String, Map<String, PermItemBean>> map = new HashMap<>(16);
        String[] filePaths = filePath.split(";");
        for (String path : filePaths) {
            if (StringUtils.isNotEmpty(path)) {
                if (path.toLowerCase(Locale.ENGLISH).endsWith(".csv")) {
                    map.putAll(readCSV(path));
                } else {
                    map.putAll(readEXCEL(path));
                }
            }
        }
        return map;
    }

    public static Map<String, Map<String, PermItemBean>> readCSV(String filePath) {
        Map<String, Map<String, PermItemBean>> map = new HashMap<>();
        // A missing resource leaves in null, so building the reader throws, and the catch below
        // turns that into KDBizException.
        try (InputStream in = PermItemFactory.class.getClassLoader().getResourceAsStream(filePath)) {
            try (BufferedReader br = new BufferedReader(new InputStreamReader(in))) {
                final String DELIMITER = ",";
                // The first line is read only to discard the header.
                String line = br.readLine();
                while ((line = br.readLine()) != null) {
                    String[] columns = line.split(DELIMITER);
                    // split drops trailing empty fields, so "F1,save,F2," has length 3 and is
                    // skipped. Column 1 may be empty: "F1,,F2,P" is stored under operation key "".
                    // A later row with the same source and operation overwrites the earlier one.
                    if (columns.length >= 4 && !StringUtils.isEmpty(columns[0]) && !StringUtils.isEmpty(columns[2]) && !StringUtils.isEmpty(columns[3])) {
                        map.computeIfAbsent(columns[0], k -> new HashMap<>(4)).put(columns[1], new PermItemBean(columns[2], columns[3]));
                    }
                }
            }
        } catch (Exception ex) {
            log.error("load added permission error:", filePath);
            throw new KDBizException(ThrowableHelper.toString(ex));
        }
        return map;
    }

    public static Map<String, Map<String, PermItemBean>> readEXCEL(String filePath) {
        Map<String, Map<String, PermItemBean>> map = new HashMap<>();
        try (InputStream in = PermItemFactory.class.getClassLoader().getResourceAsStream(filePath)) {
            // Unlike readCSV, a missing workbook is logged and yields an empty map instead of an
            // exception.
            if (in == null) {
                log.error("load added permission error:", filePath);
                return Collections.emptyMap();
            }
            try (XSSFWorkbook book = new XSSFWorkbook(in)) {
                XSSFSheet sheet = book.getSheetAt(0);
                XSSFRow row = null;
                int rowCount = sheet.getLastRowNum();
                // getLastRowNum is the zero-based index of the last row, hence the <= test.
                // Starting at 1 skips the header, and absent rows come back null.
                for (int rowIndex = 1; rowIndex <= rowCount; rowIndex++) {
                    row = sheet.getRow(rowIndex);
                    if (row == null) {
                        continue;
                    }
                    String srcFormId = getValue(row.getCell(0));// 0:原业务对象编码
                    String operationKey = getValue(row.getCell(1));
                    String targetFormId = getValue(row.getCell(2));
                    String permItem = getValue(row.getCell(3));
                    if (StringUtils.isEmpty(srcFormId) || StringUtils.isEmpty(targetFormId) || StringUtils.isEmpty(permItem)) {
                        continue;
                    }
                    map.computeIfAbsent(srcFormId, k -> new HashMap<>(4)).put(operationKey, new PermItemBean(targetFormId, permItem));
                }
            }
        } catch (IOException ex) {
            log.error("load budget permission error:", ex);
        }
        return map;
    }

    /**
     * A missing cell reads as the empty string, and any other text is trimmed.
     */
    private static String getValue(XSSFCell cell) {
        String value = "";
        if (cell != null) {
            value = cell.getStringCellValue();
        }

        return StringUtils.isNotEmpty(value) ? value.trim() : value;
    }
}
