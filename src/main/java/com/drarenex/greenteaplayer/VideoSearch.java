/*
 * Walks a directory tree and collects files whose names end with any given extension, grouped by
 * the absolute path of their directory. Each hit becomes a SearchFile tagged with a SoftType taken
 * from substrings of its path, and one app's cache files are also picked up by path and suffix.
 * System pseudo-directories and most app data directories are pruned. Child results are merged
 * into the parent's map with duplicates dropped through findFile and isSameFile. RequestStop sets
 * a flag that every recursive call checks on entry, so a stopped search unwinds and returns what
 * it has gathered so far.
 */
package com.drarenex.greenteaplayer;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class VideoSearch {
	/**
	 * Tags the app that a found file appears to belong to, judged only from its path.
	 * SF_TYPE_UNKNOWN is left as it is, since the searcher assigns only the other values.
	 */
	public enum SoftType {
		SF_TYPE_UNKNOWN,
		SF_TYPE_QQLIVE,
		SF_TYPE_QIYI,
		SF_TYPE_PPTV,
		SF_TYPE_YOUKU,
		SF_TYPE_TUDOU,
		SF_TYPE_SOUHU,
	}
	
	private boolean mStopRequest = false;

	public void RequestStop() {
		mStopRequest = true;
	}

	/* 所有的文件都以绝对路径保存 */
	public Map<String, List<SearchFile>> SearchVideos(File path, List<String> formatFilters, int depth) {
		// depth counts levels including path itself, so a value of 1 lists only path's own files.
		// The result is never null and is empty when nothing is found.
		Map<String, List<SearchFile>> videoFileMap = new HashMap<String, List<SearchFile>>();

		if (depth <= 0 || mStopRequest) {
			return videoFileMap;
		}

		depth--;

		if (path == null || !path.isDirectory()) {
			return videoFileMap;
		}

		File[] allfiles = path.listFiles();
		if (allfiles == null) {
			return videoFileMap;
		}

		List<SearchFile> files = new ArrayList<SearchFile>();
		List<File> dirs = new ArrayList<File>();

		for (File tempf : allfiles) {
			if (!tempf.isDirectory()) {
				for (String format : formatFilters) {
					if (!tempf.getName().toLowerCase().endsWith(format.toLowerCase())) {
						continue;
					}
					// The duplicate check covers only files already taken from this directory. The
					// break that follows stops after the first suffix that matches, so no file is
					// added twice for matching several suffixes.
					if (!findFile(files, tempf)) {
						String fileAbPath = tempf.getAbsolutePath();
						SearchFile sf = new SearchFile(fileAbPath);
						if (fileAbPath.contains("com.qiyi.video/files")) {
							sf.mSoftType = SoftType.SF_TYPE_QIYI;
						} else if (fileAbPath.contains("pptv/download")) {
							sf.mSoftType = SoftType.SF_TYPE_PPTV;
						} else if (fileAbPath.contains("youku/offlinedata")) {
							sf.mSoftType = SoftType.SF_TYPE_YOUKU;
						} else if (fileAbPath.contains("tudou/offlinedata")) {
							sf.mSoftType = SoftType.SF_TYPE_TUDOU;
						} else if (fileAbPath.contains("shvdownload")) {
							sf.mSoftType = SoftType.SF_TYPE_SOUHU;
						}
						files.add(sf);
					}
					break;
				}
				// 判断腾讯视频的缓存视频文件
				String fileAbsolutePath = tempf.getAbsolutePath().toLowerCase();
				// This runs for every plain file whether or not its suffix matched, and the
				// comparison is on the lowercased path.
				if (fileAbsolutePath.contains("com.tencent.qqlive/files/videos")) {
					if (fileAbsolutePath.endsWith("vfs.db") || fileAbsolutePath.endsWith(".tmv")) {
						SearchFile sf = new SearchFile(tempf.getAbsolutePath());
						sf.mSoftType = SoftType.SF_TYPE_QQLIVE;
						files.add(sf);
					}
				}
			} else {
				String strTmp = tempf.getAbsolutePath().toLowerCase();

				if (strTmp != null) {
					if (strTmp.startsWith("/sys/")) {
						continue;
					}
					if (strTmp.startsWith("/proc/")) {
						continue;
					}
					if (strTmp.startsWith("/dev/")) {
						continue;
					}
					if (strTmp.startsWith("/etc/")) {
						continue;
					}
					if (strTmp.contains("tencent/micromsg")) {
						continue;
					}
					if (strTmp.contains("baidumap")) {
						continue;
					}
					// Under app data directories the walk goes on only if the path contains one of
					// the listed keywords.
					if (strTmp.contains("/android/data/")) { // 路径中含有关键字/android/data/
						// 除非路径含有下列视频应用的关键字，否则不再进行遍历
						if (!strTmp.contains("qiyi") && !strTmp.contains("pplive") && !strTmp.contains("qqlive")
								&& !strTmp.contains("youku") && !strTmp.contains("tudou") && !strTmp.contains("letv")
								&& !strTmp.contains("pps") && !strTmp.contains("com.ucmobile")) {
							continue;
						}
					}
				}
				dirs.add(tempf);
			}
		}

		if (files.size() > 0) {
			videoFileMap.put(path.getAbsolutePath(), files);
		}

		if (dirs.size() > 0) {
			Map<String, List<SearchFile>> resultFileMap;
			for (File tempd : dirs) {
				// The depth has already been decremented, so each child gets one fewer level.
				resultFileMap = SearchVideos(tempd, formatFilters, depth);
				if (resultFileMap.size() > 0) {
					Set<String> set = resultFileMap.keySet();
					for (String key : set) {
						List<SearchFile> addfiles = new ArrayList<SearchFile>();
						List<SearchFile> prefiles = new ArrayList<SearchFile>();
						set = videoFileMap.keySet();
						for (String keys : set) {
							prefiles.addAll(videoFileMap.get(keys));
						}
						// Each child file is compared against all files already collected at this
						// level, including those merged from earlier children. The first copy
						// found is kept, and later copies with the same name, size and time are
						// dropped.
						for (SearchFile f : resultFileMap.get(key)) {
							if (findFile(prefiles, f)) {
								continue;
							} else {
								// The kept file is copied into a new SearchFile, and its tag is
								// carried over.
								SearchFile sf = new SearchFile(f.getAbsolutePath());
								sf.mSoftType = f.mSoftType;
								addfiles.add(sf);
							}
						}

						if (addfiles.size() > 0) {
							videoFileMap.put(key, addfiles);
						}
					}
				}
			}
		}

		return videoFileMap;
	}

	/**
	 * Files count as the same when their name, length and modification time all match, whatever
	 * their directories. Two copies with equal times in different folders are treated as one.
	 */
	public boolean isSameFile(File f1, File f2) {
		if (f1.length() == f2.length() && f1.lastModified() == f2.lastModified()
				&& f1.getName().equals(f2.getName())) {
			return true;
		} else {
			return false;
		}
	}

	public boolean findFile(List<SearchFile> files, File f) {
		boolean bFound = false;
		for (File tempf : files) {
			if (isSameFile(tempf, f)) {
				bFound = true;
				break;
			}
		}
		return bFound;
	}
}
