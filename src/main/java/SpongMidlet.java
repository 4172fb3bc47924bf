/*
 * Runs the application lifecycle and switches between a menu canvas and a game canvas, holding at
 * most one of each plus the looping background music. startApp builds the menu and opens the main
 * page. Menu item actions arrive in menuAction, which opens another page, updates the sound, skill
 * or level settings, quits, or destroys the menu and starts SpongGame with the chosen level. The
 * page builders add items in a fixed order that menuAction relies on, such as the level
 * screenshots sitting at indexes 1 to LEVELS.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class SpongMidlet extends MIDlet{
	private SpongGame spongGame;
	private SpongMenu spongMenu;

	/**
	 * Settings kept across pages and games: cfgSound is the 0 or 1 value of the Sound button,
	 * cfgSkill is the 0 to 2 value of the Skill button, and cfgLevel is a level index from 0 to
	 * LEVELS-1.
	 */
	int cfgSound=1, cfgSkill=1, cfgLevel = 0;
	Player music;

	static final int LEVELS = 4;

    static final int GAME_WIDTH = 128;
    static final int GAME_HEIGHT = 160;

	//Menu pages
	static final int ID_MAINMENU = 1;
	static final int ID_ABOUTMENU = 2;
	static final int ID_LEVELMENU = 3;

	//Menu items - MainMenu
	static final int ID_PLAY = 1;
	static final int ID_SOUND = 2;
	static final int ID_SKILL = 3;
	static final int ID_ABOUT = 4;
	static final int ID_EXIT = 5;

	//Menu items - LevelMenu
	static final int ID_LEVEL = 6;

	//Menu item - About&1PlayerPause menu
	static final int ID_MAIN = 10;

	//Menu item - 2Player menu
	static final int ID_GAMESTART = 20;
	static final int ID_GAMESTOP = 21;

	// menu items coordinates
	static final int M_TEXT_H = 18;
	/**
	 * Vertical positions laid out for a GAME_HEIGHT-high screen; the builders scale them by page
	 * height, so M_MAIN_TEXT_Y becomes 56*320/160=112 on a 320-pixel page.
	 */
	static final int M_LEVEL_SHOT_Y = 30;
	static final int M_MAIN_TEXT_Y = 56;
	static final int M_LEVEL_TEXT_Y = 114;
	static final int M_ABOUT_TEXT_Y = 134;

	//---------------------------------------------------------------------------
	public SpongMidlet() {
		music=SpongUtil.loadSound("/music.mid",getClass());
	}

	//---------------------------------------------------------------------------
	public void startApp() {
		// On a resume after pauseApp the current menu or game goes on as it was.
		if (spongMenu!=null||spongGame!=null) return;
		menuCreate();
		menuOpenMain();

		if (cfgSound!=0) SpongUtil.playSound(music,true);
		SpongUtil.setVolume(music,30);
	}

	//---------------------------------------------------------------------------
	public void pauseApp() {
	}

	//---------------------------------------------------------------------------
	public void destroyApp(boolean unconditional) {
		if (music!=null) music.close();
		gameDestroy();
		menuDestroy();
		Display.getDisplay(this).setCurrent(null);
	}
	
	//---------------------------------------------------------------------------
	public void menuCreate() {
		SpongUtil.setVolume(music,30);
		spongMenu=new SpongMenu(this);
		spongMenu.setFullScreenMode(true);
		spongMenu.start();
		Display.getDisplay(this).setCurrent(spongMenu);
	}

	//---------------------------------------------------------------------------
	public void menuDestroy() {
		if (spongMenu==null) return;
		// stop only clears the running flag; the menu thread leaves its loop after the frame in
		// progress.
		spongMenu.stop();
		spongMenu=null;
	}
	
	//---------------------------------------------------------------------------
	public void menuAction(int itemid,int action) {
	  SpongMenuItem it;
	  int i,j;

		// ID_GAMESTOP is the one id handled while no menu exists, and it is ignored unless a game
		// is running.
		if (spongMenu==null && itemid!=ID_GAMESTOP) return;
		if (spongGame==null && itemid==ID_GAMESTOP) return;

		switch(itemid) {
			// Main menu
			case ID_PLAY:
				menuOpenLevel();
				break;

			case ID_SOUND:
				// The selected item is the one that raised this action, because keyPressed
				// forwards keys only to the focused item.
				cfgSound=spongMenu.getItem(spongMenu.selection).value;
				if (cfgSound!=0) SpongUtil.playSound(music,true);
				else SpongUtil.stopSound(music);
				break;

			case ID_SKILL:
				cfgSkill=spongMenu.getItem(spongMenu.selection).value;
				break;

			case ID_ABOUT:
				menuOpenAbout();
				break;

			case ID_EXIT:
				// destroyApp releases the music and both canvases before notifyDestroyed tells the
				// platform the MIDlet is done.
				destroyApp(false);
				notifyDestroyed();
				break;
				
			//About/Help menus
			case ID_MAIN:
				menuOpenMain();
				break;

			case ID_LEVEL:
				if (action==Canvas.FIRE) {
					// FIRE on the level button starts the game at cfgLevel, the level last chosen
					// with LEFT or RIGHT; the menu thread is stopped first.
					menuDestroy();
					gameCreate();
					break;
				}
				cfgLevel=spongMenu.getItem(spongMenu.selection).value;
				//reposition
				for (i=0;i<LEVELS;i++) {
					it=spongMenu.getItem(1+i);
					j=it.w;
					// Slides the screenshots so the chosen one is centered: with a 128-wide page,
					// 64-wide shots and cfgLevel 1, the targets are -32, 32, 96 and 160.
					it.tx=(spongMenu.w-j)/2+(i-cfgLevel)*j;
				}
				break;
				
			case ID_GAMESTOP:
				gameDestroy();
				// A fresh menu canvas is built, since menuDestroy dropped the old one when the
				// game started.
				menuCreate();
				menuOpenMain();
				break;

			case ID_GAMESTART:
				menuDestroy();
				gameCreate();
				break;
		}
	}

	//---------------------------------------------------------------------------
	/* Main menu: background plus a column of buttons
	   (Play, Sound, Skill, About, Exit) taken from texts.png,
	   starting at M_MAIN_TEXT_Y and spaced M_TEXT_H apart
	   (both scaled from a GAME_HEIGHT-high screen)
	*/
	void menuOpenMain() {
	  Sprite sprites;
	  int y,x,i;
	  
		spongMenu.newPage(ID_MAINMENU);
		spongMenu.addItemBackground("/pg_menu.png");
		sprites= SpongUtil.loadSpriteCells("/texts.png",2,10);

		// Spacing and start position scale with page height: a 320-high page gives 18*320/160=36
		// pixels between buttons and a first button at y=112.
		i=M_TEXT_H*spongMenu.h/GAME_HEIGHT;// text spacing
		x=(spongMenu.w-sprites.getWidth())/2; //buttons x
		y=M_MAIN_TEXT_Y*spongMenu.h/GAME_HEIGHT;

		SpongMenuItem it1 = new SpongMenuItem();
		it1.createButton(ID_PLAY,sprites,0,x,y);
		spongMenu.addItem(it1);
		y+=i;
		SpongMenuItem it2 = new SpongMenuItem();
		// With two frames per value, Sound uses frames 2 to 5 and Skill uses frames 6 to 11, so
		// the About, Exit, back and level buttons start at 12, 14, 16 and 18.
		it2.createMultiButton(ID_SOUND,sprites,2,2,x,y);
		it2.value=cfgSound;
		spongMenu.addItem(it2);
		y+=i;
		SpongMenuItem it3 = new SpongMenuItem();
		it3.createMultiButton(ID_SKILL,sprites,6,3,x,y);
		it3.value=cfgSkill;
		spongMenu.addItem(it3);
		y+=i;
		SpongMenuItem it4 = new SpongMenuItem();
		it4.createButton(ID_ABOUT,sprites,12,x,y);
		spongMenu.addItem(it4);
		y+=i;
		SpongMenuItem it5 = new SpongMenuItem();
		it5.createButton(ID_EXIT,sprites,14,x,y);
		spongMenu.addItem(it5);
		y+=i;

		//focus
		spongMenu.selectItem(ID_PLAY);
	}

	/* Level select menu: a row of level screenshots at M_LEVEL_SHOT_Y
	   sliding horizontally so the selected one is centered, two black
	   border rects masking the neighbours, then the level button
	   at M_LEVEL_TEXT_Y and the back button below it
	*/
	void menuOpenLevel() {
	  Sprite sprites;
	  int x,y,i;
	  SpongMenuItem it=null,it1,it2;

		spongMenu.newPage(ID_LEVELMENU);
		spongMenu.addItemBackground("/pg_level.png");
		sprites= SpongUtil.loadSpriteCells("/texts.png",2,10);

		y=M_LEVEL_SHOT_Y*spongMenu.h/GAME_HEIGHT;
		for (i=0;i<LEVELS;i++) {
			it=new SpongMenuItem();
			it.createSprite(0,"/level"+(i+1)+"s.png",0,0);
			x=it.w;
			// Each shot starts right of center and slides to the target set on the next line, so
			// the row animates in when the page opens.
			it.setPos((spongMenu.w+x)/2+i*x, y);
			it.tx=(spongMenu.w-x)/2+(i-cfgLevel)*x;
			spongMenu.addItem(it);
		}

		x=(spongMenu.w-it.w)/2;
		y=it.h;

		it1=new SpongMenuItem();
		// Black rectangles as high as a shot cover the strips left and right of the centered shot;
		// since they are added later, they paint over the sliding neighbours.
		it1.createFillRect(0,0,M_LEVEL_SHOT_Y*spongMenu.h/GAME_HEIGHT,x,y);
		it1.color1=0x000000;
		spongMenu.addItem(it1);
		it2=new SpongMenuItem();
		it2.createFillRect(0,spongMenu.w-x,M_LEVEL_SHOT_Y*spongMenu.h/GAME_HEIGHT,x,y);
		it2.color1=0x000000;
		spongMenu.addItem(it2);

		x=(spongMenu.w-sprites.getWidth())/2; //buttons x
		y=M_LEVEL_TEXT_Y*spongMenu.h/GAME_HEIGHT;

		SpongMenuItem itplay = new SpongMenuItem();
		itplay.createButton(ID_LEVEL,sprites,18,x,y);
		// Only BUTTON is set, so the frame shows focus only, while valuecount lets LEFT and RIGHT
		// step value from 0 to LEVELS-1.
		itplay.valuecount=LEVELS;
		itplay.value=cfgLevel;
		spongMenu.addItem(itplay);
		y+=M_TEXT_H*spongMenu.h/GAME_HEIGHT;

		SpongMenuItem itback = new SpongMenuItem();
		itback.createButton(ID_MAIN,sprites,16,x,y);
		spongMenu.addItem(itback);

		//focus
		spongMenu.selectItem(ID_LEVEL);
	}

	/* About menu: centered multi-line text starting at M_LEVEL_SHOT_Y
	   and a back button at M_ABOUT_TEXT_Y
	*/
	void menuOpenAbout() {
	  Sprite sprites;
	  int x,y;

		spongMenu.newPage(ID_ABOUTMENU);
		spongMenu.addItemBackground("/pg_about.png");
		sprites= SpongUtil.loadSpriteCells("/texts.png",2,10);

		x=(spongMenu.w-sprites.getWidth())/2; //buttons x
		y=M_ABOUT_TEXT_Y*spongMenu.h/GAME_HEIGHT;

		String text = "Super Pong\n\n";
		text+= "by Jordan Blake\n\n";
		text+=" This is a short tech-demo.\n";
		text+="For more info, visit\n\n";
		text+="www.superpong.example";
		SpongMenuItem itabout = new SpongMenuItem();
		itabout.createText(0,text,spongMenu.w/2,M_LEVEL_SHOT_Y*spongMenu.h/GAME_HEIGHT,Graphics.HCENTER|Graphics.TOP);
		itabout.color1=0xa0a0a0;
		spongMenu.addItem(itabout);

		SpongMenuItem itback = new SpongMenuItem();
		itback.createButton(ID_MAIN,sprites,16,x,y);
		spongMenu.addItem(itback);

		//focus
		spongMenu.selectItem(ID_MAIN);
	}
	
	//---------------------------------------------------------------------------
	void gameCreate() {
		// Music is quieter during play; menuCreate sets it back to 30.
		SpongUtil.setVolume(music,10);
		spongGame=new SpongGame(this,cfgLevel);
		spongGame.setFullScreenMode(true);
		spongGame.start();
		Display.getDisplay(this).setCurrent(spongGame);
	}

	//---------------------------------------------------------------------------
	public void gameDestroy() {
		if (spongGame==null) return;
		spongGame.stop();
		spongGame=null;
	}
}
