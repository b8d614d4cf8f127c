/*
 * Gathers the contents of a variableSizeCommand fragment from SAX events: any number of command
 * elements plus variableVerticalSheetSize and variableVerticalPosition elements, all as direct
 * children of the root. Each child is parsed by its own object, given to startChildElement at
 * depth 2 and taken back from endChildElement at the same depth in endElement. There, commands are
 * appended to a list and the two variable settings are stored. The two variable children are built
 * with their element names so that their own depth-1 check recognises the element they were
 * handed.
 */
package jp.co.telrinia.smapri;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * 可変サイズコマンドファイルデータクラス。<br>
 *
 */
public class FormatVariableSizeCommandFileData
		extends FileData
		implements Serializable {

	//--------------------------------------------------
    // 定数
    //--------------------------------------------------
    /**
     * ルートエレメント名。<br>
     */
    public static final String ELEMENT_NAME_ROOT = "variableSizeCommand";
    /**
     * 「可変連続紙XXXXサイズ指定」エレメント。<br>
     */
	private static final String ELEMENT_NAME_VARIABLE_VERTICAL_SHEET_SIZE = "variableVerticalSheetSize";
    /**
     * 「可変位置指定」エレメント。<br>
     */
	private static final String ELEMENT_NAME_VARIABLE_VERTICAL_POSITION = "variableVerticalPosition";
    /**
     * シリアルバージョンUID。<br>
     */
	private static final long serialVersionUID = -4767106407210331180L;

    //--------------------------------------------------
    // データ
    //--------------------------------------------------
    /**
     * コマンドファイルデータリスト。<br>
     *
     */
    private ArrayList<FormatCommandFileData> mCommands;
    
    /**
     * 可変連続紙XXXXサイズ指定ファイルデータ。<br>
     *
     */
    private FormatVariableSheetSizeFileData mVariableVerticalSheetSize;

    /**
     * 可変位置指定ファイルデータ。<br>
     *
     */
    private FormatVariablePositionFileData mVariableVerticalPosition;
    
    //--------------------------------------------------
    // コンストラクタ
    //--------------------------------------------------
    /**
     * コンストラクタ。<br>
     *
     */
    public FormatVariableSizeCommandFileData() {
        //
        // スーパークラス生成
        //
        super();
        //
        // メンバ初期化
        //
        mCommands = new ArrayList<FormatCommandFileData>();
        // The list starts empty and the two variable settings start null; they remain null when
        // their element never appears, so callers must check before use.
        mVariableVerticalSheetSize = null;
        mVariableVerticalPosition = null;
    }

    //--------------------------------------------------
    // メソッド(ContentHandler)
    //--------------------------------------------------
    /**
     * エレメント開始イベントハンドラ。<br>
     *
     */
    public void startElement(
            String uri,
            String localName,
            String qName,
            Attributes atts)
            throws SAXException
    {
        //
        // スーパークラス呼び出し
        //
        super.startElement(uri, localName, qName, atts);
        //
        // ネスト数に応じた処理
        //
        int nestedCount = getNestedElementCount();
        // Root attributes go to the inherited loadRootAttributes, which is not overridden here.
        if (nestedCount == 1) {
            //
            // １つだけネスト内でこれが現れるエレメント
            //
            if (localName.equals(ELEMENT_NAME_ROOT) == true) {
                //
                // 「可変サイズコマンド」エレメント
                //
                loadRootAttributes(atts);
            }
        } else if (nestedCount == 2) {
            //
            // さらにネスト内にある場合のエレメント
            // 親エレメントで処理を分岐
            //
            if (getElementLocalName(0).equals(ELEMENT_NAME_ROOT) == true) {
                //
                // 親エレメントが「可変サイズコマンド」
                //
                if (localName.equals("command") == true) {
                    //
                    // 「コマンド」エレメント
                    //
                    FormatCommandFileData command = new FormatCommandFileData();
                    // Each command gets a fresh FormatCommandFileData; endElement casts the
                    // returned object back to that type, so the names tested in both handlers must
                    // match.
                    startChildElement(uri, localName, qName, atts, command);
				} else if (localName.equals(ELEMENT_NAME_VARIABLE_VERTICAL_SHEET_SIZE) == true) {
					//
					// 「可変連続紙XXXXサイズ指定」エレメント
                    //
					FormatVariableSheetSizeFileData varSheetSize =
							new FormatVariableSheetSizeFileData(ELEMENT_NAME_VARIABLE_VERTICAL_SHEET_SIZE);
                    // The constant passed here is the same name just matched, which the child
                    // compares with its depth-1 element before reading substitutionString, unit
                    // and length.
                    startChildElement(uri, localName, qName, atts, varSheetSize);
				} else if (localName.equals(ELEMENT_NAME_VARIABLE_VERTICAL_POSITION) == true) {
					//
					// 「可変位置指定」エレメント
                    //
					FormatVariablePositionFileData varPos =
							new FormatVariablePositionFileData(ELEMENT_NAME_VARIABLE_VERTICAL_POSITION);
                    // Likewise the position child receives variableVerticalPosition, so its check
                    // for that name succeeds and position, substitutionString and length are read.
                    startChildElement(uri, localName, qName, atts, varPos);
				}
            }
        }
    }

    /**
     * エレメント終了イベントハンドラ。<br>
     *
     */
    public void endElement(
            String uri,
            String localName,
            String qName)
            throws SAXException
    {
        //
        // ネスト数に応じた処理
        //
        int nestedCount = getNestedElementCount();
        // Depth is read before super.endElement, matching the depth startElement used for the same
        // child, so each start branch closes through its own end branch.
        if (nestedCount == 2) {
            //
            // さらにネスト内にある場合のエレメント
            // 親エレメントで処理を分岐
            //
            if (getElementLocalName(0).equals(ELEMENT_NAME_ROOT) == true) {
                //
                // 親エレメントが「可変サイズコマンド」
                //
                if (localName.equals("command") == true) {
                    //
                    // 「コマンド」エレメント
                    //
                    FormatCommandFileData command = (FormatCommandFileData) endChildElement(uri, localName, qName);
                    // Commands are kept in document order, with duplicates retained.
                    mCommands.add(command);
				} else if (localName.equals(ELEMENT_NAME_VARIABLE_VERTICAL_SHEET_SIZE) == true) {
					//
					// 「可変連続紙XXXXサイズ指定」エレメント
					//
					FormatVariableSheetSizeFileData varSheetSize =
							(FormatVariableSheetSizeFileData) endChildElement(uri, localName, qName);
					// A second variableVerticalSheetSize replaces the first; only the last one
					// parsed is kept.
					mVariableVerticalSheetSize = varSheetSize;
				} else if (localName.equals(ELEMENT_NAME_VARIABLE_VERTICAL_POSITION) == true) {
					//
					// 「可変位置指定」エレメント
					//
					FormatVariablePositionFileData varPos =
							(FormatVariablePositionFileData) endChildElement(uri, localName, qName);
					// The same applies to variableVerticalPosition: the last occurrence wins.
					mVariableVerticalPosition = varPos;
				}
            }
        }
    	//
    	// スーパークラス呼び出し
    	//
    	super.endElement(uri, localName, qName);
    }

    //--------------------------------------------------
    // メソッド(アクセサ)
    //--------------------------------------------------
    /**
     * コマンドファイルデータリストを取得します。<br>
     *
     * @return コマンドファイルデータリスト。
     */
    public List<FormatCommandFileData> getCommands() {
        // The internal list is returned directly, not a copy.
        return mCommands;
    }

    /**
     * 可変連続紙XXXXサイズ指定ファイルデータを取得します。<br>
     * 
     * @return 可変連続紙XXXXサイズ指定ファイルデータ。
     */
    public FormatVariableSheetSizeFileData getVariableVerticalSheetSize() {
        // Null when the fragment had no variableVerticalSheetSize element.
        return mVariableVerticalSheetSize;
    }

    /**
     * 可変位置指定ファイルデータを取得します。<br>
     * 
     * @return 可変位置指定ファイルデータ。
     */
    public FormatVariablePositionFileData getVariableVerticalPosition() {
        // Null when no variableVerticalPosition element was parsed.
        return mVariableVerticalPosition;
    }
}
