/*
 * Reads an INI-style text file into an ordered list of one-entry maps, one per non-blank line,
 * each mapping a trimmed name to its value. The byte-order mark is detected and skipped first, and
 * its charset decides the decoding, with US-ASCII when none is found. A character-by-character
 * loop splits each line into name and value, handling ';' comments, CR, LF and CR LF line ends,
 * and double-quoted values. A one-character lookahead held in readData carries over between the
 * name loop, the value loop and the next line.
 */
package jp.co.telrinia.android.smapri.driver.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import android.content.Context;

public class IniFileParser
{
	/**
	 * Same result as passing new File(filePath) to the other overload.
	 */
	public static List<Map<String, String>>  parse(String filePath, Context context) throws IOException
	{
		File targetFile = new File(filePath);
		List<Map<String, String>>  result = parse(targetFile, context);

		return result;
	}

	/**
	 * Each parsed line becomes its own single-entry map, so the list keeps file order and
	 * duplicate names: "a=1" then "a=2" yields [{a=1}, {a=2}].
	 */
	public static List<Map<String, String>>  parse(File targetFile, Context context) throws IOException
	{
		ArrayList<Map<String, String>>  result = new ArrayList<Map<String, String>>();
		BomDescriminator bomDescriminator = BomDescriminator.descriminateBom(targetFile, context);

		FileInputStream fileInputStream = new FileInputStream(targetFile);
		try
		{
			// Skips the BOM bytes so they are not decoded into the first parameter name.
			int bomLength = bomDescriminator.getBomLength();
			if (0 < bomLength)
			{
				byte[] bomBuffer = new byte[bomLength];
				fileInputStream.read(bomBuffer);
			}

			Charset charset = bomDescriminator.getCharset();
			if (null == charset)
			{
				charset = Charset.forName("US-ASCII");
			}
			InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream, charset);

			BufferedReader bufferReader = new BufferedReader(inputStreamReader);
			try
			{
				final int code_Semicolon = 0x003b;
				final int code_LineFeed = 0x000A;
				final int code_CarriageReturn = 0x000d;
				final int code_Equal = 0x003d;
				final int code_DoubleQuote =  0x0022;

				boolean eof = false;
				// Lookahead character; -1 means none is pending, so the next pass reads a fresh
				// one from the reader.
				int readData = -1;

				while (!eof)
				{
					// パラメータ名を取得。
					boolean newLine = false;
					boolean equal = false;
					boolean comment = false;

					StringBuilder parameterName = new StringBuilder();
					// Reads up to '=' or the line end. After ';' the rest of the line is ignored,
					// so a later '=' does not start a value, and the value loop below is then
					// skipped because newLine or eof already ended this loop.
					while ((!eof) && (!newLine) && (!equal))
					{
						int nowReadData = readData;
						readData = -1;

						if (0 > nowReadData)
						{
							nowReadData = bufferReader.read();
						}

						if (0 > nowReadData)
						{
							eof = true;
							continue;
						}

						switch(nowReadData)
						{
						case code_Semicolon:
							comment = true;
							break;

						case code_LineFeed:
							newLine = true;
							break;

						case code_CarriageReturn:
							newLine = true;
							// The character after a lone CR belongs to the next line, so it stays
							// in readData for the next pass instead of being lost.
							readData = bufferReader.read();
							if (code_LineFeed == readData)
							{
								// CR + LF のパターンの場合にCRでの改行後のLFを無視する。
								readData = -1;
							}
							break;

						case code_Equal:
							if (!comment)
							{
								equal = true;
							}
							break;

						default:
							if (!comment)
							{
								parameterName.appendCodePoint(nowReadData);
							}
						}
					}

					// 値を取得。
					StringBuilder nonQuotValue = new StringBuilder();
					StringBuilder quotValue = new StringBuilder();

					// Inside quotes ';', CR and LF are kept literally, so a quoted value can span
					// several lines.
					boolean inquote = false;
					while ((!eof) && (!newLine))
					{
						int nowReadData = readData;
						readData = -1;

						if (0 > nowReadData)
						{
							nowReadData = bufferReader.read();
						}

						if (0 > nowReadData)
						{
							eof = true;
							continue;
						}

						switch(nowReadData)
						{
						case code_Semicolon:
							if (inquote)
							{
								quotValue.appendCodePoint(nowReadData);
							}
							else
							{
								comment = true;
							}
							break;

						case code_LineFeed:
							if (inquote)
							{
								quotValue.appendCodePoint(nowReadData);
							}
							else
							{
								newLine = true;
							}
							break;

						case code_CarriageReturn:
							if (inquote)
							{
								quotValue.appendCodePoint(nowReadData);
							}
							else
							{
								newLine = true;
								readData = bufferReader.read();
								if (code_LineFeed == readData)
								{
									// CR + LF のパターンの場合にCRでの改行後のLFを無視する。
									readData = -1;
								}
							}
							break;

						case code_DoubleQuote:
							if (!comment)
							{
								if (!inquote)
								{
									// 値の先頭にある Double Quote のみをクオートの開始として扱う。
									String beforeQuote = trimControlAndSpace(nonQuotValue.toString());
									// A quote opens only when nothing but blanks precedes it;
									// otherwise the quote character is dropped, so k = a"b gives
									// ab.
									if ((0 >= beforeQuote.length()) && (0 >= quotValue.length()))
									{
										nonQuotValue.delete(0, nonQuotValue.length());
										inquote = true;
									}
								}
								else
								{
									// 次の一文字を読み込み、再度 Double Quote かどうかを判定する。
									readData = bufferReader.read();
									// readData keeps the character after a closing quote for the
									// next pass, and text after the closing quote goes to
									// nonQuotValue: "a b" c gives "a b" + "c" = "a bc".
									if (code_DoubleQuote != readData)
									{
										inquote = false;
									}
									else
									{
										// Double Quote が続いている場合は Double Quote を付加して、Double Quote 二個分を読み捨てる。
										quotValue.appendCodePoint(nowReadData);
										readData = -1;
									}
								}
							}
							break;

						default:
							if (!comment)
							{
								if (inquote)
								{
									quotValue.appendCodePoint(nowReadData);
								}
								else
								{
									nonQuotValue.appendCodePoint(nowReadData);
								}
							}
						}
					}

					String name = parameterName.toString();
					name = trimControlAndSpace(name);

					String quote = quotValue.toString();
					String nonQuote = nonQuotValue.toString();
					nonQuote = trimControlAndSpace(nonQuote);

					// Quoted text is not trimmed: for key = " a " ;note the trailing space goes to
					// nonQuote, trims to empty, and the value is " a ".
					String value = quote + nonQuote;

					// A line holding only '=' still yields an entry with an empty name and value.
					if (equal || (0 < name.length()) || (0 < value.length()))
					{
						HashMap<String, String> hash = new HashMap<String, String>();
						hash.put(name, value);
						result.add(hash);
					}
				}
			}
			finally
			{
				bufferReader.close();
			}
		}
		finally
		{
			fileInputStream.close();
		}

		return result;
	}

	/**
	 * Trims ISO control and Unicode space characters from both ends, stopping at any surrogate so
	 * a pair is never split. Example: "\t ab \r" gives begin 2 and end 4, so "ab"; an all-blank
	 * string leaves both at -1, clamped to 0, giving "".
	 */
	private static String trimControlAndSpace(String sequence)
	{
		String result;

		int length = sequence.length();

		int begin = -1;
		for(int index = 0; (index < length) && (0 > begin) ; ++index)
		{
			char nowCharactor = sequence.charAt(index);
			if ((Character.isLowSurrogate(nowCharactor)) || (Character.isHighSurrogate(nowCharactor)))
			{
				// 上位サロゲート、下位サロゲート が検出された場合は、サロゲートペアの途中から処理が始まっている可能性があるため、
				// このまま残す。
				begin = index;
			}
			else if ((!Character.isISOControl(nowCharactor)) && (!Character.isSpaceChar(nowCharactor)))
			{
				begin = index;
			}
		}
		begin = Math.max(begin, 0);

		int end = -1;
		for(int index = length - 1; (index >= 0) && (0 > end); --index)
		{
			char nowCharactor = sequence.charAt(index);
			if ((Character.isLowSurrogate(nowCharactor)) || (Character.isHighSurrogate(nowCharactor)))
			{
				// 上位サロゲート、下位サロゲート が検出された場合は、サロゲートペアの途中で処理が終わっている可能性があるため、
				// このまま残す。
				end = index + 1;
			}
			else if ((!Character.isISOControl(nowCharactor)) && (!Character.isSpaceChar(nowCharactor)))
			{
				end = index + 1;
			}
		}
		end = Math.max(begin, end);

		result = sequence.substring(begin, end);

		return result;
	}
}
