/*
 * Draws images chosen by numeric id, loading each resource on first use and caching it.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite {
	public static int seed;
	private static Hashtable images = new Hashtable();

	public static void drawSprite(Graphics g, int id, int x, int y, int anchor,
			int[] clip, boolean flip) {
		Image image = (Image) images.get(new Integer(id));
		if (image == null) {
			try {
				image = Image.createImage("/" + id + ".png");
			} catch (Exception ex) {
				// A missing image draws nothing and is not cached, so the load is tried again on
				// the next call.
				return;
			}
			images.put(new Integer(id), image);
		}
		// The clip array gives x, y, width and height, and the clip stays set after the call.
		g.setClip(clip[0], clip[1], clip[2], clip[3]);
		g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(),
				flip ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : 0,
				x, y, anchor);
	}
}
