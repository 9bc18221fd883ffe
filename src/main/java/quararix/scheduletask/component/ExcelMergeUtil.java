/*
 * Merges .xls workbooks into one target HSSFWorkbook. copyFile walks a file or folder tree, and
 * ReadExcel loads each file and adds one target sheet per source sheet, named after the file. For
 * each sheet it copies print setup, merged regions, rows, values, styles, fonts, column widths and
 * pictures. Colors are carried over in two steps: setNearestColor first places each file's changed
 * palette colors into the target palette, then styles and fonts translate their color indices
 * through colorIndexMap. The style and font caches are rebuilt per file, while the slot counter,
 * color map and sheet-name suffix persist across files because they describe the one target
 * workbook.
 */
package quararix.scheduletask.component;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFCellStyle;
import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.hssf.usermodel.HSSFDataFormat;
import org.apache.poi.hssf.usermodel.HSSFDateUtil;
import org.apache.poi.hssf.usermodel.HSSFFont;
import org.apache.poi.hssf.usermodel.HSSFPalette;
import org.apache.poi.hssf.usermodel.HSSFPatriarch;
import org.apache.poi.hssf.usermodel.HSSFPrintSetup;
import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.hssf.util.HSSFColor;
import org.apache.poi.hssf.util.Region;
import org.apache.poi.ss.usermodel.FormulaError;
import org.apache.poi.ss.usermodel.Row;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import quararix.scheduletask.component.ExcelPictureData.ExcelPictureData;
import quararix.scheduletask.component.ExcelPictureData.MyPictureData;

public class ExcelMergeUtil {
    /**
     * Both caches map source objects to their copies in the target; ReadExcel recreates them for
     * every file, since their keys belong to one source workbook.
     */
    private Hashtable hssfFontHash;// 存放字体

    private Hashtable hssfCellStyleHash;// 存放单元格样式
    /**
     * Highest target palette slot handed out so far; setNearestColor increments it before use, so
     * the first new color lands in slot 10.
     */
    private short colorIndex = 9;
    /**
     * Suffix for sheet names already taken; it only grows and is shared by all files, so one
     * counter numbers every clash.
     */
    private int sheetNameIndex = 1;
    /**
     * Per file name (text before the first dot), maps that file's palette indices to the target
     * slots chosen for them.
     */
    private Map<String, Map<Short, Short>> colorIndexMap = new HashMap<String, Map<Short, Short>>();

    /**
     * Merges every entry of a fixed folder into a new workbook and writes it to a file; subfolders
     * go through copyFile's recursion.
     */
    public static void main(String[] s) throws IOException {
        ExcelMergeUtil test = new ExcelMergeUtil();
        String strPath = "D:/exl";
        File file = new File(strPath);
        File toFile = new File("D:/ExcelMergeUtil.xls");
        HSSFWorkbook tobook = new HSSFWorkbook();
        for (File excel : file.listFiles()) {
            test.copyFile(excel, tobook);
        }
        OutputStream out = new FileOutputStream(toFile);
        tobook.write(out);
        out.flush();
        out.close();
    }

    /**
     * IOExceptions are printed and thrown on; subfolders are read as folders.
     */
    public boolean copyFile(File fromFile, HSSFWorkbook tobook) throws IOException {
        try {

            if (fromFile.isFile()) {
                ReadExcel(fromFile, tobook);
            } else {
                // A directory: plain files are read and subfolders are recursed into, in the order
                // listFiles returns them.
                File[] files = fromFile.listFiles();
                for (File file : files) {
                    if (file.isFile())
                        ReadExcel(file, tobook);
                    else{
                    	copyFile(file, tobook);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
        // Returns true on every normal completion; failure shows only as the rethrown exception.
        return true;
    }

    public void ReadExcel(File fromFile, HSSFWorkbook tobook)
            throws IOException {
        // Fresh caches per file, since keys from the previous source workbook can't match this
        // one's styles and fonts.
        hssfFontHash = new Hashtable();
        hssfCellStyleHash = new Hashtable();

        InputStream in = new FileInputStream(fromFile);
        HSSFWorkbook fromBook;
        // The stream is closed once parsing ends, whether or not it succeeded.
        try {
            fromBook = new HSSFWorkbook(in);
        } finally {
            in.close();
        }
        String fileName = fromFile.getName();
        // Name up to the first dot, e.g. "sales.q1.xls" gives "sales"; it is both the sheet name
        // and the colorIndexMap key.
        int dotIndex = fileName.indexOf(".");
        if (dotIndex >= 0) {
            fileName = fileName.substring(0, dotIndex);
        }
        // Must run before any sheet is copied, because the style and font copies look up this
        // file's color map.
        setNearestColor(fromBook, tobook, fileName);
        HSSFSheet sheet;
        for (int i = 0; i < fromBook.getNumberOfSheets(); i++) {
            sheet = fromBook.getSheetAt(i);
            // Every sheet of a file starts with the file name as its sheet name.
            String sheetName = fileName;
            HSSFSheet tempsheet = null;
            try {
                tempsheet = tobook.createSheet(sheetName);
            } catch (java.lang.IllegalArgumentException e) {
                tempsheet = tobook.createSheet(sheetName + "_" + sheetNameIndex);
                sheetNameIndex++;
            }
            //copy 页面信息
            copySheetPrintSet(tempsheet, sheet, tobook);
            copySheet(tobook, tempsheet, fromBook, sheet, fileName);
        }
    }

    /**
     * Copies the source's non-default custom colors into the target palette and records, for this
     * file, which target index each source index now maps to.
     */
    private void setNearestColor(HSSFWorkbook fromBook, HSSFWorkbook toBook, String fileName) {
        HSSFPalette hssfPalette = fromBook.getCustomPalette();
        HSSFPalette newPalette = toBook.getCustomPalette();
        // A blank workbook supplies the default palette, so colors the source left unchanged are
        // skipped.
        HSSFWorkbook defWb = new HSSFWorkbook();
        HSSFPalette defPalette = defWb.getCustomPalette();
        Map<Short, Short> keyMap = new HashMap<Short, Short>();
        // Only source indices 8 to 19 are examined.
        for (int index = 8; index < 20; index++) {
            HSSFColor hssfColor = hssfPalette.getColor((short) index);
            HSSFColor defaultColor = defPalette.getColor((short) index);

            short[] color = hssfColor.getTriplet();
            short[] dcolor = defaultColor.getTriplet();
            if (color[0] == dcolor[0] && color[1] == dcolor[1] && color[2] == dcolor[2])
                continue;
            // findColor looks for an exact RGB match already in the target palette.
            HSSFColor newColor = newPalette.findColor((byte) color[0], (byte) color[1], (byte) color[2]);
            // A match is reused only at an index at or below colorIndex; otherwise the color takes
            // the next slot. E.g. with colorIndex 9, a new color goes to slot 10 and the map
            // records source index to 10.
            if (null != newColor && newColor.getIndex() <= this.colorIndex) {
                short oldIndex = hssfColor.getIndex();
                keyMap.put(oldIndex, newColor.getIndex());
            } else {
                this.colorIndex++;
                // Past 0x3F the method returns before storing keyMap, so this file gets no map and
                // mapColor leaves all its indices as they are. colorIndex stays above 0x3F, so
                // later files needing a new slot also stop here.
                if (this.colorIndex > 0x3F)
                    return;
                short oldIndex = hssfColor.getIndex();
                keyMap.put(oldIndex, this.colorIndex);
                newPalette.setColorAtIndex(this.colorIndex, (byte) color[0], (byte) color[1], (byte) color[2]);
            }
        }
        colorIndexMap.put(fileName, keyMap);
    }

    private void copySheet(HSSFWorkbook tobook, HSSFSheet tempsheet,
                           HSSFWorkbook fromBook, HSSFSheet fromSheet, String fileName) {

        MergerRegion(tempsheet, fromSheet);//复制合并区域
        int rownum;
        HSSFRow temprow;
        HSSFCell tempCell;
        // Hidden source columns found without a cell in a row read so far; every later cell copied
        // in such a column forces its width to 0.
        Map<Integer, Boolean> width0CellNum = new HashMap<Integer, Boolean>();
        for (Iterator<Row> rows = fromSheet.rowIterator(); rows.hasNext(); ) {
            HSSFRow row = (HSSFRow) rows.next();
            rownum = row.getRowNum();
            // Rows keep their source row numbers, so gaps in the source stay gaps.
            temprow = tempsheet.createRow(rownum);
            temprow.setHeight(row.getHeight());//设置行高
            // getLastCellNum is one past the last cell, so columns 0 to last are visited; missing
            // cells only record whether their column is hidden.
            for (int cellNum = 0; cellNum < row.getLastCellNum(); cellNum++) {
                HSSFCell cell = row.getCell(cellNum);
                if (null == cell) {
                    width0CellNum.put(cellNum, fromSheet.isColumnHidden(cellNum));
                    continue;
                }
                int celltype = cell.getCellType();
                // The target cell gets the same cell type as the source.
                tempCell = temprow.createCell(cellNum, celltype);
                //设置列宽
                int width = fromSheet.getColumnWidth(cellNum);
                // The width is rewritten for every row that has a cell in this column, always with
                // the same source value.
                if (width >= 0) {
                    tempsheet.setColumnWidth(cellNum, width);
                }
                if (null != width0CellNum.get(cellNum) && width0CellNum.get(cellNum)) {
                    tempsheet.setColumnWidth(cellNum, 0);
                }

                //复制单元格样式
                HSSFCellStyle cellStyle = createHSSFCellStyle(tobook, cell.getCellStyle(), fileName);
                HSSFFont oldFont = fromBook.getFontAt(cell.getCellStyle().getFontIndex());
                HSSFFont newFont = createHSSFFont(tobook, oldFont, fileName);
                if (null != newFont)
                    cellStyle.setFont(newFont);
                tempCell.setCellStyle(cellStyle);
                // A blank cell gets only the style.
                switch (celltype) {
                    case HSSFCell.CELL_TYPE_NUMERIC: {
                        // Dates are carried as Date values so the copied date format still shows
                        // them as dates.
                        if (HSSFDateUtil.isCellDateFormatted(cell))
                            tempCell.setCellValue(cell.getDateCellValue());
                        else
                            tempCell.setCellValue(cell.getNumericCellValue()); // 数字
                        break;
                    }
                    case HSSFCell.CELL_TYPE_STRING: {
                        tempCell.setCellValue(cell.getRichStringCellValue()); // 字符串
                        break;
                    }
                    case HSSFCell.CELL_TYPE_FORMULA: {
                        // Only the value is copied: the formula's cached result is written as text,
                        // without the formula.
                        int resultType = cell.getCachedFormulaResultType();
                        // E.g. a numeric result of 3 becomes the text "3.0", and a boolean result
                        // becomes "true" or "false".
                        tempCell.setCellValue(resultType == HSSFCell.CELL_TYPE_STRING ? cell.getStringCellValue()
                                : resultType == HSSFCell.CELL_TYPE_BOOLEAN ? String.valueOf(cell.getBooleanCellValue())
                                : resultType == HSSFCell.CELL_TYPE_ERROR ? FormulaError.forInt(cell.getErrorCellValue()).getString()
                                : String.valueOf(cell.getNumericCellValue())); // 结果字符串
                        break;
                    }

                    case HSSFCell.CELL_TYPE_BOOLEAN: {
                        tempCell.setCellValue(cell.getBooleanCellValue()); // Boolean
                        break;
                    }
                    case HSSFCell.CELL_TYPE_ERROR: {
                        // The error cell keeps the same error code.
                        tempCell.setCellValue(cell.getErrorCellValue()); // 异常
                        break;
                    }
                }
                //看是否是第一行
                if (rownum == 0) {
                    //第一行时额外设置最后一列之后五列的列宽
                    for (int cellNum2 = row.getLastCellNum(); cellNum2 < row.getLastCellNum() + 5; cellNum2++) {
                        int cellWidth = fromSheet.getColumnWidth(cellNum2);
                        if (width >= 0) {
                            tempsheet.setColumnWidth(cellNum2, cellWidth);
                        }
                        if (null != width0CellNum.get(cellNum2) && width0CellNum.get(cellNum2)) {
                            tempsheet.setColumnWidth(cellNum2, 0);
                        }

                    }
                }

            }

        }
        // Pictures are added only after all rows are copied.
        copyPic(fromSheet, tempsheet, tobook, fromSheet.getLastRowNum());
    }


    /**
     * Each source merged region is added to the target sheet at the same rows and columns.
     */
    private void MergerRegion(HSSFSheet sheetCreat, HSSFSheet fromSheet) {
        int sheetMergerCount = fromSheet.getNumMergedRegions();
        for (int i = 0; i < sheetMergerCount; i++) {
            Region mergedRegionAt = fromSheet.getMergedRegionAt(i);
            sheetCreat.addMergedRegion(mergedRegionAt);
        }
    }

    /**
     * Reuses the target style cached for an equal source style, or creates and caches a new one;
     * either way every attribute below is applied again. Fonts are left to the caller.
     */
    private HSSFCellStyle createHSSFCellStyle(HSSFWorkbook tobook, HSSFCellStyle oldCellStyle, String fileName) {
        HSSFCellStyle cellStyle = null;
        Enumeration keys = this.hssfCellStyleHash.keys();

        while (keys.hasMoreElements()) {
            Object nextObj = keys.nextElement();
            if (oldCellStyle.equals(nextObj)) {
                cellStyle = (HSSFCellStyle) this.hssfCellStyleHash.get(nextObj);
                break;
            }
        }

        if (cellStyle == null) {
            cellStyle = tobook.createCellStyle();
            // Keyed on the source style object, so later cells with an equal style share this
            // target style.
            this.hssfCellStyleHash.put(oldCellStyle, cellStyle);
        }
        //边框
        cellStyle.setBorderTop(oldCellStyle.getBorderTop());
        cellStyle.setTopBorderColor(oldCellStyle.getTopBorderColor());
        cellStyle.setBorderLeft(oldCellStyle.getBorderLeft());
        cellStyle.setLeftBorderColor(oldCellStyle.getLeftBorderColor());
        cellStyle.setBorderBottom(oldCellStyle.getBorderBottom());
        cellStyle.setBottomBorderColor(oldCellStyle.getBottomBorderColor());
        cellStyle.setBorderRight(oldCellStyle.getBorderRight());
        cellStyle.setRightBorderColor(oldCellStyle.getRightBorderColor());

        //换行
        cellStyle.setWrapText(oldCellStyle.getWrapText());
        //旋转角度
        cellStyle.setRotation(oldCellStyle.getRotation());
        //设置单元格内容的水平对齐方式
        cellStyle.setAlignment(oldCellStyle.getAlignment());
        //设置单元格内容的垂直对齐方式
        cellStyle.setVerticalAlignment(oldCellStyle.getVerticalAlignment());
        //设置数据格式
        cellStyle.setDataFormat(oldCellStyle.getDataFormat());
        //设置填充模式
        cellStyle.setFillPattern(oldCellStyle.getFillPattern());
        //设置前景色
        cellStyle.setFillForegroundColor(oldCellStyle.getFillForegroundColor());
        //设置背景色
        cellStyle.setFillBackgroundColor(oldCellStyle.getFillBackgroundColor());
        // Both fill colors are remapped to this file's palette slots.
        cellStyle.setFillBackgroundColor(mapColor(fileName, oldCellStyle.getFillBackgroundColor()));
        cellStyle.setFillForegroundColor(mapColor(fileName, oldCellStyle.getFillForegroundColor()));
        //格式化样式
        HSSFDataFormat format = tobook.createDataFormat();
        String dataFormatS = oldCellStyle.getDataFormatString();

        cellStyle.setDataFormat(format.getFormat(dataFormatS));
        //是否隐藏
        cellStyle.setHidden(oldCellStyle.getHidden());
        return cellStyle;
    }

    /**
     * A null source font returns null, and the caller then keeps the style's current font.
     */
    private HSSFFont createHSSFFont(HSSFWorkbook tobook, HSSFFont oldFont, String fileName) {
        if (oldFont == null)
            return null;
        HSSFFont hssfFont = null;
        Enumeration keys = this.hssfFontHash.keys();
        // The search compares attributes with fontEquals, so distinct source fonts with identical
        // attributes share one target font.
        while (keys.hasMoreElements()) {
            Object nextObj = keys.nextElement();
            if (fontEquals(oldFont, nextObj)) {
                hssfFont = (HSSFFont) this.hssfFontHash.get(nextObj);
                break;
            }
        }

        if (hssfFont == null) {
            hssfFont = tobook.createFont();
            //设置字体名字
            hssfFont.setFontName(oldFont.getFontName());
            //设置字号大小
            hssfFont.setFontHeight(oldFont.getFontHeight());
            //设置字体的粗细
            hssfFont.setBoldweight(oldFont.getBoldweight());
            //设置字体是否带有斜体格式
            hssfFont.setItalic(oldFont.getItalic());
            //设置字体是否具有删除线
            hssfFont.setStrikeout(oldFont.getStrikeout());
            //设置下划线的样式
            hssfFont.setUnderline(oldFont.getUnderline());
            //设置字体的颜色
            hssfFont.setColor(mapColor(fileName, oldFont.getColor()));

            this.hssfFontHash.put(oldFont, hssfFont);
        }

        return hssfFont;
    }

    // The target palette slot of a source color index; an index this file did not remap keeps its
    // value.
    private short mapColor(String fileName, short index) {
        // E.g. with the map {10 to 12}, index 10 gives 12 and index 8 gives 8.
        Map<Short, Short> keyMap = colorIndexMap.get(fileName);
        return null != keyMap && null != keyMap.get(index) ? keyMap.get(index) : index;
    }

    //比较字体是否相同
    private boolean fontEquals(HSSFFont hssfFont, Object font) {
        // All seven attributes, including the raw source color index, must match.
        HSSFFont oldFont = (HSSFFont) font;
        boolean b1 = hssfFont.getFontName().equals(oldFont.getFontName());
        boolean b2 = hssfFont.getFontHeight() == oldFont.getFontHeight();
        boolean b3 = hssfFont.getBoldweight() == oldFont.getBoldweight();
        boolean b4 = hssfFont.getItalic() == oldFont.getItalic();
        boolean b5 = hssfFont.getStrikeout() == oldFont.getStrikeout();
        boolean b6 = hssfFont.getUnderline() == oldFont.getUnderline();
        boolean b7 = hssfFont.getColor() == oldFont.getColor();
        return b1 && b2 && b3 && b4 && b5 && b6 && b7;
    }

    private void copyPic(HSSFSheet fromSheet, HSSFSheet toSheet, HSSFWorkbook tobook, int startRow) {
        // ExcelPictureData supplies each picture's bytes and its anchor cells from the source
        // sheet.
        ExcelPictureData picData = new ExcelPictureData();
        List<MyPictureData> pics = picData.getPictures(fromSheet);
        // A drawing patriarch is created even when the sheet has no pictures.
        HSSFPatriarch patriarch = toSheet.createDrawingPatriarch();
        for (MyPictureData pic : pics) {
            // Zero offsets, so the picture spans from the top-left of col1/row1 to the top-left of
            // col2/row2; it moves with the cells without resizing.
            HSSFClientAnchor anchor = new HSSFClientAnchor(0, 0, 0, 0,
                    pic.getCol1(), pic.getRow1(), pic.getCol2(), pic.getRow2());
            anchor.setAnchorType(HSSFClientAnchor.MOVE_DONT_RESIZE);
            // 插入图片
            int i = tobook.addPicture(pic.getData(), HSSFWorkbook.PICTURE_TYPE_PNG);
            patriarch.createPicture(anchor, i);
        }
    }

    private void copySheetPrintSet(HSSFSheet toSheet, HSSFSheet fromSheet, HSSFWorkbook tobook) {
        HSSFPrintSetup psOld = fromSheet.getPrintSetup();
        HSSFPrintSetup ps = toSheet.getPrintSetup();
        // All four page margins are copied before the print setup fields.
        toSheet.setMargin(HSSFSheet.BottomMargin, fromSheet.getMargin(HSSFSheet.BottomMargin));
        toSheet.setMargin(HSSFSheet.LeftMargin, fromSheet.getMargin(HSSFSheet.LeftMargin));
        toSheet.setMargin(HSSFSheet.RightMargin, fromSheet.getMargin(HSSFSheet.RightMargin));
        toSheet.setMargin(HSSFSheet.TopMargin, fromSheet.getMargin(HSSFSheet.TopMargin));
        ps.setLandscape(psOld.getLandscape());//设置横向打印
        ps.setPaperSize(psOld.getPaperSize());//设置纸张大小
        ps.setFitHeight(psOld.getFitHeight());//设置调整的页面高
        ps.setFitWidth(psOld.getFitWidth());//设置打印结果调整的宽
        // Rows 0 to 2 of the target sheet repeat as print titles on every page; -1, -1 means no
        // repeating columns.
        tobook.setRepeatingRowsAndColumns(tobook.getSheetIndex(toSheet), -1, -1, 0, 2);
    }

}
