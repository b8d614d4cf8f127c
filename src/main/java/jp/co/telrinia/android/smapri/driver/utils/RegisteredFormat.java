/*
 * Keeps one registered format archive for the app: it is saved as archive.zip in the app's files
 * directory and unpacked into the archive directory beside it, and the Index read from it is
 * cached in mIndex. Registration, from a local file or from a URL downloaded only when needed,
 * extracts first, then replaces the saved archive, checks the archive's major version against the
 * app's, stores embedded fonts and notifies the listener. getIndex extracts the saved archive
 * lazily when nothing is cached.
 */
package jp.co.telrinia.android.smapri.driver.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.ParserConfigurationException;

import jp.co.telrinia.android.smapri.driver.AppLog;
import jp.co.telrinia.smapri.EmbeddedFontInfo;
import jp.co.telrinia.smapri.FontNatureType;
import jp.co.telrinia.smapri.FormatArchive;
import jp.co.telrinia.smapri.Index;
import jp.co.telrinia.smapri.InvalidXMLDocumentException;
import jp.co.telrinia.smapri.StoredFontIndex;
import jp.co.telrinia.smapri.StoredFontInfo;

/** 登録されているフォーマットアーカイブファイルのデータを保持するクラス
 *
 */
public class RegisteredFormat
{
	private static final String FORMAT_ARCHIVE_FILE_NAME = "archive.zip";
	private static final String FORMAT_ARCHIVE_EXTRACTION_DIRECTORY_NAME = "archive";
	private static final String TEMPORARY_FILE_PREFIX = "Format_";

	private Context mContext;
	private OnRegisterListener mOnRegisterListener;
	private Handler mOnRegisterHandler;

	/**
	 * Cached Index of the extracted archive; null until getIndex or a registration succeeds, and
	 * reset to null while a new registration runs.
	 */
	private Index mIndex;
	/**
	 * URL of the last archive registered by this instance, null after registering a local file; it
	 * lives only in memory, so a new instance downloads on its first URL registration.
	 */
	private URL mRegisteredFormatURL;

	public RegisteredFormat(Context context)
	{
		mContext = context;
		mOnRegisterListener = null;
		mOnRegisterHandler = null;

		mIndex = null;
		mRegisteredFormatURL = null;
	}

	/**
	 * The Handler is bound to the calling thread's Looper, so callbacks are posted to that thread;
	 * when called from a thread without a Looper, callbacks run directly on whichever thread
	 * performs the registration.
	 */
	public void setOnRegisterListener(OnRegisterListener listener)
	{
		mOnRegisterListener = listener;

		if (null == mOnRegisterListener)
		{
			mOnRegisterHandler = null;
		}
		else
		{
			Looper looper = Looper.myLooper();
			if (null == looper)
			{
				mOnRegisterHandler = null;
			}
			else
			{
				mOnRegisterHandler = new Handler(looper);
			}
		}
	}

	/**
	 * Extracts the saved archive only when nothing is cached; an extraction failure is logged and
	 * null returned. The version check runs on every call, so a cached index can still raise
	 * FileVersionException.
	 */
	public Index getIndex() throws FileVersionException
	{
		if (null == mIndex)
		{
			File registeredFormatArchive = this.getRegisteredFormatArchive();

			if (true == registeredFormatArchive.isFile())
			{
				try
				{
					File extractionDirectory = this.getFormatArchiveExtractionDirectory();
					FileUtility.prepareDirectory(extractionDirectory, true);

					mIndex = FormatArchive.extract(registeredFormatArchive, extractionDirectory);
					AppLog.i("The registered format archive file is extracted.");

					try
					{
						this.storeFont();
					}
					catch (Exception ex)
					{
						AppLog.w("Embedded font(s) can not be stored.", ex);
					}

					boolean isCommercialUse = mIndex.isCommercialUse();

					if (false == isCommercialUse)
					{
						AppLog.w("This format archive file can not be used for commercial use.");
					}
					this.onRegister(isCommercialUse);
				}
				catch (Exception ex)
				{
					AppLog.e("Failed to extract the format archive file.", ex);
				}
			}
		}

		if (null != mIndex)
		{
			RegisteredFormat.checkIndexVersion(mContext, mIndex);
		}
		return mIndex;
	}

	public Index registerFormatArchive(URL url, boolean isForce, FormatUpdateType formatUpdateType) throws IOException, InvalidXMLDocumentException, FileVersionException
	{
		Index result;
		// Null here means the download was skipped as unchanged.
		File formatArchiveFile = downloadFormat(url, isForce, formatUpdateType);
		if (null == formatArchiveFile)
		{
			// URL で指定されたファイルのダウンロードが行われなかった場合は、既存のアーカイブファイルを利用する。
			// 既存のアーカイブファイルも存在しない場合や読み込みに失敗した場合は、null が返る。
			result = this.getIndex();
		}
		else
		{
			try
			{
				result = innerRegisterFormatArchive(formatArchiveFile, url);
			}
			finally
			{
				// The temporary download is removed whether registration succeeds or throws; the
				// saved copy is made before this.
				formatArchiveFile.delete();
			}
		}

		return result;
	}

	public Index registerFormatArchive(File formatArchiveFile) throws IOException, InvalidXMLDocumentException, FileVersionException
	{
		Index result = innerRegisterFormatArchive(formatArchiveFile, null);
		return result;
	}

	/**
	 * Extraction happens before the saved archive is touched, so an archive that fails to extract
	 * throws and leaves archive.zip in place, with mIndex left null.
	 */
	private Index innerRegisterFormatArchive(File formatArchiveFile, URL url) throws IOException, InvalidXMLDocumentException, FileVersionException
	{
		// 既存のアーカイブファイルから展開されたフォーマット情報を消す。
		mIndex = null;
		File extractionDirectory = this.getFormatArchiveExtractionDirectory();
		FileUtility.prepareDirectory(extractionDirectory, true);

		// ダウンロードしたファイルのアーカイブを展開して、フォーマット情報を取得しなおす。
		// これで例外が発生したときには処理を中断して例外を再スローする。
		mIndex = FormatArchive.extract(formatArchiveFile, extractionDirectory);

		// アーカイブを展開できたため、アーカイブファイルを保存する。
		// 既存のアーカイブファイルを削除。
		File registeredFormatArchiveFile = this.getRegisteredFormatArchive();
		if (true == registeredFormatArchiveFile.isFile())
		{
			FileUtility.deleteFile(registeredFormatArchiveFile);
		}

		try
		{
			FileUtility.copyFile(formatArchiveFile, registeredFormatArchiveFile);
		}
		catch (IOException ioEx)
		{
			AppLog.e("Failed to copy the format archive file.", ioEx);
			// The old archive is already deleted at this point, so after a copy failure neither a
			// saved archive nor a cached index remains.
			mIndex = null;
			throw ioEx;
		}

		mRegisteredFormatURL = url;
		String resultMessage = "The format archive file is registered.";
		if (null != url)
		{
			resultMessage += " (" + url.toString() + ")";
		}
		AppLog.i(resultMessage);

		// Runs after the archive is saved: on FileVersionException the new archive stays
		// registered and cached, but fonts are not stored and the listener is not called.
		RegisteredFormat.checkIndexVersion(mContext, mIndex);

		try
		{
			this.storeFont();
		}
		catch (Exception ex)
		{
			AppLog.w("Embedded font(s) can not be stored.", ex);
		}

		boolean isCommercialUse = mIndex.isCommercialUse();

		if (false == isCommercialUse)
		{
			AppLog.w("This format archive file can not be used for commercial use.");
		}
		this.onRegister(isCommercialUse);

		return mIndex;
	}

	public File getRegisteredFormatArchive()
	{
		File result;

		File filesDirectoryFile = mContext.getFilesDir();
		result = new File(filesDirectoryFile.getPath(), RegisteredFormat.FORMAT_ARCHIVE_FILE_NAME);

		return result;
	}

	private File getFormatArchiveExtractionDirectory()
	{
		File result;

		File filesDirectoryFile = mContext.getFilesDir();
		result = new File(filesDirectoryFile.getPath(), RegisteredFormat.FORMAT_ARCHIVE_EXTRACTION_DIRECTORY_NAME);

		return result;
	}

	/**
	 * Compares the integer part of the archive version with the app versionName up to its first
	 * '.'. Example: versionName "2.3.1" gives 2 and archive version 3.5 gives 3, so 2 < 3 throws.
	 * Any failure while reading either version leaves the archive major at -1, which never exceeds
	 * the reset -1, so no exception follows.
	 */
	private static void checkIndexVersion(Context context, Index index) throws FileVersionException
	{
		String productVersonString = "";
		String formatArchiveVersionString = "";
		int majorProductVersion = -1;
		int majorFormatArchiveVersion = -1;

		try
		{
			PackageManager manager = context.getPackageManager();
			ApplicationInfo info = context.getApplicationInfo();
			PackageInfo packageInfo = manager.getPackageInfo(info.packageName, 0);

			productVersonString = packageInfo.versionName;
			int delimiter = productVersonString.indexOf('.');
			String productMajorVersonString;
			if (0 > delimiter)
			{
				productMajorVersonString = productVersonString;
			}
			else
			{
				productMajorVersonString = productVersonString.substring(0, delimiter);
			}

			BigDecimal formatArchiveVersion = index.getVersion();

			formatArchiveVersionString = formatArchiveVersion.toPlainString();
			majorProductVersion = Integer.parseInt(productMajorVersonString);

			majorFormatArchiveVersion = formatArchiveVersion.intValue();
		}
		catch (Exception ex)
		{
			productVersonString = "";
			formatArchiveVersionString = "";
			majorProductVersion = -1;
		}

		if (majorProductVersion < majorFormatArchiveVersion)
		{
			String message = String.format("The major version of the index file (%s) is larger than product major version (%s).", formatArchiveVersionString, productVersonString);
			AppLog.w(message);
			throw new FileVersionException(formatArchiveVersionString, productVersonString);
		}
	}

	/**
	 * On FileNotFoundException retries once with the URL rebuilt from its URI's ASCII form, in
	 * which non-ASCII characters are percent-encoded; if the URL cannot be converted to a URI, the
	 * original exception is rethrown.
	 */
	public File downloadFormat(URL url, boolean isForce, FormatUpdateType formatUpdateType) throws IOException
	{
		File result;

		try
		{
			result = this.innerDownloadFormat(url, isForce, formatUpdateType);
		}
		catch (FileNotFoundException excep)
		{
			// ASCII 形式に変換した URL で再試行する。
			try
			{
				URI uri = url.toURI();
				String uriAscii = uri.toASCIIString();
				URL invalidUrl = new URL(uriAscii);
				result = this.innerDownloadFormat(invalidUrl, isForce, formatUpdateType);
			}
			catch (URISyntaxException uriEx)
			{
				throw excep;
			}
		}

		return result;
	}

	/**
	 * Returns the downloaded temporary file, or null when no download is needed. A SocketException
	 * closes the first connection and repeats the whole check and download once on a fresh one; a
	 * second failure propagates.
	 */
	private File innerDownloadFormat(URL url, boolean isForce, FormatUpdateType formatUpdateType) throws IOException
	{
		File result = null;

		URLConnection urlConnection = UrlDownloader.createURLConnection(url, false, mContext);
		try
		{
			boolean isNeedToDownload;

			try
			{
				if (true == isForce)
				{
					isNeedToDownload = true;
				}
				else
				{
					isNeedToDownload = this.isNeedToDownloadFormat(urlConnection, formatUpdateType);
				}

				if (true == isNeedToDownload)
				{
					result = this.downloadToTemporaryFile(urlConnection);
				}
				else
				{
					AppLog.i("Specified format archive file was not downloaded because of the same as registered one.");
				}
			}
			catch (SocketException socketEx)
			{
				if (urlConnection instanceof HttpURLConnection)
				{
					HttpURLConnection httpConnection = (HttpURLConnection)urlConnection;
					httpConnection.disconnect();
				}
				else if (urlConnection instanceof FtpURLConnection)
				{
					FtpURLConnection ftpConnection = (FtpURLConnection)urlConnection;
					ftpConnection.disconnect();
				}

				urlConnection = UrlDownloader.createURLConnection(url, false, mContext);

				if (true == isForce)
				{
					isNeedToDownload = true;
				}
				else
				{
					isNeedToDownload = this.isNeedToDownloadFormat(urlConnection, formatUpdateType);
				}

				if (true == isNeedToDownload)
				{
					result = this.downloadToTemporaryFile(urlConnection);
				}
				else
				{
					AppLog.i("Specified format archive file was not downloaded because of the same as registered one.");
				}
			}
		}
		finally
		{
			// Disconnects whichever connection is current, the retried one if a retry happened.
			if (urlConnection instanceof HttpURLConnection)
			{
				HttpURLConnection httpConnection = (HttpURLConnection)urlConnection;
				httpConnection.disconnect();
			}
			else if (urlConnection instanceof FtpURLConnection)
			{
				FtpURLConnection ftpConnection = (FtpURLConnection)urlConnection;
				ftpConnection.disconnect();
			}
		}

		return result;
	}

	/**
	 * Defaults to downloading. Only when the URL equals the one last registered by this instance
	 * and archive.zip exists does formatUpdateType decide: NO_UPDATE skips, while UPDATE and
	 * UPDATE_WITHOUT_ERROR compare the server's metadata with the saved file.
	 */
	private boolean isNeedToDownloadFormat(URLConnection urlConnection, FormatUpdateType formatUpdateType) throws IOException
	{
		boolean result = true;

		URL url = urlConnection.getURL();
		if ((null != mRegisteredFormatURL) && (null != url))
		{

			if (true == mRegisteredFormatURL.equals(url))
			{
				// 入力の URL と登録されている URL が一致する場合は、ファイルの更新がされているかどうかを調べる。

				File registeredFormatArchive = this.getRegisteredFormatArchive();
				if (true == registeredFormatArchive.isFile())
				{
					switch (formatUpdateType)
					{
					case UPDATE:
					case UPDATE_WITHOUT_ERROR:
						try
						{
							result = false;

							urlConnection.connect();

							long urlLastModified = 0;
							long lastModified = 0;

							urlLastModified = urlConnection.getLastModified();
							lastModified = registeredFormatArchive.lastModified();

							// Allows up to 2000 ms between server and file times. A server that
							// reports no Last-Modified gives 0, so a download happens unless the
							// saved file's time lies within 2000 ms of the epoch.
							if (2000 <= Math.abs(urlLastModified - lastModified))
							{
								// （多少の誤差として）登録されているフォーマットアーカイブファイルと最終更新日が異なる場合にダウンロード対象とする
								result = true;
							}

							// さらに、サイズが異なる場合にもダウンロード対象にする。
							long urlContentLength = urlConnection.getContentLength();
							long contentLength = registeredFormatArchive.length();
							// getContentLength returns -1 when the length is unknown, and the size
							// comparison is then skipped.
							if ((0 <= urlContentLength) && (urlContentLength != contentLength))
							{
								result = true;
							}

							String dateString = "unknown";
							if (0 != urlLastModified)
							{
								DateFormat dateFormat = SimpleDateFormat.getDateTimeInstance();
								Date date = new Date(urlLastModified);
								dateString = dateFormat.format(date);
							}
							String infoMessage = String.format(Locale.US, "Information for format archive file (%s) is retrieved.\n(Last modified: %s, Content length: %d.)", url.toString(), dateString, urlContentLength);
							AppLog.i(infoMessage);
						}
						catch (IOException ioEx)
						{
							// UPDATE_WITHOUT_ERROR keeps the registered archive when the server
							// cannot be queried; UPDATE passes the error to the caller.
							if (formatUpdateType == FormatUpdateType.UPDATE_WITHOUT_ERROR)
							{
								result = false;

								String warningMessage = String.format("Error in retrieving information for the format archive file (%s) is ignored.", url.toString());
								AppLog.w(warningMessage, ioEx);
							}
							else
							{
								throw ioEx;
							}
						}
						break;

					default:
						result = false;
						break;
					}
				}
			}
		}

		return result;
	}

	private File downloadToTemporaryFile(URLConnection urlConnection) throws IOException
	{
		// When the server reports a Last-Modified value, it becomes the temporary file's
		// modification time.
		File result = TemporaryFile.create(mContext, RegisteredFormat.TEMPORARY_FILE_PREFIX, null);
		long lastModifiedDate = 0;
		try
		{
			FileOutputStream fileOutputStream = new FileOutputStream(result);
			try
			{
				urlConnection.connect();
				UrlDownloader.downloadFile(urlConnection, fileOutputStream);
				if (0 == lastModifiedDate)
				{
					lastModifiedDate = urlConnection.getLastModified();
				}
			}
			finally
			{
				fileOutputStream.close();
			}
		}
		catch (IOException exception)
		{
			// A partial download is removed before the error propagates.
			result.delete();

			throw exception;
		}

		if (0 != lastModifiedDate)
		{
			result.setLastModified(lastModifiedDate);
		}

		return result;
	}

	/**
	 * Adds each embedded font with a non-empty family, a non-empty subfamily and an existing file
	 * to the shared default StoredFontIndex, then saves the index once if any add was attempted. A
	 * failure for one font is logged and the loop goes on; failures from getDefault or save reach
	 * the caller, which logs them.
	 */
	private void storeFont() throws IOException, ParserConfigurationException
	{
		if (null != mIndex)
		{
			StoredFontIndex fontIndex = StoredFontIndex.getDefault();

			boolean needToSave = false;
			List<EmbeddedFontInfo> embeddedFontList = mIndex.getFonts();
			for (EmbeddedFontInfo fontInfo : embeddedFontList)
			{
				String fontFamily = fontInfo.getFamily();
				String fontSubfamily = fontInfo.getSubFamily();
				File fontFile = fontInfo.getFile();

				if (null == fontFamily)
				{
					fontFamily = "";
				}

				if (null == fontSubfamily)
				{
					fontSubfamily = "";
				}

				if ((0 < fontFamily.length()) && (0 < fontSubfamily.length()) && (null != fontFile))
				{
					try
					{
						if (true == fontFile.isFile())
						{
							EnumSet<FontNatureType> natureTypeList = fontInfo.getSelection();
							StoredFontInfo storedFontInfo = fontIndex.addFont(fontFamily , fontSubfamily, natureTypeList, fontFile);
							// Set even when addFont returns null, so the index is saved after any
							// attempt.
							needToSave = true;
							if (null != storedFontInfo)
							{
								String warningMessage = String.format("The embedded font '%1$s' was stored.", fontInfo.getName());
								AppLog.i(warningMessage);
							}
							else
							{
								String warningMessage = String.format("The embedded font '%1$s' could not be stored.", fontInfo.getName());
								AppLog.w(warningMessage);
							}
						}
						else
						{
							String warningMessage = String.format("The embedded font '%1$s' could not be stored because the file '%2$s' does not exist.", fontInfo.getName(), fontFile.getPath());
							AppLog.w(warningMessage);
						}
					}
					catch (Exception ex)
					{
						String warningMessage = String.format("The embedded font '%1$s' could not be stored.", fontInfo.getName());
						AppLog.w(warningMessage, ex);
					}
				}
			}

			if (true == needToSave)
			{
				fontIndex.save();
			}
		}
	}

	/**
	 * Without a Handler the callback runs synchronously on the current thread; a null listener
	 * makes the runnable do nothing.
	 */
	private void onRegister(boolean isCommercialUse)
	{
		// The listener is captured now, so a later setOnRegisterListener does not affect a
		// callback already posted.
		RunnableOnRegister runnableOnRegister = new RunnableOnRegister(mOnRegisterListener, isCommercialUse);

		if (null == mOnRegisterHandler)
		{
			runnableOnRegister.run();
		}
		else
		{
			mOnRegisterHandler.post(runnableOnRegister);
		}
	}

	/**
	 * Consulted only when not forced and the URL matches the registered one: NO_UPDATE never
	 * re-downloads, UPDATE re-downloads when time or size differ and throws on query errors, and
	 * UPDATE_WITHOUT_ERROR keeps the existing archive on such errors.
	 */
	public enum FormatUpdateType
	{
		NO_UPDATE,
		UPDATE,
		UPDATE_WITHOUT_ERROR,
	}

	public static interface OnRegisterListener
	{
		/**
		 * Called when a format archive file has been registered or extracted.
		 */
		void onRegister(boolean isCommercialUse);
	}

	/**
	 * Carries the listener and the commercial-use flag to the Handler's thread.
	 */
	private class RunnableOnRegister implements Runnable
	{
		private OnRegisterListener mOnRegisterListener;
		private boolean mIsCommercialUse;

		public RunnableOnRegister(OnRegisterListener onRegisterListener, boolean isCommercialUse)
		{
			mOnRegisterListener = onRegisterListener;
			mIsCommercialUse = isCommercialUse;
		}

		@Override
		public void run()
		{
			if (null != mOnRegisterListener)
			{
				mOnRegisterListener.onRegister(mIsCommercialUse);
			}
		}
	}
}
