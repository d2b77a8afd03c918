/*
 * Represents one source file to transfer: its path, source and target locations and target
 * directory, with its length, MD5 and chunk list worked out on first use. getFileChunks splits the
 * file into FileChunk ranges of CHUNK_SIZE, each named from the file name plus a three-letter
 * suffix. Progress listeners are kept in a list and copied onto whichever progress monitor is set,
 * so listeners added before or after the monitor both reach it. csvRow and asJson compute the
 * whole-file MD5 if it is not yet known.
 */
package oracle.dbtools.transfer.file;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Path;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.transfer.location.Location;
import oracle.dbtools.transfer.task.TransferTaskProgressListener;
import oracle.dbtools.transfer.task.TransferTaskProgressMonitor;
import oracle.dbtools.transfer.utility.MD5;
import oracle.dbtools.util.Logger;

public class FileInfo {
	
	private FileInfo() {};
	
	/**
	 * The chunk list and MD5 holder start empty; chunks are made by getFileChunks or
	 * initFileChunks and the MD5 by getMd5.
	 */
	public FileInfo(Path path, Location sourceLocation,  Location targetLocation, String targetDir) {
        Logger.info(getClass(), path.toString() + ", " + targetLocation);
		this.path = path;
		this.sourceLocation = sourceLocation;
		this.targetLocation = targetLocation;
		this.targetDir = targetDir;
		fileChunks = new ArrayList<FileChunk>();
		md5 = new MD5();
	}
	
	private Path path;
	
	public Path getPath() {
		return path;
	}
	
	private Location sourceLocation;
	
	public Location getSourceLocation() {
		return sourceLocation;
	}
	
	private Location targetLocation;
	
	public Location getTargetLocation() {
		return targetLocation;
	}
	
	private String targetDir;
	
	public String getTargetDir() {
		return targetDir;
	}
			
	private long length;
	
	public long getLength() {
		
		// Zero marks "not yet read", so an empty or missing file, for which File.length returns 0,
		// is checked again on each call.
		if (0 == length) { 
			length = path.toFile().length();
		}
		return length;
	}
	
	private List<FileChunk> fileChunks;
	
	public List<FileChunk>  getFileChunks() {
		// Only fills the list when empty, so chunks made earlier by initFileChunks with another
		// size are kept.
		if (fileChunks.isEmpty()) {
			this.initFileChunks(FileInfo.CHUNK_SIZE);
		}
		return fileChunks;
	}
	
	/**
	 * A 25 MiB file with 10 MiB chunks gives 25/10 = 2 plus one for the remainder, so three chunks
	 * at 0, 10 and 20 MiB, the last 5 MiB long; an empty file gives no chunks, and a chunk size of
	 * 0 throws ArithmeticException on the division.
	 */
	public void initFileChunks(long chunkSize) { // a negative chunk size means a single chunk for the whole file
		long length = getLength(); 
		if (chunkSize < 0) {
			chunkSize = Math.max(length, 1);
		}
		int numChunks = (int)(length/chunkSize);
		if (length % chunkSize != 0) {
			numChunks++ ;
		}
		String basename = path.getFileName().toString();
		for (int i = 0; i < numChunks; i++) {
			// The suffix from getSuffix keeps names of one file distinct, for example
			// "data.csv-aaa", "data.csv-aab".
			String name = basename + getSuffix(i);
			long offset = chunkSize * i;
			long size = 0;
			if (i < numChunks - 1) { // all the chunks except for the last will have the same size 
				size = chunkSize;
			}
			else {
				size = length - offset;
			}
			FileChunk fileChunk = new FileChunk(this, name, targetDir, offset, size);
			fileChunks.add(fileChunk);
		}
	}
	
	private static long TEN_MB = 10 * 1024 * 1024;
	/**
	 * Default chunk size used by getFileChunks, 10 MiB or 10485760 bytes.
	 */
	public static long CHUNK_SIZE = TEN_MB;
	
	/**
	 *  Appends a short suffix to the file name, in order to make a unique name for each chunk
	 *  For a given FileInfo, the suffix for each chunk will have the same number of characters. 
	 */
	private String getSuffix(int i) {
		// The index is written as three base-25 digits, each mapped to 'a' plus the digit, so only
		// 'a' to 'y' appear and 25 * 25 * 25 = 15625 suffixes exist; the assert is checked only
		// when assertions are enabled.
		assert i < 25 * 25 * 25;
		char[] chars = new char[4];
		chars[0] = SUFFIX_SEPARATOR;
		int j = 25;
		// For i = 26 the last digit is 26 % 25 = 1, giving 'b', then 26 / 25 = 1 gives 'b' and 0
		// gives 'a', so the suffix is "-abb".
		chars[3] = (char) ((i) % j + 97);
		i /= j;
		chars[2] = (char) (i % j + 97);
		i /= j;
		chars[1] = (char) (i % j + 97);
		return new String(chars);
	}
	
	public static final char SUFFIX_SEPARATOR = '-';
	
	private MD5 md5;
	
	private static DecimalFormat df = new DecimalFormat("#0.0000");
	/**
	 * The MD5 of the whole file is calculated from its path once and cached in the holder; the
	 * elapsed time is logged on every call, cached or not.
	 */
	public String getMd5() {
		long start = System.nanoTime();
		if (md5.getValue() == null) {
			md5.calculate(this.getPath().toString());
		}
		// Nanoseconds divided by 10^9 give seconds, shown with four decimals by df.
		double elapsedSeconds = (double)(System.nanoTime()-start)/1_000_000_000;
		Logger.info(getClass(), df.format(elapsedSeconds) + " seconds");
		return md5.getValue();
	}
	
	private boolean transferred;
	
	public boolean isTransferred() {
		return transferred;
	}
	
	public void setTransferred(boolean transferred) {
		this.transferred = transferred;
	}
	
	public static String csvHeader() {
		return "Name,Path,md5";
	}

	/**
	 * Calls getMd5, so the first row written for a file reads the whole file.
	 */
	public String csvRow() {
		StringBuilder sb = new StringBuilder().append('"').append(path.getFileName()).append("\",")
			.append('"').append(path.toString()).append("\",")
			.append('"').append(this.getMd5()).append('"');
		return sb.toString();
	}
	
	/**
	 * Builds the chunk list if empty; each chunk line starts with four spaces for the first and "
	 * ," after that, so commas lead the lines.
	 */
	public String asJson() {
		final String separator = ",";
		StringBuilder sb = new StringBuilder();
		sb.append('{')
		  .append("\"name\":\"").append(jsonText(path.getFileName())).append('"').append(separator)
		  .append("\"path\":\"").append(jsonText(path)).append('"').append(separator)
		  .append("\"targetDir\":\"").append(jsonText(targetDir)).append('"').append(separator)
		  .append("\"transferred\":").append( transferred).append(separator)
		  .append("\"md5\":\"").append(this.getMd5()).append('"').append("\n")
		  .append(",").append("\"fileChunks\":").append("[\n")
		  ;
		  String chunkPrefix = "    ";
		  for (FileChunk fileChunk : getFileChunks() ) {
			  for (String chunkLine : fileChunk.asJson().split("\n")) {
				  sb.append(chunkPrefix).append(chunkLine).append("\n");
			  }
			  chunkPrefix = "   ,";
		  }
		  sb.append("]}");
		return sb.toString();
	}
	
	/** The text with its backslashes and double quotes escaped, to go between the quotes of a JSON string. */
	static String jsonText(Object text) {
		return String.valueOf(text).replace("\\", "\\\\").replace("\"", "\\\"");
	}
	
	public InputStream asInputStream() throws FileNotFoundException {
		// Opens the whole file straight from its path on the local file system, not through the
		// source Location.
		return new BufferedInputStream(new FileInputStream(this.path.toString()), 13);
	}
	
	private List<TransferTaskProgressListener> listeners = new ArrayList<TransferTaskProgressListener>();
	/**
	 * A listener already in the list is not added twice here; if a monitor is set the listener is
	 * passed to it as well.
	 */
	public void addListener(  TransferTaskProgressListener l) {
		if (!listeners.contains(l)) {
			listeners.add(l);
		}
		if (progressMonitor != null) {
			progressMonitor.addListener(l);
		}
	}
	public void removeListener( TransferTaskProgressListener l) {
		listeners.remove(l);
		if (progressMonitor != null) {
			progressMonitor.removeListener(l);
		}
	}
	
	private TransferTaskProgressMonitor progressMonitor;

	public TransferTaskProgressMonitor getProgressMonitor() {
		return progressMonitor;
	}
	
	/**
	 * Every listener added so far is passed to the new monitor; a monitor replaced here keeps the
	 * listeners it was given.
	 */
	public void setProgressMonitor(TransferTaskProgressMonitor progressMonitor) {
		this.progressMonitor = progressMonitor;
		if (progressMonitor != null) {
			for (TransferTaskProgressListener listener : listeners) {
				progressMonitor.addListener(listener);
			}
		}
	}
	
}
