/*
 * Lays out and draws black, non-antialiased text with a font loaded from a file onto a white
 * RGB_565 bitmap, then turns that bitmap row by row into a command byte array through
 * GraphicCommand. The setters only store layout options (size, horizontal scale, alignment, byte
 * limit with its charset, character wrap, break characters, pitches, underline and strikethrough),
 * and drawText reads them when it is called. drawText first asks SplitLines for the lines, which
 * consults getByteCount when a byte limit is set and measures with the same Paint. It then places
 * each line vertically and horizontally. drawText never clears the canvas, so repeated calls draw
 * over earlier text.
 */
package jp.co.telrinia.android;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;

import jp.co.telrinia.smapri.GraphicCommand;
import jp.co.telrinia.smapri.HorizontalAlignmentType;
import jp.co.telrinia.smapri.VerticalAlignmentType;

public class FontDrawing {
	// キャンバス
	private Bitmap mBitmap;
	private Canvas mCanvas; 
	
	// フォントファイル
	private File mFontFile;
	private Typeface mTypeface;
	private float mTextSize;
	private float mTextScaleX;
	private HorizontalAlignmentType mHorizontalAlignment;
	private VerticalAlignmentType mVerticalAlignment;
	
	private int mMaxByteCountPerLine;
	private Charset mCharset;
	private boolean mCharacterWrap;
	private String mLineFeedableCharacters; // 改行可能文字
	
	private float mCharacterPitch; // 文字ピッチ（ドット単位）
	private float mLineFeedPitch; // 行ピッチ（ドット単位）
	private boolean mUnderline; // アンダーライン
	private boolean mStrikethrough; // 取り消し線

	/** 描画領域のサイズを指定して生成
	 * @param width	描画幅
	 * @param height	描画高さ
	 */
	public FontDrawing(final int width, final int height)
	{
		// RGB_565 has no alpha, so the white fill below is what every pixel left untouched by
		// drawText reads as in getGraphicCommand.
		mBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		mCanvas = new Canvas(mBitmap);
		mCanvas.drawColor(Color.WHITE);
		
		mFontFile = null;
		mTypeface = null;
		// With size 0, drawText returns without drawing until a positive size is set.
		mTextSize = 0.0f; // 0は描画しない
		mTextScaleX = 1.0f;
		mHorizontalAlignment = HorizontalAlignmentType.ALIGN_LEFT;
		mVerticalAlignment = VerticalAlignmentType.ALIGN_TOP; // 上揃え(デフォルト)
		
		// A limit of 0 turns off the byte-length check in SplitLines.
		mMaxByteCountPerLine = 0;
		mCharset = null;
		mCharacterWrap = false;
		mLineFeedableCharacters = "";
		
		mCharacterPitch = 0.0f; // 文字ピッチ（ドット単位）
		mLineFeedPitch = 0.0f; // 行ピッチ（ドット単位）
		mUnderline = false; // アンダーライン
		mStrikethrough = false; // 取り消し線
	}

	// 幅
	public int getWidth()
	{
		return mBitmap.getWidth();
	}
	// 高さ
	public int getHeight()
	{
		return mBitmap.getHeight();
	}
	
	// フォントファイル
	public File getFontFile()
	{
		return mFontFile;
	}
	public void setFontFile(File file)
	{
		mFontFile = file;
		// The Typeface is built when the file is set; while it is null, drawText draws nothing.
		mTypeface = Typeface.createFromFile(file);
	}
	
	public float getTextSize()
	{
		return mTextSize;
	}
	public void setTextSize(float textsize)
	{
		mTextSize = textsize;
	}

	public float getTextScaleX()
	{
		return mTextScaleX;
	}
	public void setTextScaleX(float textscalex)
	{
		mTextScaleX = textscalex;
	}
	/** 水平アラインメント */
	public HorizontalAlignmentType getHorizontalAlignment()
	{
		return mHorizontalAlignment;
	}
	public void setHorizontalAlignment(HorizontalAlignmentType horizontalAlignment)
	{
		mHorizontalAlignment = horizontalAlignment;
	}
	/** 垂直アラインメント */
	public VerticalAlignmentType getVerticalAlignment()
	{
		return mVerticalAlignment;
	}
	public void setVerticalAlignment(VerticalAlignmentType verticalAlignment)
	{
		mVerticalAlignment = verticalAlignment;
	}
	/** 最大1行のバイト数（0=指定なし）、文字セット */
	public int getMaxByteCountPerLine() {
		return mMaxByteCountPerLine;
	}
	public java.nio.charset.Charset getCharset() {
		return mCharset;
	}
	/**
	 * The limit and charset are stored together because getByteCount encodes with mCharset
	 * whenever the limit is positive.
	 */
	public void setMaxByteCountPerLine(final int maxByteCountPerLine, final Charset charset) {
		mMaxByteCountPerLine = maxByteCountPerLine;
		mCharset = charset;
	}

	/** 折り返し表示（true＝文字単位で折り返し） */
	public boolean getCharacterWrap() {
		return mCharacterWrap;
	}
	public void setCharacterWrap(boolean characterWrap) {
		mCharacterWrap = characterWrap;
	}
	
	/** 改行可能文字 */
	public String getLineFeedableCharacters() {
		return mLineFeedableCharacters;
	}
	/**
	 * Each char of the string is a break candidate; SplitLines cuts a line just after such a char,
	 * keeping it on the earlier line.
	 */
	public void setLineFeeableCharacters(String lineFeedableCharacters) {
		mLineFeedableCharacters = lineFeedableCharacters;
	}
	
	/** 文字ピッチ（ドット単位） */
	public float getCharacterPitch() {
		return mCharacterPitch;
	}
	public void setCharacterPitch(float characterPitch) {
		mCharacterPitch = characterPitch;
	}
	/** 行ピッチ（ドット単位） */
	public float getLineFeedPitch() {
		return mLineFeedPitch;
	}
	public void setLineFeedPitch(float lineFeedPitch) {
		mLineFeedPitch = lineFeedPitch;
	}
	/** アンダーライン */
	public boolean getUnderline() {
		return mUnderline;
	}
	public void setUnderline(boolean underline) {
		mUnderline = underline;
	}
	/** 取り消し線 */
	public boolean getStrikethrough() {
		return mStrikethrough;
	}
	public void setStrikethrough(boolean strikethrough) {
		mStrikethrough = strikethrough;
	}
	
	/** 文字描画 */
	public void drawText(final String text)
	{
		if(mTypeface == null)
		{
			// フォントタイプが設定されていなければ何もしません。
			return;
		}
		if(mTextSize <= 0.0f || mTextScaleX <= 0.0f)
		{
			// 文字サイズ・横倍率は正数でなければいけません。
			return;
		}		
		
		Paint paint;
		// A fresh Paint is used per call, with antialiasing off, so glyph pixels are plain black
		// on the white background.
		paint = new Paint();
		paint.setTypeface(mTypeface);
	    paint.setTextSize(mTextSize);
		paint.setAntiAlias(false);
		paint.setColor(Color.BLACK);		
		paint.setTextAlign(Paint.Align.LEFT);
		//ベースラインからテキスト本体の始まりまでの上方向の間隔はascent()で取れる
		float asc = paint.ascent();
		//1行あたりの高さ
		float desc = paint.getFontSpacing();

		// The horizontal scale is applied after the vertical metrics are read; it only affects
		// widths, which SplitLines and the width measurements below use.
		paint.setTextScaleX(mTextScaleX);
		//縦配置
		//線を引くときのy座標にはベースラインを指定するためasc（負数）を引かなければいけない
		float y = -asc;
		//まず改行を考慮したテキストの行数を取得
		String[] textlines = SplitLines(text, paint);
		// For example, spacing 24, line pitch 4 and 3 lines give 24*3 + 4*2 = 80 dots.
		float textheight = desc * textlines.length + mLineFeedPitch * (textlines.length - 1);
		//１．デフォルト＝上寄せ
		switch (mVerticalAlignment){
			// Math.max keeps text taller than the bitmap from starting above the top; for example,
			// height 100 and text height 80 move the baseline down by 10.
			case ALIGN_CENTER:
				//２．中央寄せ
				y += Math.max(0, (mBitmap.getHeight() - textheight) / 2.0f);
		        break;
		    case ALIGN_BOTTOM:
		    	//３．下寄せ
		    	y += Math.max(0, mBitmap.getHeight() - textheight);
		        break;
		}
		//各行の中で横配置
		for(String text1 : textlines){
			int linelength = text1.length();
			if(linelength > 0){
				paint.setTextScaleX(mTextScaleX);
				// With no pitch and no even spacing, the whole line is drawn in one call with the
				// library's decorations; otherwise each character is placed separately.
				if ((mCharacterPitch == 0f) && (mHorizontalAlignment != HorizontalAlignmentType.ALIGN_EVEN)) {
					// ライブラリで幅を算出
					paint.setUnderlineText(mUnderline); //アンダーライン書き込み
					paint.setStrikeThruText(mStrikethrough); //取り消し線書き込み
					
					float linewidth = paint.measureText(text1);
					float x = 0f;
						//テキスト寄せ
					switch(mHorizontalAlignment){
						case ALIGN_CENTER:
							//２．中央寄せ
							x = (mBitmap.getWidth() - linewidth) / 2.0f;
							break;
						case ALIGN_RIGHT:
							//３．右寄せ
							x = mBitmap.getWidth() - linewidth;
							break;
						default:
							break;
					}
					mCanvas.drawText(text1, x, y, paint);
				} else {
					// Decorations are off while characters are drawn one by one, so each glyph
					// does not carry its own segment; one stretched line is drawn afterwards.
					paint.setUnderlineText(false);
					paint.setStrikeThruText(false);
					// 文字ごとに描画する場合
					
					final float[] widthoftext = new float[linelength];
					paint.getTextWidths(text1, widthoftext);
					float linewidth = 0f;
					int textstart = 0;
					int textstartplus1 = 0;
					// Zero-width entries are skipped, so textstartplus1 ends as one past the last
					// char with width, and the gaps are counted as textstartplus1 - 1. For widths
					// 10 and 12 with pitch 3, the line measures 22 + 3 = 25.
					for(int i = 0; i < linelength; i++){
						//幅０の文字は無視
						if(widthoftext[i] != 0){
							//システムにより計算された文字列の横幅
							linewidth += widthoftext[i];
							textstartplus1 = i + 1;
						}
					}

					//文字ピッチを含めた横幅
					float linewidthwithpitch = linewidth + mCharacterPitch * (textstartplus1 - 1);

					float startx;
					float characterpitch;
					//テキスト寄せ
					switch(mHorizontalAlignment){
						case ALIGN_CENTER:
							//２．中央寄せ
							startx = (mBitmap.getWidth() - linewidthwithpitch) / 2.0f;
							characterpitch = mCharacterPitch;
							break;
						case ALIGN_RIGHT:
							//３．右寄せ
							startx = mBitmap.getWidth() - linewidthwithpitch;
							characterpitch = mCharacterPitch;
							break;
						case ALIGN_EVEN:
							//４．均等割付け
							//行頭と行末は密着させる。文字間は均等割付けとするが文字ピッチより狭くはしない
							//文字数＝１は中央寄せに
							if (textstartplus1 == 1) {
								startx = (mBitmap.getWidth() - linewidthwithpitch) / 2.0f;
								characterpitch = mCharacterPitch;
							} else {
								startx = 0f;
								// The leftover width is shared between the gaps. For a width of
								// 100, glyphs summing 40 and 4 characters, each gap is 20, but
								// never less than mCharacterPitch.
								characterpitch = (mBitmap.getWidth() - linewidth) / (textstartplus1 - 1);
								characterpitch = Math.max(characterpitch, mCharacterPitch);
							}
							break;
						default:
							startx = 0f;
							characterpitch = mCharacterPitch;
							break;
					}
					
					float x = startx;
					// Each step draws a surrogate pair as one glyph, so that its two chars are not
					// drawn apart.
					while(textstart < linelength){
						// サロゲートペア（４バイト文字）対応
						boolean textstartoftextup = false; 
						if((textstart + 1) < linelength) {
							textstartoftextup = Character.isSurrogatePair(text1.charAt(textstart), text1.charAt(textstart + 1));											
						}
						if (textstartoftextup) {
							mCanvas.drawText(text1, textstart, (textstart + 2), x, y, paint);
						} else {
							mCanvas.drawText(text1, textstart, (textstart + 1), x, y, paint);
						}
						//幅は描画した文字の先頭位置から取り出す
						x += widthoftext[textstart] + characterpitch;
						if (textstartoftextup) {
							textstart = textstart + 2;
						} else {
							textstart++;
						}
					}
					// The last gap is removed, so x - startx is the drawn width that the
					// decoration below spans.
					x -= characterpitch;

					// 罫線を書く
					if(mUnderline || mStrikethrough){
						//描画した幅に合わせて伸縮させた空白で線を引く
						String linetext = new String();
						// The string holds one space per char; its measured width is used to
						// stretch it.
						for (int i=0; i < linelength; i++) linetext = linetext + " ";
						float linewidth2 = paint.measureText(linetext);
						// The scale is chosen so the spaces cover exactly the drawn width; for
						// example, spaces measuring 50 under a drawn width of 100 double the
						// scale.
						paint.setTextScaleX(mTextScaleX * (x - startx) / linewidth2);
						paint.setUnderlineText(mUnderline); //アンダーライン書き込み
						paint.setStrikeThruText(mStrikethrough); //取り消し線書き込み
						mCanvas.drawText(linetext, startx, y, paint);
					}
				}
			}	
			//行を改める
			y += mLineFeedPitch + desc;
		}

	}
	
	/** グラフィックコマンド */
	public byte [] getGraphicCommand() throws IOException {
		// Each row is read into one reused buffer, and its ARGB ints are handed to setPixel in
		// order from left to right.
		final int width = mBitmap.getWidth();
		final int height = mBitmap.getHeight();
		final GraphicCommand graphcicommand = new GraphicCommand(width, height);
		final int[] pixels = new int[width];
		
		for (int y = 0; y < height; y++) {
			mBitmap.getPixels(pixels, 0, width, 0, y, width, 1);
			
			for (int x = 0; x < width; x++) {
				graphcicommand.setPixel(x, y, pixels[x]);
			}
		}
		byte [] graphiccommand = graphcicommand.getCommand();
		
		return graphiccommand;
	}
	
	/** 明示的に廃棄 */
	public void recycle() {
		mBitmap.recycle();
	}
	/** 廃棄済みか */
	public boolean isRecycled() {
		return mBitmap.isRecycled();
	}

	/** 改行位置を算出 */
	private String[] SplitLines(final String text, final Paint textPaint) {
		final ArrayList<String> lines = new ArrayList<String>();
		// 改行コードを組み替え
		final String multiText = text.replace("\r\n", "\n").replace('\r',  '\n');
		final String [] multiLine = multiText.split("\n");

		// 改行可能な文字一覧
		String lineFeedableCharacter = mLineFeedableCharacters;
		if (lineFeedableCharacter == null) lineFeedableCharacter = "";
		
		// １．文単位（改行コードを含む）でループ
		for (String text1 : multiLine) {
			
			// An empty segment is kept as a blank line, matching an explicit line break.
			if( text1.length() <= 0 ){
				lines.add(text1);
				continue;
			}
			
			// ２．文を改行して１行として表示できる単位でループ（１回ループ＝１行）
			String starttext = text1;
			
			// Each pass of this loop builds one output line and removes it from the front of
			// starttext.
			while(starttext.length() > 0) {
				int characterscounter = 0;

				// ３．改行可能文字までの単位で取り出してループ
				String addtext = "";
				boolean textlengthmax = true;
				// The line grows one piece at a time, each piece ending at the nearest break
				// character or at the end of the text.
				while (characterscounter < starttext.length() && textlengthmax) {
					// 改行可能文字の位置を算出
					int lineFeedableCharacterIndex = -1;
					// Every break character is searched from characterscounter, and the smallest
					// index found wins.
					for (char chr : lineFeedableCharacter.toCharArray()) {
						final int k = starttext.indexOf(chr, characterscounter);
						if(k < 0){
							// 現在の検索の開始位置以降に見つからなければ次へ
							continue;
						}
						if (lineFeedableCharacterIndex < 0) {
							// 最初の位置としてセット
							lineFeedableCharacterIndex = k;
						}else{
							// 二件目以降は最も位置が小さいものを設定
							lineFeedableCharacterIndex = Math.min(lineFeedableCharacterIndex, k);
						}
					}

					// 改行可能文字が存在する場合、次の文の開始位置＝改行可能文字まで移動
					String addrealtext = "";
					if(lineFeedableCharacterIndex >= 0){
						int textstart = characterscounter;
						int textstartplus1 = lineFeedableCharacterIndex + 1;
						addrealtext = starttext.substring(textstart, textstartplus1);
						characterscounter = textstartplus1;
					}else{
						addrealtext = starttext.substring(characterscounter);
						characterscounter = starttext.length();
					}
					// 既に検証した改行可能文字まで
					if (addtext.length() > 0) {
						// 最初以外は追加してOKか検討
						String testtext = addtext + addrealtext;
						
						final int charslength = testtext.length();
						
						// 最大行長を越える場合はループを抜ける
						if (mMaxByteCountPerLine > 0) {
							int txlen = getByteCount(testtext);
							if (mMaxByteCountPerLine < txlen) textlengthmax = false;
						}
						
						// 計測対象の横幅が表示幅を超える場合もループを抜ける
						//　文字列の横幅がライブラリに依存している場合
						float testtextwidth;
						if (mCharacterPitch == 0f){
							testtextwidth = textPaint.measureText(testtext);
						//文字ピッチが指定されている場合
						}else{
							final float[] widthoftext = new float[charslength];
							textPaint.getTextWidths(testtext, widthoftext);
							testtextwidth = 0f; //システムにより計算された文字列の横幅
							
							for(final float textwidth:widthoftext){
								testtextwidth += textwidth;
							}
							
							// The pitch is added between the chars, charslength - 1 times,
							// matching how drawText spaces them.
							testtextwidth = testtextwidth + (mCharacterPitch * (charslength -1));
						}
						if (mBitmap.getWidth() < testtextwidth) {
							textlengthmax = false;
						}
					}
					// A rejected piece ends the inner loop and is not added, so it remains in
					// starttext and starts the next line.
					if (textlengthmax) {
						// 取り出した文字列を追加
						addtext += addrealtext;
					}
				}
				// 最大バイト数を越える場合は、最大バイト数に収まる長さ（最低１文字）に切り詰める
				if (mMaxByteCountPerLine > 0) {
					final int txlen = getByteCount(addtext);
					if (mMaxByteCountPerLine < txlen) {
						
						// The loop finds the first prefix whose byte count exceeds the limit and
						// keeps the i chars before it, but at least 1. For example, with 2-byte
						// chars and a limit of 3, the prefix of 2 chars needs 4 bytes, so 1 char
						// is kept.
						int addlength = 1;
						final int mtxlen = addtext.length();
						for (int i=0; i < mtxlen; i++) {
							final int txlen1 = getByteCount(addtext.substring(0, i + 1));
							if (mMaxByteCountPerLine < txlen1) {
								addlength = Math.max(addlength, i);
								break;
							}
						}
						addtext = addtext.substring(0, addlength);
					}
				}
				
				// 文字列の横幅が表示幅を超える場合は、表示幅に収まる文字数（最低１文字）に切り詰める
				if (mCharacterWrap) {
					if (addtext.length() > 0) {
						final int fieldWidth = mBitmap.getWidth();
						
						int breakCount = -1;
						//　文字列の横幅がライブラリに依存している場合
						if (mCharacterPitch == 0f){
							// breakText returns how many chars fit within the bitmap width,
							// measured forwards.
							breakCount = textPaint.breakText(addtext, true, fieldWidth,
									null);
						//文字ピッチが指定されている場合
						}else{
							int startOfText = 0;
							int startOfTextPlus1 = 0;
							float testtextwidth = 0f; //システムにより計算された文字列の横幅
						
							final int charslength = addtext.length();
							final float[] widthoftext = new float[charslength];
							textPaint.getTextWidths(addtext, widthoftext);
							// Widths accumulate, with the pitch added after each char that fits.
							// The index of the first char that overflows becomes the break count,
							// and a surrogate pair advances by two.
							while (startOfText < charslength && breakCount < 0) {
								testtextwidth += widthoftext[startOfText];
						
								if (fieldWidth < testtextwidth) {
									breakCount = startOfText;
								}	else{
									testtextwidth += mCharacterPitch;
								}
								//次の文字の開始位置をセット
								startOfTextPlus1 = startOfText + 1;
								// サロゲートペア（４バイト文字）対応
								boolean breakCharIsSurrogatePair = false;
								if(startOfTextPlus1 < charslength) {
									breakCharIsSurrogatePair =(Character.isSurrogatePair(addtext.charAt(startOfText), addtext.charAt(startOfTextPlus1)) == true);
								}
								startOfText++;
								if ( breakCharIsSurrogatePair ) {
									startOfText++;
								}
							}
						}
						
						// At least one char, or a whole leading surrogate pair, is kept, so every
						// outer pass consumes text and the loop ends.
						if(breakCount >= 0) {
							boolean breakCharIsSurrogatePair = false;
							if (addtext.length() > 1) {
								 breakCharIsSurrogatePair = Character.isSurrogatePair(addtext.charAt(0), addtext.charAt(1));
							}
							if ( breakCharIsSurrogatePair ) {
								breakCount = Math.max(breakCount, 2);
							}else{
								breakCount = Math.max(breakCount, 1);
							}
							addtext = addtext.substring(0, breakCount);
						}
						
					}
				}
				
				lines.add(addtext);
				// 既に調べ終えた長さだけ削除
				starttext = starttext.substring(addtext.length());
			}
		}
		return lines.toArray(new String[0]);
	}
	
	// 文字セットのバイト数
	public int getByteCount(String txt) {
		// Counts the bytes the text takes in mCharset. Chars the encoder cannot map are replaced
		// by '?' (two for a surrogate pair), and the buffer limit after encoding is the count.
		char [] chrs = txt.toCharArray();
		CharsetEncoder encoder = mCharset.newEncoder();
		int i = 0;

		StringBuffer txb = new StringBuffer(chrs.length);
		for(i=0; i < chrs.length; i++) {
			String s;
			// サロゲートペア（４バイト文字）対応
			boolean is4Byte = false;
			if(i+1 < chrs.length) {
				is4Byte = (Character.isSurrogatePair(chrs[i], chrs[i+1]) == true);
			}
			if(is4Byte)
			{
				s = new String(chrs,i,2);
			}else{
				s = new String(chrs,i,1);
			}
			
			if (encoder.canEncode(s)) {
				txb.append(s);
			} else {
				// ？に置き換え
				txb.append('?');
				if(is4Byte)
				{
					txb.append('?');
				}
			}
			if(is4Byte)
			{
				i++;
			}
		}

		String txt2 = txb.toString();
		ByteBuffer bff = mCharset.encode(txt2);
		int txtlen = bff.limit();
		return txtlen;
	}
	
}
