/*
 * Appends text entries to a log file and rotates it by size, keeping up to four older numbered
 * copies, and can merge all of them into one export file. writeLog opens an appending writer only
 * when none is open, and closes and reopens it if the file has vanished. After each flush it
 * checks the size; at 16 KiB it closes the writer and shifts the files to numbered names. export
 * closes the shared writer, so the next writeLog reopens the file, then copies the oldest numbered
 * copy first and the live file last. The three mutating methods are synchronized on the instance,
 * so the shared writer is not used by two of them at once.
 */
package jp.co.telrinia.android.smapri.driver;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;

public class LogFiles
{
  /**
   * Size limit in bytes (16384). It is checked only after an entry is written, so the file can go
   * over it by up to one entry before rotating.
   */
  private final long LOG_FILE_SIZE = 16*1024;
  /**
   * Number of numbered copies kept besides the live file: for app.log these are app1.log to
   * app4.log.
   */
  private final int LOG_ROTATION_COUNT = 4;

  private File mFile;

  // mBufferedWriterを開いている場合にはnull以外の値を、閉じている場合はnullを設定する
  private BufferedWriter mBufferedWriter;

  // @formatter:off
  public LogFiles(
    String fileName
    )
  {
    mFile = new File(fileName);
    mBufferedWriter = null;
  }
  // @formatter:on

  public String getFileName()
  {
    // @formatter:off
    String value = mFile.getPath();
    // @formatter:on

    return value;
  }

  /**
   * Writes each line of log followed by a line separator. A null log, or a null path after close,
   * writes nothing. An empty string yields no lines, so nothing is written for it either.
   */
  public synchronized void writeLog(
    String log
    ) throws IOException
  {
    if (
      log != null &&
        mFile != null
      )
    {
      if (
        mBufferedWriter != null &&
          !mFile.exists()
        )
      {
        // ログをエクスポートした後でログをクリアした場合には
        // ログファイルが削除されている場合がある。
        // ログファイルが存在しない場合には、ログ書込みを継続出来ないため
        // クローズする。
        mBufferedWriter.close();
        mBufferedWriter = null;
      }

      if (mBufferedWriter == null)
      {
        File parentDirectory = mFile.getParentFile();
        if (
          parentDirectory != null &&
            !parentDirectory.isDirectory()
          )
        {
          parentDirectory.mkdirs();
        }

        FileWriter fileWriter = new FileWriter(
          mFile,
          true    // append
          );
        mBufferedWriter = new BufferedWriter(fileWriter);
      }

      StringReader stringReader = new StringReader(
        log    // source string
        );
      BufferedReader bufferedReader = new BufferedReader(stringReader);

      // Multi-line entries get one extra empty line after them so they stand apart; single-line
      // entries do not. For example, an entry with lines "a" and "b" is written as a, b and then
      // an empty line.
      boolean multiLine = false;
      String line = bufferedReader.readLine();
      while (line != null)
      {
        mBufferedWriter.write(line);
        mBufferedWriter.newLine();
        line = bufferedReader.readLine();
        if (line != null)
        {
          multiLine = true;
        }
      }

      if (multiLine)
      {
        mBufferedWriter.newLine();
      }

      // Flushing before the size check makes File.length include the entry just written.
      mBufferedWriter.flush();

      if (mFile.length() >= LOG_FILE_SIZE)
      {
        //----------------------------------------------------------------------
        // ログファイルローテーション
        //
        mBufferedWriter.close();
        // Nulling the writer makes the next writeLog open a fresh file at the original path once
        // the old one has been renamed away.
        mBufferedWriter = null;

        String directory = mFile.getParent();
        if (directory == null)
          directory = "";

        String fileName = mFile.getName();
        // Splits at the last dot: "app.log" gives title "app" and extension ".log". A name without
        // a dot keeps the whole name and an empty extension.
        int extensionPosition = fileName.lastIndexOf('.');

        String fileTitle;
        String extension;
        if (extensionPosition >= 0)
        {
          fileTitle = fileName.substring(
            0,
            extensionPosition  // end
            );
          extension = fileName.substring(extensionPosition);
        }
        else
        {
          fileTitle = fileName;
          extension = "";
        }

        // Shifts from the highest slot down so no file is overwritten before it has moved.
        // app3.log becomes app4.log, after any existing app4.log is deleted, and so on down, until
        // app.log becomes app1.log. Slots with no file are skipped.
        for (int i = LOG_ROTATION_COUNT - 1 ; i >= 0 ; i--)
        {
          String rotatedFileName;
          if (i == 0)
          {
            rotatedFileName = new StringBuilder().append(fileTitle).append(
              extension
              ).toString();
          }
          else
          {
            rotatedFileName = new StringBuilder().append(fileTitle).append(
              Integer.toString(i)
              ).append(
                  extension
                ).toString();
          }

          File rotatedFile = new File(
            directory,
            rotatedFileName
            );

          if (!rotatedFile.isFile())
          {
            continue;
          }

          String nextRotatedFileName = new StringBuilder().append(fileTitle).append(
            Integer.toString(i + 1)
            ).append(
                extension
              ).toString();
          File nextRotatedFile = new File(
            directory,
            nextRotatedFileName
            );

          if (nextRotatedFile.isFile())
          {
            nextRotatedFile.delete();
          }

          rotatedFile.renameTo(nextRotatedFile);
        }
      }
    }
  }

  /**
   * Writes app4.log down to app1.log, then the live file, into fileName, replacing any file there.
   * Line separators are rewritten as the platform's, and missing copies are skipped.
   */
  public synchronized void export(
    String fileName
    ) throws IOException
  {
    // Closing the open writer flushes it, so the live file is complete before it is read. writeLog
    // reopens it on its next call.
    if (mBufferedWriter != null)
    {
      mBufferedWriter.close();
      mBufferedWriter = null;
    }

    File exportFile = new File(fileName);
    if (exportFile.isFile())
    {
      exportFile.delete();
    }

    FileWriter fileWriter = new FileWriter(
      exportFile,
      false    // append
      );
    BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
    try
    {
      // ローテーション済みファイルは writeLog と同じ命名規則で探す
      String directory = mFile.getParent();
      if (directory == null)
        directory = "";

      String logFileName = mFile.getName();
      int extensionPosition = logFileName.lastIndexOf('.');

      String fileTitle;
      String extension;
      if (extensionPosition >= 0)
      {
        fileTitle = logFileName.substring(
          0,
          extensionPosition  // end
          );
        extension = logFileName.substring(extensionPosition);
      }
      else
      {
        fileTitle = logFileName;
        extension = "";
      }

      // Starts at LOG_ROTATION_COUNT itself, since rotation produces numbered names up to that
      // count.
      for (int i = LOG_ROTATION_COUNT ; i >= 0 ; i--)
      {
        File rotatedFile;
        if (i == 0)
        {
          rotatedFile = new File(mFile.getPath());
        }
        else
        {
          rotatedFile = new File(
            directory,
            fileTitle + Integer.toString(i) + extension
            );
        }

        if (!rotatedFile.isFile())
        {
          continue;
        }

        FileReader fileReader = new FileReader(rotatedFile);
        BufferedReader bufferedReader = new BufferedReader(fileReader);
        try
        {
          String line = bufferedReader.readLine();
          while (line != null)
          {
            bufferedWriter.write(line);
            bufferedWriter.newLine();
            line = bufferedReader.readLine();
          }
        }
        finally
        {
          bufferedReader.close();
        }
      }
    }
    finally
    {
      bufferedWriter.close();
    }
  }

  public synchronized void close() throws IOException
  {
    // Clearing the path turns later writeLog calls into no-ops.
    mFile = null;
    if (mBufferedWriter != null)
    {
      mBufferedWriter.close();
      mBufferedWriter = null;
    }
  }
}
