/*
 * Collects every picture on an HSSF sheet that is anchored to cells, with its anchor's corner
 * columns and rows and its raw image bytes, in the order the sheet's drawing lists its shapes; a
 * sheet without a drawing gives an empty list.
 */
package quararix.scheduletask.component.ExcelPictureData;

import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFClientAnchor;
import org.apache.poi.hssf.usermodel.HSSFPatriarch;
import org.apache.poi.hssf.usermodel.HSSFPicture;
import org.apache.poi.hssf.usermodel.HSSFShape;
import org.apache.poi.hssf.usermodel.HSSFSheet;

/**
 * Reads the pictures of a sheet with their anchor cells.
 */
public class ExcelPictureData {
	public List<MyPictureData> getPictures(HSSFSheet sheet) {
		List<MyPictureData> pictures = new ArrayList<MyPictureData>();
		HSSFPatriarch patriarch = sheet.getDrawingPatriarch();
		if (patriarch == null)
			return pictures;
		for (HSSFShape shape : patriarch.getChildren()) {
			// Shapes that are not pictures, and pictures whose anchor is not a cell anchor, are
			// skipped.
			if (shape instanceof HSSFPicture && shape.getAnchor() instanceof HSSFClientAnchor) {
				HSSFClientAnchor anchor = (HSSFClientAnchor) shape.getAnchor();
				pictures.add(new MyPictureData(anchor.getCol1(), anchor.getRow1(), anchor.getCol2(),
						anchor.getRow2(), ((HSSFPicture) shape).getPictureData().getData()));
			}
		}
		return pictures;
	}
}
