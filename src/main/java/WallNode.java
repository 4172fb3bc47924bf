// 2D motion - Wall node

class WallNode {
	/**
	 * Plain data holder. The constructor sets only x and y; the rest are left at 0.
	 */
	float pos;
	float x,y,dx,dy,size;
	float nx,ny;
	float bnx,bny;
	
	public WallNode(float x,float y) {
		this.x=x; this.y=y;
	}
}
