/*
 * Base for XML-backed files: it holds a File and, after load(), the XMLFormatFileData that a SAX
 * parser filled while reading that file. load() checks the path, builds a namespace-aware parser,
 * asks the subclass for a fresh handler through createFileData(), and parses the file into it.
 * Only a parse that finishes stores the handler. The getters for version, product name, product
 * version and creation time all read through getFileData(), so they return null until a load has
 * succeeded, and isLoaded() reports the same state.
 */
package jp.co.telrinia.smapri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Calendar;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

/**
 * XMLデータを保存するファイルの基底クラスです。
 * ファイル操作の詳細はXMLFormatFileDataが参照されるFileDataクラスで定義されます。
 */
public abstract class XMLFormatFile implements Serializable, Cloneable {
	private static final long serialVersionUID = -1227029652612511614L;
	private File mFile;
	/**
	 * Set only by a load() that parses to the end; it is null before loading and after a failed
	 * load.
	 */
	private XMLFormatFileData mFileData;
	
	/**
	 * コンストラクタです。
	 * 
	 * @param filename ファイルを特定するパス名。nullを指定することも出来ます。
	 */
	XMLFormatFile(String filename) {
		if( filename == null ) {
			mFile = null;
		}else {
			mFile = new File(filename);
		}
		mFileData = null;
	}
	
	/**
	 * コンストラクタです。
	 * 
	 * @param file ファイルを特定するFile。
	 */
	XMLFormatFile(File file) {
		mFile = file;
		mFileData = null;
	}
	
	@Override
	public Object clone() throws CloneNotSupportedException {
		// Object.clone copies fields shallowly, so the clone shares mFile and any loaded mFileData
		// with this instance.
		Object cloneObject = super.clone();
		return cloneObject;
	}
	
	/**
	 * ファイルを特定するパス名を返します。
	 * @return ファイルを特定するパス名を返します。このファイルを特定する情報が存在しない場合、戻り値はnullです。
	 */
	public String getPathName() {
		String pathName;
		
		if( mFile == null ) {
			pathName = null;
		}else {
			pathName = mFile.getPath();
		}
		return pathName;
	}
	
	/**
	 * このXMLファイルのバージョン情報を返します。
	 * 
	 * <p>このメソッドが参照するversion属性はload()が呼ばれるまで取得されない事に注意してください。
	 * 
	 * @return バージョン情報を返します。ロードされていない場合はnullです。
	 */
	public BigDecimal getVersion() {
		BigDecimal version;
		XMLFormatFileData fileData;
		
		// Null before a successful load, which makes this getter return null; the three getters
		// below follow the same pattern.
		fileData = getFileData();
		if( fileData == null ) {
			version = null;
		}else {
			version = fileData.getVersion();
		}
		return version;
	}
	
	/**
	 * このXMLファイルを作成したプロダクトの名前を返します。
	 * <p>このメソッドが参照するproductName属性はload()が呼ばれるまで取得されない事に注意してください。
	 * 
	 * @return プロダクト名を返します。
	 */
	public String getProductName() {
		String productName;
		XMLFormatFileData fileData;
		
		fileData = getFileData();
		if( fileData == null ) {
			productName = null;
		}else {
			productName = fileData.getProductName();
		}
		return productName;
	}
	
	/**
	 * このXMLファイルを作成したプロダクトのバージョン情報を返します。
	 * <p>このメソッドが参照するproductVersion属性はload()が呼ばれるまで取得されない事に注意してください。
	 * 
	 * @return プロダクトのバージョン情報を返します。
	 */
	public String getProductVersion() {
		String productVersion;
		XMLFormatFileData fileData;
		
		fileData = getFileData();
		if( fileData == null ) {
			productVersion = null;
		}else {
			productVersion = fileData.getProductVersion();
		}
		return productVersion;
	}
	
	/**
	 * このXMLファイルの作成日時を返します。
	 * <p>このメソッドが参照するcreationTime属性はload()が呼ばれるまで取得されない事に注意してください。
	 * 
	 * @return 作成日時を返します。
	 */
	public Calendar getCreationTime() {
		Calendar creationTime;
		XMLFormatFileData fileData;
		
		fileData = getFileData();
		if( fileData == null ) {
			creationTime = null;
		}else {
			creationTime = fileData.getCreationTime();
		}
		return creationTime;
	}
	
	/**
	 * XMLファイルがload()メソッドでロードされているかを返します。
	 * <p>UnloadではXMLファイルが保持するバージョンなど、クラスバージョン特有の情報が未解析です。
	 * 
	 * @return ロードされている場合はtrue、ロードされていない場合はfalseを返します。
	 */
	public boolean isLoaded() {
		return (mFileData != null);
	}
	
	/**
	 * ファイルを読み込みます。
	 * このメソッドはファイルを読み込み、内部情報を編集します。
	 * また、読み込まれたデータはgetProductVersion()、getCreationTime()で参照可能です。
	 * 
	 * @throws java.io.FileNotFoundException ファイルパスが指定されていないか、ファイルが見つからない際に発生します。
	 * @throws java.io.IOException 読み込み中にエラーが発生した際に発生します。
	 * @throws InvalidXMLDocumentException XMLファイルとしての解析に失敗した際に発生します。
	 */
	public void load() throws IOException, InvalidXMLDocumentException {
		String pathName;
		
		// Clearing first means a failed load leaves the object unloaded rather than keeping data
		// from an earlier read.
		mFileData = null;
		if( mFile == null ) {
			pathName = null;
		}else {
			pathName = mFile.getPath();
		}
		if( pathName == null ) {
			throw new FileNotFoundException(ExceptionMessages.getFilePathNotSpecified());
		}
		// An empty path gets the same not-specified error as a missing one, rather than a
		// file-not-found message naming an empty path.
		if( pathName.equals("") ) {
			throw new FileNotFoundException(ExceptionMessages.getFilePathNotSpecified());
		}
		
		// isFile is false both for directories and for paths that do not exist, so both cases are
		// reported as file not found.
		if( mFile.isFile() == false ) {
			throw new FileNotFoundException(String.format(ExceptionMessages.getFileNotFoundString(), mFile.getPath()));
		}
		
		try {
			SAXParserFactory paserfactory = SAXParserFactory.newInstance();
			// Handlers match elements and attributes by local name, which only a namespace-aware
			// parser reports.
			paserfactory.setNamespaceAware(true);
			//外部エンティティを読み込まない。未対応のパーサではそのまま読み込む
			try {
				paserfactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				paserfactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			}catch(ParserConfigurationException e) {
			}catch(SAXException e) {
			}
			SAXParser paser = paserfactory.newSAXParser();
			// A new handler for each load, so values parsed from an earlier read never carry over
			// into this one.
			final XMLFormatFileData fileData = createFileData();
			
			//XMLをパース
			paser.parse(mFile, fileData);
			// Reached only when parse returns normally. An IOException from parse propagates
			// unchanged and leaves mFileData null.
			mFileData = fileData;
			
		//リソースが読み込めなかったときの例外
		}catch(ParserConfigurationException e) {		//SAXParserの生成に失敗
			e.printStackTrace();
			// A parser that cannot be configured is reported as an IOException naming the path.
			throw new IOException( String.format(ExceptionMessages.getXmlFileNotReadString(), mFile.getPath()) );
		//XMLとしてエラーのあるものを読み込んだ時に出る例外
		}catch(SAXException e) {
			e.printStackTrace();
			// Malformed XML, or a SAXException raised by the handler while parsing, becomes
			// InvalidXMLDocumentException with the original exception kept as its cause.
			throw new InvalidXMLDocumentException(String.format(ExceptionMessages.getInvalidXmlFileFormatString(), mFile.getPath()), e);
		}
	}
	
	
	/**
	 * 実行時にXMLFormatFile固有の属性情報を読むXMLFormatFileDataを生成します。
	 * 
	 * @return データ読み込み時のコードを記述したXMLFormatFileDataのインスタンス。
	 */
	protected abstract XMLFormatFileData createFileData();
	
	
	/**
	 * ロードしたデータを返します。
	 *
	 * @return ロードしたデータ。ロードされていない場合はnull
	 */
	protected XMLFormatFileData getFileData() {
		XMLFormatFileData fileData;
		
		fileData = mFileData;
		return fileData;
	}
}
