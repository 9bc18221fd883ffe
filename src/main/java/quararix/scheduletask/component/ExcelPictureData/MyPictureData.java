package quararix.scheduletask.component.ExcelPictureData;

/**
 * One picture of a workbook: the cells its anchor spans and its bytes.
 */
public class MyPictureData {
	private final short col1;
	private final int row1;
	private final short col2;
	private final int row2;
	private final byte[] data;

	public MyPictureData(short col1, int row1, short col2, int row2, byte[] data) {
		this.col1 = col1;
		this.row1 = row1;
		this.col2 = col2;
		this.row2 = row2;
		this.data = data;
	}

	public short getCol1() {
		return col1;
	}

	public int getRow1() {
		return row1;
	}

	public short getCol2() {
		return col2;
	}

	public int getRow2() {
		return row2;
	}

	public byte[] getData() {
		return data;
	}
}
