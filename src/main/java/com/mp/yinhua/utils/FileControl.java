/*
 * Measures and empties a cache folder. getAutoFileOrFilesSize adds up file lengths recursively and
 * formats the total with a unit chosen by size. deleteAllFiles removes everything below a folder
 * but keeps the folder itself.
 */
package com.mp.yinhua.utils;

import java.io.File;
import java.util.Locale;

/**
 * 缓存大小计算与清理
 */
public class FileControl {

	public FileControl() {
	}

	/** 文件或文件夹大小（自动选择单位） */
	public String getAutoFileOrFilesSize(String filePath) {
		long size = 0;
		try {
			size = getSize(new File(filePath));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Any exception during the walk leaves size at 0, so a failure shows as "0B"; e.g. 1536
		// bytes is below 1048576 and formats as 1536 / 1024 = "1.5KB".
		return formatFileSize(size);
	}

	private long getSize(File file) {
		if (file == null || !file.exists()) return 0;
		if (file.isFile()) return file.length();
		long size = 0;
		File[] list = file.listFiles();
		if (list != null) {
			for (File f : list) {
				size += getSize(f);
			}
		}
		return size;
	}

	private String formatFileSize(long size) {
		if (size == 0) return "0B";
		if (size < 1024) return size + "B";
		if (size < 1048576) return String.format(Locale.US, "%.1fKB", size / 1024.0);
		if (size < 1073741824) return String.format(Locale.US, "%.1fMB", size / 1048576.0);
		return String.format(Locale.US, "%.1fGB", size / 1073741824.0);
	}

	/** 删除文件夹下的所有文件（含子文件夹中的文件） */
	public void deleteAllFiles(String path) {
		deleteFiles(new File(path));
	}

	private void deleteFiles(File file) {
		if (file == null || !file.exists()) return;
		File[] list = file.listFiles();
		// listFiles gives null for a plain file or an unreadable folder, and then nothing is
		// deleted.
		if (list == null) return;
		for (File f : list) {
			if (f.isDirectory()) {
				// The subfolder is emptied first because File.delete only removes a folder once it
				// is empty.
				deleteFiles(f);
				f.delete();
			} else {
				f.delete();
			}
		}
	}
}
