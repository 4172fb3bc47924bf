/*
 * Models a playing field whose boundary is a closed polygon read from a per-level table, scaled to
 * the level's background sprite and re-centred so x grows right and y grows up from the image
 * centre. loadWalls turns the table into WallNode vertices plus side markers, then computeWalls
 * gives each node its outgoing segment's length, unit direction, start position along the
 * perimeter, flat normal and corner bisector normal. The other methods work in that perimeter
 * coordinate: a position in [0, wallSize) maps to a point, a normal and one of two side ranges.
 * testSegment, testWall and validateDirection collide a moving point with the segments and bounce
 * it, and drawing uses the same centred, y-up coordinates around a screen centre (cx, cy).
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

class SpongMap
{	
	/**
	 * Background image; its size also sets the scale of the wall coordinates, so it must be loaded
	 * before loadWalls runs.
	 */
	private Sprite sprBkgr;
	public int getWidth()  { return sprBkgr.getWidth(); }
	public int getHeight() { return sprBkgr.getHeight(); }

	/**
	 * Total perimeter length, the sum of every segment size; perimeter positions run from 0 up to
	 * this value.
	 */
	public float wallSize;			
	/**
	 * Perimeter ranges of the two sides as [start, end) pairs: row 0 is side A and row 1 is side
	 * B.
	 */
	public float[][] wallSide;		
	public int wallNodesCount;		
	/**
	 * Polygon vertices in order; node i owns the segment from itself to node (i+1) %
	 * wallNodesCount, so the last node closes the loop back to node 0.
	 */
	public WallNode[] wallNodes;

	public float skillDistance;
	public float skillFuzzy;


	/**
	 * Distance from a segment end, in scaled units, within which the corner bisector replaces the
	 * flat normal; also reused as a marker value in the wall tables.
	 */
	static final float CORNER_BOGUS = 2.0f;
	/**
	 * One {skillDistance, skillFuzzy} row per level, indexed by the same level number as
	 * level_walls; both tables have five rows, so level must be 0..4.
	 */
	static final float[][] level_skill =
	{
		{ 1.0f, 1.0f }, 
		{ 1.0f, 1.0f }, 
		{ 1.0f, 1.0f }, 
		{ 1.0f, 1.0f }, 
		{ 1.0f, 1.0f }, 
	};
	// marker entries {1,1}, {-1,-1}, {2,2}, {-2,-2} delimit the two player sides
	static final float[][][] level_walls =
	{
		{
			// outside1 
			{ 1.f, 1.f },
			{ 215.0f, 160.0f }, 
			{ 210.0f, 134.0f }, 
			{ 203.0f, 110.0f }, 
			{ 194.0f, 88.0f }, 
			{ 186.0f, 72.0f }, 
			{ 172.0f, 52.0f }, 
			{ 160.0f, 40.0f }, 
			{ 148.0f, 32.0f }, 
			{ 133.0f, 26.0f }, 
			{ 121.0f, 24.0f }, 
			{ 105.0f, 26.0f }, 
			{ 93.0f, 31.0f }, 
			{ 78.0f, 41.0f }, 
			{ 67.0f, 53.0f }, 
			{ 46.0f, 85.0f }, 
			{ 40.0f, 97.0f }, 
			{ 33.0f, 115.0f }, 
			{ 29.0f, 131.0f }, 
			{ 26.0f, 144.0f },
			{ -1.f, -1.f },
			{ CORNER_BOGUS, CORNER_BOGUS }, 
			{ 24.0f, 160.0f }, 
			{ 24.0f, 178.0f }, 
			{ 25.0f, 192.0f }, 
			{ 29.0f, 208.0f }, 
			{ 35.0f, 221.0f }, 
			{ 42.0f, 233.0f }, 
			{ 50.0f, 244.0f }, 
			{ 60.0f, 253.0f }, 
			{ 73.0f, 262.0f }, 
			{ 85.0f, 268.0f }, 
			{ 96.0f, 272.0f }, 
			{ 110.0f, 274.0f }, 
			{ 120.0f, 275.0f }, 
			{ 135.0f, 274.0f }, 
			{ 150.0f, 270.0f }, 
			{ 164.0f, 264.0f }, 
			{ 178.0f, 254.0f }, 
			{ 188.0f, 245.0f }, 
			{ 196.0f, 236.0f }, 
			{ 204.0f, 222.0f }, 
			{ 211.0f, 208.0f }, 
			{ 215.0f, 191.0f }, 
			{ 216.0f, 175.0f },
			{ -CORNER_BOGUS, -CORNER_BOGUS },
		},
		{
			// outside2 
			{ 1.f, 1.f },			
			{ 226.0f, 179.0f }, 
			{ 228.0f, 167.0f }, 
			{ 226.0f, 155.0f }, 
			{ 222.0f, 142.0f }, 
			{ 214.0f, 131.0f }, 
			{ 198.0f, 117.0f }, 
			{ 188.0f, 105.0f }, 
			{ 180.0f, 95.0f }, 
			{ 177.0f, 85.0f }, 
			{ 174.0f, 75.0f }, 
			{ 171.0f, 60.0f }, 
			{ 165.0f, 43.0f }, 
			{ 159.0f, 33.0f }, 
			{ 149.0f, 23.0f }, 
			{ 137.0f, 17.0f }, 
			{ 126.0f, 13.0f }, 
			{ 112.0f, 13.0f }, 
			{ 97.0f, 18.0f }, 
			{ 85.0f, 25.0f }, 
			{ 74.0f, 37.0f }, 
			{ 69.0f, 48.0f }, 
			{ 67.0f, 57.0f }, 
			{ -1.f, -1.f },			
			{ 66.0f, 68.0f }, 
			{ 67.0f, 81.0f }, 
			{ 70.0f, 98.0f }, 
			{ 72.0f, 111.0f }, 
			{ 71.0f, 126.0f }, 
			{ 68.0f, 141.0f }, 
			{ 61.0f, 155.0f }, 
			{ 54.0f, 166.0f }, 
			{ 42.0f, 177.0f }, 
			{ 31.0f, 187.0f }, 
			{ CORNER_BOGUS, CORNER_BOGUS }, 
			{ 23.0f, 194.0f }, 
			{ 15.0f, 206.0f }, 
			{ 11.0f, 220.0f }, 
			{ 11.0f, 234.0f }, 
			{ 13.0f, 245.0f }, 
			{ 17.0f, 255.0f }, 
			{ 23.0f, 265.0f }, 
			{ 32.0f, 275.0f }, 
			{ 45.0f, 282.0f }, 
			{ 60.0f, 287.0f }, 
			{ 74.0f, 287.0f }, 
			{ 90.0f, 283.0f }, 
			{ 103.0f, 275.0f }, 
			{ 111.0f, 267.0f }, 
			{ 120.0f, 254.0f }, 
			{ 131.0f, 242.0f }, 
			{ 144.0f, 233.0f }, 
			{ 160.0f, 227.0f }, 
			{ 178.0f, 223.0f }, 
			{ 194.0f, 218.0f }, 
			{ 207.0f, 211.0f }, 
			{ 216.0f, 201.0f }, 
			{ 222.0f, 190.0f }, 
			{ -CORNER_BOGUS, -CORNER_BOGUS },
		}, 
		{
			// platformS
			{ 1.f, 1.f },			
			{ 220.0f, 88.0f }, 
			{ 220.0f, 34.0f }, 
			{ 158.0f, 34.0f }, 
			{ 138.0f, 19.0f }, 
			{ 102.0f, 19.0f }, 
			{ 82.0f, 34.0f }, 
			{ 19.0f, 34.0f }, 
			{ -1.f, -1.f },			
			{ 19.0f, 88.0f }, 
			{ 34.0f, 107.0f }, 
			{ 34.0f, 192.0f }, 
			{ CORNER_BOGUS, CORNER_BOGUS }, 
			{ 19.0f, 211.0f }, 
			{ 19.0f, 265.0f }, 
			{ 82.0f, 265.0f }, 
			{ 101.0f, 280.0f }, 
			{ 138.0f, 280.0f }, 
			{ 157.0f, 265.0f },
			{ 220.0f, 265.0f }, 
			{ -CORNER_BOGUS, -CORNER_BOGUS }, 
			{ 220.0f, 211.0f }, 
			{ 205.0f, 192.0f }, 
			{ 205.0f, 107.0f },
		},
		{
			// donut
			{ 1.f, 1.f },
			{ 207.0f, 150.0f }, 
			{ 225.0f, 58.0f },  
			{ 172.0f, 13.0f }, 
			{ 120.0f, 25.0f }, 
			{ 67.0f, 13.0f }, 
			{ 15.0f, 58.0f }, 
			{ -1.f, -1.f },			
			{ CORNER_BOGUS, CORNER_BOGUS }, 
			{ 33.0f, 150.0f }, 
			{ 15.0f, 240.0f }, 
			{ 67.0f, 285.0f }, 
			{ 120.0f, 274.0f },
			{ 172.0f, 286.0f }, 
			{ 223.0f, 242.0f }, 
			{ -CORNER_BOGUS, -CORNER_BOGUS }, 
		},
		{
			// triangle
			{ 1.f, 1.f },
			{ 216.0f, 150.0f }, 
			{ 225.0f, 62.0f }, 
			{ 177.0f, 15.0f }, 
			{ 133.0f, 23.0f },  
			{ 107.0f, 23.0f }, 
			{ 62.0f, 15.0f }, 
			{ 13.0f, 62.0f }, 
			{ -1.f, -1.f },			
			{ CORNER_BOGUS, CORNER_BOGUS }, 
			{ 22.0f, 150.0f },  
			{ 13.0f, 238.0f }, 
			{ 62.0f, 284.0f }, 
			{ 108.0f, 276.0f },
			{ 132.0f, 276.0f }, 
			{ 177.0f, 284.0f }, 
			{ 225.0f, 238.0f }, 
			{ -CORNER_BOGUS, -CORNER_BOGUS }, 
		},
	};
	
	
	public SpongMap(int level) 
	{
		System.out.println("LEVEL "+level);
		
		// Level numbers are zero-based while image names start at 1, so level 0 loads /level1.png.
		sprBkgr = SpongUtil.loadSprite("/level"+(level+1)+".png");
		loadWalls(level);
		System.out.println(" wall nodes="+wallNodesCount);
		System.out.println(" total wall size="+wallSize);
		System.out.println(" side A="+wallSide[0][0]+" ... "+wallSide[0][1]);
		System.out.println(" side B="+wallSide[1][0]+" ... "+wallSide[1][1]);
		// These come after the walls are built, but they read only the static table.
		skillDistance = level_skill[level][0];
		skillFuzzy = level_skill[level][1];
	}

	public int getSide(float pos)
	{
		// Half-open ranges, so a position on a boundary belongs to the side that starts there;
		// anything outside both ranges gives -1.
		if (pos >= wallSide[0][0] && pos < wallSide[0][1])
			return 0;
		else if (pos >= wallSide[1][0] && pos < wallSide[1][1])
			return 1;
		else
			return -1;
	}
		
		
	public Vec2 getXY(float pos)
	{
		// Linear search for the first segment whose end lies past pos; pos is expected in [0,
		// wallSize) as clampPos produces, and pos >= wallSize yields null.
		int i = 0;
		for (; i<wallNodesCount; i++)
		{
			if (pos < wallNodes[i].pos + wallNodes[i].size)
				break;
		}
		if (i == wallNodesCount)
			return null;

		// t*size equals pos - node.pos, so the point is the node moved that far along its unit
		// direction.
		float t = (pos - wallNodes[i].pos)/wallNodes[i].size;
		float x = wallNodes[i].x + wallNodes[i].dx*t*wallNodes[i].size;
		float y = wallNodes[i].y + wallNodes[i].dy*t*wallNodes[i].size;
		return new Vec2(x, y);
	}
		
		
	public Vec2 getNor(float pos)
	{
		int i = 0;
		for (; i<wallNodesCount; i++)
		{
			if (pos < wallNodes[i].pos + wallNodes[i].size)
				break;
		}
		if (i == wallNodesCount)
			return null;

		// Near the ends of a segment the corner bisector is used. For a segment at pos 10 with
		// size 20, pos 11 gives node i's bisector, pos 29 gives node j's bisector, and pos 20
		// gives the flat normal.
		int j = (i+1) % wallNodesCount;
		if (pos <= wallNodes[i].pos + CORNER_BOGUS)
			return new Vec2(wallNodes[i].bnx, wallNodes[i].bny);
		else if (pos >= wallNodes[i].pos + wallNodes[i].size - CORNER_BOGUS)
			return new Vec2(wallNodes[j].bnx, wallNodes[j].bny);
		else
			return new Vec2(wallNodes[i].nx, wallNodes[i].ny);
	}


	public float clampPos(float pos)
	{
		// Java's % keeps the dividend's sign, so negative input needs the extra wallSize: with
		// wallSize 100, 250 becomes 50 and -30 becomes 70.
		if (pos >= wallSize)
			return pos % wallSize;
		else if (pos < 0)
			return wallSize + (pos % wallSize);
		else
			return pos;
	}


	public void loadWalls(int level)
	{
		int raw_len = level_walls[level].length;
		// Sized for exactly four marker rows per table; every table below has one of each kind.
		wallNodes = new WallNode[raw_len-4];

		// Table coordinates assume a 240x300 image; these ratios stretch them to the real sprite
		// size.
		float lwScaleX = getWidth() / 240.0f;
		float lwScaleY = getHeight()/ 300.0f;

		// parse wall data for bogus entries
		int[][] rangeStart = { {-1, -1}, {-1, -1} };
		wallNodesCount = 0;
		for (int i=0; i<raw_len; i++)
		{
			float x = level_walls[level][i][0];
			float y = level_walls[level][i][1];
			// Each marker records the index of the next real node, so it marks where a side starts
			// or ends. In the donut table this gives {0, 6} and {6, 12}.
			if (x == 1.f && y == 1.f)
				rangeStart[0][0] = wallNodesCount;
			else if (x == -1.f && y == -1.f)
				rangeStart[0][1] = wallNodesCount;
			else if (x == CORNER_BOGUS && y == CORNER_BOGUS)
				rangeStart[1][0] = wallNodesCount;
			else if (x == -CORNER_BOGUS && y == -CORNER_BOGUS)
				rangeStart[1][1] = wallNodesCount;
			else
			{
				// Re-centres on (120, 150) and flips y: with scale 1, table point (215, 160)
				// becomes (95, -10).
				wallNodes[wallNodesCount] =
					new WallNode(lwScaleX * (x-120.f), 
					             lwScaleY * (150.f-y));
				wallNodesCount++;
			}
		}
		
		if (rangeStart[0][0] == -1)
			rangeStart[0][0] = rangeStart[0][0];
		// A missing side-A end or side-B start falls back to the middle node: with 12 nodes, index
		// 6.
		if (rangeStart[0][1] == -1)
			rangeStart[0][1] = wallNodesCount/2;
		if (rangeStart[1][0] == -1)
			rangeStart[1][0] = wallNodesCount/2;
		if (rangeStart[1][1] == -1)
			rangeStart[1][1] = rangeStart[0][0];
		
		computeWalls(rangeStart);
	}


	public void computeWalls(int[][] rangeStart)
	{
		// compute wall segments
		float pos = 0;
		for (int i=0; i<wallNodesCount; i++)
		{
			// Neighbours wrap around so the first and last nodes also get a full corner.
			int last = (i==0) ? wallNodesCount-1 : i-1;
			int next = (i==wallNodesCount-1) ? 0 : i+1;

			float x  = wallNodes[i].x;
			float y  = wallNodes[i].y;
			float lx = wallNodes[last].x;
			float ly = wallNodes[last].y;
			float nx = wallNodes[next].x;
			float ny = wallNodes[next].y;

			float dx = nx - x;
			float dy = ny - y;
			float d = (float)Math.sqrt(dx*dx + dy*dy);
			wallNodes[i].size = d;
			wallNodes[i].dx = dx / d;
			wallNodes[i].dy = dy / d;
			wallNodes[i].pos = pos;
			// pos accumulates, so each node's pos is the perimeter distance from node 0 to its
			// start.
			pos += d;

			// compute segment normal
			float xy = (nx-lx) * (y-ly) - (x-lx) * (ny-ly); // area, >0 for left, <0 for right
			float nvx;
			float nvy;
			float bnvx;
			float bnvy;
			if (((int)xy) == 0)
			{
				// (y - ny, nx - x) is the segment direction rotated a quarter turn, i.e. (-dy, dx)
				// before scaling.
				nvx = y - ny;
				nvy = -(x - nx);
				bnvx = nvx;
				bnvy = nvy;
			}
			else
			{
				nvx = y - ny;
				nvy = -(x - nx);
				// compute bisector between left & right segments
				float lastDist = (float)Math.sqrt((lx-x)*(lx-x) + (ly-y)*(ly-y));
				float nextDist = (float)Math.sqrt((nx-x)*(nx-x) + (ny-y)*(ny-y));
				// The sum of the unit vectors toward both neighbours bisects the corner. With last
				// (0,0), node (1,0) and next (1,-1), xy is 1, so the raw (-1,-1) is negated to
				// (1,1), landing between the flat normals (0,1) and (1,0) on the normal side.
				bnvx = (lx-x) / lastDist + (nx-x) / nextDist;
				bnvy = (ly-y) / lastDist + (ny-y) / nextDist;
				if (xy > 0)
				{
					bnvx = -bnvx;
					bnvy = -bnvy;
				}
			}
			float len = (float)Math.sqrt(nvx*nvx + nvy*nvy);
			nvx = nvx / len;
			nvy = nvy / len;
			wallNodes[i].nx = nvx;
			wallNodes[i].ny = nvy;
			len = (float)Math.sqrt(bnvx*bnvx + bnvy*bnvy);
			bnvx = bnvx / len;
			bnvy = bnvy / len;
			wallNodes[i].bnx = bnvx;
			wallNodes[i].bny = bnvy;
		}
		wallSize = pos;
		wallSide = new float[2][2];
		wallSide[0][0] = wallNodes[rangeStart[0][0]].pos;
		wallSide[0][1] = wallNodes[rangeStart[0][1]].pos;
		wallSide[1][0] = wallNodes[rangeStart[1][0]].pos;
		// When the side-B end marker comes after the last node, its index equals wallNodesCount
		// and has no node, so the end is the full perimeter.
		wallSide[1][1] = (rangeStart[1][1] < wallNodesCount ? wallNodes[rangeStart[1][1]].pos : wallSize);
	}

	
	public HitInfo testWall(int wallNum, float x0, float y0, float dx, float dy, float dt)
	{
		float ax = wallNodes[wallNum].x;
		float ay = wallNodes[wallNum].y;
		float anx = wallNodes[wallNum].nx;
		float any = wallNodes[wallNum].ny;
		
		int wallNum2 = (wallNum + 1) % wallNodesCount;
		float bx = wallNodes[wallNum2].x;
		float by = wallNodes[wallNum2].y;
		
		// The motion is tested as the segment from (x0, y0) to where the point would be after dt.
		Vec2 vectHit = SpongUtil.intersect(ax, ay, bx, by, x0, y0, x0+dx*dt, y0+dy*dt);

		if (vectHit == null)
			return null;

		HitInfo hi = new HitInfo();
		hi.wall = wallNum;
		hi.x = vectHit.x;
		hi.y = vectHit.y;
			
		// where on the wall it was hit?
		float ax2 = vectHit.x - ax;
		float ay2 = vectHit.y - ay;
		float dist = (float)Math.sqrt(ax2*ax2 + ay2*ay2);
		// Distance from the segment start plus the segment's own start gives the hit's perimeter
		// position.
		hi.pos = wallNodes[wallNum].pos + dist;
			
		// get 2D normal at collision site
		if (dist <= CORNER_BOGUS)
		{
			hi.nx = wallNodes[wallNum].bnx;
			hi.ny = wallNodes[wallNum].bny;
			hi.corner = -1;
		}
		else if (dist >= wallNodes[wallNum].size - CORNER_BOGUS)
		{
			hi.nx = wallNodes[wallNum2].bnx;
			hi.ny = wallNodes[wallNum2].bny;
			hi.corner = 1;
		}
		else
		{
			hi.nx = anx;
			hi.ny = any;
			hi.corner = 0;
		}

		// just reverse component normal to directly reverse (bounce)
		float dotProduct = dx * hi.nx + dy * hi.ny;
		// A positive dot means moving the same way as the normal, so such crossings from the back
		// are not counted as hits.
		if (dotProduct > 0)
			return null;

		dotProduct = -dotProduct;			  // reverse to reflect
		
		// Nearly head-on hits reverse exactly. Otherwise d + 2|d·n|n reflects: d (0.6,-0.8) on n
		// (0,1) gives (0.6,0.8).
		if (dotProduct > 0.999f)
		{
			hi.dx = -dx;
			hi.dy = -dy;
		}
		else // reflect
		{
			float dxbounce = dx + hi.nx * dotProduct * 2.0f;
			float dybounce = dy + hi.ny * dotProduct * 2.0f;
			float lenbounce = (float)Math.sqrt(dxbounce*dxbounce + dybounce*dybounce);
			hi.dx = dxbounce/lenbounce;
			hi.dy = dybounce/lenbounce;
		}
		return hi;
	} // bounce
	

	
	public HitInfo testSegment(float x0, float y0, float dx, float dy, float dt)
	{
		HitInfo hiFound = null;
		// Start limit: hits farther than about 316 units (sqrt 99999) are never chosen.
		float len2Found = 99999.f;
		for (int wallNum=0; wallNum<wallNodesCount; wallNum++)
		{
			HitInfo hi = testWall(wallNum, x0, y0, dx, dy, dt);
			if (hi != null)
			{
				float len2 = (hi.x-x0)*(hi.x-x0) + (hi.y-y0)*(hi.y-y0);
				// Strict comparison keeps the lower wall index on equal distances.
				if (len2 < len2Found)
				{
					len2Found = len2;
					hiFound = hi;
				}
			}
		} // for outside pieces 
		return hiFound;
	}



	// does a point lies within the game area?
	public boolean testInside(float x0, float y0)
	{
		int hits = 0;
		for (int wallNum=0; wallNum<wallNodesCount; wallNum++)
		{
			float ax = wallNodes[wallNum].x;
			float ay = wallNodes[wallNum].y;
			// Casts a horizontal ray one image width to the right; an odd number of crossed
			// segments means the point is inside.
			Vec2 vectHit = SpongUtil.intersect( ax, ay, ax + wallNodes[wallNum].dx * wallNodes[wallNum].size,
			                                    ay + wallNodes[wallNum].dy * wallNodes[wallNum].size,
			                                    x0, y0, x0 + getWidth(), y0 );
			if (vectHit != null)
				hits++;
		}
		return (hits % 2 != 0);
	}
	
	
	public boolean validateDirection(HitInfo hi)
	{
		int wallNum = hi.wall;
		// Sign of the cross product of direction and normal: with the flat normal (-w.y, w.x),
		// moving along wall direction w gives a positive value. Near zero the direction is along
		// the normal and is left unchanged.
		float hnxy = hi.dx * hi.ny - hi.dy * hi.nx;	 
		if (hnxy > 0.001f)
		{
			// At a corner, the neighbouring wall the ball heads toward decides whether the bounce
			// is too shallow.
			if (hi.corner == 1)
				wallNum = (hi.wall+1) % wallNodesCount;
		}
		else if (hnxy < -0.001f)
		{
			if (hi.corner == -1)
				wallNum = (hi.wall==0) ? wallNodesCount-1 : hi.wall-1;
		}
		else
			return false;

		float dotProduct = hi.dx * wallNodes[wallNum].nx + hi.dy * wallNodes[wallNum].ny;
		// Below 0.03 the direction barely leaves that wall. It is replaced by 20% normal plus 80%
		// wall direction toward the same lean: normal (0,1) and wall direction (1,0) give about
		// (0.97, 0.24) after normalising.
		if (dotProduct < 0.03f)
		{
			if (hnxy > 0.001f)
			{
				hi.dx = wallNodes[wallNum].nx*0.2f + wallNodes[wallNum].dx*0.8f;
				hi.dy = wallNodes[wallNum].ny*0.2f + wallNodes[wallNum].dy*0.8f;
			}
			else
			{
				hi.dx = wallNodes[wallNum].nx*0.2f - wallNodes[wallNum].dx*0.8f;
				hi.dy = wallNodes[wallNum].ny*0.2f - wallNodes[wallNum].dy*0.8f;
			}
			float len = (float)Math.sqrt(hi.dx*hi.dx + hi.dy*hi.dy);
			hi.dx /= len;
			hi.dy /= len;
			return true;
		}
		return false;
	}

	
	public void drawWalls(int cx, int cy, Graphics gc)
	{
		// Centres the sprite on (cx, cy), matching the centred wall coordinates.
		sprBkgr.setPosition(cx - sprBkgr.getWidth()/2, cy - sprBkgr.getHeight()/2);
		sprBkgr.paint(gc);
	}
		
	
	public void drawPlayer(int cx, int cy, float pos, float len, float wid, int col, Graphics gc)
	{
		// The band is centred on pos, so drawing starts half its length earlier.
		float start = pos - len/2.f;
		int i = 0;
		for (; i<wallNodesCount; i++)
		{
			if (start < wallNodes[i].pos + wallNodes[i].size)
				break;
		}
		if (i == wallNodesCount)
			return;

		float off = start - wallNodes[i].pos;
		// Each pass draws the piece on one segment and carries the remaining length to the next
		// node.
		while (len > 0 && i < wallNodesCount)
		{
			float left1x, left1y;
			float left1vx, left1vy;
			
			// start top left & right
			if (off == 0)
			{
				left1x = wallNodes[i].x;
				left1y = wallNodes[i].y;
				float bnx = wallNodes[i].bnx;
				float bny = wallNodes[i].bny;
				float dot = wallNodes[i].nx * bnx + wallNodes[i].ny * bny;
				left1vx = bnx * wid;
				left1vy = bny * wid;
				// Dividing the bisector offset by its cosine to the flat normal keeps the band
				// width wid at the corner: at a 90-degree corner the cosine is about 0.707, so the
				// offset grows to about 1.41 wid.
				if (Math.abs(dot) > 0.001)
				{
					left1vx = left1vx / Math.abs(dot);
					left1vy = left1vy / Math.abs(dot);
				}
			}
			else
			{
				float t = off / wallNodes[i].size;
				left1x = wallNodes[i].x + wallNodes[i].dx * wallNodes[i].size * t;
				left1y = wallNodes[i].y + wallNodes[i].dy * wallNodes[i].size * t;
				left1vx = wallNodes[i].nx * wid;
				left1vy = wallNodes[i].ny * wid;
			}
			
			// end bottom left & right 
			int j = (i+1) % wallNodesCount;
			float left2x, left2y;
			float left2vx, left2vy;
			if (off + len >= wallNodes[i].size)
			{
				left2x = wallNodes[j].x;
				left2y = wallNodes[j].y;
				float bnx = wallNodes[j].bnx;
				float bny = wallNodes[j].bny;
				float dot = wallNodes[i].nx * bnx + wallNodes[i].ny * bny;
				left2vx = bnx * wid;
				left2vy = bny * wid;
				if (Math.abs(dot) > 0.001)
				{
					left2vx = left2vx / Math.abs(dot);
					left2vy = left2vy / Math.abs(dot);
				}
				
				// Consumes the rest of this segment so the next pass starts at the next node.
				len = len - (wallNodes[i].size - off);
				off = 0;
				i++;
			}
			else
			{
				float t = (off + len) / wallNodes[i].size;
				left2x = wallNodes[i].x + wallNodes[i].dx * wallNodes[i].size * t;
				left2y = wallNodes[i].y + wallNodes[i].dy * wallNodes[i].size * t;
				left2vx = wallNodes[i].nx * wid;
				left2vy = wallNodes[i].ny * wid;

				len = 0;
			}

			gc.setColor(col);
			// The band reaches wid/8 to the normal side and a full wid to the other side: for wid
			// 8, 1 unit out and 8 units in. cy minus y converts the y-up coordinates to screen
			// rows.
			int left1sx  = cx + (int)(left1x  + left1vx/  8.f);
			int left1sy  = cy - (int)(left1y  + left1vy/  8.f);
			int left2sx  = cx + (int)(left2x  + left2vx/  8.f);
			int left2sy  = cy - (int)(left2y  + left2vy/  8.f);
			int right1sx = cx + (int)(left1x  -  left1vx);
			int right1sy = cy - (int)(left1y  -  left1vy);
			int right2sx = cx + (int)(left2x  -  left2vx);
			int right2sy = cy - (int)(left2y  -  left2vy);
			// Two triangles fill the quadrilateral between the start and end edges of this piece.
			gc.fillTriangle(left1sx,  left1sy,  right1sx, right1sy, left2sx,  left2sy);
			gc.fillTriangle(left2sx,  left2sy,  right2sx, right2sy, right1sx, right1sy);
		}
	}

} // class SpongMap
