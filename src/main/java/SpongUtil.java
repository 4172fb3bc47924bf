/*
 * Static helpers used by the menu and the game: a segment intersection test, sprite loading from
 * resources, multi-line text drawing, and sound playback through MIDP players. The loaders print a
 * message and return null when loading fails. The sound helpers do nothing when given a null
 * player.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

class SpongUtil {

	// multiplier/divisor -> Ball
	static final float SCRMUL=1.875f;

	static final float RAYSIZE = 320.0f;
	static final float HITBOGUS = 0.01f;
	
	// Intersection point of segments (x1,y1)-(x2,y2) and (x3,y3)-(x4,y4);
	// null if they are parallel or the point lies outside either segment
	// (with a small tolerance)
	static Vec2 intersect(float x1,float y1,float x2,float y2,float x3,float y3,float x4,float y4) {
	  float d, xi, yi, bogus=0.001f;

		// d is the cross product of the two direction vectors and is zero for parallel lines; for
		// (0,0)-(2,2) and (0,2)-(2,0), d=-8 and the point works out to (1,1).
		d=(x1-x2)*(y3-y4)-(y1-y2)*(x3-x4);
		if (d==0) return null;

		xi=((x3-x4)*(x1*y2-y1*x2)-(x1-x2)*(x3*y4-y3*x4))/d;
		yi=((y3-y4)*(x1*y2-y1*x2)-(y1-y2)*(x3*y4-y3*x4))/d;

		// The 0.001 margin keeps a hit whose coordinate falls just outside a segment's bounds
		// through float rounding, as at a shared endpoint.
		if (xi+bogus<Math.min(x1,x2)||xi-bogus>Math.max(x1,x2)) return null;
		if (xi+bogus<Math.min(x3,x4)||xi-bogus>Math.max(x3,x4)) return null;
		if (yi+bogus<Math.min(y1,y2)||yi-bogus>Math.max(y1,y2)) return null;
		if (yi+bogus<Math.min(y3,y4)||yi-bogus>Math.max(y3,y4)) return null;
		
		return new Vec2(xi,yi);
	}
	
	//---------------------------------------------------------------------------
	static Sprite loadSprite(String resloc) {
		if (resloc=="") return null;
		Sprite s=null;
		Image i;
		try {
			i=Image.createImage(resloc);
			s=new Sprite(i);
		} catch (Exception e) {
			System.out.println("error loading "+resloc);
		}
		return s;
	}
	
	static Sprite loadSpriteCells(String resloc, int xcells, int ycells) {
		if (resloc=="") return null;
		Sprite s=null;
		Image i;
		try {
			i=Image.createImage(resloc);
			// Cells are the image size divided by the grid; in a 2 by 10 grid the frames are
			// numbered row by row, so frames f and f+1 with even f share a row.
			int cellw=(i.getWidth()/xcells);
			int cellh=(i.getHeight()/ycells);
			s=new Sprite(i,cellw,cellh);
		} catch (Exception e) {
			System.out.println("error loading "+resloc);
		}
		return s;
	}

	//---------------------------------------------------------------------------
	static Vector splitString(String s) {
	  Vector lines=new Vector();
	  int i,j;

		j=0;
		// Lines are the pieces between newlines: two newlines in a row give an empty line, a
		// trailing newline gives an empty last line, and a string with no newline gives one
		// element.
		while ((i=s.indexOf("\n",j)) != -1) {
			lines.addElement(s.substring(j,i));
			j=i+1;
		}
		lines.addElement(s.substring(j));

		return lines;
	}

	static void drawMultilineString(String s, int x, int y, int anchor, Graphics g) {
	  int i;
	  Vector lines=splitString(s);
	  // Line spacing comes from the font set on g, and every line uses the same x and anchor.
	  int lineheight=g.getFont().getHeight();
		
		for (i=0;i<lines.size();i++) {
			g.drawString((String)lines.elementAt(i),x,y,anchor);
			y+=lineheight;
		}
	}

	//---------------------------------------------------------------------------
	static Player loadSound(String resloc,Class location) {
		Player p=null;
		InputStream is=null;
		String mime = null;
		
		// The MIME type comes from the extension found anywhere in the path; any other path
		// returns null without opening the resource.
		if (resloc.indexOf(".wav")!=-1)  mime="audio/x-wav";
		else if (resloc.indexOf(".mid")!=-1) mime="audio/midi";
		else return null;
		try {
			is=location.getResourceAsStream(resloc);
			if (is!=null) {
				p=Manager.createPlayer(is,mime);
				// prefetch acquires the player's resources so a later start has less delay.
				p.prefetch();
			}
		} catch (Exception e) {
			System.out.println("error loading sound: "+e);
		}
		return p;
	}
	
	static void setVolume(Player p, int vol){ 
		if (p==null) return; 
		VolumeControl v=(VolumeControl)p.getControl("VolumeControl"); 
		if (v!=null) 
			v.setLevel(vol); 
	}
	
	static void playSound(Player p,boolean loop) {
		if (p==null) return;
		try {
			// A loop count of -1 repeats the sound until it is stopped; exceptions are ignored.
			p.setLoopCount(loop?-1:1);
			p.start();
		} catch (Exception e) {
		}
	}

	static void stopSound(Player p) {
		if (p==null) return;
		try {
			p.stop();
		} catch (Exception e) {
		}
	}
}
