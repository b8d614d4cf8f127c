/*
 * Packs a monochrome bitmap at one bit per pixel and prefixes it with a size header. A caller
 * constructs it with a size, marks dark points through setPixel, and then calls getCommand.
 */
package jp.co.telrinia.smapri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * グラフィックコマンドクラス。<br>
 *
 */
public class GraphicCommand {
	//--------------------------------------------------
	// データ。<br>
	//--------------------------------------------------
	/**
	 * 幅。<br>
	 * 
	 */
	private int mWidth;

	/**
	 * 高さ。<br>
	 * 
	 */
	private int mHeight;

	/**
	 * コマンドデータ。<br>
	 * 
	 */
	private byte[] mCommandData;

	//--------------------------------------------------
	// コンストラクタ。<br>
	//--------------------------------------------------
	/**
	 * コンストラクタ。<br>
	 * 
	 * @param width 幅。
	 * @param height 高さ。
	 */
	public GraphicCommand(int width, int height) {
		mWidth = width;
		mHeight = height;
		int w = getWidthBytes();
		int h = getHeightBytes();
		// Each row takes getWidthBytes bytes, and there are getHeightBytes times 8 rows, the
		// height rounded up to a multiple of 8; width 10 and height 5 give 2 * 1 * 8 = 16 bytes.
		mCommandData = new byte[w * h * 8];
	}

	//--------------------------------------------------
	// メソッド。<br>
	//--------------------------------------------------
	/**
     * 描画点設定処理。<br>
     * 
	 * @param x グラフィック座標Ｘ。
	 * @param y グラフィック座標Ｙ。
	 * @param color 描画点色。
     */
	public void setPixel(int x, int y, int color) {
		if (x >= 0 && mWidth > x && y >= 0 && mHeight > y) {
			// Only pixels with lightness below 128 set a bit; bits are never cleared, so a light
			// colour does not erase an earlier dark one, and points outside the size are ignored.
			if (Bitmap.getLightness(color) < 128) {
				//
				// 微妙だが、明度による着イン判定とする
				//
				int bytePosition = x / 8;
				// Bits run from the most significant end: x = 9 gives byte 1, bit 6, mask 0x40,
				// and at y = 3 with 2 bytes per row the index is 3 * 2 + 1 = 7.
				int bitPosition = 7 - (x % 8);
				byte setBit = (byte) (1 << bitPosition);
				int arrayNo = y * getWidthBytes() + bytePosition;
				byte data = mCommandData[arrayNo];
				data = (byte)(data | setBit);
				mCommandData[arrayNo] = data;
			}
		}
	}

	/**
	 * コマンドデータを渡します。<br>
	 * 
	 * @return コマンドデータ。
	 * @throws IOException コマンドデータの書き込みに失敗した場合。
	 */
	public byte[] getCommand() throws IOException {
		byte[] result = null;
		// Width or height 0 gives an empty array, which is returned without the header.
		if (mCommandData.length <= 0) {
			//
			// コマンドデータなし
			//
			result = mCommandData;
		} else {
			//
			// コマンドデータに追加コマンドの付加
			//
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			try {
				stream.write(0x1b);
				stream.write(0x47);
				stream.write(0x42);
				int i = 0;
				i = getWidthBytes();
				// Sizes are written as zero-padded ASCII decimals of at least three digits, so 2
				// becomes "002".
				stream.write(String.format("%03d", i).getBytes("US-ASCII"));
				i = getHeightBytes();
				stream.write(String.format("%03d", i).getBytes("US-ASCII"));
				stream.write(mCommandData);
				result = stream.toByteArray();
			} finally {
				stream.close();
			}
		}
		return result;
	}

	/**
	 * 描画幅（バイト数）を渡します。<br>
	 * 
	 * @return 描画幅（バイト数）。
	 */
	protected int getWidthBytes() {
		// Rounds up to whole bytes: width 10 gives 1 plus 1 = 2.
		int result = mWidth / 8;
		if ((mWidth % 8) > 0) {
			result++;
		}
		return result;
	}

	/**
	 * 描画高さ（バイト数）を渡します。<br>
	 * 
	 * @return 描画高さ（バイト数）。
	 */
	protected int getHeightBytes() {
		int result = mHeight / 8;
		if ((mHeight % 8) > 0) {
			result++;
		}
		return result;
	}
}
