/*
 * Maps plain external storage paths onto Storage Access Framework tree URIs of the external
 * storage documents provider. It uses those URIs to find and copy files through DocumentFile.
 * findDocumentFile resolves a file's parent with GetContentSchemeUri and looks the name up there.
 * copyFile reads through that lookup into a plain FileOutputStream.
 */
package jp.co.telrinia.android.smapri.driver.utils;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class ContentSchemeUtility {

	public static String
	GetContentSchemeUri(String path, Context context)
	{
		String schemeUri = "";

		if(path == null)
		{
			path = "";
		}

		// Strips both primary-storage prefixes so the rest is relative to the primary volume. They
		// are removed wherever they occur, not only at the start.
		path = path.replace("/sdcard/", "");
		path = path.replace("/storage/emulated/0/", "");

		String[] pathes = path.split("/");
		String basePath = "content://com.android.externalstorage.documents/tree/primary%3A";

		// The longest prefix is tried first. For Download/a/b.txt the tree ids are
		// Download%2Fa%2Fb.txt, then Download%2Fa, then Download. On the first readable tree the
		// remaining segments are addressed as a document inside that tree, giving for example
		// primary%3ADownload/document/primary%3ADownload%2Fa%2Fb.txt.
		for(int j = pathes.length; j > 0; j--)
		{
			schemeUri = basePath;

			for(int i = 0; i < j; i++)
			{
				if(i == 0)
				{
					schemeUri += pathes[i];
				}
				else
				{
					schemeUri += "%2F" + pathes[i];
				}
			}

			// check schemeUri target file or directory is exists?
			DocumentFile pickedDir = DocumentFile.fromTreeUri(context, Uri.parse(schemeUri));

			if(pickedDir.canRead() == true)
			{
				// DocumentFile target file or directory is exists!!
				String documentId = "primary%3A" + schemeUri.substring(basePath.length());
				for(int k = j; k < pathes.length; k++)
				{
					documentId += "%2F" + pathes[k];
				}
				if(j < pathes.length)
				{
					schemeUri += "/document/" + documentId;
				}

				return schemeUri;
			}
			else
			{
				// DocumentFile target file or directory is unknown!!
			}
		}

		// When no prefix is readable, the whole relative path is encoded as one tree id, with each
		// slash written as %2F.
		schemeUri = "content://com.android.externalstorage.documents/tree/primary%3A" + path.replace("/", "%2F");

		return schemeUri;
	}

	public static DocumentFile findDocumentFile(File file, Context context) {
		// findFile searches only the direct children of the resolved directory, by display name.
		DocumentFile directory = DocumentFile.fromTreeUri(context, Uri.parse(ContentSchemeUtility.GetContentSchemeUri(file.getParent(), context)));
		return directory.findFile(file.getName());
	}

	public static void copyFile(File fromFile, File toFile, Context context) throws IOException {
		DocumentFile fromDocumentFile = findDocumentFile(fromFile, context);
		if(fromDocumentFile == null) {
			throw new FileNotFoundException(fromFile.getPath());
		}
		Uri uri = fromDocumentFile.getUri();
		InputStream in = context.getContentResolver().openInputStream(uri);
		BufferedInputStream src = new BufferedInputStream(in);
		FileOutputStream dest;
		try {
			dest = new FileOutputStream(toFile);
		} catch (IOException e) {
			src.close();
			throw e;
		}
		try {
			byte[] buf = new byte[1024];
			int len = src.read(buf);
			while(0 <= len){
				if(0 < len){
					dest.write(buf, 0, len);
				}
				len = src.read(buf);
			}
			dest.flush();
		} finally {
			src.close();
			dest.close();
		}
		// The copy's modification time is set to the source's after both streams are closed.
		toFile.setLastModified(fromFile.lastModified());		
	}
}
