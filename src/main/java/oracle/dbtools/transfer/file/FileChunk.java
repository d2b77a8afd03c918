/*
 * Describes one byte range of a source file for transfer, with its offset, size, name and target
 * directory. When the range covers the whole file, the name, MD5 and input stream come from the
 * owning FileInfo; otherwise the FileInfo's source Location supplies the MD5 and stream of just
 * that range. The MD5 stays null until calculateMd5 runs, so csvRow and asJson show it as "null"
 * or empty before then.
 */
package oracle.dbtools.transfer.file;

import java.io.IOException;
import java.io.InputStream;

import oracle.dbtools.transfer.utility.MD5;
import oracle.dbtools.util.Logger;

public class FileChunk {
	
	private FileChunk() {}
		
	public FileChunk(FileInfo fileInfo, String name, String targetDir, long offset, long size) {
        Logger.fine(getClass(), fileInfo + ", " + name + ", " + offset + ", " + size);
		this.fileInfo = fileInfo;
		this.name = name;
		this.targetDir = targetDir;
		this.offset = offset;
		this.size = size;
		this.md5 = null;
	}
	
	private FileInfo fileInfo;
	
	private String name;
	/**
	 * getTargetPath joins this directly to the name with no separator, so for "/tmp/" and
	 * "data.csv-aab" the path is "/tmp/data.csv-aab".
	 */
	String targetDir;
	
	public String getName() {
		// A chunk spanning the whole file uses the file's own name, so a one-chunk file named
		// "data.csv-aaa" at creation reports "data.csv".
		return this.isCompleteFile() ? this.fileInfo.getPath().getFileName().toString() : name;
	}
	
	public String getTargetPath() {
		return targetDir + getName();
	}
	
	private long offset;
	
	private long size;
	
	private MD5 md5;
	
	public String getMd5() {
		return ((null == md5)? null : md5.getValue());
	}
	
	/**
	 * Computed once; later calls keep the stored value.
	 */
	public void calculateMd5() {
		if (null == md5) {
			if (this.isCompleteFile()) {
				// For the whole file the FileInfo's cached MD5 value is reused rather than reading
				// the range again.
				md5 = new MD5(this.fileInfo.getMd5());
			}
			else {
				md5 = fileInfo.getSourceLocation().getMd5(fileInfo.getPath(), offset, size);
			}
		}
	}

	private boolean transferred;
	
	public boolean isTransferred() {
		return transferred;
	}
	
	public void setTransferred(boolean transferred) {
		this.transferred = transferred;
	}
	
	public InputStream asInputStream() throws IOException {
		if (this.isCompleteFile()) {
			return this.fileInfo.asInputStream();
		}
		else {
			return fileInfo.getSourceLocation().asInputStream(fileInfo.getPath(), offset, size);
		}
	}
	
	public static String csvHeader() {
		return "Name,Offset,Size,md5";
	}

	/**
	 * Uses the stored suffixed name, not getName, and an uncomputed MD5 appears as "null" inside
	 * quotes.
	 */
	public String csvRow() {
		StringBuilder sb = new StringBuilder().append('"').append(name).append("\",")
			.append(offset).append(',').append(size).append(',')
			.append('"').append((null == md5 ? null : md5.getValue()) ).append('"');
			return sb.toString();
	}
		
	/**
	 * The name is escaped with FileInfo.jsonText; an uncomputed MD5 is written as an empty string.
	 */
	public String asJson() {
		final String separator = ",";
		StringBuilder sb = new StringBuilder();
		sb.append('{')
		  .append("\"name\":\"").append(FileInfo.jsonText(name)).append('"').append(separator)
		  .append("\"offset\":").append(offset).append(separator)
		  .append("\"size\":").append(size).append(separator)
		  .append("\"md5\":\"").append(null == md5? "" : md5.getValue()).append('"')
		  .append('}');
		return sb.toString();
	}

	public long getSize() {
		return size;
	}
	
	/**
	 * True when the range starts at 0 and spans getLength; an empty file's single range of size 0
	 * also counts.
	 */
	private boolean isCompleteFile() {
		return offset == 0 && size == fileInfo.getLength();
	}
	
	public FileInfo getFileInfo() {
		return fileInfo;
	}
  	
    private boolean chunkCheckRequested;

    public void setChunkCheckRequested(boolean chunkCheckRequested) {
        this.chunkCheckRequested = chunkCheckRequested;
    }

    public boolean isChunkCheckRequested() {
        return this.chunkCheckRequested;
    }

    	
}
