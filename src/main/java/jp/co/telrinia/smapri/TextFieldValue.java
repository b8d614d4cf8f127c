/*
 * Turns a text field's value into printer bytes for one page. getPrintCommand first builds the
 * string. Page 0, or any page of a non-quantity field, takes the print value, encodes it in the
 * format's charset, applies sequence numbering and padding or truncation to the field length, then
 * decodes the edited bytes back; later pages of a quantity field print "1". The string is then
 * either character-wrapped and encoded as text, or drawn with an embedded font into a graphic
 * command when font drawing settings exist. Charset, I/O and XML errors are rethrown as
 * FieldValueException.
 */
package jp.co.telrinia.smapri;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Locale;

import jp.co.telrinia.android.FontDrawing;

class TextFieldValue extends FieldValue {
	private static final long serialVersionUID = 3110464778461562934L;

	TextFieldValue(FormatTextFieldValueFileData fileData,
			FormatItemFinder formatFinder, ProjectItemFinder projectFinder) {
		super(fileData, formatFinder, projectFinder);
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		Object ret = super.clone();
		return ret;
	}
	
	/**
	 * page is zero-based: page 0 is the first page.
	 */
	public byte[] getPrintCommand(int page) throws FieldValueException {
		byte[] ret;
		FormatTextFieldValueFileData fileData = (FormatTextFieldValueFileData)getFileData();
		FormatItemFinder formatFinder = getFormatFinder();

		try {
			boolean encodingErrorCheck;
			
			String stringValue;
			boolean isQuantity = fileData.isQuantity();
			if(page == 0 || isQuantity == false) {
				// 1ページ目、もしくは数量モードでない場合

				stringValue = getPrintValueString();
				Charset charset = formatFinder.getCharset();
				String printStringValue = FormatItem.toPrintString(stringValue, charset, false);
				// Encoded without the character check at this point. If the bytes get edited
				// below, the original string is checked separately, because decoding edited bytes
				// could no longer reveal a character the charset cannot hold.
				byte[] stringValueData = this.encode(printStringValue, charset, false);
				encodingErrorCheck = false;

				// 連番処理
				FormatSequenceFieldValueFileData sequenceFieldFileData = fileData.getSequenceFieldValue();
				if(sequenceFieldFileData != null) {
					// Sequence numbering rewrites the bytes for this page, so the string has to be
					// rebuilt from them afterwards.
					stringValueData = processSequence(stringValueData, sequenceFieldFileData, page);
					encodingErrorCheck = true;
				}
				
				// フィールド長指定処理
				int fieldValueLength = fileData.getLength();
				// Example with field length 5: 3 bytes are filled out to 5 unless the filling is
				// NOT_FILL, 8 bytes are cut to the first 5, and a length of 0 or less leaves the
				// bytes untouched.
				if(fieldValueLength > 0) {
					FillingType fillingType = FillingType.valueOfFileData(fileData.getFilling());
					if(fillingType != FillingType.NOT_FILL) {
						if(fieldValueLength > stringValueData.length) {
							byte[] destination = new byte[0];
							stringValueData = FormatItem.copyBytes(stringValueData,
									0, destination, 0, fieldValueLength, fillingType);
							encodingErrorCheck = true;
						}
					}
					// Truncation counts bytes, not characters: 8 bytes with length 5 keep bytes 0
					// to 4.
					if(fieldValueLength < stringValueData.length) {
						byte[] destination = new byte[fieldValueLength];
						System.arraycopy(stringValueData, 0, destination, 0, destination.length);
						stringValueData = destination;
						encodingErrorCheck = true;
					}
				}
				
				// Only when the bytes changed is the string rebuilt from them; otherwise the
				// unedited print value is kept.
				if(encodingErrorCheck) {
					// 元の文字列が指定の文字セットで表現できるか確認し、
					// 編集後のstringValueDataを文字列に戻してストリング値として採用する
					encode(printStringValue, charset, true);
					stringValue = decode(stringValueData, charset);
				}

			} else {
				// 2ページ目以降で数量モードの場合、1を出力する
				
				stringValue = "1";
			}
						
			// コマンドデータを作成する
			
			FormatFontDrawingSettingsFileData fontDrawingSettings = fileData.getFontDrawingSettings();
			if(fontDrawingSettings == null) {
				// グラフィック描画ではない

				// 文字コード変換処理
				Charset charset = formatFinder.getCharset();
				stringValue = FormatItem.toPrintString(stringValue, charset, true);

				// 文字単位折返し処理
				FormatCharacterWrapSettingsFileData characterWrapSettings = fileData.getCharacterWrapSettings();
				if(characterWrapSettings != null) {
					stringValue = wrapCharacter(stringValue, characterWrapSettings, charset);
				}
				
				if(! isBarcodeValue()) {
					// バーコードでない場合、フィールド値がスペースのみであれば印字コマンドは出力しない

					String trimmed = stringValue.trim();
					if(trimmed.length() <= 0) {
						stringValue = "";
					}
				}

				// On the text path the final encode always checks, so a character the charset
				// cannot represent raises FieldValueException with that character in the message.
				encodingErrorCheck = true;
				ret = encode(stringValue, charset, encodingErrorCheck);

			} else {
				// グラフィック描画

				// 改行文字変換処理
				String lineFeedString = fontDrawingSettings.getLineFeedString();
				if(lineFeedString == null) {
					lineFeedString = "";
				}
				if(lineFeedString.length() > 0) {
					// The configured line feed text becomes "\r" before drawing; a null or empty
					// setting leaves the text as it is.
					stringValue = stringValue.replace(lineFeedString, "\r");
				}

				ProjectItemFinder projectFinder = getProjectFinder();

				// フォントファイルを選択する
				int fontIdNumber = fontDrawingSettings.getFontIdNumber();
				File fontFile = projectFinder.findFontFile(fontIdNumber);
				if(fontFile == null) {
					String message;
					
					// 指定のIDNumberのフォントファイルが見つからない
					EmbeddedFontInfo embeddedFontInfo = projectFinder.FindFontInfo(fontIdNumber);
					// Without a font file the message names the font when its embedded font info
					// can still be found.
					if(embeddedFontInfo == null) {
						// フォント情報もない
						message = ExceptionMessages.getFieldValueFontNotFoundString();

					} else {
						// フォント情報はあるので、フォント名をメッセージに含める
						String format = ExceptionMessages.getFieldValueFontNotFoundWithNameString();
						String fontName = embeddedFontInfo.getName();
						message = String.format(Locale.US, format, fontName);
					}
					
					throw new FieldValueException(message);
				}
				
				int fieldWidth = fontDrawingSettings.getFieldWidth();
				int fieldHeight = fontDrawingSettings.getFieldHeight();
				int textSize = fontDrawingSettings.getFontHeight();
				float textScaleX = fontDrawingSettings.getFontWidthScaleFactor();
				HorizontalAlignmentType horizontalAlignmentType =
						HorizontalAlignmentType.valueOfFileData(fontDrawingSettings.getHorizontalAlignment());
				VerticalAlignmentType verticalAlignmentType =
						VerticalAlignmentType.valueOfFileData(fontDrawingSettings.getVerticalAlignment());
				
				int maxByteCountPerLine = fontDrawingSettings.getMaxByteCountPerLine();
				boolean characterWrap = fontDrawingSettings.getCharacterWrap();
				String lineFeedableCharacters = fontDrawingSettings.getLineFeedableCharacters();
				int characterPitch = fontDrawingSettings.getCharacterPitch();
				int lineFeedPitch = fontDrawingSettings.getLineFeedPitch();
				boolean underline = fontDrawingSettings.getUnderline();
				boolean strikethrough = fontDrawingSettings.getStrikethrough();
				
				// Every setting is applied before drawText, and recycle runs only after
				// getGraphicCommand has produced the bytes.
				FontDrawing fontDrawing = new FontDrawing(fieldWidth, fieldHeight);
				fontDrawing.setFontFile(fontFile);
				fontDrawing.setTextSize(textSize);
				fontDrawing.setTextScaleX(textScaleX);
				fontDrawing.setHorizontalAlignment(horizontalAlignmentType);
				fontDrawing.setVerticalAlignment(verticalAlignmentType);
				
				// The byte limit per line is set only when positive, and it is measured in the
				// format's charset.
				if(maxByteCountPerLine > 0) {
					Charset charset = formatFinder.getCharset();
					fontDrawing.setMaxByteCountPerLine(maxByteCountPerLine, charset);
				}
				fontDrawing.setCharacterWrap(characterWrap);
				fontDrawing.setLineFeeableCharacters(lineFeedableCharacters);
				fontDrawing.setCharacterPitch(characterPitch);
				fontDrawing.setLineFeedPitch(lineFeedPitch);
				fontDrawing.setUnderline(underline);
				fontDrawing.setStrikethrough(strikethrough);

				fontDrawing.drawText(stringValue);
				
				ret = fontDrawing.getGraphicCommand();

				fontDrawing.recycle();
			}
			
		} catch(IllegalCharsetNameException e) {
			e.printStackTrace();
			String message = ExceptionMessages.getFieldValueEncodingNotSupportedString();
			String encodingName = formatFinder.getEncodingName();
			message = String.format(message, encodingName);
			throw new FieldValueException(message);
			
		} catch(UnsupportedCharsetException e) {
			e.printStackTrace();
			String message = ExceptionMessages.getFieldValueEncodingNotSupportedString();
			String encodingName = formatFinder.getEncodingName();
			message = String.format(message, encodingName);
			throw new FieldValueException(message);

		} catch(IOException e) {
			e.printStackTrace();
			throw new FieldValueException(e);

		} catch(InvalidXMLDocumentException e) {
			e.printStackTrace();
			throw new FieldValueException(e);
		}
		
		return ret;
	}
	
	boolean isSequenceValue() {
		boolean ret;
		FormatTextFieldValueFileData fileData = (FormatTextFieldValueFileData)getFileData();
		FormatSequenceFieldValueFileData sequenceFieldValueFileData = fileData.getSequenceFieldValue();
		ret = sequenceFieldValueFileData != null;
		return ret;
	}
	
	/**
	 * Scans the format's field entries for one with the same field ID, returning true only if such
	 * a match is a BarcodeFieldEntry. A non-barcode match keeps the loop going, so a later barcode
	 * entry with the same ID still counts.
	 */
	boolean isBarcodeValue() {
		boolean ret;
		FormatItemFinder formatFinder = getFormatFinder();
		int fieldIdNumber = getFieldIdNumber();
		
		ret = false;
		for(FieldEntry fieldEntry : formatFinder.getFieldEntries()) {
			int entryFieldIdNumber = fieldEntry.getFieldIdNumber();
			if(fieldIdNumber == entryFieldIdNumber) {
				if(fieldEntry instanceof BarcodeFieldEntry) {
					ret = true;
					break;
				}
			}
		}
		
		return ret;
	}
	
	public boolean isQuantity() {
		boolean ret;
		FormatTextFieldValueFileData fileData = (FormatTextFieldValueFileData)getFileData();
		// A missing file data counts as not a quantity field instead of failing.
		if(fileData == null) {
			ret = false;
		} else {
			ret = fileData.isQuantity();
		}
		return ret;
	}
	
	/*
	 * 文字単位折返し処理を行う
	 */
	
	private static String wrapCharacter(String Value, FormatCharacterWrapSettingsFileData characterWrapSettingsFileData, Charset charset) {
		String ret;
		
		String lineFeedString = characterWrapSettingsFileData.getLineFeedString();
		if(lineFeedString == null) {
			lineFeedString = "";
		}
		if(lineFeedString.length() > 0) {
			Value = Value.replace(lineFeedString, "\r");
		}

		int horizontalDisplacement = characterWrapSettingsFileData.getHorizontalDisplacement();
		int verticalDisplacement = characterWrapSettingsFileData.getVerticalDisplacement();
		int fieldWidth;
		int fieldHeight;
		int characterWidth;
		int characterHeight;
		int horizontalMargin;
		int verticalMargin;
		
		boolean vertical = characterWrapSettingsFileData.getVertical();
		// Vertical text swaps width and height so the same loop measures down the column.
		// Character height is twice the configured width, and the two displacements swap roles as
		// margins.
		if(vertical) {
			fieldWidth = characterWrapSettingsFileData.getFieldHeight();
			fieldHeight = characterWrapSettingsFileData.getFieldWidth();
			characterWidth = characterWrapSettingsFileData.getCharacterHeight();
			characterHeight = characterWrapSettingsFileData.getCharacterWidth() * 2;
			horizontalMargin = Math.abs(verticalDisplacement);
			verticalMargin = Math.abs(horizontalDisplacement);
		} else {
			fieldWidth = characterWrapSettingsFileData.getFieldWidth();
			fieldHeight = characterWrapSettingsFileData.getFieldHeight();
			characterWidth = characterWrapSettingsFileData.getCharacterWidth();
			characterHeight = characterWrapSettingsFileData.getCharacterHeight();
			horizontalMargin = Math.abs(horizontalDisplacement);
			verticalMargin = Math.abs(verticalDisplacement);
		}

		
		int characterPitch = characterWrapSettingsFileData.getCharacterPitch();
		int lineFeedPitch = characterWrapSettingsFileData.getLineFeedPitch();
		
		// Example, horizontal: fieldWidth 100, characterWidth 10, pitch 2, margin 0, one-byte
		// characters. Widths run 10, 22, 34 up to 94 and then 106, so index 8 overflows and the
		// line keeps 8 characters.
		if(fieldWidth > 0 && characterWidth > 0) {
			String[] lines = Value.split("\r");
			ret = "";
			int y = characterHeight;
			Encoding encoding = new Encoding(charset);
			// y is the bottom of the line being filled; source lines that would start past the
			// field height are dropped entirely.
			for(int i = 0; i < lines.length && y + verticalMargin <= fieldHeight; ++i) {
				String line = "";
				String remlen = lines[i];
				while(remlen.length() > 0 && y + verticalMargin <= fieldHeight) {
					int linelen = 0;
					// 折返し位置 (0以下は折返しなし)
					int lineFeedIndex = 0;
					// A first character that already overflows sets the index to 0, which keeps
					// the scan going, so the break lands after it and each pass takes at least one
					// character.
					for(int c = 0; c < remlen.length() && lineFeedIndex <= 0; ++c) {
						if(linelen > 0) {
							linelen += characterPitch;
						}
						if(vertical) {
							linelen += characterWidth;
						} else {
							String s = remlen.substring(c, c + 1);
							byte[] chbytes = encoding.encode(s);
							linelen += chbytes.length * characterWidth;
						}
						
						if(fieldWidth < linelen + horizontalMargin) {
							lineFeedIndex = c;
						}
					}
					if(line.equals("") == false) {
						line += "\r";
					}
					if(lineFeedIndex <= 0) {
						line += remlen;
						remlen = "";
					} else {
						line += remlen.substring(0, lineFeedIndex);
						remlen = remlen.substring(lineFeedIndex);
					}
					
					y += characterHeight + lineFeedPitch;
				}
				// An empty source line still uses up one line height.
				if(line.equals("")) {
					y += characterHeight + lineFeedPitch;
				}
				// Source lines are rejoined with "\r", the same separator used between wrapped
				// pieces inside a line.
				if(i >= 1) {
					ret += "\r";
				}
				ret += line;
			}
		} else {
			ret = Value;
		}
		
		return ret;
	}
	
	/**
	 * With the check on, the bytes are decoded and compared with the input. The first differing
	 * char, or the end of the shorter text when one is a prefix of the other, is reported, taking
	 * two chars when it starts a surrogate pair. When that index lies past the input, the
	 * character is taken from the decoded text instead.
	 */
	private byte[] encode(String string, Charset charset,
			boolean encodingErrorCheck) throws FieldValueException {
		Encoding encoding = new Encoding(charset);
		byte[] ret = encoding.encode(string);
		
		if(encodingErrorCheck) {
			String decoded = encoding.decode(ret);
			if(decoded.equals(string) == false) {
				
				// 無効文字を特定する
				char[] decodedChars = decoded.toCharArray();
				char[] chars = string.toCharArray();
				int invalidIndex = -1;
				for(int i = 0; i < decodedChars.length; ++ i) {
					if(i < chars.length) {
						if(decodedChars[i] != chars[i]) {
							invalidIndex = i;
							break;
						}
					}
				}
				if(invalidIndex < 0) {
					invalidIndex = Math.min(decodedChars.length, chars.length);
				}
				boolean surrogate = false;
				if(invalidIndex +1 < chars.length) {
					surrogate = Character.isSurrogatePair(chars[invalidIndex], chars[invalidIndex +1]);
				}
				int characterLength = surrogate ? 2 : 1; // 無効な文字のchar数
				String invalidSource = invalidIndex < chars.length ? string : decoded;
				String invalidCharacter = invalidSource.substring(invalidIndex, invalidIndex + characterLength);
				
				String message = ExceptionMessages.getFieldValueInvalidCharacterString();
				message = String.format(message, invalidCharacter);
				throw new FieldValueException(message);
			}
		}
		
		return ret;
	}
	
	private String decode(byte[] data, Charset charset) {
		Encoding encoding = new Encoding(charset);
		String ret = encoding.decode(data);
		return ret;
	}
}
