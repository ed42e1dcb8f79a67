package jalvanix;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.io.File;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

/**
 * Some helper functions (mostly having to do with filesystem management) for the jalvanix
 */
public class JalvaNixHelper {

	/**
	 * One preferences node serves both the file dialogs ("loadDialog." keys) and the window
	 * geometry (key + ".w", ".h", ".x", ".y").
	 */
	static Preferences prefs = Preferences.userNodeForPackage(JalvaNixHelper.class);

	/**
	 * 
	 * Show an "open" dialog (uses JFileChooser)
	 * 
	 * @param key The key with which to remember this file/dir
	 * @param currentFile The default to which to open the dialog
	 * @param fallback A fallback if currentFile is null
	 * @param parent The parent component, of which this dialog should be 
	 * modal to (winds up being center of the dialog)
	 * @param type Can be:
	 * <ul>
	 * <li> "dir" open directory
	 * <li> "" open any file
	 * <li> "ext1/,/ext2/,/...", open files with an extension in the list
	 * </ul>
	 * @return The selected object, or null, if cancelled
	 */
	public static File showOpenDialog(String key, File currentFile, File fallback, Component parent, String type) {
		fallback = fallback == null ? new File(System.getProperty("user.dir")) : fallback;
		// A non-null currentFile wins. Otherwise the last path remembered for this key is used,
		// then fallback, then the working directory.
		File chooserFile = currentFile != null ? currentFile : new File(prefs.get("loadDialog." + key, fallback.getAbsolutePath()));
		
		JFileChooser chooser = new JFileChooser(chooserFile);
		if(type.equals("dir")) {
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		} else if(type.equals("")) {
			chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		} else {
			final String description = type.replaceAll("/,/", ", ");
			// Entries are compared with a plain endsWith, and no dot is added. So "png/,/jpg"
			// yields {"png", "jpg"}, and "png" also accepts "a.xpng".
			final String[] extensions = type.split("/,/");
			
			chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			chooser.setFileFilter(new FileFilter() {
				
				public boolean accept(File f) {
					return f.isDirectory() || hasExtension(f.getName(), extensions);
				}

				public String getDescription() {
					return description;
				}
				
			});
		}
		
		int result = chooser.showOpenDialog(parent);
		
		if(result == JFileChooser.APPROVE_OPTION) {
			File file = chooser.getSelectedFile();
			// The full file path is stored, so the next open dialog with this key starts at that
			// file.
			prefs.put("loadDialog." + key, file.getAbsolutePath());
			try {
				prefs.sync();
			} catch (BackingStoreException e) {
				e.printStackTrace();
			}
			return file;
		}
		
		return null;
	}
	
	/**
	 * 
	 * Show a "save" dialog (also uses JFileChooser)
	 * 
	 * @param key The key with which to remember this file/dir (use the same as the open
	 * dialog, and the dialog will default to stuff you've loaded)
	 * @param currentFile The default to which to open the dialog
	 * @param fallback A fallback if currentFile is null
	 * @param parent The parent component, of which this dialog should be 
	 * modal to (winds up being center of the dialog)
	 * @param type Can be:
	 * <ul>
	 * <li> "dir" open directory
	 * <li> "" open any file
	 * <li> "ext1,ext2,...", save files with an extension in the list
	 * </ul>
	 * @return The selected object, or null, if cancelled
	 */
	public static File showSaveDialog(String key, File currentFile, File fallback, Component parent, String type) {
		fallback = fallback == null ? new File(System.getProperty("user.dir")) : fallback;
		File chooserFile = currentFile != null ? currentFile : new File(prefs.get("loadDialog." + key, fallback.getAbsolutePath()));
		boolean forceExtension = false;
		// Split on a plain comma. For "dir" and "" forceExtension stays false, so this array is
		// never used to rename the file.
		final String[] extensions = type.split(",");
		
		JFileChooser chooser = new JFileChooser(chooserFile);
		if(type.equals("dir")) {
			chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		} else if(type.equals("")) {
			chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		} else {
			final String description = type.replaceAll("/,/", ", ");
			
			forceExtension = true;
			chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			chooser.setFileFilter(new FileFilter() {
				
				public boolean accept(File f) {
					return f.isDirectory() || hasExtension(f.getName(), extensions);
				}

				public String getDescription() {
					return description;
				}
				
			});
		}
		
		
		
		int result = chooser.showSaveDialog(parent);
		
		if(result == JFileChooser.APPROVE_OPTION) {
			File file = chooser.getSelectedFile();
			// Only the parent directory is stored, under the same "loadDialog." prefix that
			// showOpenDialog reads, so open and save with one key share a start location.
			prefs.put("loadDialog." + key, file.getParent());
			try {
				prefs.sync();
			} catch (BackingStoreException e) {
				e.printStackTrace();
			}
			// The first listed extension is appended only to a new file that lacks every listed
			// suffix. It is appended verbatim: with ".csv,.txt", "out" becomes "out.csv".
			if(!file.exists() && forceExtension && !hasExtension(file.getName(), extensions)) {
				file = new File(file.getParent(), file.getName() + extensions[0]);
			}
			return file;
		}
		
		return null;
	}
	
	/**
	 * Make a window remember it's size
	 * @param window The window
	 * @param key The key to remember it under
	 * @param defaultWidth The default width
	 * @param defaultHeight The default height
	 */
	public static void rememberSize(final Window window, final String key, int defaultWidth, int defaultHeight) {
		int w = prefs.getInt(key + ".w", defaultWidth);
		int h = prefs.getInt(key + ".h", defaultHeight);
		window.setSize(w, h);
		
		window.addComponentListener(new ComponentAdapter()
		{
		    public void componentResized(ComponentEvent e) {
		    	// Every resize writes and syncs. rememberLocation only puts, so its values are
		    	// persisted whenever Preferences flushes on its own.
		    	prefs.putInt(key + ".w", window.getWidth());
		    	prefs.putInt(key + ".h", window.getHeight());
				try {
					prefs.sync();
				} catch (BackingStoreException e1) {
					e1.printStackTrace();
				}
		    }
		});
	}
	
	/**
	 * Make a window remember it's location
	 * @param window The window
	 * @param key The key to remember it under
	 * @param defaultX The default x position
	 * @param defaultY The default y position
	 */
	public static void rememberLocation(final Window window, final String key, int defaultX, int defaultY) {
		int x = prefs.getInt(key + ".x", defaultX);
		int y = prefs.getInt(key + ".y", defaultY);
		window.setLocation(x, y);
		
		window.addComponentListener(new ComponentAdapter() {
			public void componentMoved(ComponentEvent e) {
				prefs.putInt(key + ".x", window.getLocation().x);
				prefs.putInt(key + ".y", window.getLocation().y);
			}
		});
	}
	
	/**
	 * An empty string in extensions matches every name.
	 */
	private static boolean hasExtension(String fileName, String[] extensions) {
		for(String ext : extensions) {
			if(fileName.endsWith(ext)) return true;
		}
		return false;
	}
	
}
