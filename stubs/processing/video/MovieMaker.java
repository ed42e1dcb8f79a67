/*
 * Stand-in for MovieMaker of Processing's old QuickTime video library, which no registry serves.
 * Only what JalvaNix calls is here; Monte's QuickTimeWriter writes the file.
 */
package processing.video;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import org.monte.media.quicktime.QuickTimeWriter;

import processing.core.PApplet;

public class MovieMaker {

	PApplet parent;
	int width, height;
	QuickTimeWriter writer;
	int track;

	/**
	 * A QuickTime file of JPEG frames at rate frames a second. codecType is not read: every
	 * frame is a JPEG. codecQuality runs from 0 to 1023, the best.
	 */
	public MovieMaker(PApplet parent, int width, int height, String filename, int rate, int codecType, int codecQuality) {
		this.parent = parent;
		this.width = width;
		this.height = height;
		try {
			writer = new QuickTimeWriter(new File(filename));
			track = writer.addVideoTrack(QuickTimeWriter.VIDEO_JPEG, rate, width, height);
			writer.setCompressionQuality(track, codecQuality / 1023f);
		} catch (IOException e) {
			throw new RuntimeException("MovieMaker: can't write " + filename, e);
		}
	}

	/**
	 * Adds the parent's current pixels as one frame.
	 */
	public void addFrame() {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, width, height, parent.pixels, 0, width);
		try {
			writer.write(track, image, 1);
		} catch (IOException e) {
			throw new RuntimeException("MovieMaker: can't add a frame", e);
		}
	}

	public void finish() {
		try {
			writer.close();
		} catch (IOException e) {
			throw new RuntimeException("MovieMaker: can't finish the movie", e);
		}
	}
}
