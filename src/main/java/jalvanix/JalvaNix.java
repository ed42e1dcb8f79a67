/*
 * Builds a Swing control window for a Processing sketch, with one slider per named parameter, a
 * name field, a Surface panel holding named entries, and a toolbar for opening, saving, recording,
 * playback and export. Slider moves are mapped linearly into each parameter's min–max range and
 * written into the public values array, which the sketch reads each frame. While an entry is
 * active, slider and name edits are also pushed into that entry. setActiveEntry copies an entry's
 * values back into the array and moves the sliders to match. Most button clicks go through
 * actionPerformed to Surface, while sketch-added toolbar controls call sketch methods by name
 * through reflection.
 */
package jalvanix;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import processing.core.PApplet;

public class JalvaNix extends JFrame implements ActionListener, ChangeListener, CaretListener {

	private static final long serialVersionUID = 1L;

	/**
	 * Parameter names, one per slider; minValues, maxValues, defaultValues and values are indexed
	 * in step with it and need at least as many elements.
	 */
	String[] params;

	Surface surface;
	/**
	 * Entry currently being edited, or null; set through setActiveEntry, and cleared when the
	 * remove button deletes it.
	 */
	Surface.Entry activeEntry;

	/**
	 * Integer range of every slider; getSliderValue and setSliderValue scale between this range
	 * and the parameter's min–max.
	 */
	int sliderResolution = Integer.MAX_VALUE;
	
	/**
	 * The very array passed as defaultValues, not a copy, so the sketch reads slider changes from
	 * it directly.
	 */
	public float[] values;
	
	/**
	 * Private copy taken at construction, so Reset restores the starting values even after values
	 * has been overwritten.
	 */
	private float[] defaultValues;

	private JSlider[] sliders;
	private JLabel[] labels;

	protected float[] minValues;
	protected float[] maxValues;

	
	private File currentFile;
	
	private JTextField nameField;

	private ImageIcon openImg;
	private ImageIcon saveImg;
	private ImageIcon playImg;
	private ImageIcon recordImg;
	private ImageIcon stopImg;
	private ImageIcon addImg;
	private ImageIcon removeImg;
	private ImageIcon renderMovieImg;
	private ImageIcon renderImageImg;
	private ImageIcon resetImg;
	private ImageIcon warningImg;
	
	protected JButton open;
	protected JButton save;
	protected JButton play;
	protected JButton stop;
	protected JButton record;
	protected JButton stopRecord;
	protected JButton sandboxWarning;
	
	protected JButton renderImage;
	private JToggleButton renderMovie;
	
	private JButton addSet;
	private JButton removeSet;
	private JButton resetSet;

	protected PApplet sketch;
	public boolean hq;

	int exportFrameRate = 25;
	
	/**
	 * The toolbar to which new Actions may be added
	 */
	private JToolBar toolbar;
	
	/**
	 * Becomes true once the sketch adds its first toolbar control.
	 */
	private boolean hasCustomEntries;

	/**
	 * Result of the write-permission probe in the constructor; it decides whether the open, save
	 * and export buttons are shown.
	 */
	private boolean filesystemAvailable;

	private boolean videoLibraryAvailable;

	public JalvaNix(PApplet sketch, String[] params, float[] minValues, float[] maxValues) {
		// With no defaults given, every parameter starts at its minimum; the clone keeps values
		// separate from minValues.
		this(sketch, params, minValues, maxValues, minValues.clone());
	}

	public JalvaNix(PApplet sketch, String[] params, float[] minValues, float[] maxValues, float[] defaultValues) {
		super("Meta Surface");
		setLayout(new BorderLayout());
		
		this.defaultValues = defaultValues.clone();
		
		this.sketch = sketch;
		// Both values and the defaults copy above are needed before the panels are built, because
		// createValueEditor labels each slider with values[i].
		this.values = defaultValues;

		
		try {
			System.getSecurityManager().checkWrite(System.getProperty("user.dir"));
			filesystemAvailable = true;
		} catch (NullPointerException ex) {
			/* No security manager installed, so writing is allowed */
			filesystemAvailable = true;			
		} catch (SecurityException sex) {
			filesystemAvailable = false;
		}

		
		// Probes for the movie class only to decide whether the movie export button is shown and
		// how the restricted-mode warning is worded.
		try {
			Class.forName("processing.video.MovieMaker");
			videoLibraryAvailable = true;
			
		} catch (ClassNotFoundException e) {
			System.err.println("JalvaNix: Include the Video library to be able to record movies of your sketch. ");
			System.err.println("             To do insert this line at the top of your sketch: ");
			System.err.println();
			System.err.println("import processing.video.*;");
			System.err.println();
			System.err.println("Original Error: ");
			e.printStackTrace();
			
		} catch (SecurityException sex) {
			System.err.println("JalvaNix: The video library seems to be loaded, but can't be loaded. ");
			System.err.println("             This happens because the sketch is running in a sandbox, ");
			System.err.println("             propably as an applet. ");
			System.err.println();
			System.err.println("Original Error: ");
			sex.printStackTrace();
			
		} catch (Throwable t) {
			System.err.println("JalvaNix: The video library couldn't be loaded. ");
			System.err.println("             No worries, we can live without it! ");
			System.err.println();
			System.err.println("Original Error: ");
			t.printStackTrace();			
		}
		
		
		// loadImage returns null for a missing resource, so a button made from it simply has no
		// icon.
		openImg = loadImage("img/document-open.png");
		saveImg = loadImage("img/document-save.png");
		playImg = loadImage("img/media-playback-start.png");
		stopImg = loadImage("img/media-playback-stop.png");
		recordImg = loadImage("img/media-record.png");
		addImg = loadImage("img/list-add.png");
		removeImg = loadImage("img/list-remove.png");
		renderMovieImg = loadImage("img/camera-video.png");
		renderImageImg = loadImage("img/camera-photo.png");
		resetImg = loadImage("img/go-first.png");
		warningImg = loadImage("img/dialog-warning.png");

		this.params = params;
		this.minValues = minValues;
		this.maxValues = maxValues;

		// Content panel
		JPanel content = new JPanel(new GridBagLayout());
		content.setBorder(new EmptyBorder(10, 10, 10, 10));
		setContentPane(content);

		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = 1;
		gbc.weightx = 1.0; // toolbar should fill out the horizontal space
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.gridwidth = 2;
		// The toolbar takes row 0, spanning the surface and editor columns below it.
		content.add(createButtons(), gbc);

		gbc.gridy = 1;
		gbc.gridwidth = 1;
		gbc.weightx = 1.0; // surface should get horizontal as well vertical
		gbc.weighty = 1.0; // space if it is available
		gbc.insets = new Insets(5, 5, 5, 5);
		gbc.fill = GridBagConstraints.BOTH;
		gbc.anchor = GridBagConstraints.NORTHWEST;
		// The surface has to exist before the sliders are created, because their change events
		// call surface.isPlaying.
		content.add(createSurface(), gbc);

		gbc.gridx = 2;
		gbc.weightx = 0.0; // component should get only its preferred space
		gbc.fill = GridBagConstraints.HORIZONTAL;
		gbc.anchor = GridBagConstraints.NORTH;
		content.add(createValueEditor(), gbc);

		// this will update the labels
		updateSliders();

		// Client properties such as this one are only read by look-and-feels that know them and
		// are otherwise ignored.
		getRootPane().putClientProperty("Window.style", "small");
		
		pack();
		// Fixed size after pack, so the window stays at the preferred size of its panels.
		setResizable(false);
		setVisible(true);

	}

	/**
	 * Stop and stop-record start disabled and are toggled by actionPerformed opposite to play and
	 * record. File buttons and image export appear only when writing is allowed, movie export
	 * additionally needs the video library, and otherwise a restricted-mode button explains what
	 * is missing.
	 */
	private Component createButtons() {
		toolbar = new JToolBar();
		toolbar.setFloatable(false);
		
		open = new JButton("Open", openImg);
		save = new JButton("Save", saveImg);
		play = new JButton(playImg);
		stop = new JButton(stopImg);
		record = new JButton(recordImg);
		stopRecord = new JButton(stopImg);
		renderMovie = new JToggleButton(renderMovieImg);
		renderImage = new JButton(renderImageImg);
		
		sandboxWarning = new JButton("Restricted Mode", warningImg);

		open.setToolTipText("Open a settings file");
		save.setToolTipText("Save a settings file");
		play.setToolTipText("Play back the recorded trail");
		stop.setToolTipText("Stop playback");
		record.setToolTipText("Start recording a trail");
		stopRecord.setToolTipText("Stop record a trail");
		renderMovie.setToolTipText("<html>Export the sketch to a movie file<br>" +
								   "<i>Hold shift and click to start the trail playback synchroneously</i>");
		renderImage.setToolTipText("Export the sketch to an image file");
		
		sandboxWarning.setToolTipText("Warning: Running in restricted mode");

		open.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		save.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		play.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		stop.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		record.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		stopRecord.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		renderMovie.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		renderImage.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		sandboxWarning.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));

		open.addActionListener(this);
		save.addActionListener(this);
		play.addActionListener(this);
		stop.addActionListener(this);
		record.addActionListener(this);
		stopRecord.addActionListener(this);
		renderMovie.addActionListener(this);
		renderImage.addActionListener(this);
		sandboxWarning.addActionListener(this);
		
		stop.setEnabled(false);
		stopRecord.setEnabled(false);

		if (filesystemAvailable) {
			toolbar.add(open);
			toolbar.add(save);
			toolbar.addSeparator();
		}

		toolbar.add(play);
		toolbar.add(stop);
		toolbar.addSeparator();
		toolbar.add(record);
		toolbar.add(stopRecord);

		if (filesystemAvailable) {
			toolbar.addSeparator();
			toolbar.add(renderImage);
			
			if (videoLibraryAvailable) {
				toolbar.add(renderMovie);
			}
		}
		if (!filesystemAvailable) {
			toolbar.addSeparator();
			toolbar.add(sandboxWarning);
		}
		
		return toolbar;
	}

	private JPanel createValueEditor() {
		JPanel panel = new JPanel(new GridBagLayout());

		GridBagConstraints gbc = new GridBagConstraints();

		// Every caret move in this field calls caretUpdate, which renames the active entry as the
		// user types.
		nameField = new JTextField("unknown");
		nameField.addCaretListener(this);

		addComponent(panel, gbc, "Name: ", nameField, null);

		sliders = new JSlider[params.length];
		labels = new JLabel[params.length];
		for (int i = 0; i < params.length; i++) {
			// Each slider spans 0 to sliderResolution rather than the parameter range; the mapping
			// into floats happens in getSliderValue.
			sliders[i] = new JSlider(0, sliderResolution);
			sliders[i].putClientProperty("JComponent.sizeVariant", "small");
			
			sliders[i].addChangeListener(this);
			sliders[i].setPreferredSize(new Dimension(250, sliders[i].getPreferredSize().height));

			labels[i] = new JLabel(values[i] + "");
			labels[i].setPreferredSize(new Dimension(75, labels[i].getPreferredSize().height));
			labels[i].setMinimumSize(labels[i].getPreferredSize());
			labels[i].setFont(labels[i].getFont().deriveFont(9f));

			// Rows go name, then one per parameter, then the entry toolbar.
			addComponent(panel, gbc, params[i] + ": ", sliders[i], labels[i]);
		}
		
		JToolBar toolbar = new JToolBar();
		toolbar.setFloatable(false);	

		addSet = new JButton("Add as new", addImg);
		removeSet = new JButton("Remove", removeImg);
		resetSet = new JButton("Reset", resetImg);
		
		addSet.addActionListener(this);
		removeSet.addActionListener(this);
		resetSet.addActionListener(this);

		addSet.putClientProperty("JButton.buttonType", "gradient");
		removeSet.putClientProperty("JButton.buttonType", "gradient");
		resetSet.putClientProperty("JButton.buttonType", "gradient");

		// Stays disabled until setActiveEntry selects an entry to remove.
		removeSet.setEnabled(false);
		
		toolbar.add(addSet);
		toolbar.add(removeSet);
		toolbar.add(resetSet);

		addComponent(panel, gbc, "", toolbar, null);

		return panel;
	}

	private void addComponent(JPanel panel, GridBagConstraints gbc, String label, JComponent elem, JComponent elem2) {
		// The first call raises gridy from GridBagConstraints.RELATIVE (-1) to row 0, so each
		// later call lands on the next row of the shared constraints.
		gbc.gridy++;

		gbc.gridx = 0;
		gbc.weightx = 0.0;
		gbc.fill = GridBagConstraints.BOTH;
		gbc.gridwidth = 1;
		JLabel description = new JLabel(label);
		description.setFont(description.getFont().deriveFont(9f));
		description.putClientProperty("JComponent.sizeVariant", "small");
		panel.add(description, gbc);

		gbc.gridx = 1;
		gbc.weightx = 1.0;
		// With no second component the element spans columns 1 and 2, lining it up with slider
		// rows that have a value label in column 2.
		gbc.gridwidth = elem2 == null ? 2 : 1;
		panel.add(elem, gbc);
		if (elem2 != null) {
			gbc.weightx = 0.0;
			gbc.gridx = 2;
			panel.add(elem2, gbc);
		}
	}

	private JPanel createSurface() {
		JPanel container = new JPanel(new BorderLayout());
		Border border = BorderFactory.createEtchedBorder();
		Insets insets = border.getBorderInsets(container);
		container.setBorder(border);

		surface = new Surface(this);

		Dimension dreamSize = surface.getPreferredSize();
		// Grows the container by the etched border's insets so the surface itself still gets its
		// full preferred size.
		container.setPreferredSize(new Dimension(dreamSize.width + insets.left + insets.right, dreamSize.height + insets.top + insets.bottom));

		surface.init();

		container.add(surface);

		return container;
	}

	private ImageIcon loadImage(String src) {
		try {
			// Loads from the classpath relative to this class's package; any failure, including a
			// missing resource, is printed and gives null.
			return new ImageIcon(ImageIO.read(getClass().getResource(src)));
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Every check is a separate if on the event source, and since each source is a different
		// component only one branch runs.
		Object source = e.getSource();

		if (source == record) {
			surface.startRecording();
			record.setEnabled(false);
			stopRecord.setEnabled(true);
		}

		if (source == stopRecord) {
			surface.stopRecording();
			record.setEnabled(true);
			stopRecord.setEnabled(false);
		}

		if (source == play) {
			surface.startPlayback();
			play.setEnabled(false);
			stop.setEnabled(true);
		}

		if (source == stop) {
			surface.stopPlayback();
			play.setEnabled(true);
			stop.setEnabled(false);
		}

		if (source == addSet) {
			// Builds a new array from the current slider positions instead of passing values, so
			// the new entry does not share storage with the live values.
			float[] values = new float[sliders.length];
			for (int i = 0; i < sliders.length; i++) {
				values[i] = getSliderValue(i);
			}

			surface.addEntry(nameField.getText(), values);
		}

		if (source == removeSet) {
			surface.removeEntry(activeEntry);
			activeEntry = null;
		}

		// setSliderValue writes values[i] as well, so the sketch sees the defaults immediately.
		if (source == resetSet) {
			for (int i = 0; i < sliders.length; i++) {
				setSliderValue(i, defaultValues[i]);
			}
		}

		if (source == save) {
			String key = "jalvanix.save." + sketch.getClass().getName();
			File fallback = new File(sketch.sketchPath);
			// The key combines the action with the sketch class name; the last opened or saved
			// file and the sketch folder are passed along with it, and currentFile changes only
			// when a file is chosen.
			File newFile = JalvaNixHelper.showSaveDialog(key, currentFile, fallback, this, ".data");
			if( newFile != null ){
				currentFile = newFile;
				save(newFile);
			}
		}

		if (source == open) {
			String key = "jalvanix.open." + sketch.getClass().getName();
			File fallback = new File(sketch.sketchPath);
			File newFile = JalvaNixHelper.showOpenDialog(key, currentFile, fallback, this, ".data");
			if( newFile != null ){
				currentFile = newFile;
				open(newFile);
			}
		}

		// The toggle's selected state tracks whether rendering is running: selecting starts it,
		// deselecting stops it.
		if (source == renderMovie) {
			if (renderMovie.isSelected()) {
				String key = "jalvanix.renderVideo." + sketch.getClass().getName();
				File fallback = new File(sketch.sketchPath);
				File newFile = JalvaNixHelper.showSaveDialog(key, null, fallback, this, ".mov");

				// Cancelling the file choice deselects the toggle again so it does not show a
				// render that never started.
				if( newFile == null ){
					renderMovie.setSelected(false);
				} else {
					surface.startRender(newFile);
					
					// Holding Shift while clicking also starts trail playback together with the
					// render.
					if( (e.getModifiers() & ActionEvent.SHIFT_MASK) != 0 ){
						surface.startPlayback();
					}

				}

			} else {
				surface.stopRender();
			}
		}

		if (source == renderImage) {
			String key = "jalvanix.renderImage." + sketch.getClass().getName();
			File fallback = new File(sketch.sketchPath);
			File newFile = JalvaNixHelper.showSaveDialog(key, null, fallback, this, ".png,.tif,.tga,.jpg");
			
			if( newFile != null ){
				// Writes the current sketch frame to the chosen path, then opens the file through
				// PApplet.open.
				sketch.saveFrame(newFile.getAbsolutePath());
				PApplet.open(newFile.getAbsolutePath());
			}
		}

		if (source == sandboxWarning) {

			String warning = "<html>This sketch is running with restricted permissions, ";

			// Movie export exists only with the video library, so the list of disabled features
			// mentions movies only then.
			if (videoLibraryAvailable) {
				warning += "therefor the following functionality in jalvanix is disabled: "+
				"<br><ul>"+
				"\t<li>Loading and saving of settings. </li>" +
				"\t<li>Exporting a sketch as movies or images</li>" +
				"</ul>";
			} else {
				warning += "therefor loading and saving of settings and exporting images are disabled. ";
			}
			
			JOptionPane.showMessageDialog(this, warning, "Restricted Mode", JOptionPane.WARNING_MESSAGE);
		}		
	}

	/**
	 * Errors are printed and not rethrown, so a failed save leaves the window as it was.
	 */
	public void save(File file) {
		try {
			surface.save(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	public void open(File file) {
		try {
			surface.open(file);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Catches every exception, unlike the File overload, which only handles I/O errors.
	 */
	public void open(InputStream in) {
		try {
			surface.open(in);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null entry resets the name field to "new" and disables removal but leaves values and
	 * sliders untouched. Otherwise the entry's values are copied into the shared array, for as
	 * many parameters as that array holds, and the sliders are moved to match.
	 */
	public void setActiveEntry(Surface.Entry activeEntry) {
		this.activeEntry = activeEntry;

		if (activeEntry == null) {
			nameField.setText("new");
			removeSet.setEnabled(false);

		} else {
			nameField.setText(activeEntry.name);

			removeSet.setEnabled(true);
			
			System.arraycopy(activeEntry.values, 0, this.values, 0, this.values.length);
			updateSliders();
		}
	}

	public void updateSliders() {
		for (int i = 0; i < sliders.length; i++) {
			setSliderValue(i, values[i]);
		}
	}
	
	/**
	 * Linear map from slider position to range; with min 1, max 200 and the slider at half of
	 * sliderResolution this gives 1 + 0.5 × 199 = 100.5.
	 */
	private float getSliderValue(int i) {
		return minValues[i] + (sliders[i].getValue() * (maxValues[i] - minValues[i]) / sliderResolution);
	}

	/**
	 * Inverse of getSliderValue; for min 1, max 200 and value 30 the position is 29/199 of
	 * sliderResolution.
	 */
	private int setSliderValue(int i, float value) {
		values[i] = value;
		// Moving the slider fires stateChanged, which, unless the surface is playing, recomputes
		// values[i] from the slider position and pushes values into the active entry.
		sliders[i].setValue((int) ((value - minValues[i]) / (maxValues[i] - minValues[i]) * sliderResolution));
		// Set after setValue so the label shows the value passed in rather than the one
		// stateChanged computed from the slider position.
		labels[i].setText(value + "");
		return sliders[i].getValue();
	}

	@Override
	public void stateChanged(ChangeEvent e) {

		// During playback, slider moves are ignored and values, labels and the active entry are
		// left as they are.
		if (surface.isPlaying()) {
			return;
		}

		for (int i = 0; i < sliders.length; i++) {
			if (e.getSource() == sliders[i]) {
				values[i] = getSliderValue(i);
				labels[i].setText(values[i] + "");

				// The entry receives the whole values array, not just the changed parameter.
				if (activeEntry != null) {
					activeEntry.setValues(values);
					
					surface.pointerX = -10;
					surface.pointerY = -10;
				}
			}
		}

	}

	@Override
	public void caretUpdate(CaretEvent e) {
		if (activeEntry != null) {
			activeEntry.setName(nameField.getText());
		}
	}

	/**
	 * Passes the object straight to the surface, which does the registration.
	 */
	public void registerListener(Object o) {
		surface.registerListener(o);
	}

	/**
	 * Only stored here; the getter and setter are the only code in this class that touches it.
	 */
	public int getExportFrameRate() {
		return exportFrameRate;
	}
	
	public void setExportFrameRate(int frameRate) {
		this.exportFrameRate = frameRate;
	}

	/**
	 * Adds a separator to the main toolbar, between sketch-added controls.
	 */
	public void addSeparator() {
		toolbar.addSeparator();
	}
	
	/**
	 * The icon is read through sketch.createInput, so src is resolved by the sketch; if reading
	 * fails for any reason the button shows src as text.
	 */
	public JButton addButton(String src, final String method){
		JButton button;
		
		try (InputStream in = sketch.createInput(src)) {
			button = new JButton(new ImageIcon(ImageIO.read(in)));
		} catch (Exception e) {
			button = new JButton(src);
		}
		
		button.setBorder(BorderFactory.createEmptyBorder());
		
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					// getMethod finds only public methods, so the sketch method must be public and
					// take no arguments; failures are only reported on stderr.
					Method m = sketch.getClass().getMethod(method);
					m.invoke(sketch);
				} catch (Exception ex) {
					System.err.println("JalvaNix: Couldn't invoke " + method);
				}
			}
		});
		
		addCustomElement(button);
		
		return button;
	}
	
	/**
	 * Same as addButton, but the named sketch method must take one boolean, which receives the
	 * toggle's selected state on each click.
	 */
	public JToggleButton addToggleButton(String src, final String method){
		JToggleButton button;
		
		try (InputStream in = sketch.createInput(src)) {
			button = new JToggleButton(new ImageIcon(ImageIO.read(in)));
		} catch (Exception e) {
			button = new JToggleButton(src);
		}
		
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					// The second argument to getMethod requires a primitive boolean parameter; a
					// method taking Boolean is not found.
					Method m = sketch.getClass().getMethod(method, boolean.class);
					m.invoke(sketch, ((JToggleButton) e.getSource()).isSelected());
				} catch (Exception ex) {
					System.err.println("JalvaNix: Couldn't invoke " + method);
					ex.printStackTrace();
				}
			}
		});
		
		addCustomElement(button);
		
		return button;
	}
	
	/**
	 * Every argument but the last becomes an item, and the last one is the method name, so at
	 * least one argument is required.
	 */
	public JComboBox addSelectList(String ... values){
		// Uses every argument but the last as an item; the method named by the last one must be
		// public and take a String.
		final JComboBox list = new JComboBox();
		list.setEditable(false);
		
		for( int i = 0; i < values.length - 1; i++ ){
			list.addItem(values[i]);
		}
		
		// the last argument names the sketch method to call on selection
		final String method = values[values.length - 1];
		
		// Added after the items, since adding the first item to an empty list selects it and would
		// otherwise call the sketch method during setup.
		list.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					Method m = sketch.getClass().getMethod(method, String.class);
					// The selected item is passed as a String through toString.
					m.invoke(sketch, new Object[] {list.getSelectedItem().toString() });
				} catch (Exception ex) {
					System.err.println("JalvaNix: Couldn't invoke " + method);
					ex.printStackTrace();
				}
			}
		});
		
		addCustomElement(list);
		
		return list;
	}
	
	/**
	 * Also used by addButton, addToggleButton and addSelectList.
	 */
	public void addCustomElement(JComponent component) {
		if (!hasCustomEntries) {
			hasCustomEntries = true;
		}

		toolbar.add(component);
		// Needed because the frame is already packed and visible, so the toolbar must redo its
		// layout to show the new control.
		toolbar.revalidate();
	}
	
	/**
	 * Lets the sketch start playback without the play button, so the play and stop buttons keep
	 * their previous enabled states.
	 */
	public void startPlayback() {
		surface.startPlayback();
	}
	
	public void stopPlayback() {
		surface.stopPlayback();
	}
}
