/*
 * A single drawable menu element whose kind is set by the create method called after construction:
 * filled rectangle, text, plain sprite, two-frame button or multi-value button. Each item holds a
 * current position (x,y) and a target (tx,ty). update moves the current position toward the target
 * once per frame, so changing only tx or ty makes the item slide. paint draws it at the page
 * origin plus the current position, and action steps value in response to LEFT, RIGHT and FIRE,
 * which paint uses to pick the sprite frame together with flags.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

class SpongMenuItem {
	public int id=0, flags=0;
	public int x,y,tx=0,ty,w,h,align;
	public int color1, color2; // text: color1 normal, color2 focused; fillrect: color1
	public boolean filled;
	public String text;
	public int frame;
	public Sprite sprite;
	public int value,valuecount;

	static final int FOCUSED = 1;
	static final int BUTTON = 2;
	static final int MULTIBUTTON = 4;

	public SpongMenuItem() {
		x=ty=y=h=w=0;
		align=Graphics.HCENTER | Graphics.TOP;
		color1=color2=0xffffff;
		filled=false;

		text=null;

		frame=0;
		sprite=null;
		
		value=0;
		valuecount=1;
	}

	public void createFillRect(int id,int x,int y,int w,int h) {
		this.id=id;
		filled=true;
		this.tx=x; this.x=x;
		this.ty=y; this.y=y;
		this.w=w; this.h=h;
	}

	public void createText(int id,String text,int x,int y,int align) {
		this.id=id;
		this.tx=x; this.x=x;
		this.ty=y; this.y=y;
		this.align=align;
		color1=0xffa000;
		color2=0xffff80;
		this.text=text;
	}

	public void createSprite(int id,String res,int x,int y) {
		this.id=id;
		this.tx=x; this.x=x;
		this.ty=y; this.y=y;
		sprite=SpongUtil.loadSprite(res);
		w=sprite.getWidth();
		h=sprite.getHeight();
	}

	public void createButton(int id,Sprite s,int f,int x,int y) {
		this.id=id;
		this.flags=this.flags|BUTTON;
		this.tx=x; this.x=x;
		this.ty=y; this.y=y;
		frame=f;
		sprite=new Sprite(s);
		w=sprite.getWidth();
		h=sprite.getHeight();
	}

	public void createMultiButton(int id,Sprite s,int f,int count,int x,int y) {
		this.id=id;
		this.flags=this.flags|MULTIBUTTON;
		this.tx=x; this.x=x;
		this.ty=y; this.y=y;
		frame=f;
		sprite=new Sprite(s);
		w=sprite.getWidth();
		h=sprite.getHeight();
		valuecount=count;
	}

	public void setPos(int x,int y) {
		this.tx=x; this.x=x;
		this.ty=y; this.y=y;
	}

	public boolean action(int action) {
		if (action==Canvas.LEFT && value>0) {
			value--;
			return true;
		} else if (action==Canvas.RIGHT && value<valuecount-1) {
			value++;
			return true;
		} else if (action==Canvas.FIRE) {
			// FIRE wraps around: with valuecount 3 and value 2 it gives 0, and it reports true
			// even when valuecount is 1 and the value stays 0.
			value=(value+1)%valuecount;
			return true;
		}
		return false;
	}

	public void update() {
		if (x!=tx||y!=ty) {
		  int cvx,cvy;
			int bogus=16;// max

			cvx=tx-x;
			// Moves half the remaining distance, capped at 16 pixels per frame: a gap of 100
			// closes by 16 per frame at first, and a gap of 3 closes in three steps of 1, so the
			// item lands exactly on the target.
			if (Math.abs(cvx)>1) cvx/=2;
			if (cvx>bogus) cvx=bogus;
			if (cvx<-bogus) cvx=-bogus;
			cvy=ty-y;
			if (Math.abs(cvy)>1) cvy/=2;
			if (cvy>bogus) cvy=bogus;
			if (cvy<-bogus) cvy=-bogus;

			x+=cvx;
			y+=cvy;
		}
	}
	
	public void paint(int x1,int y1,Graphics g) {
	  int i;
		if (filled) {
			g.setColor(color1);
			g.fillRect(x1+x,y1+y,w,h);
		}
		if (sprite!=null) {
			sprite.setPosition(x1+x,y1+y);
			i=sprite.getWidth(); // avoid painting out-of-visibility sprites (the clip is the page)
			if (x>g.getClipWidth()||x+i<0) return;

			if ((flags&BUTTON)!=0) {
				if ((flags&FOCUSED)!=0) i=frame+1; else i=frame;
			} else if ((flags&MULTIBUTTON)!=0) {
				// Each value owns a pair of frames, normal then focused: frame 6, value 2, focused
				// gives 6+4+1=11.
				if ((flags&FOCUSED)!=0) i=frame+value*2+1; else i=frame+value*2;
			} else {
				i=frame+value;
			}
			// An index past the frame sequence keeps whatever frame the sprite already shows.
			if (i<sprite.getFrameSequenceLength()) sprite.setFrame(i);
			sprite.paint(g);
		}
		if (text!=null) {
			if ((flags&FOCUSED)!=0) g.setColor(color2);
			else g.setColor(color1);
			SpongUtil.drawMultilineString(text,x1+x,y1+y,align,g);
		}
	}
}
