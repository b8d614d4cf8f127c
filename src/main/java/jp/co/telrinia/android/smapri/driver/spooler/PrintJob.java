/*
 * Keeps one spooled print job as files in a single directory: an info file named by the ten-digit
 * id plus ".info", holding the job name and an optional TCCharacter flag, and data files
 * "<id>.dat" or "<id>-<n>.dat", each holding one command's bytes. create writes the info file for
 * a new job, while load rebuilds jobs by scanning the directory and grouping files by their id
 * prefix. addCommand appends data files, and getFirstCommandKey, getCommand and deleteCommand
 * consume them in key order; delete removes every file. Progress counts addCommand calls up to a
 * maximum, and equality, hashing and ordering use the id alone.
 */
package jp.co.telrinia.android.smapri.driver.spooler;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import jp.co.telrinia.android.smapri.driver.AppLog;

public class PrintJob implements Comparable<PrintJob> {
    
    /**
     * Pads the id with zeros to ten digits, e.g. 42 becomes "0000000042", so load can cut the id
     * from a fixed-length prefix of each file name.
     */
    private static final String ID_NUMBER_FORMAT = "%010d";
    
    /**
     * Joins the id and the sub-number in data file names, e.g. "0000000042-3.dat" is stored under
     * key 3.
     */
    private static final String SUB_NUMBER_SEPARATOR = "-";
    
    private static final String DATA_EXTENSION = ".dat";
    
    private static final String INFO_EXTENSION = ".info";
    
    private static final String INFO_PARAMETER_NAME_JOB_NAME = "JobName=";
    
    /**
     * Unlike the job name key, this one has no "=", so the written line reads e.g.
     * "TCCharactertrue", and loadInfoFile strips exactly this prefix.
     */
    private static final String INFO_PARAMETER_NAME_TC_CHARACTER = "TCCharacter";
    
    private final int mIdNumber;
    
    private File mStoredDirectory;
    
    private String mName;
    
    /**
     * Null until create sets it or loadInfoFile finds a TCCharacter line, so a loaded job reports
     * null until its info file has been read.
     */
    private Boolean mTcCharacter;
    
    /**
     * Maps sub-number to data file; key 0 is the unsuffixed "<id>.dat". Because it is sorted,
     * firstKey gives the next command to consume and lastKey the base for new sub-numbers.
     */
    private TreeMap<Integer, File> mDataFiles;
    
    /**
     * Null until create writes it or load finds it, and reset to null by delete.
     */
    private File mInfoFile;
    
    /**
     * Counts addCommand calls; together with mProgressMax it decides isInProgress and whether
     * addCommand treats the job as deleted.
     */
    private int mProgress;
    
    private int mProgressMax;
    
    /**
     * Sum of data file lengths in bytes; deleteCommand and delete do not lower it.
     */
    private int mTotalSize;
    
    /**
     * Earliest modification time of a data file removed by deleteCommand, or the time captured by
     * delete; 0 means none recorded, and getTime falls back to it once files are gone.
     */
    private long mDeletedTime;
    
    protected PrintJob(int idNumber, File storedDirectory, int progressMax) {
        mIdNumber = idNumber;
        mStoredDirectory = storedDirectory;
        mName = null;
        mTcCharacter = null;
        mDataFiles = new TreeMap<Integer, File>();
        mInfoFile = null;
        mProgress = 0;
        mProgressMax = progressMax;
        mTotalSize = 0;
        mDeletedTime = 0;
    }
    
    /**
     * Hashes by id to stay consistent with equals, which also compares ids only.
     */
    public int hashCode() {
        return getIdNumber();
    }
    
    public boolean equals(Object obj) {
        boolean result;
        if(obj instanceof PrintJob) {
            result = getIdNumber() == ((PrintJob)obj).getIdNumber();
        } else {
            result = false;
        }
        return result;
    }
    
    public int compareTo(PrintJob another) {
        if(getIdNumber() < another.getIdNumber()) {
            return -1;
        } else if(getIdNumber() == another.getIdNumber()){
            return 0;
        } else {
            return 1;
        }
    }
    
    public synchronized int getIdNumber() {
        return mIdNumber;
    }
    
    /**
     * Reads the info file lazily; after loadInfoFile runs the name is never null, as it falls back
     * to "".
     */
    public synchronized String getName() {
        if(mName == null) {
            loadInfoFile();
        }
        return mName;
    }
    
    /**
     * Not loaded lazily: for a job from load this stays null until getName or delete has read the
     * info file.
     */
    public synchronized Boolean isTcCharacter() {
        return mTcCharacter;
    }
    
    public synchronized int getProgress() {
        return mProgress;
    }
    
    public synchronized int getProgressMax() {
        return mProgressMax;
    }
    
    /**
     * Jobs built by load have a maximum of 0, and delete sets progress to the maximum, so both
     * report false here.
     */
    public synchronized boolean isInProgress() {
        return mProgress < mProgressMax;
    }
    
    /**
     * Uses the info file's modification time first, then the recorded deletion time, then the
     * first data file in key order with a nonzero time; File.lastModified gives 0 for a missing
     * file, so deleted files fall through to the next source.
     */
    public synchronized long getTime() {
        long time = 0;
        if(time == 0 && mInfoFile != null) {
            time = mInfoFile.lastModified();
        }
        if(time == 0) {
            time = mDeletedTime;
        }
        if(time == 0) {
            Iterator<File> files = mDataFiles.values().iterator();
            while(files.hasNext()) {
                time = files.next().lastModified();
                if(time != 0) {
                    break;
                }
            }
        }
        return time;
    }
    
    public synchronized int getTotalSize() {
        return mTotalSize;
    }
    
    /**
     * Writes only the info file; data follows through addCommand. For id 7, name "Label" and
     * tcCharacter true it writes "0000000007.info" with the lines "JobName=Label" and
     * "TCCharactertrue". A null name is stored as "", and a null flag writes no TCCharacter line.
     */
    public static PrintJob create(int idNumber, File storedDirectory, String name, Boolean tcCharacter, int progressMax) 
            throws IOException {
        PrintJob newjob = new PrintJob(idNumber, storedDirectory, progressMax);
        if(name == null) {
            newjob.mName = "";
        } else {
            newjob.mName = name;
        }
        newjob.mTcCharacter = tcCharacter;
        String formatedIdNumber = String.format(Locale.US, ID_NUMBER_FORMAT, idNumber);
        String infomationFileName = formatedIdNumber + INFO_EXTENSION;
        File infomationFile = new File(storedDirectory, infomationFileName);
        // FileOutputStream truncates any existing info file with the same id.
        FileOutputStream output = new FileOutputStream(infomationFile);
        OutputStreamWriter outputWriter = new OutputStreamWriter(output, "UTF-8");
        BufferedWriter writer = new BufferedWriter(outputWriter);
        try {
            writer.write(INFO_PARAMETER_NAME_JOB_NAME + newjob.mName);
            writer.newLine();
            if(tcCharacter != null) {
                String tcCharacterString = tcCharacter.toString();
                writer.write(INFO_PARAMETER_NAME_TC_CHARACTER + tcCharacterString);
                writer.newLine();
            }
        } finally {
            // If closing fails, the info file may be incomplete, so it is deleted and the error
            // rethrown before the job is returned.
            try {
                writer.close();
            } catch(IOException e) {
                infomationFile.delete();
                throw e;
            }
        }
        newjob.mInfoFile = infomationFile;
        AppLog.i("The print job information file was created.(" + infomationFile.getPath() + ")");
        return newjob;
    }
    
    /**
     * Builds one job per id from the .dat and .info files in the directory and returns them sorted
     * by id; an unreadable directory gives an empty array. Loaded jobs have a progress maximum of
     * 0 and read their name lazily.
     */
    public static PrintJob[] load(File storedDirectory) {
        HashMap<Integer, PrintJob> map = new HashMap<Integer, PrintJob>();
        String formatedZero = String.format(Locale.US, ID_NUMBER_FORMAT, 0);
        // Length of the padded id, 10, used as the prefix length each file name must start with.
        int idNumberStringLength = formatedZero.length();
        int dataExtensionIndexBegin;
        String fileTitle;        
        File[] files = storedDirectory.listFiles();
        if(files == null) {
            files = new File[0];
        }
        for(File dataFile : files) {
            String filename = dataFile.getName();
            // Splits off the last extension: a name without a dot is all title, and a name
            // starting with a dot gets an empty title, which the length check below then rejects.
            dataExtensionIndexBegin = filename.lastIndexOf(".");
            if(dataExtensionIndexBegin < 0) {
                fileTitle = filename;
                dataExtensionIndexBegin = filename.length();
            } else if(dataExtensionIndexBegin == 0) {
                fileTitle = "";
            } else {
                fileTitle = filename.substring(0, dataExtensionIndexBegin);
            }
            // Skips directories and names whose title is shorter than the ten-digit id.
            if(dataFile.isFile() && idNumberStringLength <= dataExtensionIndexBegin) {
                try {
                    String idNumberString = fileTitle.substring(0, idNumberStringLength);
                    // A non-numeric prefix throws NumberFormatException, which the catch below
                    // turns into skipping the file.
                    int idNumber = Integer.parseInt(idNumberString);
                    // Files sharing an id reuse one job; a new job enters the map only once it
                    // gets a .dat or .info file, so other extensions create no job.
                    PrintJob job = map.get(idNumber);
                    if(job == null) {
                        job = new PrintJob(idNumber, storedDirectory, 0);
                    }
                    if(filename.endsWith(DATA_EXTENSION)) {
                        Integer binaryNumber;
                        // "0000000042-3.dat" yields sub-number "-3" and key 3, and
                        // "0000000042.dat" yields key 0; "0000000042x.dat" throws because the
                        // suffix lacks the separator, so the file is skipped.
                        if(idNumberStringLength < fileTitle.length()) {
                            String subNumberString = 
                                    fileTitle.substring(idNumberStringLength, fileTitle.length());
                            if(!subNumberString.startsWith(SUB_NUMBER_SEPARATOR)) {
                                throw new NumberFormatException();
                            }
                            subNumberString = subNumberString.substring(1);
                            binaryNumber = Integer.parseInt(subNumberString);
                            job.mDataFiles.put(binaryNumber, dataFile);
                            AppLog.i("The print job file was loaded.(" + dataFile.getPath() + ")");
                        } else {
                            binaryNumber = 0;
                            job.mDataFiles.put(binaryNumber, dataFile);
                            AppLog.i("The print job file was loaded.(" + dataFile.getPath() + ")");
                        }
                        job.mTotalSize += dataFile.length();
                        if(!map.containsKey(idNumber)) {
                            map.put(idNumber, job);
                        }
                    } else if(filename.endsWith(INFO_EXTENSION)) {
                        job.mInfoFile = dataFile;
                        AppLog.i("The print job information file was loaded.(" + dataFile.getPath() + ")");
                        if(!map.containsKey(idNumber)) {
                            map.put(idNumber, job);
                        }
                    }
                } catch(NumberFormatException e) {
                    // Nothing
                }
            }
        }
        // Arrays.sort uses compareTo, so the array is in ascending id order.
        PrintJob[] result = map.values().toArray(new PrintJob[]{});
        Arrays.sort(result);
        return result;
    }
    
    /**
     * Each call advances progress by one, even for a null or empty list. The job counts as
     * deleted, and the call throws, only when progress has reached the maximum and it has neither
     * an info file nor any data file.
     */
    public synchronized void addCommand(List<byte[]> commands)
            throws IOException, PrintJobAlreadyDeletedException {
        int fileCount = mDataFiles.size();
        if(mProgressMax <= mProgress && mInfoFile == null && fileCount <= 0) {
            throw new PrintJobAlreadyDeletedException();
        }
        mProgress++;
        if(commands == null) {
            return;
        }
        byte[] commandData;
        int commandCount = commands.size();
        if(commandCount <= 0) {
            return;
        }
        String formatedIdNumber = String.format(Locale.US, ID_NUMBER_FORMAT, mIdNumber);
        File commandFile;
        Integer binaryNumber;
        Integer lastFileBinaryNumber;
        // New sub-numbers continue after the highest existing key, starting after 0 when there are
        // none.
        if(mDataFiles.size() <= 0) {
            lastFileBinaryNumber = null;
        } else {
            lastFileBinaryNumber = mDataFiles.lastKey();
        }
        if(lastFileBinaryNumber == null) {
            lastFileBinaryNumber = 0;
        }
        for(int i = 0; i < commandCount; i++) {
            String filename = "";
            filename += formatedIdNumber;
            // The unsuffixed key-0 name is used only for a job finished in a single call with one
            // command and no earlier data, e.g. maximum 1 gives "0000000042.dat". Otherwise, with
            // keys up to 2 and three commands, keys 3, 4 and 5 give "0000000042-3.dat" and so on.
            if(mProgress == mProgressMax && mDataFiles.size() <= 0 && commandCount <= 1) {
                binaryNumber = 0;
            } else {
                binaryNumber = lastFileBinaryNumber + i + 1;
                filename += SUB_NUMBER_SEPARATOR + Integer.toString(binaryNumber);
            }
            filename += DATA_EXTENSION;
            commandData = commands.get(i);
            commandFile = new File(mStoredDirectory, filename);
            // FileOutputStream replaces any existing file of the same name.
            FileOutputStream output = new FileOutputStream(commandFile);
            boolean written = false;
            try {
                output.write(commandData);
                written = true;
            } finally {
                // A failed close deletes the file and rethrows; a failed write deletes it while
                // the write error propagates. In both cases the file never enters mDataFiles or
                // the total size.
                try {
                    output.close();
                } catch(IOException e) {
                    commandFile.delete();
                    throw e;
                }
                if(!written) {
                    commandFile.delete();
                }
            }
            mDataFiles.put(binaryNumber, commandFile);
            AppLog.i("The print job file was created.(" + commandFile.getPath() + ")");
            // Adds the length of the file as written on disk.
            mTotalSize += commandFile.length();
        }
    }
    
    /**
     * Returns the lowest key, i.e. the oldest pending command, or null when none remain; callers
     * pass it to getCommand and then deleteCommand.
     */
    public synchronized Integer getFirstCommandKey() {
        Integer result;
        if(mDataFiles.size() <= 0) {
            result = null;
        } else {
            result = mDataFiles.firstKey();
        }
        return result;
    }
    
    /**
     * Returns null for an unknown key; otherwise sizes the buffer from available() and readFully
     * reads exactly that many bytes, throwing EOFException if fewer arrive.
     */
    public synchronized byte[] getCommand(Integer key) throws IOException {
        byte[] result;
        File commandData = mDataFiles.get(key);
        if(commandData == null) {
            result = null;
        } else {
            FileInputStream input = new FileInputStream(commandData);
            DataInputStream stream = new DataInputStream(input);
            try {
                int len = stream.available();
                result = new byte[len];
                stream.readFully(result);
            } finally {
                stream.close();
            }
        }
        return result;
    }
    
    /**
     * Keeps the earliest modification time of removed files so getTime still has a value after
     * data files are gone. The key leaves the map even if the file delete fails, so
     * getFirstCommandKey moves on to the next command.
     */
    public synchronized void deleteCommand(Integer key) {
        File dataFile = mDataFiles.get(key);
        if(dataFile == null) {
            return;
        }
        if(dataFile.isFile()) {
            long fileTime = dataFile.lastModified();
            if(mDeletedTime == 0 || fileTime < mDeletedTime) {
                mDeletedTime = fileTime;
            }
        }
        boolean deleteResult = dataFile.delete();
        mDataFiles.remove(key);
        if(deleteResult) {
            AppLog.i("The print job file was deleted.(" + dataFile.getPath() + ")");
        } else {
            AppLog.w("The print job file was not deleted.(" + dataFile.getPath() + ")");
        }
    }
    
    /**
     * Captures getTime and reads the info file before deleting anything, since afterwards the
     * files give no time and no name. Setting progress to the maximum, with no info file and no
     * data, makes later addCommand calls throw.
     */
    public synchronized void delete() {
        mDeletedTime = getTime();
        if(mName == null) {
            loadInfoFile();
        }
        for(File dataFile : mDataFiles.values()) {
            boolean deleteResult = dataFile.delete();
            if(deleteResult) {
                AppLog.i("The print job file was deleted.(" + dataFile.getPath() + ")");
            } else {
                AppLog.w("The print job file was not deleted.(" + dataFile.getPath() + ")");
            }
        }
        mDataFiles.clear();
        if(mInfoFile != null) {
            boolean deleteResult = mInfoFile.delete();
            if(deleteResult) {
                AppLog.i("The print job information file was deleted.(" + mInfoFile.getPath() + ")");
            } else {
                AppLog.w("The print job information file was not deleted.(" + mInfoFile.getPath() + ")");
            }
            mInfoFile = null;
        }
        mProgress = mProgressMax;
    }
    
    /**
     * Each "JobName=" line sets the name, so a later line overrides an earlier one;
     * Boolean.parseBoolean makes any TCCharacter value other than "true", ignoring case, false.
     * Read errors are ignored, and the "" fallback keeps getName from reading the file again.
     */
    protected void loadInfoFile() {
        if(mInfoFile != null) {
            try {
                FileInputStream input = new FileInputStream(mInfoFile);
                InputStreamReader inputReader = new InputStreamReader(input, "UTF-8");
                BufferedReader reader = new BufferedReader(inputReader);
                try {
                    String buf = reader.readLine();
                    while(buf != null) {
                        if(buf.startsWith(INFO_PARAMETER_NAME_JOB_NAME)) {
                            mName = buf.substring(INFO_PARAMETER_NAME_JOB_NAME.length());
                        } 
                        if(buf.startsWith(INFO_PARAMETER_NAME_TC_CHARACTER)) {
                            try {
                                String subString = buf.substring(INFO_PARAMETER_NAME_TC_CHARACTER.length());
                                mTcCharacter = Boolean.parseBoolean(subString);
                            } catch(Exception e) {
                                // Nothing
                            }
                        }
                        buf = reader.readLine();
                    }
                } finally {
                    reader.close();
                }
            } catch(UnsupportedEncodingException e) {
                // Nothing
            } catch(IOException e) {
                // Nothing
            }
        }
        if(mName == null) {
            mName = "";
        }
    }
    
}
