/*
 * Prepares a compression request from a file selection. load copies the list, takes the
 * destination from the first file's parent, picks a default name and marks the command FILLED.
 * createTask later builds a ZipCompressOperation from these values, the name from getName and the
 * listener.
 */
package com.velvatra.ezfiles.operation;

import com.velvatra.ezfiles.exception.FileException;
import com.velvatra.ezfiles.filesystem.FileItem;
import com.velvatra.ezfiles.filesystem.FileSession;
import com.velvatra.ezfiles.filesystem.PathUtils;

import java.util.ArrayList;
import java.util.List;

public class FileSelectionCommand extends Command {

	private String destinationName;
	private String name;
	private FileSession directory;
	private List<FileItem> files;

	public static FileSelectionCommand create() {
		return new FileSelectionCommand();
	}
	
	@Override
	public CommandTask createTask() {
		return new ZipCompressOperation(getListener(), directory, files, destinationName, getName());
	}

	public void load(FileSession directory, List<FileItem> files, CommandListener listener) {
		this.setListener(listener);
		
		this.directory = directory;
		// The selection is copied, so later changes to the caller's list do not reach the task.
		this.files = new ArrayList<FileItem>(files);
		if (this.files.size() > 0) {
			try {
                FileItem f = this.files.get(0);
                // If the parent lookup returns null, destinationName stays unset and, with several
                // files, so does name. An empty list leaves both unset.
                FileItem parentDir = this.directory.getItem(f.getParentPath());
				if (parentDir != null) {
					destinationName = parentDir.getPath();
				}
				if (this.files.size() > 1) {
					if (parentDir != null) {
						// With several files, a parent at the session root names the result after
						// the first file; otherwise it is named after the parent folder.
						if (destinationName.equals(directory.getRootPath())) {
							name = getDisplayName(f);
						} else {
							name = getDisplayName(parentDir);
						}
					}
				} else if (this.files.size() == 1) {
					name = getDisplayName(f);
				} 
			} catch (FileException e) {
				// A lookup failure is only printed, and the command is still marked FILLED with
				// whatever values were set.
				e.printStackTrace();
			}
		}
		setState(CommandState.FILLED);
	}	

	public String getName() {
		return name;
	}
	
    public String getDisplayName(FileItem f) {
        String targetDisplayName = "";
        // Directories keep their full name, while files have the extension removed by
        // PathUtils.getPathWithoutExtension.
        if (f.isDirectory()) {
        	targetDisplayName = f.getName();
        } else {
        	// 文件名去掉后缀
        	String fileName = f.getName();
        	targetDisplayName = PathUtils.getPathWithoutExtension(fileName);
        }
    	return targetDisplayName;
    }	
	
	public void setName(String name) {
		this.name = name;
	}
}
