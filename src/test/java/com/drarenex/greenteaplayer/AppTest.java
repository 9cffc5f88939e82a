/*
 * Runs the whole app under Robolectric: tests build MainActivity with its real layout and
 * fragments, lay video files under a temporary folder, and check what scans, swipes and taps do to
 * the header, the video list, the folder menu and the player. Scans run on a worker thread. Tests
 * therefore join it through reflected private fields, or poll with waitFor, which also idles the
 * main looper so that the results the scan posts reach the views. VideoSearchTest covers the
 * search rules alone; here only their effect on screen is checked.
 */
package com.drarenex.greenteaplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.qq.e.ads.AdView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import lc.media.LVideoInfo;
import lc.media.LibraryLoader;

/**
 * What the app does, from MainActivity as Android starts it. The scan starts two folders above
 * external storage, which is set to root/sd/card, so it searches root.
 */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File root;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		root = tmp.getRoot();
		ShadowEnvironment.setExternalStorageDirectory(tmp.newFolder("sd", "card").toPath());
	}

	/**
	 * Copies the real clip.mp4 resource, so native lookups find a two-second video with a picture;
	 * the name alone decides which extension the scan matches, as with two.MKV.
	 */
	private File video(String path) throws Exception {
		File file = new File(root, path);
		file.getParentFile().mkdirs();
		try (InputStream in = getClass().getResourceAsStream("/clip.mp4")) {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return file;
	}

	/** In touch mode, as when a user taps. */
	private void start() {
		ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
		// setup runs create, start, resume and visible, so views are laid out and have widths when
		// tests read them.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	/**
	 * Looks only in the object's own class, which ties the tests to the private names
	 * mSearchThread, mFilesMap and mVideoSearch.
	 */
	private static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	/**
	 * Polls every 10 ms for at most 20 s, idling the main looper each round so that work the scan
	 * thread posts there actually runs.
	 */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Clicks the header's right button, which starts a scan, and returns the newest dialog, taken
	 * as that scan's progress dialog.
	 */
	private Dialog rescan() {
		activity.findViewById(R.id.header_right_btn).performClick();
		return ShadowDialog.getLatestDialog();
	}

	private void scan() throws Exception {
		start();
		Dialog dialog = rescan();
		assertTrue(dialog.isShowing());
		// The dialog hiding marks the end of the scan.
		waitFor(() -> !dialog.isShowing());
	}

	private ListView list() {
		return (ListView) activity.findViewById(R.id.video_list_view);
	}

	/** Binds row i anew, as the list does when it shows it. */
	private View row(int i) {
		return list().getAdapter().getView(i, null, list());
	}

	private String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private List<String> titles() {
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < list().getAdapter().getCount(); i++) {
			titles.add(text(row(i), R.id.listitem_title));
		}
		// Sorted, because row order follows the scan and is not what the tests check.
		Collections.sort(titles);
		return titles;
	}

	private String header() {
		return ((TextView) activity.findViewById(R.id.header_title)).getText().toString();
	}

	private View rescanButton() {
		return activity.findViewById(R.id.header_right_btn);
	}

	private VideoListFragment videoList() {
		return (VideoListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content);
	}

	/** Where the list keeps a video's thumbnail. */
	private File thumbnail(File video) {
		return new File(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
				videoList().stringToMD5(video.getAbsolutePath()) + ".png");
	}

	private View menu() {
		return activity.findViewById(R.id.left_menu);
	}

	private View content() {
		return activity.findViewById(R.id.content);
	}

	/**
	 * Sends a down, five moves in steps of a fifth of the distance and an up, all at mid-height
	 * through the decor view, so SlidingMenu sees a real drag: from 20 to 420 the moves land at
	 * 100, 180, 260, 340 and 420.
	 */
	private void swipe(float fromX, float toX) {
		View window = activity.getWindow().getDecorView();
		float y = window.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
		for (int i = 1; i <= 5; i++) {
			float x = fromX + (toX - fromX) * i / 5;
			window.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y, 0));
		}
		window.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, toX, y, 0));
	}

	@Test
	public void startShowsAllVideosTitleRescanButtonEmptyListAndBanner() {
		start();
		// Android builds the screen anew after a configuration change, from its saved state.
		activity = controller.recreate().get();
		assertEquals("所有视频", header());
		assertEquals(View.VISIBLE, rescanButton().getVisibility());
		assertNotNull(content().findViewById(R.id.video_list_view));
		assertEquals(0, list().getAdapter().getCount());
		ViewGroup banner = (ViewGroup) activity.findViewById(R.id.banner_layout);
		assertTrue(banner.getChildAt(0) instanceof AdView);
	}

	@Test
	public void swipeOpensAndClosesTheMenu() {
		start();
		int width = content().getWidth();
		int offset = activity.getResources().getDimensionPixelSize(R.dimen.slidingmenu_offset);
		assertEquals(View.INVISIBLE, menu().getVisibility());
		// Opening from x 20 is taken once the moves pass the slop; closing starts on the shifted
		// content, so SlidingMenu takes it at the down. When open, the content sits at its width
		// less the offset.
		swipe(20, width - 20);
		assertEquals(View.VISIBLE, menu().getVisibility());
		assertEquals(width - offset, content().getTranslationX(), 0);
		swipe(width - 20, 20);
		assertEquals(View.INVISIBLE, menu().getVisibility());
		assertEquals(0, content().getTranslationX(), 0);
	}

	@Test
	public void scanListsExactlyTheVideosAndHidesTheDialog() throws Exception {
		video("movies/one.mp4");
		video("camera/two.MKV");
		// A text file beside the videos must not be listed, while an upper-case video extension
		// must be.
		new File(root, "camera/notes.txt").createNewFile();
		start();
		// The scan thread is joined below before any looper idle, so everything it posted to the
		// main thread is still queued when the counts are compared.
		Dialog dialog = rescan();
		((Thread) field(videoList(), "mSearchThread")).join();
		// The rows change on the UI thread alone, where the list learns of it.
		assertEquals(list().getCount(), list().getAdapter().getCount());
		waitFor(() -> !dialog.isShowing());
		assertEquals(Arrays.asList("one.mp4", "two.MKV"), titles());
	}

	@Test
	public void cancelStopsTheRunningScanAndHidesTheDialog() throws Exception {
		video("movies/one.mp4");
		start();
		Dialog dialog = rescan();
		dialog.findViewById(R.id.btn_cancel).performClick();
		assertFalse(dialog.isShowing());
		Thread scan = (Thread) field(videoList(), "mSearchThread");
		// The thread's own VideoSearch returning nothing on a fresh search shows that cancel
		// stopped it.
		VideoSearch stopped = (VideoSearch) field(scan, "mVideoSearch");
		assertTrue(stopped.SearchVideos(root, Arrays.asList(".mp4"), 11).isEmpty());
		scan.join();
		// Running what the finished scan posted must not show the dialog again.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void leavingTheScreenDuringAScanEndsItWithoutAnError() throws Exception {
		video("movies/one.mp4");
		start();
		VideoListFragment videoList = videoList();
		Throwable[] thrown = new Throwable[1];
		Thread scan;
		// The scan waits at the folder map while the user leaves the screen.
		synchronized (field(videoList, "mFilesMap")) {
			rescan();
			scan = (Thread) field(videoList, "mSearchThread");
			// Set while the worker is still blocked, so nothing it throws goes unseen; errors from
			// its posts to the main thread would instead surface from idle below.
			scan.setUncaughtExceptionHandler((thread, e) -> thrown[0] = e);
			controller.pause().stop().destroy();
		}
		scan.join();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(thrown[0]);
	}

	@Test
	public void scannedClipGetsItsDurationAndThumbnail() throws Exception {
		File clip = video("movies/one.mp4");
		scan();
		// The clip lasts two seconds, shown as hours, minutes and seconds.
		waitFor(() -> text(row(0), R.id.listitem_info).equals("00:00:02"));
		// A later answer, as for a file that has grown, reaches the row on screen.
		videoList().onInfo(null, LVideoInfo.VIDEO_DURATION, 62000, 0, clip.getAbsolutePath(), null);
		shadowOf(Looper.getMainLooper()).idle();
		// 62000 ms is 62 s, shown as 00:01:02; reading the list's own child rather than a fresh
		// bind shows that the visible row was updated.
		assertEquals("00:01:02", text(list().getChildAt(0), R.id.listitem_info));

		File png = thumbnail(clip);
		ImageView picture = (ImageView) row(0).findViewById(R.id.listitem_pic);
		// The thumbnail comes from a background job, so the bound row waits for it, and the cached
		// PNG must then be non-empty.
		waitFor(() -> picture.getDrawable() != null);
		assertTrue(png.length() > 0);
		// A second bind finds the cached file and shows it at once.
		assertNotNull(((ImageView) row(0).findViewById(R.id.listitem_pic)).getDrawable());
	}

	@Test
	public void fileThatIsNoVideoGetsNoDurationNorPicture() throws Exception {
		File bad = new File(root, "movies/bad.mp4");
		bad.getParentFile().mkdirs();
		Files.write(bad.toPath(), "not a video".getBytes());
		File good = video("movies/good.mp4");
		scan();
		// Scan order is not fixed, so the bad file's row is found by its title.
		int badRow = text(row(0), R.id.listitem_title).equals("bad.mp4") ? 0 : 1;
		ImageView badPicture = (ImageView) row(badRow).findViewById(R.id.listitem_pic);
		ImageView goodPicture = (ImageView) row(1 - badRow).findViewById(R.id.listitem_pic);
		// Nothing throws, and once the good clip has its duration and picture, the bad file has
		// neither.
		waitFor(() -> text(row(1 - badRow), R.id.listitem_info).equals("00:00:02")
				&& goodPicture.getDrawable() != null);
		assertEquals("--:--:--", text(row(badRow), R.id.listitem_info));
		assertNull(badPicture.getDrawable());
		assertFalse(thumbnail(bad).exists());

		// A row handed on to the bad file before the clip's picture is ready shows none.
		thumbnail(good).delete();
		View recycled = row(1 - badRow);
		// Binding the good row with its thumbnail deleted starts a new job. This loop waits, for
		// at most 20 s, until that job's result is queued on the main looper, and then the same
		// view is rebound to the bad file before that result runs.
		for (int i = 0; i < 2000 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			Thread.sleep(10);
		}
		list().getAdapter().getView(badRow, recycled, list());
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(((ImageView) recycled.findViewById(R.id.listitem_pic)).getDrawable());
	}

	@Test
	public void cachedByYoukuShowsItsIconOnlyWhenInstalled() throws Exception {
		video("youku/offlinedata/one.mp4");
		scan();
		assertNull(((ImageView) row(0).findViewById(R.id.app_icon)).getDrawable());
		ColorDrawable icon = new ColorDrawable(Color.RED);
		shadowOf(activity.getPackageManager()).addPackage("com.youku.phone");
		shadowOf(activity.getPackageManager()).setApplicationIcon("com.youku.phone", icon);
		// assertSame shows the row uses the package manager's drawable as it is, looked up again
		// at each bind.
		assertSame(icon, ((ImageView) row(0).findViewById(R.id.app_icon)).getDrawable());
	}

	@Test
	public void folderMenuListsFoldersAndChoosingOneShowsItsVideos() throws Exception {
		video("movies/one.mp4");
		video("camera/two.mp4");
		video("camera/three.mp4");
		scan();
		ListView menuList = (ListView) menu().findViewById(android.R.id.list);
		ListAdapter items = menuList.getAdapter();
		// Three rows: the total and one per folder, whose order follows the folder map, so row 2's
		// expected count is chosen by its title.
		assertEquals(3, items.getCount());
		assertEquals("所有视频", text(items.getView(0, null, menuList), R.id.title));
		assertEquals("3", text(items.getView(0, null, menuList), android.R.id.text1));
		String second = text(items.getView(2, null, menuList), R.id.title);
		String count = second.equals("camera") ? "2" : "1";
		assertEquals(count, text(items.getView(2, null, menuList), android.R.id.text1));

		// Opens the menu first, so the click can be seen to close it.
		swipe(20, content().getWidth() - 20);
		menuList.performItemClick(items.getView(2, null, menuList), 2, 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.INVISIBLE, menu().getVisibility());
		assertEquals(second, header());
		// The rescan button is hidden while one folder is shown and comes back for all videos.
		assertEquals(View.INVISIBLE, rescanButton().getVisibility());
		assertEquals(second.equals("camera") ? Arrays.asList("three.mp4", "two.mp4") : Arrays.asList("one.mp4"),
				titles());

		menuList.performItemClick(items.getView(0, null, menuList), 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("所有视频", header());
		assertEquals(View.VISIBLE, rescanButton().getVisibility());
		assertEquals(3, list().getAdapter().getCount());
	}

	@Test
	public void tappingARowPlaysThatFile() throws Exception {
		video("movies/one.mp4");
		video("camera/two.mp4");
		scan();
		String name = text(row(1), R.id.listitem_title);
		list().performItemClick(row(1), 1, 0);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(PlayerActivity.class.getName(), intent.getComponent().getClassName());
		String path = intent.getStringExtra("filePath");
		assertEquals(name, new File(path).getName());

		PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class, intent).setup().get();
		ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.video_view));
		// ShadowVideoView records the path and the start call, so these show the player got the
		// tapped file and began playing it.
		assertEquals(path, video.getVideoPath());
		assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
	}

	@Test
	public void nativeLibrariesLoadOnceAndAgainWithoutError() {
		// A second round loads each library again and must not throw.
		for (int i = 0; i < 2; i++) {
			LibraryLoader.initPlayerLibrary();
			LibraryLoader.initPreViewLibrary();
			LibraryLoader.initVideoInfoLibrary();
		}
	}
}
