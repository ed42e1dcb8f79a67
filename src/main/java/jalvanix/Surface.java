/*
 * Places named sets of parameter values ("entries") as draggable labels on a 500x400 Processing
 * surface and blends them into one value set by inverse-square distance from a pointer. The
 * pointer follows mouse presses on empty space, or replays a recorded path. The blended result is
 * written into the values array taken from the owning JalvaNix, and its sliders are refreshed.
 * This surface only redraws on demand. Recording, playback and movie rendering run from pre() and
 * post(), which setup() registers on the owner's sketch, so they follow that sketch's frame count.
 * Paths and entries are saved to and loaded from a line-based text file.
 */
package jalvanix;

import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Hashtable;

import processing.core.PApplet;
import processing.core.PFont;
import processing.video.MovieMaker;

public class Surface extends PApplet {

	private static final long serialVersionUID = 1L;
	JalvaNix dad;
	Surface me;
	/**
	 * Keyed by entry id. Readers and writers lock on the table object itself; open() replaces the
	 * table wholesale.
	 */
	Hashtable<Integer, Entry> entries = new Hashtable<Integer, Entry>();
	Entry dragEntry = null;
	Entry activeEntry = null;
	PFont font;
	/**
	 * Last id handed out; addEntry pre-increments it, so the first entry gets 1.
	 */
	int id = 0;
	/**
	 * Point that drives the blend, set by a mouse press in draw() or by playback in pre().
	 */
	float pointerX, pointerY;
	/**
	 * Same array object as the owner's values, so calculateValues() must copy into it rather than
	 * reassign it.
	 */
	float[] values;
	
	/**
	 * Path buffers start with room for 10000 samples and grow as a recording or an opened file
	 * needs. Only indices below recordPointer are valid.
	 */
	int[] pointsX = new int[10000], pointsY = new int[10000], frames = new int[10000];
	/**
	 * playbackPointer is the next sample to replay. startFrame is the owner sketch's frameCount
	 * when recording or playback began; recorded frames are stored relative to it.
	 */
	int recordPointer = 0, playbackPointer = 0, startFrame;
	RegisteredMethods listeners = new RegisteredMethods(this);
	
	public Surface(JalvaNix dad) {
		this.dad = dad;
		this.values = dad.values;
		setPreferredSize(new Dimension(500, 400));
		setMaximumSize(getPreferredSize());
		setMinimumSize(getPreferredSize());
	}
	
	/**
	 * noLoop() means draw() runs only when redraw() is called by mouse handlers, entry changes or
	 * playback. A missing font ends the JVM.
	 */
	public void setup() {
		size(500, 400);
		me = this;
		dad.sketch.registerPre(this);
		dad.sketch.registerPost(this);
		
		try {
			font = new PFont(Surface.class.getResourceAsStream("img/Silkscreen-8.vlw"));
		} catch (IOException e) {
			System.out.println("Faild to load font!");
			e.printStackTrace();
			System.exit(1);
		}
		frameRate(20);
		
		noLoop();
	}
	
	
	public void draw() {
		Entry hover;
		background(255);
		fill(0);
		textFont(font);
		textSize(8);
		
		// While dragging, the dragged entry stays highlighted even if the mouse briefly leaves its
		// box.
		hover = dragEntry == null ? which() : dragEntry;
		
		int cursorType;
		synchronized(entries) {
			for(Entry entry : entries.values()) {
				// Active or dragged entries are red (darker when hovered), hovered ones black, the
				// rest grey.
				if(activeEntry == entry || dragEntry == entry) {
					fill(255, 0, 0);
					if(hover == entry) {
						fill(150, 0, 0);
					}
				} else if(hover == entry) {
					fill(0);
				} else {
					fill(150);
				}
				entry.draw();
			}
			
			cursorType = hover == null ? ARROW : HAND;
		}
		cursor(cursorType);

		if(dragEntry != null) {
			// The grab offset from mousePressed keeps the label from jumping so its corner sits
			// under the cursor.
			dragEntry.x = mouseX - dragOffX;
			dragEntry.y = mouseY - dragOffY;
		}
		
		// A press that did not grab an entry moves the pointer and reblends live.
		if(mousePressed && dragEntry == null) {
			pointerX = mouseX;
			pointerY = mouseY;
			calculateValues();
			dad.updateSliders();
		}
		
		fill(255, 0, 0, 150);
		noStroke();
		ellipse(pointerX, pointerY, 10, 10);
		fill(0, 30);
		for(int p = 0;p < recordPointer;p++) {
			ellipse(pointsX[p], pointsY[p], 6, 6);
		}
	}
	
	private void drawValues(float x, float y, float[] values) {
		fill(0, 100);
		for(int i = 0;i < values.length;i++) {
			// Each parameter gets a 10 px row; this indexes dad.params in step with values.
			String text = String.format("%-10s: %3.3f", dad.params[i], values[i]);
			text(text, x, y + i * 10);
		}
	}
	
	/**
	 * A press on empty space passes null, which also clears the owner's active selection. Example:
	 * pressing at (120,80) on an entry at (100,60) stores an offset of (20,20).
	 */
	public void mousePressed() {
		dragEntry = which();
		activeEntry = dragEntry;
		dad.setActiveEntry(activeEntry);
		
		if(dragEntry != null) {
			dragOffX = mouseX - dragEntry.x;
			dragOffY = mouseY - dragEntry.y;
		} 
		redraw();
	}
	
	public void mouseReleased() {
		dragEntry = null;
		redraw();
	}
	
	public void mouseMoved() {
		redraw();
	}
	
	public void mouseDragged() {
		redraw();
	}
	
	float dragOffX, dragOffY;
	/**
	 * Returns the first hit in hashtable iteration order, so with overlapping labels the winner is
	 * not the topmost drawn one.
	 */
	private Entry which() {
		synchronized(entries) {
			for(Entry entry : entries.values()) {
				if(entry.over()) {
					return entry;
				}
			}
			return null;
		}
	}
	
	/**
	 * Add an entry to the jalvanix
	 * @param name The name of the entry
	 * @param values The values (must be same length as parameters)
	 */
	public synchronized void addEntry(String name, float[] values) {
		// Blank and placeholder names become "NEW-" plus the id about to be assigned. Example:
		// with id at 3, "new" becomes "NEW-4" and the entry gets id 4. Names already like "NEW-9"
		// are renumbered too.
		if(name.trim().equals("") || name.equals("new") || name.equals("unknown") || name.matches("NEW-[0-9]+")) name = "NEW-" + (id + 1);
		synchronized(entries) {
			Entry entry = new Entry(++id, name, values);
			entries.put(id, entry);
		}
		activeEntry = entries.get(id);
		dad.setActiveEntry(activeEntry);
	}
	
	/**
	 * Clears drag and selection whichever entry was removed.
	 */
	public void removeEntry(Entry entry) {
		if(entry == null) return;
		synchronized(entries) {
			entries.remove(entry.id);
			dragEntry = null;
			activeEntry = null;
		}
		redraw();
	}
	
	/**
	 * Linear search that returns the first entry with an equal name, or null.
	 */
	public Entry getEntry(String name, float values) {
		synchronized(entries) {
			for(Entry entry : entries.values()) {
				if(entry.name.equals(name)) return entry;
			}
		}
		return null;
	}
	
	public class Entry {
		float[] values;
		String name;
		float x, y;
		float width, height;
		int id;
		
		public Entry(int id, String name, float[] values) {
			this.id = id;
			setName(name);
			this.values = values;
		}

		/**
		 * Size is measured with the surface's current text settings; over() and draw() use it for
		 * hit testing and clamping.
		 */
		public void setName(String name) {
			this.name = name;
			this.width = textWidth(name);
			this.height = textAscent() + textDescent();
			redraw();
		}
		
		public void setValues(float[] values) {
			// Copies into the existing array so holders of getValues() see the change; the
			// argument must not be longer than it.
			System.arraycopy(values, 0, this.values, 0, values.length);
			redraw();
		}
		
		public float[] getValues() { return values; }
		
		public boolean over() {
			// Width covers only the label text. Height spans the label, a 5 px gap and one 10 px
			// row per value, e.g. 45 px for three values.
			if(mouseX >= x && mouseX <= x + width)
				if(mouseY >= y && mouseY <= y + 10 * (values.length + 1) + 5)
					return true;
			return false;
		}
		
		public void draw() {
			// Clamping writes back into x and y, so a drag can never leave a label outside the
			// surface.
			x = min(me.width - width, max(0, x));
			y = min(me.height - height, max(0, y));
			text(name, x, y + height);
			drawValues(x, y + 10 + 5, values);
		}
		
	}
	
	/**
	 * Each value is the sum of value/d over the sum of 1/d, where d is the squared distance to the
	 * entry's top-left corner, floored at 0.01 to avoid dividing by zero. Example: value 0 at
	 * distance 10 (d=100) and value 1 at distance 20 (d=400) give 0.0025/0.0125 = 0.2. An empty
	 * table leaves values unchanged.
	 */
	private void calculateValues() {
		synchronized(entries) {
			
			if(entries.size() == 0) return;
			
			float[] newValues = new float[values.length];
			float[] weightSums = new float[values.length];
			
			for(Entry entry : entries.values()) {
				for(int i = 0;i < entry.values.length;i++) {
					float dx = entry.x - pointerX;
					float dy = entry.y - pointerY;
					float d = max(0.01F, dx * dx + dy * dy);
					newValues[i] += entry.values[i] / d;
					weightSums[i] += 1 / d;
				}
			}
			
			for(int i = 0;i < newValues.length;i++) {
				newValues[i] /= weightSums[i];
			}
			
			System.arraycopy(newValues, 0, values, 0, values.length);
		}
	}
	
	/**
	 * The layout is: header, point count, one "x,y,frame" line per point, "JalvaNix-Set", then
	 * one "id%%%name%%%x%%%y%%%v1,v2,...," line per entry.
	 */
	public void save(File file) throws FileNotFoundException {
		PrintStream out = new PrintStream(file);
		
		out.println("JalvaNix-1.0");
		
		out.println(recordPointer);
		for(int i = 0;i < recordPointer;i++) {
			out.println(pointsX[i] + "," + pointsY[i] + "," + frames[i]);
		}
		
		out.println("JalvaNix-Set");
		synchronized(entries) {
			for(Entry entry : entries.values()) {
				out.print(entry.id + "%%%");
				out.print(entry.name + "%%%");
				out.print(entry.x + "%%%");
				out.print(entry.y + "%%%");
				// Leaves a trailing comma; split() on load drops the empty last piece.
				for(float val : entry.values) out.print(val + ",");
				out.println();
			}
		}
		out.close();
	}
	
	/**
	 * This is fine and dandy, but I should note that if you open a file containing jalvanix values 
	 * of a different length than the ones you currently have set, then it's gonna fuck up. 
	 * @param stream
	 * @throws IOException
	 */
	public void open(InputStream stream) throws IOException {
		// Everything is parsed into fresh containers and swapped in at the end. An early return,
		// as on an unrecognised header, leaves current state untouched.
		int newId = 0;
		Hashtable<Integer, Entry> newEntries = new Hashtable<Integer, Entry>();
		int[] newPointsX = new int[pointsX.length];
		int[] newPointsY = new int[pointsY.length];
		int[] newFrames = new int[frames.length];
		int newRecordPointer = 0;
		
		BufferedReader in = new BufferedReader(new InputStreamReader(stream));
		String version = in.readLine();
		if(version.equals("JalvaNix-1.0")) {
			newRecordPointer = parseInt(in.readLine());
			// Buffers grow to exactly the declared point count, or keep the current capacity if
			// that is larger.
			if(newRecordPointer > newPointsX.length) {
				newPointsX = new int[newRecordPointer];
				newPointsY = new int[newRecordPointer];
				newFrames = new int[newRecordPointer];
			}
			String line;
			for(int count = 0;(line = in.readLine()) != null && !line.equals("JalvaNix-Set");count++) {
				String[] parts = line.split(",");
				// One malformed point line aborts the whole load before anything is swapped in.
				if(parts.length != 3) {
					System.err.println("Incompatible length");
					
					return;
				}
				newPointsX[count] = parseInt(parts[0]);
				newPointsY[count] = parseInt(parts[1]);
				newFrames[count] = parseInt(parts[2]);
			}
			while((line = in.readLine()) != null) {
				String[] parts = line.split("%%%");
				// Entry lines without exactly five fields are skipped silently.
				if(parts.length == 5) {
					String[] floats = parts[4].split(",");
					// Sized to the current parameter count: surplus file values are dropped and
					// missing ones stay 0.
					float[] vals = new float[values.length];
					for(int i = 0;i < floats.length && i < vals.length;i++) {
						vals[i] = parseFloat(floats[i]);
					}
					
					if(vals.length != floats.length) {
						System.err.println("Huh - the file you're loading seems to be made for a different configuration of the jalvanix");
						System.err.println("I'm trying my best, but this is most likely gonna fuck up. ");
						System.err.println();
					}
					
					int id = parseInt(parts[0]);
					newId = max(id, newId);
					String name = parts[1];
					// positions are saved as floats
					float x = parseFloat(parts[2]);
					float y = parseFloat(parts[3]);
					
					Entry entry = new Entry(id, name, vals);
					entry.x = x;
					entry.y = y;
					
					newEntries.put(id, entry);
				}
			}
		} else {
			return;
		}
		// Swap-in step: selection is cleared first so nothing still refers to an old entry.
		id = newId + 1;
		dad.setActiveEntry(null);
		activeEntry = null;
		dragEntry = null;
		entries = newEntries;
		pointsX = newPointsX;
		pointsY = newPointsY;
		frames = newFrames;
		recordPointer = newRecordPointer;
	}
	
	public void open(File file) throws FileNotFoundException, IOException {
		FileInputStream in = new FileInputStream(file);
		try {
			// The finally block closes the file even when parsing throws.
			open(in);
		} finally {
			in.close();
		}
	}
	
	public void startRecording() {
		// Repeat calls while recording are ignored. Listeners are told before the buffers are
		// wiped.
		if(recording) return;
		listeners.handle(new Object[] {new JalvaNixEvent(this.dad, "startRecording")});
		activeEntry = null;
		dad.setActiveEntry(null);
		recordPointer = 0;
		Arrays.fill(pointsX, 0);
		Arrays.fill(pointsY, 0);
		Arrays.fill(frames, 0);
		playbackPointer = 0;
		startFrame = dad.sketch.frameCount;
		recording = true;
	}
	
	public void stopRecording() {
		if(!recording) return;
		// Runs one last pre() while recording is still set, so the final pointer position can be
		// stored.
		pre();
		recording = false;
		listeners.handle(new Object[] {new JalvaNixEvent(dad, "stopRecording")});
	}
	
	public void startPlayback() {
		playbackPointer = 0;
		playing = true;
		startFrame = dad.sketch.frameCount;
		listeners.handle(new Object[] {new JalvaNixEvent(dad, "start")});
		activeEntry = null;
		dad.setActiveEntry(null);
	}
	
	public void stopPlayback() { playing = false; listeners.handle(new Object[] {new JalvaNixEvent(dad, "stop")}); }
	
	public boolean isPlaying() { return playing; }
	
	MovieMaker movieMaker;
	/**
	 * Only arms a render when none is in progress; the MovieMaker itself is created in post() on
	 * the owner's next frame.
	 */
	public void startRender(File file) { 
		if(movieMaker == null && renderFile == null) {
			renderFile = file;
			render = true;
		}
	}
	
	public void stopRender() {
		// Has no effect until post() has started the movie; post() then finishes it.
		if(movieMaker != null && renderFile != null) render = false;
	}
	
	private boolean recording, playing, render;
	private int renderCount;
	private File renderFile;
	public void pre() {
		if(recording) {
			// The first sample waits for a press on this surface and resets startFrame, so its
			// frame offset is 0.
			if(recordPointer == 0) {
				if(Surface.this.mousePressed) {
					pointerX = mouseX;
					pointerY = mouseY;
					startFrame = dad.sketch.frameCount;
					pointsX[recordPointer] = (int) pointerX;
					pointsY[recordPointer] = (int) pointerY;
					frames[recordPointer] = dad.sketch.frameCount - startFrame;
					recordPointer++;
				}
			} else {
				// Later samples are stored only when the pointer has moved. Full buffers double,
				// e.g. from 10000 to 20000.
				if(pointsX[recordPointer - 1] != pointerX || pointsY[recordPointer - 1] != pointerY) {
					if(recordPointer == pointsX.length) {
						pointsX = Arrays.copyOf(pointsX, recordPointer * 2);
						pointsY = Arrays.copyOf(pointsY, recordPointer * 2);
						frames = Arrays.copyOf(frames, recordPointer * 2);
					}
					pointsX[recordPointer] = (int) pointerX;
					pointsY[recordPointer] = (int) pointerY;
					frames[recordPointer] = dad.sketch.frameCount - startFrame;
					recordPointer++;
				}
			}
		}
		// Sample 0 plays at once; each later one plays once elapsed frames exceed its stored
		// frame. Example: with frames 0,3,7, sample 1 plays when 4 frames have elapsed.
		if(playing && 
				(playbackPointer == 0 || (dad.sketch.frameCount - startFrame > frames[playbackPointer] && playbackPointer < recordPointer))) {
			pointerX = pointsX[playbackPointer];
			pointerY = pointsY[playbackPointer];
			calculateValues();
			dad.updateSliders();
			redraw();
			
			playbackPointer++;
			// At the end of the path, playback stops and the owner's play and stop buttons are
			// toggled back.
			if(playbackPointer >= recordPointer) {
				stopPlayback();
				dad.stop.setEnabled(false);
				dad.play.setEnabled(true);
			}
		}
	}
	
	public void post() {
		// Render goes through three states across frames: start a new movie over any old file, add
		// one frame per call, then once render is cleared finish the movie, open it and notify
		// listeners.
		if(render && movieMaker == null && renderFile != null) {
			renderCount = 0;
			renderFile.delete();
			listeners.handle(new Object[] {new JalvaNixEvent(dad, "startRender")});
			// codec 'mjpb', maximum quality
			movieMaker = new MovieMaker(dad.sketch, dad.sketch.width, dad.sketch.height, 
					renderFile.getAbsolutePath(),
					dad.getExportFrameRate(), 
					1835692130, 
					1023);
			
		}
		if(render && movieMaker != null && renderFile != null) {
			System.out.println(renderFile.getAbsolutePath() + ": frame " + renderCount + " @" + dad.sketch.frameRate + "fps");
			renderCount++;
			movieMaker.addFrame();
		}
		if(!render && movieMaker != null && renderFile != null) {
			movieMaker.finish();
			movieMaker = null;
			PApplet.open(renderFile.getAbsolutePath());
			renderFile = null;
			
			listeners.handle(new Object[] {new JalvaNixEvent(dad, "stopRender")});
		}
	}
	
	public void registerListener(Object o) {
		// A listener object must provide jalvaNixEvent(JalvaNixEvent) to be registered.
		registerWithArgs(listeners, "jalvaNixEvent", o, new Class[] {JalvaNixEvent.class});
	}

	void registerWithArgs(RegisteredMethods methods, String name, Object o, Class<?>[] args) {
		try {
			// Failure to find the method is reported on stderr and otherwise ignored.
			methods.add(o, o.getClass().getMethod(name, args));
		} catch (Exception e) {
			System.err.println("JalvaNix: Couldn't register " + name + " of " + o.getClass().getName());
		}
	}
	
	
}
