/*
 * Opens a 300×300 sketch that draws a red rectangle centred in the window, sized by the two
 * JalvaNix sliders Width and Height through the shared values array.
 */
package jalvanix;

import processing.core.PApplet;

public class Demo extends PApplet {
	private static final long serialVersionUID = 1L;

	JalvaNix jalvaNix;
	float myW, myH;
	
	public void setup() {
		size(300, 300);
		
		jalvaNix = new JalvaNix(this,
				new String[] { "Width", "Height" }, // params
				new float[] { 1, 1 }, // min values
				new float[] { 200, 200 }, // max values
				new float[] { 30,10 } // default values
		);
		
		frameRate(25);
		
		loadPixels();
	}
	 
	public void draw() {
		background(0);

		float w = jalvaNix.values[0];
		float h = jalvaNix.values[1];
		// Each frame closes a fifth of the gap, so easing from 0 toward 30 gives 6, then 10.8,
		// then 14.64.
		myW += (w - myW) / 5;
		myH += (h - myH) / 5;
		
		fill(255, 0, 0);
		rect(width / 2 - myW / 2, height / 2 - myH / 2, myW, myH);

		loadPixels();
	}

	public static void main(String[] args) {
		PApplet.main(new String[] { "jalvanix.Demo" });
	}

}
