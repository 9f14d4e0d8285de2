/*
 * Draws a level's sprites with images loaded once in the constructor, picking each picture from
 * how many transformed points a sprite has and from its shape's mass. drawSprites re-reads the
 * sprite array and count on every call, skips null slots and hands each sprite to drawSprite.
 * One-point sprites are balloons or darts and four-point sprites are blocks. After each sprite, a
 * fire or burst image is drawn at burstX/burstY when both are non-negative, with burning choosing
 * between them. rotateImage builds a new rotated copy of an image on each call.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BalloonPainter extends Level
{
	
	private int spriteCount;
	private Sprite sprites[];

	public Image dartImage;

	private Image normalBalloons[];
	private Image specialBalloons[];
	private Image blocks[];
	private Image spike;
	private Image boomer;
	
	private Image burst;
	private Image fire;

	int burstX;
	int burstY;
	public boolean burning;
	
	/** Public constructor */
	public BalloonPainter( Level level )
	{
		super( level );

		// Starting both at -5 keeps the burst hidden, since drawSprite draws it only when both are
		// at least 0.
		burstX = -5;
		burstY = -5;
		
		burning = false;

		
		spriteCount = getSpriteCount();
		sprites = getSprites();

		dartImage = null;
		
		// normalBalloons[i] is drawn for shape mass i+10, so the four images cover masses 10 to
		// 13.
		normalBalloons = new Image[4];
		for( int i = 0; i < normalBalloons.length; i++ )
			normalBalloons[i] = FrameTrack.loadImage( "balloons/normal" + (i+1) );
		// Indexes 0 to 6 serve masses 2 to 8, index 7 an inactive mass-9 balloon, and index 8 the
		// overlay for collidable balloons that are not active.
		specialBalloons = new Image[9];
		for( int i = 0; i < specialBalloons.length; i++ )
			specialBalloons[i] = FrameTrack.loadImage( "balloons/special" + (i+1) );
		blocks = new Image[3];
		for( int i = 0; i < blocks.length; i++ )
			blocks[i] = FrameTrack.loadImage( "block"+(i+1) );
		spike = FrameTrack.loadImage( "balloons/spike" );
		boomer = FrameTrack.loadImage( "balloons/boomer" );
		
		burst = FrameTrack.loadImage( "balloons/blnBurst" );
		fire = FrameTrack.loadImage( "balloons/fire" );
	}

	public final void drawSprites( Graphics g )
	{
		// Refreshed on each call so sprites added or removed since construction are drawn.
		spriteCount = getSpriteCount();
		sprites = getSprites();

		g.setColor( 0xff0055 );
		
		for( int i = 0; i < spriteCount; i++ )
		{
			if(sprites[i] == null) continue;
			
			drawSprite(sprites[i], g);
		}
	}
	
	/**
	 * Maps each destination pixel back to a source pixel around the image centre, so the result
	 * keeps the source size and any point that falls outside is clamped to the nearest edge pixel.
	 * Two width*height int arrays and a new image are allocated per call.
	 */
	public static Image rotateImage(Image src, float degrees ) {
		int srcWidth = src.getWidth();
		int srcHeight = src.getHeight();
		
		int srcRGB[] = new int[srcWidth*srcHeight]; 
		src.getRGB(srcRGB, 0, srcWidth, 0, 0, srcWidth, srcHeight );
		int newRGB[] = new int[ srcWidth*srcHeight ];

		// cartesian angle is counterclockwise
		double angle = degrees * Math.PI/180;
		
		float s = (float)Math.sin(angle);
		float c = (float)Math.cos(angle); 
		
		// Sine and cosine scaled by 256; at 90 degrees si is 256 and ci is 0.
		int si = (int)(256.f * s);
		int ci = (int)(256.f * c);
		
		int cy = -(srcHeight>>1);
		
		for( int y = 0; y < srcHeight; y++ )
		{
			// our rotation center is the center of the image, rather than the origin
			int cx = -(srcWidth>>1);
			
			for( int x = 0; x < srcWidth; x++ )
			{
				// Each product carries 0x100*256 = 2^16, so the shift by 16 returns whole pixels;
				// with ci 0, si 256, cx 3 and cy 0, ax is 0 and ay is -3.
				int ax = ((  0x100*cx * ci) + (0x100*cy*si)) >> 16;
				int ay = (( -0x100*cx * si) + (0x100*cy*ci)) >> 16;

				ax += srcWidth>>1;
				ay += srcHeight>>1;
				
				if( ax < 0 ) ax = 0;
				if( ay < 0 ) ay = 0;
				if( ax > srcWidth-1 ) ax = srcWidth-1;
				if( ay > srcHeight-1 ) ay = srcHeight-1;
				
				newRGB[ x + y*srcWidth ] = srcRGB[ ax + ay*srcWidth ];
				
				cx++;
			}
			
			cy++;
		}
		
		// The final true keeps the alpha channel, so transparent pixels stay transparent.
		return Image.createRGBImage( newRGB, src.getWidth(), src.getHeight(), true );
	}
	
	private final void drawSprite( Sprite mySprite, Graphics g )
	{
		// if myPoints is a 4-element vector, it's a block. 
		// if it has a single element, it's a balloon
		FixedVector myPoints[] = mySprite.getTransformedPoints();
		if(myPoints.length == 1)
		{
			// The right shift by 12 keeps the integer part of the shape size; a size of 20<<12
			// gives 20.
			int size = (int)(mySprite.getShape().getSize() >> 12);
			
			// draw the special special balloons
			if(mySprite.getShape().getMass() != 1)
			{
			switch(mySprite.getShape().getMass())
			{
			case 2:
				// Anchor 20 is TOP|LEFT, so subtracting half the width and height centres the
				// image on the sprite position.
				g.drawImage(specialBalloons[0],
						mySprite.getPosition().ceilX()-specialBalloons[0].getWidth()/2,
						mySprite.getPosition().ceilY()-specialBalloons[0].getHeight()/2, 20);
				break;
			case 3:
				g.drawImage(specialBalloons[1],
						mySprite.getPosition().ceilX()-specialBalloons[1].getWidth()/2,
						mySprite.getPosition().ceilY()-specialBalloons[1].getHeight()/2, 20);
				break;
			case 4:
				g.drawImage(specialBalloons[2],
						mySprite.getPosition().ceilX()-specialBalloons[2].getWidth()/2,
						mySprite.getPosition().ceilY()-specialBalloons[2].getHeight()/2, 20);
				break;
			case 5:
				g.drawImage(specialBalloons[3],
						mySprite.getPosition().ceilX()-specialBalloons[3].getWidth()/2,
						mySprite.getPosition().ceilY()-specialBalloons[3].getHeight()/2, 20);
				break;
			case 6:
				g.drawImage(specialBalloons[4],
						mySprite.getPosition().ceilX()-specialBalloons[4].getWidth()/2,
						mySprite.getPosition().ceilY()-specialBalloons[4].getHeight()/2, 20);
				break;
			case 7:
				g.drawImage(specialBalloons[5],
						mySprite.getPosition().ceilX()-specialBalloons[5].getWidth()/2,
						mySprite.getPosition().ceilY()-specialBalloons[5].getHeight()/2, 20);
				break;
			case 8:
				g.drawImage(specialBalloons[6],
						mySprite.getPosition().ceilX()-specialBalloons[6].getWidth()/2,
						mySprite.getPosition().ceilY()-specialBalloons[6].getHeight()/2, 20);
				break;
			case 9:
				// An active mass-9 sprite shows the spike rotated to the sprite's angle, rebuilt
				// by rotateImage on every frame.
				if(mySprite.getActive() == true)
				{
					g.drawImage(rotateImage(spike, TrigTable.toDegrees((long)mySprite.getAngle())),
							mySprite.getPosition().ceilX()-spike.getWidth()/2,
							mySprite.getPosition().ceilY()-spike.getHeight()/2, 20);
				}
				else
				g.drawImage(specialBalloons[7],
						mySprite.getPosition().ceilX()-specialBalloons[7].getWidth()/2,
						mySprite.getPosition().ceilY()-specialBalloons[7].getHeight()/2, 20);
				break;
			default:
				// Masses above 13 match no normalBalloons index and draw nothing.
				if(mySprite.getShape().getMass() > 9)
				{
					for(int i = 0; i < normalBalloons.length; i ++)
					{
						if(mySprite.getShape().getMass() == i+10)
						{
							if(normalBalloons[i] != null)
								g.drawImage(normalBalloons[i],
										mySprite.getPosition().ceilX()-normalBalloons[i].getWidth()/2,
										mySprite.getPosition().ceilY()-normalBalloons[i].getHeight()/2, 20);
						}
					}
				}
				break;
			}
			// overlay for collidable balloons that are not active
			if(mySprite.getCollidable() == true && mySprite.getActive() == false)
			{
				// Drawn after the balloon picture, so it sits on top of it.
				g.drawImage(specialBalloons[8],
						mySprite.getPosition().ceilX()-specialBalloons[0].getWidth()/2,
						mySprite.getPosition().ceilY()-specialBalloons[0].getHeight()/2, 20);			
			}
			}
			else //draw the darts
			{
				// A dart of size 20 draws the boomer image rotated to the sprite's angle instead
				// of dartImage.
				if(size == 20)
				{
					g.drawImage(rotateImage(boomer, TrigTable.toDegrees((long)mySprite.getAngle())),
							mySprite.getPosition().ceilX()-boomer.getWidth()/2,
							mySprite.getPosition().ceilY()-boomer.getHeight()/2, 20);
				}
				else
				{
					if(dartImage != null)
					{
						g.drawImage( dartImage,
								mySprite.getPosition().ceilX()-dartImage.getWidth()/2,
								mySprite.getPosition().ceilY()-dartImage.getHeight()/2, 20 );

					// Darts larger than 5 get two more copies, one with its top-left corner and
					// one with its bottom-right corner at the sprite position, giving three copies
					// along a diagonal.
					if(size > 5)
					{
						g.drawImage( dartImage,
								mySprite.getPosition().ceilX(),
								mySprite.getPosition().ceilY(), 20 );

						g.drawImage( dartImage,
								mySprite.getPosition().ceilX()-dartImage.getWidth(),
								mySprite.getPosition().ceilY()-dartImage.getHeight(), 20 );		
					}
					}
				}
			}
		}
		else if(myPoints.length == 4) //draw the blocks
		{
			// Only masses 1 to 3 have block images; any other mass draws nothing.
			switch(mySprite.getShape().getMass())
			{
			case 1:
				g.drawImage(blocks[0],
						mySprite.getPosition().ceilX()-blocks[0].getWidth()/2,
						mySprite.getPosition().ceilY()-blocks[0].getHeight()/2, 20);
				break;
			case 2:
				g.drawImage(blocks[1],
						mySprite.getPosition().ceilX()-blocks[1].getWidth()/2,
						mySprite.getPosition().ceilY()-blocks[1].getHeight()/2, 20);
				break;
			case 3:
				g.drawImage(blocks[2],
						mySprite.getPosition().ceilX()-blocks[2].getWidth()/2,
						mySprite.getPosition().ceilY()-blocks[2].getHeight()/2, 20);
				break;
			}
		}
		// draw the last burst
		if( burstX >= 0 && burstY >= 0 )
		{
			if(burning == true)
			{
				if(fire != null)
					g.drawImage(fire, burstX, burstY, Graphics.HCENTER | Graphics.VCENTER );
				
			}
			else
			{
				if(burst != null)
					g.drawImage(burst, burstX, burstY, Graphics.HCENTER | Graphics.VCENTER );
			}
		}
	}
}
