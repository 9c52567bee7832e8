/*
 * Reads .xls and .xlsx workbooks with Apache POI, choosing the HSSF or XSSF reader from the file
 * extension. getAboutSheet summarises every sheet's header row, hidden flag, name and last row
 * index, and flags whether a phone-number column is present. readExcelNew returns the header and
 * body rows of one chosen sheet as column-index-keyed maps. Both turn each cell into a string,
 * Date or Boolean through getCellFormatValue. Both return null instead of throwing when the name
 * is null, the extension is wrong or reading fails.
 */
package com.jalnevio.mvc.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * POI的Excle工具类
 */
public class POIExcelUtil {

    private final static String TAG = "POIExcelUtil";

    /**
     * 获取各个标签页中的表头
     * <p>
     * 1、正确读取表格字段的类型（string、date形式、numberic形式）
     * 2、判断表格是否有手机号字段，有的话，再定义后面验证是否赋值
     * 3、判断表格是否有标题行（首行字段过长，表示有标题行）
     */
    public static List<Map<String, Object>> getAboutSheet(Context context, String fileName) {
        // Returns one map per sheet with the keys hasPhoneData, isHidden, name, listColumn and
        // rows; null means the file could not be opened or parsed.
        if (fileName == null) {
            return null;
        }
        if (!fileName.endsWith(".xls") && !fileName.endsWith(".xlsx")) {
            return null;
        }
        // lastIndexOf takes the final dot, so for "a.b.xlsx" the extension is ".xlsx"; the
        // endsWith checks above guarantee that one of the two reader branches below matches.
        String extensionName = fileName.substring(fileName.lastIndexOf("."));
        // try-with-resources closes the stream whether parsing succeeds or the catch below turns
        // the failure into null.
        try (FileInputStream fis = new FileInputStream(new File(fileName))) {
            Workbook wb = null;
            if (".xls".equals(extensionName)) {
                wb = new HSSFWorkbook(fis);
            } else if (".xlsx".equals(extensionName)) {
                wb = new XSSFWorkbook(fis);
            }
            Row row;
            List<Map<String, Object>> listResult = null;  //整个Excel结果集（包括所有列，所有标签页）
            if (wb != null) {
                listResult = new ArrayList<>();
                // Workbooks with two or more sheets go through the loop, and a single-sheet
                // workbook takes the else branch, which differs only in using a 30-character title
                // threshold instead of 20.
                if (wb.getNumberOfSheets() > 1) {
                    // ///////////////////////一个EXCEL文件中读取多个sheet//////////////////////////
                    @SuppressWarnings("unchecked")
                    Map<String, Object> aboutSheet = new HashMap<>();   //一个id标签页中所有信息
                    Sheet sheet;
                    for (int i = 0; i < wb.getNumberOfSheets(); i++) {
                        //1  表头
                        List<String> listColumn = new ArrayList<>();
                        sheet = wb.getSheetAt(i);
                        row = sheet.getRow(0);
                        int colNum;
                        boolean checkPhoneData = false;
                        boolean checkTopData = false;
                        if (row != null) {
                            // This is one past the last cell index, so headers after blank gaps
                            // are read too.
                            colNum = row.getLastCellNum();
                            // Missing cells inside the range come back null from getCell and
                            // become empty strings, so listColumn keeps one entry per column
                            // position.
                            for (int j = 0; j < colNum; j++) {
                                Cell cellValue = row.getCell(j);
                                String s = getCellFormatValue(cellValue).toString();
                                listColumn.add(s);
                                // A header cell longer than 20 characters after trimming is taken
                                // as a title line rather than a column name.
                                if (s.trim().length() > 20) {
                                    checkTopData = true;
                                }
                                // Any phone keyword in a header sets the flag, but a header
                                // containing 电话 is skipped when it also contains 电话小结.
                                if (s.contains("客户手机号") || s.contains("客户手机") || s.contains("手机号码") || s.contains("手机号") || s.contains("电话号码") || (s.contains("电话") && !s.contains("电话小结"))) {
                                    checkPhoneData = true;
                                }
                            }
                        }
                        // When a title row was detected, row 0 is not the real header, so its
                        // keyword match is not trusted.
                        if (checkTopData) {
                            //有标题行，默认整个表没有手机号字段
                            checkPhoneData = false;
                        }
                        //2  放入全局的容器中
                        aboutSheet = new HashMap<>();
                        aboutSheet.put("hasPhoneData", checkPhoneData);
                        aboutSheet.put("isHidden", wb.isSheetHidden(i));
                        aboutSheet.put("name", wb.getSheetName(i));
                        aboutSheet.put("listColumn", listColumn);
                        // getLastRowNum is the zero-based index of the last row, so a header plus
                        // 10 gap-free data rows stores 10.
                        aboutSheet.put("rows", sheet.getLastRowNum());
                        listResult.add(aboutSheet);
                    }
                } else {
                    //1  表头
                    Sheet sheet = wb.getSheetAt(0);
                    row = sheet.getRow(0);
                    List<String> listColumn = new ArrayList<>();
                    boolean checkPhoneData = false;   //检查该标签页中是否包含客户手机号字段
                    boolean checkTopData = false;
                    // A sheet without row 0 still produces an entry, with an empty listColumn and
                    // hasPhoneData false.
                    if (row != null) {
                        int colNum = row.getLastCellNum();
                        for (int j = 0; j < colNum; j++) {
                            Cell cellValue = row.getCell(j);
                            String s = getCellFormatValue(cellValue).toString();
                            listColumn.add(s);
                            if (s.trim().length() > 30) {
                                checkTopData = true;
                            }
                            if (s.contains("客户手机号") || s.contains("客户手机") || s.contains("手机号码") || s.contains("手机号") || s.contains("电话号码") || (s.contains("电话") && !s.contains("电话小结"))) {
                                checkPhoneData = true;
                            }
                        }
                    }
                    if (checkTopData) {
                        //有标题行，默认整个表没有手机号字段
                        checkPhoneData = false;
                    }
                    //2  放入到全局
                    Map<String, Object> aboutSheet = new HashMap<>();
                    aboutSheet.put("hasPhoneData", checkPhoneData);
                    aboutSheet.put("isHidden", wb.isSheetHidden(0));
                    aboutSheet.put("name", wb.getSheetName(0));
                    aboutSheet.put("listColumn", listColumn);
                    aboutSheet.put("rows", sheet.getLastRowNum());
                    listResult.add(aboutSheet);
                }
            }
            return listResult;
        } catch (Exception e) {
            // Any I/O or parsing error, including a missing file, yields null, so callers must
            // tell null apart from a list.
            return null;
        }
    }

    /**
     * ////////////////////一个EXCEL文件读取一个sheet
     * 读取Excel（兼容xls/xlsx）
     */
    public static List<Map<Integer, Object>> readExcelNew(Context context, String fileName, int unitAccount) {
        // Result index 0 is the header map of column index to value, and each later entry is one
        // existing body row, so list positions drift from sheet row numbers when rows are missing.
        if (fileName == null) {
            return null;
        }
        if (!fileName.endsWith(".xls") && !fileName.endsWith(".xlsx")) {
            return null;
        }
        String extensionName = fileName.substring(fileName.lastIndexOf("."));
        try (FileInputStream fis = new FileInputStream(new File(fileName))) {
            Workbook wb = null;
            if (".xls".equals(extensionName)) {
                wb = new HSSFWorkbook(fis);
            } else if (".xlsx".equals(extensionName)) {
                wb = new XSSFWorkbook(fis);
            }
            Row row;
            List<Map<Integer, Object>> listResult = null;
            if (wb != null) {
                listResult = new ArrayList<>();
                //1  表头
                Sheet sheet = wb.getSheetAt(unitAccount);
                row = sheet.getRow(0);
                // 标题总列数
                int colnum = row.getLastCellNum();
                Map<Integer, Object> map = new HashMap<>();  //表头（id列 + 自定义列）
                for (int i = 0; i < colnum; i++) {
                    Cell cellValue = row.getCell(i);
                    Object o = getCellFormatValue(cellValue);
                    map.put(i, o);
                }
                listResult.add(map);
                //2  正文
                Map<Integer, Object> mapValue;
                // This is one past the last row index and is used as the upper index bound, so
                // rows after empty rows are read too.
                int rownum = sheet.getLastRowNum() + 1;  //总行数（包括标题行）
                Cell cellValue;
                // Header width fixes body width: with 5 header columns, a 3-cell row gets empty
                // strings at indexes 3 and 4, and a 7-cell row loses indexes 5 and 6.
                int cellNum = map.size();  //总列数
                for (int i = 1; i < rownum; i++) {
                    row = sheet.getRow(i);
                    mapValue = new HashMap<>();
                    // Rows that were never created are skipped rather than added as empty maps.
                    if (row != null) {
                        //以表头的列数做基数。如果读取的正文列数小于表头列数，则正文列数以表头为标准。如果正文列数大于表头列数，则只读取表头的完整列
                        for (int j = 0; j < cellNum; j++) {
                            cellValue = row.getCell(j);
                            Object o = getCellFormatValue(cellValue);
                            mapValue.put(j, o);
                        }
                        listResult.add(mapValue);
                    }

                }
            }
            return listResult;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 根据Cell类型设置数据
     */
    private static Object getCellFormatValue(Cell cell) {
        // Blank, error and any other unlisted cell types fall through the switch and return this
        // empty string.
        Object cellvalue = "";
        try {
            // The "#" pattern drops the fraction with half-even rounding, so 13800138000.0 becomes
            // "13800138000" and 3.7 becomes "4". Long numbers also stay out of scientific
            // notation. Plain numeric cells formatted as dates are not checked, so they come back
            // as their serial day number in text.
            DecimalFormat df = new DecimalFormat("#");  //数字格式
            if (cell != null) {
                switch (cell.getCellType()) {
                    case Cell.CELL_TYPE_NUMERIC: // 数字
                        cellvalue = df.format(cell.getNumericCellValue());
                        break;
                    case Cell.CELL_TYPE_STRING: // 字符串
                        cellvalue = cell.getRichStringCellValue().getString();
                        break;
                    case Cell.CELL_TYPE_FORMULA: // 公式
                        //判断是日期类型
                        if (cell.getCachedFormulaResultType() == Cell.CELL_TYPE_STRING) {
                            cellvalue = cell.getRichStringCellValue().getString();
                        } else if (DateUtil.isCellDateFormatted(cell)) {
                            // Date-formatted formula results come back as java.util.Date objects
                            // rather than strings, so callers receive mixed value types.
                            cellvalue = cell.getDateCellValue();
                        } else {
                            cellvalue = df.format(cell.getNumericCellValue());
                        }
                        break;
                    case Cell.CELL_TYPE_BOOLEAN: // Boolean
                        cellvalue = cell.getBooleanCellValue();
                        break;
                }
            }
        } catch (Exception e) {
            // An exception while reading one cell degrades to an empty string, so a single bad
            // cell does not abort the whole read.
            cellvalue = ""; //读取单元格出现异常时赋值为空字符串
        }
        return cellvalue;
    }

}
