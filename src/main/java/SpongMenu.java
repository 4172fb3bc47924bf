/*
 * Draws one menu page on its own thread and turns key presses into focus moves or item actions.
 * newPage clears the item list and sets the page rectangle, addItem and addItemBackground fill it,
 * and selectItem puts the focus on one item. start launches the loop in run, which clears the
 * screen, clips to the page, and updates and paints every item about every 30 ms. keyPressed moves
 * the focus up or down over items with a non-zero id. It forwards LEFT, RIGHT and FIRE to the
 * focused item and calls SpongMidlet.menuAction when that item reports a change.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class SpongMenu extends GameCanvas implements Runnable {
	private boolean isRunning = false;
	private long lasttick = 0, deltatick = 0;
	SpongMidlet spongMidlet;

	static final int FPS = 30;

	int id;
	/**
	 * Page rectangle in screen pixels; items paint at offsets from (x,y), and drawing is clipped
	 * to it.
	 */
	int x,y,w,h;
	/**
	 * Index into items of the focused item, or -1 while none is focused, in which case keyPressed
	 * does nothing.
	 */
	int selection;

	Vector items;
	Font font;

	public SpongMenu(SpongMidlet m) {
		super(false);
		spongMidlet=m;
		id=0;
		// selected page id
		x=y=w=h=0;
		// menustart,size
		selection=-1;
		items = new Vector();
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
	}

	//---------------------------------------------------------------------------
	public void start() {
		isRunning = true;
		lasttick=System.currentTimeMillis();

		Thread t = new Thread(this);
		t.start();
	}

	public void stop() {
		isRunning = false;
	}

	public void run() {
	  int i;
		while (isRunning) {
			Graphics g = getGraphics();
			g.setClip(0,0,getWidth(),getHeight());
			g.setColor(0);
			g.fillRect(0,0,getWidth(),getHeight());
			g.setClip(x,y,w,h);

			// Items paint in list order, so later items cover earlier ones, such as the background
			// that is added first.
			for (i=0;i<items.size();i++) {
				((SpongMenuItem)items.elementAt(i)).update();
				((SpongMenuItem)items.elementAt(i)).paint(x,y,g);
			}

			flushGraphics();

			// wait refresh (30 ms per frame)
			int msec = (int)(System.currentTimeMillis()-lasttick); 
			// Pads each frame to 30 ms: if drawing took 12 ms the thread sleeps 18 ms, and a frame
			// over 30 ms gets no sleep.
			if (msec<30) {
				try {
					Thread.sleep(30-msec);
				} catch (InterruptedException e) {
					stop();
				}
			}
			lasttick=System.currentTimeMillis();
			if (lasttick%5==0) deltatick=msec;
		}
	}

	//---------------------------------------------------------------------------
	protected void keyPressed(int keyCode) {
	  int i;
	  int action;
	  SpongMenuItem oit,nit=null;

		if (!isRunning) return;
		if (selection==-1) return;
		action=this.getGameAction(keyCode);
		oit=(SpongMenuItem)items.elementAt(selection);

		if (action==Canvas.LEFT || action==Canvas.RIGHT || action==Canvas.FIRE) {
			if (oit.action(action)) {
				spongMidlet.menuAction(oit.id,action);
			}
		} else if (action==Canvas.UP) {
			// Walks back past items with id 0, which cannot be selected; with a background at
			// index 0 and the focus at index 1, the loop ends at -1 and the focus stays where it
			// is.
			for (i=selection-1;i>=0;i--){
				nit=(SpongMenuItem)items.elementAt(i);
				if (nit.id!=0) break;
			}
			if (i>=0) {
				oit.flags&=~SpongMenuItem.FOCUSED;
				selection=i;
				nit.flags|=SpongMenuItem.FOCUSED;
			}
		} else if (action==Canvas.DOWN)  {
			for (i=selection+1;i<items.size();i++){
				nit=(SpongMenuItem)items.elementAt(i);
				if (nit.id!=0) break;
			}
			if (i<items.size()) {
				oit.flags&=~SpongMenuItem.FOCUSED;
				selection=i;
				nit.flags|=SpongMenuItem.FOCUSED;
			}
		}

	}
	
	//---------------------------------------------------------------------------
	public void newPage(int pageid) {
		id=pageid;
		x=y=0;
		w=getWidth();
		h=getHeight();
		selection=-1;
		items.removeAllElements();
	}

	//---------------------------------------------------------------------------
	public void newPage(int pageid,int width,int height) {
		id=pageid;
		w=width;
		h=height;
		// Centers the page: a 128 by 160 page on a 240 by 320 screen gives x=56, y=80.
		x=(getWidth()-w)/2;
		y=(getHeight()-h)/2;
		selection=-1;
		items.removeAllElements();
	}

	//---------------------------------------------------------------------------
	public int addItem(SpongMenuItem it) {
		items.addElement(it);
		return items.indexOf(it);
	}

	//---------------------------------------------------------------------------
	public int findItem(int itemid) {
	  int i;
		for (i=0;i<items.size();i++) {
			if (((SpongMenuItem)items.elementAt(i)).id==itemid) return i;
		}
		return -1;
	}

	//---------------------------------------------------------------------------
	public SpongMenuItem getItem(int idx) {
		return (SpongMenuItem)items.elementAt(idx);
	}

	//---------------------------------------------------------------------------
	public int selectItem(int id) {
	  int i=findItem(id);
	  if (i==-1) return -1;
		if (selection>=0) ((SpongMenuItem)items.elementAt(selection)).flags&=~SpongMenuItem.FOCUSED;
		((SpongMenuItem)items.elementAt(i)).flags|=SpongMenuItem.FOCUSED;
		selection=i;
		return selection;
	}

	//---------------------------------------------------------------------------
	public int addItemBackground(String imgfile) {
		// The background gets id 0, so navigation never focuses it. When its image loads, the page
		// rectangle becomes the image size, centered on the screen.
		SpongMenuItem mi = new SpongMenuItem();
		mi.createSprite(0,imgfile,0,0);
		if (mi.sprite!=null) {
			w=mi.sprite.getWidth();
			h=mi.sprite.getHeight();
			x=(getWidth()-w)/2;
			y=(getHeight()-h)/2;
		}
		mi.setPos(0,0);
		return addItem(mi);
	}
}
