/*
 * Wraps an input stream with an 8 KB look-ahead buffer so that an HTTP-style message can be parsed
 * piece by piece: CRLF-terminated lines, multipart part bodies cut at a boundary, and fixed or
 * open byte counts. Every reader method first consumes the bytes already held in mBuffer and only
 * then pulls more from the stream. Calls can therefore be mixed in any order without losing data,
 * while reading the wrapped stream directly would skip whatever is still buffered.
 */
package jp.co.telrinia.android.smapri.driver.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class HttpInputStreamReader {

    private InputStream mInputStream;
    private byte[] mBuffer;
    /**
     * Count of unread bytes held in mBuffer. They always start at index 0, because removeBuffer
     * shifts the remainder down after each consume.
     */
    private int mAvailableBufferLength;
    
    public HttpInputStreamReader(InputStream is) {
        mInputStream = is;
        mBuffer = new byte[8192];
        mAvailableBufferLength = 0;
    }

    /**
     * Returns null only at end of stream with nothing left; an empty line gives an empty string,
     * not null.
     */
    public String readLine(String charset) throws IOException {
        byte[] bytes = readLine();

        if (bytes == null)
            return null;

        return new String(bytes, charset);
    }

    public byte[] readLine() throws IOException {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        boolean isNewLine = false;
        boolean eof = false;
        
        // Each pass first drains the buffer into baos up to a CRLF and then reads more.
        // readLineFromBuffer leaves at most a trailing CR behind, so the read below always has
        // free space in mBuffer.
        while (!(isNewLine = readLineFromBuffer(baos)) && !eof) {

            int length = mInputStream.read(mBuffer, mAvailableBufferLength, mBuffer.length - mAvailableBufferLength);
            if (length < 0) {
                eof = true;
            }
            else {
                mAvailableBufferLength += length;
            }
        }

        byte[] result = baos.toByteArray();
        if (result == null)
            result = new byte[0];

        // At end of stream the unterminated remainder is returned as a last line, and null comes
        // only once that remainder is empty. For input "ab" followed by end of stream, successive
        // calls give "ab" and then null.
        if (result.length <= 0 && eof) {
            return null;
        }
        else {
            return result;
        }
    }

    /**
     * Copies the current part body to os up to the next "\r\n--boundary\r\n" or the closing
     * "\r\n--boundary--\r\n", then consumes that delimiter, so the CRLF before the dashes is never
     * written. Returns true only when the closing delimiter ended the part, and throws IOException
     * if the stream ends first.
     */
    public boolean readMultipartFormDataContent(String boundary, OutputStream os) throws IOException {

        final String delimiter = "\r\n--" + boundary + "\r\n";
        final String endDelimiter = "\r\n--" + boundary + "--\r\n";

        byte[] delimiterBytes = delimiter.getBytes("UTF-8");
        byte[] endDelimiterBytes = endDelimiter.getBytes("UTF-8");

        boolean isFound = false;
        boolean isEndFound = false;

        while (!isFound && !isEndFound) {

            // まずは、区切文字列、終了区切文字列を検索する

            int delimiterStart = -1;

            // Naive byte-by-byte search. If the inner loop runs off the end of the buffered bytes
            // while still matching, delimiterStart keeps the start of that partial match and the
            // scan stops; the not-found branch uses that start.
            for (int i = 0; i <= mAvailableBufferLength && delimiterStart < 0 && !isFound; i++) {

                for (int j = 0; i + j < mAvailableBufferLength && j < delimiterBytes.length; j++) {

                    if (mBuffer[i + j] != delimiterBytes[j]) {
                        delimiterStart = -1;
                        break;
                    }

                    if (j == 0) {
                        delimiterStart = i;
                    }

                    if (j == delimiterBytes.length - 1) {
                        isFound = true;
                        break;
                    }
                }
            }

            int delimiterEndStart = -1;

            if (!isFound) {

                // The closing delimiter is searched for only when the plain delimiter is absent
                // from the buffer.
                for (int i = 0; i <= mAvailableBufferLength && delimiterEndStart < 0 && !isEndFound; i++) {

                    for (int j = 0; i + j < mAvailableBufferLength && j < endDelimiterBytes.length; j++) {

                        if (mBuffer[i + j] != endDelimiterBytes[j]) {
                            delimiterEndStart = -1;
                            break;
                        }

                        if (j == 0) {
                            delimiterEndStart = i;
                        }

                        if (j == endDelimiterBytes.length - 1) {
                            isEndFound = true;
                            break;
                        }
                    }
                }
            }

            if (isFound) {

                os.write(mBuffer, 0, delimiterStart);
                removeBuffer(delimiterStart + delimiterBytes.length);

            }
            else if (isEndFound) {

                os.write(mBuffer, 0, delimiterEndStart);
                removeBuffer(delimiterEndStart + endDelimiterBytes.length);

            }
            else {
                
                // 見つからなかったので、コンテンツを可能なだけ出力し、バッファを空にして、再び読み取りを行う

                int writeLength = 0;

                // Writes only the bytes before the earliest partial match, so a delimiter split
                // across reads is not emitted as content. Example: 100 buffered bytes ending in
                // "\r\n--b" with boundary "bnd" give both starts as 95, so 95 bytes go out and 5
                // stay for the next search. A partial match at the front writes nothing.
                if (delimiterStart >= 0 && delimiterEndStart >= 0) {
                    writeLength = Math.min(delimiterStart, delimiterEndStart);
                }
                else {
                    writeLength = Math.max(delimiterStart, delimiterEndStart);
                }

                if (writeLength < 0) {
                    writeLength = mAvailableBufferLength;
                }

                os.write(mBuffer, 0, writeLength);
                removeBuffer(writeLength);

                // Any kept partial match stays at the front, and new data is appended after it
                // before the search repeats.
                int length = mInputStream.read(mBuffer, mAvailableBufferLength, mBuffer.length - mAvailableBufferLength);
                if (length < 0) {
                    throw new IOException("Unexpected eof.");
                }
                else {
                    mAvailableBufferLength += length;
                }
            }
        }

        return isEndFound;
    }

    public String read(int length, String charset) throws IOException {
        byte[] buffer = read(length);
        return new String(buffer, charset);
    }

    public byte[] read(int length) throws IOException {

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // A length of zero or less returns the buffered bytes plus only what available() reports
        // at that moment, fetched in a single read, so the result may stop short of the end of the
        // stream.
        if (length <= 0) {

            // すべて取得

            if (mAvailableBufferLength > 0) {

                baos.write(mBuffer, 0, mAvailableBufferLength);
                mAvailableBufferLength = 0;
            }

            int availableLength = mInputStream.available();
            if (availableLength > 0) {

                byte[] tmp = new byte[availableLength];
                int tmpLength = mInputStream.read(tmp);
                if (tmpLength > 0) {
                    baos.write(tmp, 0, tmpLength);
                }
            }
        }
        else {

            // 指定された数だけ取得

            int remainingLength = length;
            int readLength = Math.min(length, mAvailableBufferLength);
            if (readLength > 0) {
                
                baos.write(mBuffer, 0, readLength);
                removeBuffer(readLength);
            }
            remainingLength -= readLength;

            boolean isEof = false;
            // Loops until length bytes are collected or the stream ends, so fewer bytes come back
            // at end of stream; a read that returns zero simply loops again.
            while (remainingLength > 0 && !isEof) {

                byte[] buffer = new byte[remainingLength];
                int tmpLength = mInputStream.read(buffer);
                if (tmpLength > 0) {
                    baos.write(buffer, 0, tmpLength);
                    remainingLength -= tmpLength;
                }
                else if (tmpLength < 0) {
                    isEof = true;
                }
            }
        }

        return baos.toByteArray();
    }

    /**
     * Moves bytes from the buffer into baos up to a CR immediately followed by LF, consumes that
     * CRLF without writing it, and returns true if one was found. cr is reset by any other byte,
     * so a lone CR stays in the line. For "ab\r\ncd" it writes "ab", leaves "cd" in the buffer and
     * returns true.
     */
    private boolean readLineFromBuffer(ByteArrayOutputStream baos) {

        int cr = -1;
        boolean lf = false;

        for (int i = 0; i < mAvailableBufferLength && !lf; i++) {
            
            if (mBuffer[i] == (byte)0x0D) {
                cr = i;
                continue;
            }

            if (mBuffer[i] == (byte)0x0A && cr >= 0) {
                lf = true;
                continue;
            }

            cr = -1;
        }

        // CR が見つかった場合は、その手前までを出力する (LF が未着の CR はバッファに残す)
        if (cr >= 0) {

            if (cr > 0)
                baos.write(mBuffer, 0, cr);

            removeBuffer(lf ? cr + 2 : cr);
        }
        else {

            baos.write(mBuffer, 0, mAvailableBufferLength);
            removeBuffer(mAvailableBufferLength);
        }

        return cr >= 0 && lf;
    }

    /**
     * Drops the first length bytes and moves the rest to the start of mBuffer; a length at or
     * beyond the buffered count empties it.
     */
    private void removeBuffer(int length) {

        int newBufLength = Math.max(mAvailableBufferLength - length, 0);

        if (newBufLength > 0) {
            byte[] newBuf = new byte[newBufLength];
            System.arraycopy(mBuffer, length, newBuf, 0, newBufLength);
            System.arraycopy(newBuf, 0, mBuffer, 0, newBufLength);
        }

        mAvailableBufferLength = newBufLength;
    }

}
