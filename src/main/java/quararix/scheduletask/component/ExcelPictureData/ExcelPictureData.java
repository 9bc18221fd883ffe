package quararix.scheduletask.component.ExcelPictureData;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.hssf.usermodel.HSSFPatriarch;
import org.apache.poi.hssf.usermodel.HSSFPicture;
import org.apache.poi.hssf.usermodel.HSSFShape;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;

/**
 * Reads the pictures of a workbook, sheet by sheet, with their anchor cells.
 */
public class ExcelPictureData {
	public List<MyPictureData> getAllPictures(HSSFWorkbook workbook) {
		List<MyPictureData> pictures = new ArrayList<MyPictureData>();
		for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
			HSSFPatriarch patriarch = workbook.getSheetAt(i).getDrawingPatriarch();
			if (patriarch == null)
				continue;
			for (HSSFShape shape : patriarch.getChildren()) {
				if (shape instanceof HSSFPicture && shape.getAnchor() instanceof HSSFClientAnchor) {
					HSSFClientAnchor anchor = (HSSFClientAnchor) shape.getAnchor();
					pictures.add(new MyPictureData(anchor.getCol1(), anchor.getRow1(), anchor.getCol2(),
							anchor.getRow2(), ((HSSFPicture) shape).getPictureData().getData()));
				}
			}
		}
		return pictures;
	}
}
