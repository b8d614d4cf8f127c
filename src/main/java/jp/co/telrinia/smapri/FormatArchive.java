/*
 * Unpacks a ZIP archive of format files into a directory, then loads the INDEX.XML found there as
 * an Index. The String overload checks its arguments and passes File objects to the File overload.
 * That overload removes any earlier INDEX.XML and reads the ZIP entries in order. It maps each
 * file entry to a path under the target directory, rejects any path that resolves outside it, and
 * streams the entry's bytes into a new file. Directory entries are skipped because parent
 * directories are created as each file needs them.
 */
package jp.co.telrinia.smapri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UTFDataFormatException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * ZIP形式でアーカイブされた書式ファイルを展開するクラスです。
 * 
 */
public class FormatArchive {
	/**
	 * アーカイブを展開し、ディレクトリにファイルを格納します。
	 * 
	 * 展開先ディレクトリにある同名のファイルとインデックスファイル(INDEX.XML)は削除されるので注意してください。
	 * 
	 * @param archivePathName アーカイブのファイルパス
	 * @param storedDirectoryPath アーカイブを展開する先のディレクトリパス
	 * @return インデックスファイル(INDEX.XML)
	 * @throws FileNotFoundException ファイルの入出力エラーが発生したときに生じます。
	 * @throws UTFDataFormatException ZIPファイルで正しくエンコードされていない UTF-8 ファイル名に対してスローされます。
	 * @throws IOException ファイルの入出力エラーが発生したときに生じます。
	 * @throws InvalidXMLDocumentException XMLドキュメントが無効である場合に投げられます。
	 */
	public static Index extract(String archivePathName, String storedDirectoryPath) throws IOException, InvalidXMLDocumentException {

		// 引数をチェック
		if (archivePathName == null) {
			// A null argument raises IllegalArgumentException with the parameter name put into the
			// shared message. Null is checked before length, so length() is never called on null.
			String message = String.format(ExceptionMessages.getArgumentIsNullString(), "archivePathName");
			throw new IllegalArgumentException(message);
		}
		if (storedDirectoryPath == null) {
			String message = String.format(ExceptionMessages.getArgumentIsNullString(), "storedDirectoryPath");
			throw new IllegalArgumentException(message);
		}
		// An empty path gets its own message; a blank string such as " " has length 1 and passes.
		if (archivePathName.length() <= 0) {
			final String message = ExceptionMessages.getArchiveFilePathNotSpecifiedString();
			throw new IllegalArgumentException(message);
		}
		if (storedDirectoryPath.length() <= 0) {
			final String message = ExceptionMessages.getStoredDirectoryOfArchiveFileNotSpecifiedString();
			throw new IllegalArgumentException(message);
		}
	
		// アーカイブを展開
		File archive = new File(archivePathName);
		File storedDirectory = new File(storedDirectoryPath);
		Index index = extract(archive, storedDirectory);

		return index;
	}
	
	/**
	 * アーカイブを展開し、ディレクトリにファイルを格納します。
	 * 
	 * 展開先ディレクトリにある同名のファイルとインデックスファイル(INDEX.XML)は削除されるので注意してください。
	 * 
	 * @param archive アーカイブのファイル
	 * @param storedDirectory アーカイブを展開する先のディレクトリ
	 * @return インデックスファイル(INDEX.XML)
	 * @throws FileNotFoundException ファイルの入出力エラーが発生したときに生じます。
	 * @throws UTFDataFormatException ZIPファイルで正しくエンコードされていない UTF-8 ファイル名に対してスローされます。
	 * @throws IOException ファイルの入出力エラーが発生したときに生じます。
	 * @throws InvalidXMLDocumentException XMLドキュメントが無効である場合に投げられます。
	 */
	public static Index extract(File archive, File storedDirectory) throws IOException, InvalidXMLDocumentException {
		
		// パスを確認
		if (archive == null) {
			String message = String.format(ExceptionMessages.getArgumentIsNullString(), "archive");
			throw new IllegalArgumentException(message);
		}
		if (storedDirectory == null) {
			String message = String.format(ExceptionMessages.getArgumentIsNullString(), "storedDirectory");
			throw new IllegalArgumentException(message);
		}

		// ファイルの存在確認
		if (!archive.isFile()) {
			String message = String.format(ExceptionMessages.getFileNotFoundString(), archive.getPath());
			throw new FileNotFoundException(message);	
		}
		
		// 以前まで同名のインデックスファイルがあったら、先に削除しておく
		final String indexFileName = "INDEX.XML";
		File indexFile = new File(storedDirectory.getPath(), indexFileName);
		// Removing the old index first means the file read at the end can only be one written by
		// this archive.
		deleteFile(indexFile);
		
		// アーカイブを取り出す用のストリーム
		ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(archive));
		// The finally block closes the ZIP stream on every path, including a rejected entry. Files
		// written before a failure stay in place.
		try {
			// アーカイブ内のエントリ名を取り出す
			ZipEntry zipEntry = zipInputStream.getNextEntry();
			while (zipEntry != null) {
				
				// ディレクトリの場合は何もしない
				if (!zipEntry.isDirectory()) {
								
					// アーカイブ内のエントリ名からファイルのパスを算出
					File file = getFileFromZipEntry(storedDirectory, zipEntry);

					// 展開先ディレクトリの外を指すエントリは拒否する
					if (!isInDirectory(storedDirectory, file)) {
						// Without this check an entry named ../x.txt would be written beside the
						// target directory. The check runs before createFileFromZip, so nothing
						// outside is deleted or created.
						throw new IOException("Invalid zip entry: " + zipEntry.getName());
					}
				
					// アーカイブ内のデータを用いてファイルを生成する
					createFileFromZip(zipInputStream, file);
				}
				
				// 次のエントリ名を取得
				zipEntry = zipInputStream.getNextEntry();
			}
		} catch (UTFDataFormatException e) {
			throw new UTFDataFormatException(ExceptionMessages.getIncorrectlyEncodedUTF8FileNameString());
		} finally {
			zipInputStream.close();
		}
	
		// Reached only when every entry was extracted. The index is read from INDEX.XML directly
		// under the target directory, so a copy stored in a subfolder of the archive is not used.
		Index index = new Index(indexFile);
		index.load();
				
		return index;
	}
	
	/**
	 * Compares canonical paths, which resolve .. segments, so a name that escapes through them is
	 * still caught. The trailing separator stops prefix matches: with directory /data/out,
	 * /data/out/a.txt passes and /data/output/a.txt does not.
	 */
	private static boolean isInDirectory(File directory, File file) throws IOException {
		String directoryPath = directory.getCanonicalPath();
		if (!directoryPath.endsWith(File.separator)) {
			directoryPath = directoryPath + File.separator;
		}
		return file.getCanonicalPath().startsWith(directoryPath);
	}
	
	/**
	 * Removes a directory's contents depth-first before the directory itself, because File.delete
	 * removes only empty directories. A null or missing target is ignored.
	 */
	private static void deleteFile(File file) {
		if ((file == null) || !file.exists()) return;

		if (file.isDirectory()) {
			File[] files = file.listFiles();
			for (File f : files) {
				deleteFile(f);
			}
		}
		file.delete();
	}
	
	/**
	 * Converts the ZIP's forward slashes to the platform separator, so on Windows fmt/a.txt
	 * becomes fmt\a.txt. extract never passes null, so the directory-relative branch is the one it
	 * uses.
	 */
	private static File getFileFromZipEntry(File storedDirectory, ZipEntry zipEntry) {
		
		// アーカイブ内のエントリ名を取り出す
		String entryName = zipEntry.getName();
	
		// パス区切り文字をセパレータに変換
		if (File.separatorChar != '/'){
			entryName = entryName.replace('/', File.separatorChar); 
		}

		// ファイルを生成するための準備
		File file = null;
		if (storedDirectory == null) {
			file = new File(entryName);
		} else {
			file = new File(storedDirectory.getPath(), entryName);
		}
		return file;
	}
	
	/**
	 * Copies the current entry of the stream, which getNextEntry must have positioned. It stops
	 * when read returns -1 at the end of that entry and leaves the stream open so the caller can
	 * move to the next entry.
	 */
	private static void createFileFromZip(ZipInputStream zipInputStream, File file) throws IOException {

		// 作成パスに同名のファイルがあったら、先に削除しておく
		if (file.exists()) {
			deleteFile(file);
		}
		
		// 親ディレクトリを作成
		String parentDirectoryPath = file.getParent();
		File parentDirectory = (parentDirectoryPath == null) ? null : new File(parentDirectoryPath);
		// mkdirs runs only when the parent is not already a directory; it fails, for example, when
		// a regular file holds that path.
		if ((parentDirectory != null) && !parentDirectory.isDirectory()) {
			boolean result = parentDirectory.mkdirs();
			if (!result) {
				String message = String.format(ExceptionMessages.getDirectoryNotCreatedString(), parentDirectory);
				throw new FileNotFoundException(message);
			}
		}
		
		// 作成準備
		FileOutputStream outputStream = null;
		try {
			outputStream = new FileOutputStream(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			String message = String.format(ExceptionMessages.getFileNotCreatedString(), file.getPath());
			throw new FileNotFoundException(message);
		}

		// アーカイブからデータを取り出してファイルを作成する
		try {
			// データを作成
			final int bufferSize = 8192;
			byte[] buffer = new byte[bufferSize];
			int readLength = zipInputStream.read(buffer);
			while (readLength > 0) {
				outputStream.write(buffer, 0, readLength);
				readLength = zipInputStream.read(buffer);				
			}
			
			// 作成完了
			outputStream.close();
		} catch (IOException e) {
			e.printStackTrace();
			
			// エラー時は作ったファイルを削除
			outputStream.close();
			file.delete();
			
			throw e;
		}
	}
}
