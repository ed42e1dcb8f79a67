/*
 * Launches one Sketch for the whole class and drives its Meta Surface window the way a user would:
 * Swing actions on the event thread, synthetic mouse events on the surface, and file dialogs
 * answered by finding the showing JFileChooser. Every test shares that one window, so clear stops
 * playback and recording, loads empty settings and moves the pointer off the surface before each
 * test. The sketch and surface draw on their own threads, so results that depend on drawing are
 * polled with waitFor, which allows 15 seconds. Private fields are read by reflection, and edt
 * waits for any pending surface redraw before it runs an action.
 */
package jalvanix;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilePermission;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import processing.core.PApplet;

/**
 * Drives Demo's sketch and its "Meta Surface" window as a user would, under Xvfb.
 */
public class JalvaNixTest {

	/** Demo with the public methods that the custom controls call. */
	public static class Sketch extends Demo {
		private static final long serialVersionUID = 1L;
		/**
		 * Filled on the event thread when a control fires and read on the test thread, hence a
		 * copy-on-write list.
		 */
		List<String> calls = new CopyOnWriteArrayList<String>();
		/**
		 * Reached by name from the controls in customControlsCallTheSketch: "hello" is passed to
		 * addButton, "flag" to addToggleButton and "choose" to addSelectList.
		 */
		public void hello() { calls.add("hello"); }
		public void flag(boolean on) { calls.add("flag " + on); }
		public void choose(String item) { calls.add("choose " + item); }
	}

	/** Registered on the sketch after the surface: sees each frame's elapsed count and pointer. */
	public static class Probe {
		/**
		 * Each entry is "elapsed:pointerX", with " stopped" added once playback has ended.
		 */
		List<String> seen = new CopyOnWriteArrayList<String>();
		public void pre() {
			// Records every frame while playing, plus one more frame after playback stops so that
			// the stopped state is seen. After that the last entry ends in "stopped", so later
			// frames add nothing until playback starts again.
			if (surface.isPlaying() || seen.size() > 0 && !seen.get(seen.size() - 1).endsWith("stopped")) {
				// Elapsed frames are counted from surface.startFrame, so the first frame after
				// start gives something like "1:100".
				seen.add((sketch.frameCount - surface.startFrame) + ":" + (int) surface.pointerX + (surface.isPlaying() ? "" : " stopped"));
			}
		}
	}

	/**
	 * Keeps each event type in order, together with the window that sent it.
	 */
	public static class Listener {
		List<String> events = new CopyOnWriteArrayList<String>();
		JalvaNix source;
		public void jalvaNixEvent(JalvaNixEvent e) { source = e.jalvaNix; events.add(e.type); }
	}

	/**
	 * Three trail points as x,y,frame at frames 0, 5 and 10, then two entries laid out as id,
	 * name, x, y and values separated by %%%. A sits at (100,100) with values 10,20 and B at
	 * (300,100) with values 50,60.
	 */
	static final String TWO_ENTRIES = "JalvaNix-1.0\n3\n100,100,0\n200,100,5\n300,100,10\nJalvaNix-Set\n"
			+ "1%%%A%%%100.0%%%100.0%%%10.0,20.0,\n2%%%B%%%300.0%%%100.0%%%50.0,60.0,\n";
	/**
	 * The sliders span 0 to MAX, and MAX maps to a parameter's maximum.
	 */
	static final int MAX = Integer.MAX_VALUE;

	/**
	 * Shared by every test; set once in start and disposed in stop.
	 */
	static Sketch sketch;
	static JalvaNix jn;
	static Surface surface;

	/**
	 * Gives each test a fresh folder for the files it saves, opens or exports.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void start() throws Exception {
		sketch = launch(new Sketch());
		jn = sketch.jalvaNix;
		surface = jn.surface;
	}

	@AfterClass
	public static void stop() throws Exception {
		close(sketch);
	}

	static <T extends Demo> T launch(T demo) throws Exception {
		// The class name is the sketch name passed to Processing, which runs the given instance.
		PApplet.runSketch(new String[] { demo.getClass().getName() }, demo);
		// jalvaNix stays null until the sketch has built its window, and the wait also requires
		// the surface font to be set before anything is driven.
		waitFor("the Meta Surface", () -> demo.jalvaNix != null && demo.jalvaNix.surface.font != null);
		return demo;
	}

	static void close(Demo demo) throws Exception {
		// The Swing windows are disposed on the event thread, while the surface and the sketch are
		// disposed afterwards from this thread.
		edt(() -> { demo.jalvaNix.dispose(); demo.frame.dispose(); });
		demo.jalvaNix.surface.dispose();
		demo.dispose();
	}

	@Before
	public void clear() throws Exception {
		// Playback and recording are stopped first, so that no running trail or recording carries
		// into the loaded empty state.
		jn.stopPlayback();
		surface.stopRecording();
		// Zero trail points and no entries.
		load("JalvaNix-1.0\n0\nJalvaNix-Set\n");
		// Moves the pointer to (-10,-10), off the surface.
		surface.pointerX = surface.pointerY = -10;
	}

	// ---- what the library does

	@Test
	public void startOpensSketchAndMetaSurface() throws Exception {
		// A second, plain Demo separate from the shared sketch; the finally block closes it even
		// when an assertion fails.
		Demo demo = launch(new Demo());
		JalvaNix window = demo.jalvaNix;
		try {
			assertEquals(300, demo.width);
			waitFor("the red rectangle", () -> demo.get(150, 150) == 0xffff0000 && demo.get(0, 0) == 0xff000000);
			assertTrue(window.isShowing());
			assertEquals("Meta Surface", window.getTitle());
			assertEquals(500, window.surface.width);
			assertEquals(400, window.surface.height);
			// Separators are dropped, so only the order of the actions is compared. renderMovie is
			// private, so it is read by reflection.
			List<Component> buttons = new ArrayList<Component>(Arrays.asList(((JToolBar) field(window, "toolbar")).getComponents()));
			buttons.removeIf(c -> c instanceof JToolBar.Separator);
			assertEquals(Arrays.asList(window.open, window.save, window.play, window.stop, window.record, window.stopRecord, window.renderImage, JalvaNixTest.<Component>field(window, "renderMovie")), buttons);
			assertEquals("unknown", ((JTextField) field(window, "nameField")).getText());
			JLabel[] labels = field(window, "labels");
			// The defaults are 30 and 10, shown as the float's string.
			assertEquals("30.0", labels[0].getText());
			assertEquals("10.0", labels[1].getText());
			assertNotNull(button(window, "Add as new"));
			assertNotNull(button(window, "Remove"));
			assertNotNull(button(window, "Reset"));
		} finally {
			close(demo);
		}
	}

	@Test
	public void slidingSetsValueLabelSketchAndActiveEntry() throws Exception {
		// Half of MAX on a 1 to 200 slider gives 1 + 199 × 0.5 = 100.5.
		edt(() -> sliders()[0].setValue(MAX / 2));
		assertEquals(100.5, jn.values[0], 0.01);
		assertEquals(jn.values[0] + "", labels()[0].getText());
		// The sketch reads the value on its own thread, so this is polled rather than asserted.
		waitFor("the sketch to follow", () -> Math.abs(sketch.myW - jn.values[0]) < 0.5);

		edt(() -> button(jn, "Add as new").doClick());
		edt(() -> sliders()[1].setValue(MAX));
		// After Add as new the stored entry is active, so moving a slider writes straight into its
		// values.
		assertEquals(200, surface.activeEntry.values[1], 0.01);
	}

	@Test
	public void addAsNewStoresAndDrawsTheEntry() throws Exception {
		// Slider 0 at zero gives the minimum of 1, which the new entry copies.
		edt(() -> { sliders()[0].setValue(0); nameField().setText("Blob"); button(jn, "Add as new").doClick(); });
		Surface.Entry entry = surface.activeEntry;
		assertEquals("Blob", entry.name);
		assertSame(entry, jn.activeEntry);
		assertEquals(Arrays.asList(entry), new ArrayList<Object>(surface.entries.values()));
		assertArrayEquals(jn.values, entry.values, 0);
		assertEquals(1, entry.values[0], 0);
		waitFor("the entry drawn", () -> !blank(entry));
	}

	@Test
	public void pressSelectsDragMovesTypingRenames() throws Exception {
		// In TWO_ENTRIES, entry 1 is A at (100,100).
		load(TWO_ENTRIES);
		Surface.Entry a = surface.entries.get(1);
		// The press lands 2 right of and 5 below A's corner, so A becomes active and its name and
		// values fill the window.
		mouse(MouseEvent.MOUSE_PRESSED, 102, 105);
		assertSame(a, jn.activeEntry);
		assertEquals("A", nameField().getText());
		assertArrayEquals(new float[] { 10, 20 }, jn.values, 0.01f);

		// A keeps the press offset: a drag to (152,155) puts its corner at (150,150).
		mouse(MouseEvent.MOUSE_DRAGGED, 152, 155);
		waitFor("the entry moved", () -> a.x == 150 && a.y == 150);
		mouse(MouseEvent.MOUSE_DRAGGED, 900, 155);
		// While dragging, the entry may leave the 500-wide surface: 900 − 2 = 898.
		waitFor("the entry dragged", () -> a.x == 898);
		mouse(MouseEvent.MOUSE_RELEASED, 900, 155);
		// On release, x is pulled back so that the entry's right edge meets the surface edge.
		waitFor("the entry kept inside", () -> a.x == surface.width - a.width);

		edt(() -> nameField().setText("Renamed"));
		// Typing renames the active entry at once, with no separate confirm step.
		assertEquals("Renamed", a.name);
	}

	@Test
	public void pressOnEmptySurfaceInterpolates() throws Exception {
		load(TWO_ENTRIES);
		mouse(MouseEvent.MOUSE_PRESSED, 150, 200);
		waitFor("the pointer", () -> surface.pointerX == 150 && surface.pointerY == 200);
		mouse(MouseEvent.MOUSE_RELEASED, 150, 200);
		// weights 1/12500 for A and 1/32500 for B
		assertEquals(21.11, jn.values[0], 0.01);
		assertEquals(31.11, jn.values[1], 0.01);
		// A press that misses every entry leaves none active.
		assertNull(jn.activeEntry);
		waitFor("slider and sketch to follow", () -> labels()[0].getText().equals(jn.values[0] + "") && Math.abs(sketch.myW - jn.values[0]) < 0.5);
	}

	@Test
	public void removeDropsTheActiveEntryAtOnce() throws Exception {
		edt(() -> button(jn, "Add as new").doClick());
		Surface.Entry entry = surface.activeEntry;
		waitFor("the entry drawn", () -> !blank(entry));
		// Remove acts on the entry made active by Add as new.
		edt(() -> button(jn, "Remove").doClick());
		assertTrue(surface.entries.isEmpty());
		assertNull(jn.activeEntry);
		// Only the redraw lags behind the removal, so it is polled.
		waitFor("the entry cleared from the surface", () -> blank(entry));
	}

	@Test
	public void resetRestoresTheDefaults() throws Exception {
		edt(() -> { sliders()[0].setValue(0); sliders()[1].setValue(MAX); });
		edt(() -> button(jn, "Reset").doClick());
		// Reset brings back 30 and 10 after both sliders were moved to their ends.
		assertArrayEquals(new float[] { 30, 10 }, jn.values, 0.01f);
		assertEquals("10.0", labels()[1].getText());
	}

	@Test
	public void recordStoresThePointersPath() throws Exception {
		edt(() -> jn.record.doClick());
		// Record stays disabled until stopRecord is clicked.
		assertFalse(jn.record.isEnabled());
		mouse(MouseEvent.MOUSE_PRESSED, 50, 50);
		waitFor("the first point", () -> surface.recordPointer == 1);
		mouse(MouseEvent.MOUSE_DRAGGED, 80, 90);
		waitFor("the second point", () -> surface.recordPointer == 2);
		mouse(MouseEvent.MOUSE_RELEASED, 80, 90);
		edt(() -> jn.stopRecord.doClick());
		assertTrue(jn.record.isEnabled());
		assertEquals(2, surface.recordPointer);
		assertEquals(80, surface.pointsX[1]);
		assertEquals(90, surface.pointsY[1]);
		// Frames are counted from the start of recording, so the first point is at 0 and later
		// points are above it.
		assertEquals(0, surface.frames[0]);
		assertTrue(surface.frames[1] > 0);
		// The trail is drawn in a colour other than white at its first point.
		waitFor("the trail drawn", () -> surface.get(50, 50) != 0xffffffff);

		int full = surface.pointsX.length;
		edt(() -> jn.record.doClick());
		mouse(MouseEvent.MOUSE_PRESSED, 50, 50);
		waitFor("the first point", () -> surface.recordPointer == 1);
		// While the button is held the surface keeps adding points. Setting the count to the array
		// length makes the next point land past the first buffer, so reading pointsX[full]
		// afterwards requires the arrays to have grown.
		surface.recordPointer = full;
		waitFor("a point beyond the first buffer", () -> surface.recordPointer == full + 1);
		mouse(MouseEvent.MOUSE_RELEASED, 50, 50);
		edt(() -> jn.stopRecord.doClick());
		assertEquals(50, surface.pointsX[full]);
	}

	@Test
	public void playReplaysTheTrailAndStopsAtItsEnd() throws Exception {
		load(TWO_ENTRIES);
		edt(() -> jn.play.doClick());
		assertTrue(surface.isPlaying());
		assertFalse(jn.play.isEnabled());
		// Playback ends by itself at the last point, and the buttons flip back.
		waitFor("the trail's end", () -> !surface.isPlaying() && jn.play.isEnabled() && !jn.stop.isEnabled());
		assertEquals(300, surface.pointerX, 0);
		// The trail ends at (300,100), exactly on B, so the values take B's 50.
		assertEquals(50, jn.values[0], 0.01);

		edt(() -> jn.play.doClick());
		edt(() -> jn.stop.doClick());
		assertFalse(surface.isPlaying());
		// The public methods start and stop playback just as the buttons do.
		jn.startPlayback();
		assertTrue(surface.isPlaying());
		jn.stopPlayback();
		assertFalse(surface.isPlaying());
	}

	@Test
	public void saveWritesTrailAndEntries() throws Exception {
		load(TWO_ENTRIES);
		// The name "settings" is given without an extension, and the file is written as
		// settings.data.
		answer(() -> jn.save.doClick(), new File(tmp.getRoot(), "settings"));
		List<String> lines = Files.readAllLines(new File(tmp.getRoot(), "settings.data").toPath());
		// The trail is written exactly as it was loaded.
		assertEquals(Arrays.asList("JalvaNix-1.0", "3", "100,100,0", "200,100,5", "300,100,10", "JalvaNix-Set"), lines.subList(0, 6));
		assertTrue(lines.contains("2%%%B%%%300.0%%%100.0%%%50.0,60.0,"));
		// Six header and trail lines plus one line per entry. The entry order isn't checked, only
		// that B's line is present.
		assertEquals(8, lines.size());
	}

	@Test
	public void openReadsEntriesPositionsAndTrail() throws Exception {
		File file = tmp.newFile("in.data");
		Files.write(file.toPath(), TWO_ENTRIES.getBytes());
		answer(() -> jn.open.doClick(), file);
		assertEquals(3, surface.recordPointer);
		assertEquals(200, surface.pointsX[1]);
		assertEquals(5, surface.frames[1]);
		Surface.Entry b = surface.entries.get(2);
		assertEquals("B", b.name);
		assertEquals(300, b.x, 0);
		assertArrayEquals(new float[] { 50, 60 }, b.values, 0);

		// One more point than the arrays hold, so opening must grow them to keep the last point.
		int n = surface.pointsX.length + 1;
		StringBuilder trail = new StringBuilder("JalvaNix-1.0\n" + n + "\n");
		for (int i = 0; i < n; i++) trail.append(i + ",1," + i + "\n");
		Files.write(file.toPath(), (trail + "JalvaNix-Set\n").getBytes());
		answer(() -> jn.open.doClick(), file);
		assertEquals(n, surface.recordPointer);
		assertEquals(n - 1, surface.pointsX[n - 1]);
	}

	@Test
	public void exportImageWritesTheSketchFrame() throws Exception {
		answer(() -> jn.renderImage.doClick(), new File(tmp.getRoot(), "frame"));
		File png = new File(tmp.getRoot(), "frame.png");
		// The saved PNG holds the sketch's red rectangle at its centre.
		assertEquals(0xffff0000, ImageIO.read(png).getRGB(150, 150));
	}

	@Test
	public void movieToggleRendersOneFramePerSketchFrame() throws Exception {
		load(TWO_ENTRIES);
		Listener listener = new Listener();
		jn.registerListener(listener);
		jn.setExportFrameRate(12);
		JToggleButton movie = field("renderMovie");
		// The toggle is selected directly and the event built by hand so that it can carry the
		// shift modifier, which doClick doesn't set.
		answer(() -> { movie.setSelected(true); jn.actionPerformed(new ActionEvent(movie, ActionEvent.ACTION_PERFORMED, "", ActionEvent.SHIFT_MASK)); }, new File(tmp.getRoot(), "clip"));
		// Waits for the writer to exist and for at least five frames to be counted.
		waitFor("some frames", () -> surface.movieMaker != null && (Integer) field(surface, "renderCount") >= 5);
		// Clicking the toggle again deselects it and ends the movie.
		edt(() -> movie.doClick());
		waitFor("the movie finished", () -> listener.events.contains("stopRender"));
		assertTrue(listener.events.containsAll(Arrays.asList("start", "startRender")));
		int frames = (Integer) field(surface, "renderCount");
		// the media header holds the time scale (frames a second) and the duration (frames)
		ByteBuffer mov = ByteBuffer.wrap(Files.readAllBytes(new File(tmp.getRoot(), "clip.mov").toPath()));
		// ISO-8859-1 maps each byte to one char, so the string index equals the byte offset of the
		// "mdhd" tag.
		int mdhd = new String(mov.array(), "ISO-8859-1").indexOf("mdhd");
		// After the tag come version and flags, creation time and modification time (4 bytes
		// each), so the time scale is at +16 and the duration at +20.
		assertEquals(12, mov.getInt(mdhd + 16));
		assertEquals(frames, mov.getInt(mdhd + 20));
	}

	@Test
	public void listenerReceivesRecordAndPlayEvents() throws Exception {
		load(TWO_ENTRIES);
		Listener listener = new Listener();
		jn.registerListener(listener);
		// All four clicks run in one event-thread call, so the events arrive in this order.
		edt(() -> { jn.record.doClick(); jn.stopRecord.doClick(); jn.play.doClick(); jn.stop.doClick(); });
		assertEquals(Arrays.asList("startRecording", "stopRecording", "start", "stop"), listener.events.subList(0, 4));
		assertSame(jn, listener.source);
	}

	@Test
	public void customControlsCallTheSketch() throws Exception {
		JToolBar toolbar = field("toolbar");
		int before = toolbar.getComponentCount();
		// The image names and method names are the arguments; the returned controls can be checked
		// directly.
		JButton hello = jn.addButton("hello.png", "hello");
		waitFor("the button laid out", () -> hello.getWidth() > 0 && hello.isShowing());
		JToggleButton flag = jn.addToggleButton("flag.png", "flag");
		jn.addSeparator();
		JComboBox<?> list = jn.addSelectList("a", "b", "choose");
		JLabel label = new JLabel("mine");
		jn.addCustomElement(label);
		// Five components: button, toggle, separator, list and label.
		assertEquals(before + 5, toolbar.getComponentCount());
		assertSame(toolbar, list.getParent());
		assertSame(toolbar, label.getParent());
		edt(() -> { hello.doClick(); flag.doClick(); list.setSelectedItem("b"); });
		assertEquals(Arrays.asList("hello", "flag true", "choose b"), sketch.calls);
		// Once the four named controls are removed, the separator that sat at before + 2 has moved
		// to index before, so remove(before) drops it and the toolbar is left as it was.
		edt(() -> { toolbar.remove(hello); toolbar.remove(flag); toolbar.remove(list); toolbar.remove(label); toolbar.remove(before); toolbar.revalidate(); });
	}

	@Test
	public void restrictedModeOffersNoFileActions() throws Exception {
		String dir = System.getProperty("user.dir");
		// Write permission on the working directory is refused only while the window is built.
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission p) {
				if (p instanceof FilePermission && p.getActions().contains("write") && p.getName().equals(dir)) throw new SecurityException(p.toString());
			}
		});
		JalvaNix restricted;
		try {
			restricted = new JalvaNix(sketch, new String[] { "a" }, new float[] { 0 }, new float[] { 1 });
		} finally {
			System.setSecurityManager(null);
		}
		List<Component> buttons = Arrays.asList(((Container) restricted.getContentPane().getComponent(0)).getComponents());
		assertTrue(buttons.contains(restricted.sandboxWarning));
		// Without that permission the window offers sandboxWarning in place of the file actions.
		assertFalse(buttons.contains(restricted.open) || buttons.contains(restricted.save) || buttons.contains(restricted.renderImage));
		// invokeLater, because the message dialog is modal and would keep invokeAndWait from
		// returning.
		SwingUtilities.invokeLater(() -> restricted.sandboxWarning.doClick());
		JOptionPane[] pane = new JOptionPane[1];
		waitFor("the explanation", () -> (pane[0] = showing(JOptionPane.class)) != null);
		assertTrue(pane[0].getMessage().toString().contains("restricted permissions"));
		edt(() -> { SwingUtilities.getWindowAncestor(pane[0]).dispose(); restricted.dispose(); });
		restricted.surface.dispose();
	}

	@Test
	public void windowsAndDialogsRememberTheirPlace() throws Exception {
		// A nanoTime key keeps values stored by earlier runs from affecting this one.
		String key = "jalvanix.test." + System.nanoTime();
		JFrame frame = new JFrame();
		JalvaNixHelper.rememberSize(frame, key, 200, 150);
		JalvaNixHelper.rememberLocation(frame, key, 10, 20);
		assertEquals(200, frame.getWidth());
		edt(() -> { frame.setVisible(true); frame.setSize(250, 180); frame.setLocation(30, 40); });
		// Storing follows the window events, so the stored height and y are polled.
		waitFor("the place stored", () -> JalvaNixHelper.prefs.getInt(key + ".h", 0) == 180 && JalvaNixHelper.prefs.getInt(key + ".y", 0) == 40);
		JFrame again = new JFrame();
		JalvaNixHelper.rememberSize(again, key, 200, 150);
		JalvaNixHelper.rememberLocation(again, key, 10, 20);
		// A new frame under the same key opens with the stored size and place rather than the
		// defaults given.
		assertEquals(250, again.getWidth());
		assertEquals(30, again.getX());
		edt(() -> frame.dispose());

		File dir = tmp.newFolder("sub");
		answer(() -> JalvaNixHelper.showSaveDialog(key, null, null, null, ".data"), new File(dir, "x"));
		SwingUtilities.invokeLater(() -> JalvaNixHelper.showOpenDialog(key, null, null, null, ".data"));
		JFileChooser[] chooser = new JFileChooser[1];
		waitFor("the open dialog", () -> (chooser[0] = showing(JFileChooser.class)) != null);
		// The folder chosen in the save dialog is where the open dialog for the same key starts.
		assertEquals(dir, chooser[0].getCurrentDirectory());
		edt(() -> chooser[0].cancelSelection());
		// Removes every preference written under the key, including the remembered folder.
		for (String k : new String[] { ".w", ".h", ".x", ".y" }) JalvaNixHelper.prefs.remove(key + k);
		JalvaNixHelper.prefs.remove("loadDialog." + key);
	}

	// ---- the rules behind it

	@Test
	public void weightingOnAnEntryAndWithNoEntries() throws Exception {
		// The last point is moved onto A, so at zero distance the values become exactly A's.
		load(TWO_ENTRIES.replace("300,100,10", "100,100,10"));
		jn.startPlayback();
		waitFor("the trail's end", () -> !surface.isPlaying());
		assertEquals(10, jn.values[0], 0.01);

		load("JalvaNix-1.0\n1\n100,100,0\nJalvaNix-Set\n");
		float[] before = jn.values.clone();
		jn.startPlayback();
		waitFor("the trail's end", () -> !surface.isPlaying());
		// With no entries, playback leaves the values untouched.
		assertArrayEquals(before, jn.values, 0.01f);
	}

	@Test
	public void placeholderNamesBecomeNewWithTheId() {
		// Blank, "new", "unknown" and NEW- followed by digits are each replaced by NEW- and the
		// surface id.
		for (String name : new String[] { " ", "new", "unknown", "NEW-7" }) {
			surface.addEntry(name, new float[2]);
			assertEquals("NEW-" + surface.id, surface.activeEntry.name);
		}
		// NEW- followed by something other than digits is kept as given.
		surface.addEntry("NEW-x", new float[2]);
		assertEquals("NEW-x", surface.activeEntry.name);
	}

	@Test
	public void openKeepsStateOnBadFilesAndWarnsOnOtherParameterCount() throws Exception {
		load(TWO_ENTRIES);
		// A trail point that lacks its frame, and a header that is not JalvaNix-1.0, are both
		// rejected with the earlier state kept.
		load(TWO_ENTRIES.replace("200,100,5", "200,100"));
		load("Something-else\n0\nJalvaNix-Set\n");
		assertEquals(2, surface.entries.size());
		assertEquals(3, surface.recordPointer);

		PrintStream err = System.err;
		ByteArrayOutputStream warning = new ByteArrayOutputStream();
		System.setErr(new PrintStream(warning, true));
		try {
			// The entry has three values where the window has two parameters.
			load("JalvaNix-1.0\n0\nJalvaNix-Set\n1%%%C%%%0.0%%%0.0%%%1.0,2.0,3.0,\n");
		} finally {
			System.setErr(err);
		}
		// A warning is printed, the first two values are kept, and the empty trail is still
		// loaded.
		assertTrue(warning.toString().contains("different configuration"));
		assertArrayEquals(new float[] { 1, 2 }, surface.entries.get(1).values, 0);
		assertEquals(0, surface.recordPointer);
	}

	@Test
	public void sliderEndsMapToMinAndMax() throws Exception {
		edt(() -> { sliders()[0].setValue(0); sliders()[1].setValue(MAX); });
		assertEquals(1, jn.values[0], 0);
		assertEquals(200, jn.values[1], 0.001);
		edt(() -> button(jn, "Reset").doClick());
		// Reset puts slider 0 at (30 − 1) / 199 of MAX, about 312,950,000. The delta of 1000
		// absorbs float rounding.
		assertEquals((30 - 1) / 199f * MAX, sliders()[0].getValue(), 1000);
	}

	@Test
	public void saveDialogAddsTheFirstExtensionToNewFilesOnly() throws Exception {
		tmp.newFile("plain");
		// "out" gets the first listed extension, a name that already carries a listed extension is
		// kept, and "plain" is kept because that file already exists.
		String[][] cases = { { "out", "out.png" }, { "out.jpg", "out.jpg" }, { "plain", "plain" } };
		for (String[] c : cases) {
			File[] chosen = new File[1];
			answer(() -> chosen[0] = JalvaNixHelper.showSaveDialog("jalvanix.test", null, null, null, ".png,.tif,.tga,.jpg"), new File(tmp.getRoot(), c[0]));
			assertEquals(new File(tmp.getRoot(), c[1]), chosen[0]);
		}
	}

	@Test
	public void playbackFollowsTheRecordedFrames() throws Exception {
		load(TWO_ENTRIES);
		Probe probe = new Probe();
		List<String> seen = probe.seen;
		sketch.registerMethod("pre", probe);
		jn.startPlayback();
		waitFor("the trail's end", () -> seen.size() > 0 && seen.get(seen.size() - 1).endsWith("stopped"));
		sketch.unregisterMethod("pre", probe);
		List<String> expected = new ArrayList<String>();
		// Frames 1 to 5 show x 100, frames 6 to 10 show 200, and at frame 11 the pointer reaches
		// 300 as playback stops.
		for (int f = 1; f <= 11; f++) expected.add(f + ":" + (f <= 5 ? 100 : f <= 10 ? 200 : 300) + (f == 11 ? " stopped" : ""));
		// Only the last eleven entries are compared.
		assertEquals(expected, seen.subList(seen.size() - expected.size(), seen.size()));
	}

	// ---- helpers

	static void load(String text) {
		// Reads settings from a stream, so no dialog opens.
		jn.open(new ByteArrayInputStream(text.getBytes()));
	}

	static boolean blank(Surface.Entry entry) {
		// Scans the entry's top ten rows from 6 pixels in; any pixel other than white counts as
		// drawn.
		for (int x = (int) entry.x + 6; x < entry.x + entry.width; x++) {
			for (int y = (int) entry.y; y < entry.y + 10; y++) {
				if (surface.get(x, y) != 0xffffffff) return false;
			}
		}
		return true;
	}

	static void mouse(int id, int x, int y) throws Exception {
		// Button 1 counts as held for press and drag but not for release.
		int mask = id == MouseEvent.MOUSE_RELEASED ? 0 : InputEvent.BUTTON1_DOWN_MASK;
		edt(() -> surface.dispatchEvent(new MouseEvent(surface, id, System.currentTimeMillis(), mask, x, y, 1, false, MouseEvent.BUTTON1)));
	}

	/** Runs click on the event thread and answers the file dialog it opens with file. */
	static void answer(Runnable click, File file) throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		// The click runs later on the event thread, because the file dialog it opens is modal and
		// blocks it.
		SwingUtilities.invokeLater(() -> { click.run(); done.countDown(); });
		JFileChooser[] chooser = new JFileChooser[1];
		waitFor("a file dialog", () -> (chooser[0] = showing(JFileChooser.class)) != null);
		// The dialog's filter must accept the parent folder, or folders couldn't be browsed to.
		boolean listed = chooser[0].accept(file.getParentFile());
		edt(() -> { chooser[0].setSelectedFile(file); chooser[0].approveSelection(); });
		// The latch falls only after the click's code has used the chosen file.
		assertTrue("the click ended", done.await(15, TimeUnit.SECONDS));
		assertTrue("folders are listed", listed);
	}

	static <T> T showing(Class<T> type) {
		for (Window w : Window.getWindows()) {
			// Windows that are not showing are skipped, so disposed dialogs aren't found.
			T found = w.isShowing() ? find(w, type) : null;
			if (found != null) return found;
		}
		return null;
	}

	static <T> T find(Component c, Class<T> type) {
		List<T> found = new ArrayList<T>();
		collect(c, type, found);
		// The first match in a depth-first walk, the container before its children.
		return found.isEmpty() ? null : found.get(0);
	}

	static JButton button(JalvaNix window, String text) {
		List<JButton> found = new ArrayList<JButton>();
		collect(window, JButton.class, found);
		// Matches by exact button text, returning the first match found.
		for (JButton b : found) if (text.equals(b.getText())) return b;
		return null;
	}

	static <T> void collect(Component c, Class<T> type, List<T> found) {
		if (type.isInstance(c)) found.add(type.cast(c));
		if (c instanceof Container) for (Component child : ((Container) c).getComponents()) collect(child, type, found);
	}

	static JSlider[] sliders() { return field("sliders"); }
	static JLabel[] labels() { return field("labels"); }
	static JTextField nameField() { return field("nameField"); }

	static <T> T field(String name) { return field(jn, name); }

	static <T> T field(Object o, String name) { return field(o.getClass(), o, name); }

	@SuppressWarnings("unchecked")
	static <T> T field(Class<?> type, Object o, String name) {
		try {
			java.lang.reflect.Field f = type.getDeclaredField(name);
			f.setAccessible(true);
			return (T) f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/**
	 * Unlike Runnable, this lets lambdas throw checked exceptions.
	 */
	interface Action { void run() throws Exception; }

	/** Waits for the surface to finish the draws asked of it, as Processing drops a redraw asked for during a draw. */
	static void edt(Action action) throws Exception {
		// surface is null while start is still launching.
		waitFor("the surface drawn", () -> surface == null || !field(PApplet.class, surface, "redraw").equals(true));
		Exception[] thrown = new Exception[1];
		// Any exception is carried back and rethrown on this thread, so the test fails with it.
		SwingUtilities.invokeAndWait(() -> { try { action.run(); } catch (Exception e) { thrown[0] = e; } });
		if (thrown[0] != null) throw thrown[0];
	}

	static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		// Polls every 20 ms and fails the test after 15 seconds.
		long end = System.currentTimeMillis() + 15000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}
}
