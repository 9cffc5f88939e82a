/*
 * Calls VideoSearch.SearchVideos directly on files in a temporary folder and checks which files it
 * lists, under which folder keys and with which soft type. The tests cover extension case and
 * search depth, the rules for app data folders, a copy of a file in a subfolder, and that
 * RequestStop leaves later searches empty.
 */
package com.drarenex.greenteaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class VideoSearchTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final List<String> formats = Arrays.asList(".mp4", ".mkv");

	/**
	 * Writes the relative path as the content, so files in different places never have equal bytes
	 * unless copied.
	 */
	private File file(String path) throws Exception {
		File file = new File(tmp.getRoot(), path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), path.getBytes());
		return file;
	}

	/** Folder, relative to the root, and its files' names, sorted. */
	private List<String> found(Map<String, List<SearchFile>> map) {
		List<String> found = new ArrayList<String>();
		for (Map.Entry<String, List<SearchFile>> entry : map.entrySet()) {
			for (SearchFile file : entry.getValue()) {
				found.add(entry.getKey().substring(tmp.getRoot().getPath().length()) + "/" + file.getName());
			}
		}
		Collections.sort(found);
		return found;
	}

	@Test
	public void matchesExtensionsWhateverTheirCaseDownToTheDepth() throws Exception {
		file("a.MP4");
		file("b.mkv");
		file("c.txt");
		file("sub/d.mp4");
		VideoSearch search = new VideoSearch();
		// Depth 1 covers only the root's own files, and depth 2 reaches sub. The extension matches
		// whatever its case, and c.txt never does.
		assertEquals(Arrays.asList("/a.MP4", "/b.mkv"), found(search.SearchVideos(tmp.getRoot(), formats, 1)));
		assertEquals(Arrays.asList("/a.MP4", "/b.mkv", "/sub/d.mp4"),
				found(search.SearchVideos(tmp.getRoot(), formats, 2)));
	}

	@Test
	public void skipsAppDataExceptVideoAppsAndTellsTheAppFromThePath() throws Exception {
		file("Android/data/com.example.notes/a.mp4");
		file("Android/data/com.youku.phone/youku/offlinedata/b.mp4");
		file("Android/data/com.tencent.qqlive/files/videos/c.tmv");
		Map<String, List<SearchFile>> map = new VideoSearch().SearchVideos(tmp.getRoot(), formats, 11);
		// c.tmv is listed though .tmv is not in formats, and the notes app's folder is skipped.
		assertEquals(Arrays.asList("/Android/data/com.tencent.qqlive/files/videos/c.tmv",
				"/Android/data/com.youku.phone/youku/offlinedata/b.mp4"), found(map));
		for (List<SearchFile> files : map.values()) {
			SearchFile file = files.get(0);
			assertEquals(file.getName().equals("b.mp4") ? VideoSearch.SoftType.SF_TYPE_YOUKU
					: VideoSearch.SoftType.SF_TYPE_QQLIVE, file.mSoftType);
		}
	}

	@Test
	public void listsACopyInASubfolderOnceButItsOtherFilesAndNothingAfterStop() throws Exception {
		File original = file("same.mp4");
		File copy = new File(tmp.getRoot(), "copies/same.mp4");
		copy.getParentFile().mkdirs();
		Files.copy(original.toPath(), copy.toPath());
		// The copy matches the original in name, bytes and modification time. Only the root one is
		// listed, while its neighbours in copies all are.
		copy.setLastModified(original.lastModified());
		for (int i = 0; i < 5; i++) {
			file("copies/other" + i + ".mp4");
		}
		VideoSearch search = new VideoSearch();
		assertEquals(Arrays.asList("/copies/other0.mp4", "/copies/other1.mp4", "/copies/other2.mp4",
				"/copies/other3.mp4", "/copies/other4.mp4", "/same.mp4"),
				found(search.SearchVideos(tmp.getRoot(), formats, 11)));
		search.RequestStop();
		assertTrue(search.SearchVideos(tmp.getRoot(), formats, 11).isEmpty());
	}
}
