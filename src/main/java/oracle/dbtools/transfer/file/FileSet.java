/*
 * Collects source paths on one source location and turns them into FileInfo objects for a target.
 * Paths are added as strings and parsed with Paths.get. getTotalSize sums their on-disk lengths
 * and caches the sum, and getFileInfos builds and sorts the FileInfos on its first call and
 * returns the same list afterward, whatever target is passed then. asJson lists only FileInfos
 * already built, so it is empty until getFileInfos has run.
 */
package oracle.dbtools.transfer.file;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import oracle.dbtools.transfer.location.Location;

public class FileSet {

	public FileSet() {}
	
	/**
	 * The location is set first so it is in place for the paths that follow.
	 */
	public FileSet(Location location, Collection<String> pathNames) {
		this.setLocation(location);
		for (String pathName : pathNames) {
			add(pathName);
		}
	}
	
	private List<Path> paths = new ArrayList<Path>();
	
	public void add(String path) {
		paths.add(Paths.get(path));
	}
	
	/**
	 * Returns the list itself, so changes made through it change this set.
	 */
	public List<Path> getPaths() {
		return paths;
	}
	
	private Location location;
	
	public Location getLocation() {
		return location;
	}
	
	public void setLocation(Location location) {
		this.location = location;
	}
	
	private long totalSize;
	
	public long getTotalSize() {
		// Zero means "not summed"; once a non-zero total is stored, paths added later are not
		// counted, while a total of 0 is summed again on every call.
		if (0 == totalSize) {
			for (Path path : this.getPaths()) {
				totalSize += path.toFile().length();
			}
		}
		return totalSize;
	}
	
	private static Comparator<FileInfo> fileInfoSizeComparator = new Comparator<FileInfo> () {

		@Override
		public int compare(FileInfo o1, FileInfo o2) {           // compares without subtracting, to handle long values
			// Each getLength result is cached in its FileInfo, so repeated comparisons do not
			// query the file system again after the first non-zero length.
			if (o1.getLength() < o2.getLength()) {
				return -1;
			}
			else if (o1.getLength() > o2.getLength()) {
				return 1;
			}
			else {
				return 0;
			}
		}
		
	};
	
	private List<FileInfo> fileInfos = new ArrayList<FileInfo>();
	
	/**
	 * Creates the FileInfos on first use, sorted by ascending file size.
	 */
	public List<FileInfo> getFileInfos(Location targetLocation, String targetDir) {
		// The target arguments are used only on this first build; later calls return the existing
		// list unchanged.
		if (fileInfos.isEmpty()) {
			for (Path path : this.getPaths()) {
				FileInfo fileInfo = new FileInfo(path, this.getLocation(), targetLocation, targetDir);
				fileInfos.add(fileInfo);
			}
			FileInfo[] fileInfoArray = fileInfos.toArray( new FileInfo[0]);
			// Arrays.sort on objects is stable, so files of equal size keep the order their paths
			// were added in.
			Arrays.sort(fileInfoArray, fileInfoSizeComparator);
			fileInfos.clear();
			fileInfos.addAll(Arrays.asList(fileInfoArray));
		}
		return fileInfos;
	}
	
	public String asJson() {
		StringBuilder sb = new StringBuilder();
		sb.append('{')
		  .append("\"fileInfos\":").append("[\n")
		  ;
		  String indent = "   ";
		  boolean first = true;
		  for (FileInfo fileInfo : fileInfos) {
			  // The first line of each FileInfo after the first starts with a comma and its other
			  // lines with a space, so the second file begins "   ,{".
			  char prefix = ((first ) ? ' ' : ',');
			  for (String fileInfoLine : fileInfo.asJson().split("\n")) {
				  sb.append(indent).append(prefix).append(fileInfoLine).append("\n");
				  prefix = ' ';
			  }
			  first = false;
		  }
		  sb.append("]}");
		return sb.toString();
	}
	
}
