package unnamed;

import java.util.Vector;

/**
 * Constraint that pushes its target toward an anchor velocity, or for pinned balloons toward a
 * spin, applying only the change in accumulated velocity each pass.
 */
public final class Balloon2 implements Constraint
{
	private Sprite target; //the object we're attaching to
	private int posX;
	private int posY;
	private boolean pinned;
	private boolean hinged;
	private boolean fixed;
	private int maxSpeed;
	/**
	 * These scratch vectors are shared by every instance, so two balloons running step or solve at
	 * the same time would overwrite each other's values.
	 */
	private static FixedVector scratchA = new FixedVector();
	private static FixedVector scratchB = new FixedVector();
	private static FixedVector scratchC = new FixedVector();
	private FixedVector delta = new FixedVector();
	private FixedVector pos = new FixedVector();
	private FixedVector axis = new FixedVector();
	private FixedVector angle = new FixedVector(); //accumulated velocity; x holds the spin for pinned balloons
	
	private Effect link = null;
		
	private Balloon2( Balloon2 base, Sprite sprites[] )
	{
		// The target is looked up by group id in the new array. The pos, axis and angle values are
		// not copied, so the copy starts from fresh vectors.
		if( sprites != null ) target = sprites[ base.target.groupId ];
		else target = base.target;
		posX = base.posX;
		posY = base.posY;
		pinned = base.pinned;
		hinged = base.hinged;
		fixed = base.fixed;
		maxSpeed = base.maxSpeed;
		if( base.link != null )
			link = base.link.copy();
	}

	public final Constraint remap( Sprite[] sprites )
	{
		return new Balloon2( this, sprites );
	}

	private Balloon2() { }

	// Creates a balloon from a data stream
	public static Balloon2 read( DataReader reader, Vector sprites, Effect balloonEffect )
	{
		Balloon2 result = new Balloon2();

		result.target = (Sprite) sprites.elementAt( reader.readByte() );

		result.posX = reader.readFixed();
		result.posY = reader.readFixed();
		result.maxSpeed = reader.readFixed();
		// Bit 1 is pinned, bit 2 hinged, bit 4 fixed; other bits are ignored.
		int flags = reader.readByte();
		result.pinned = (flags & 1) > 0;
		result.hinged = (flags & 2) > 0;
		result.fixed = (flags & 4) > 0;
		
		// newer headers carry effect data
		if( reader.getHeader() > 0x0700 )
		{
			// The name is read even when no effect is supplied, so the stream stays aligned for
			// the fields that follow.
			reader.readString(); // effect_name, not used here
			if( balloonEffect != null )
			result.link = balloonEffect.spawn();
		}

		return result;
	}
	
	public final void step( long aStepSize )
	{ 
		if( pinned ) // If it's pinned, don't try to compute most of this stuff, just spin it and return.
		{
			target.applySpin( angle.x );
			return;
		}
		
		// if we're hinged to the object, transform the anchor position with the inverted target transform
		scratchA.setXY( posX, posY );
		if(hinged)
		{
			Matrix2D transform = new Matrix2D( target.getTransform() );
			// Just take the inverse
			transform.invert(); //This is an expensive operation. Another approach would be to accumulate it every step
			
			transform.transformPointInto(scratchA, pos);
		} 
		else
		{
			pos.x = scratchA.x;
			pos.y = scratchA.y;
		}
		
		// The axis is only read by solve when the balloon is not fixed.
		if( ! fixed )
		{
			// the axis is the normalized position
			axis.x = pos.x;
			axis.y = pos.y;
			
			axis.normalize();
		}

		target.applyVelocity( angle );
	}
	
	public final boolean solve( long aStepSize )
	{
		if( pinned ) // stuff we'll deal with if this balloon is pinned
		{
			// the angular velocity caused by the offset of the target's spin from the anchor
			int angularVel = (int)( (target.spin - posX) * target.shape.inertia >> 24 );

			// maximum-speed clamping
			scratchC.x = angle.x;
			angle.x = Math.max(Math.min( angle.x + angularVel, maxSpeed), -maxSpeed);
			
			// apply the difference in velocity, so that we don't accumulate computation errors from the other calculation
			int diff = angle.x - scratchC.x;
			
			target.applySpin( diff );
			

			if( Math.abs( diff ) < 16 ) // satisfied
				return true;
				
			return false;
		} 
		
		delta.x = pos.x;
		delta.y = pos.y;
		
		if( fixed )
		{
			// subtract the target's current velocity
			delta.addScaled( target.velocity, -4096L ); 
		}
		else
		{
			// remove the target's velocity component along the axis
			long projVel = ( (long)axis.x * target.velocity.x + (long)axis.y * target.velocity.y ) >> 12;
			
			// The scale has 12 fraction bits, so axis (4096,0) and velocity (8192,0) give projVel
			// 8192, removing the whole x velocity.
			delta.addScaled( axis, -projVel );
		}

		delta.scale( (long)target.shape.mass );
		
		// Only the change from the old angle is applied, so the target is not given the full
		// accumulated velocity again.
		scratchC.set( angle ); // storing the old value in an unused vector
		angle.x += delta.x;
		angle.y += delta.y;

		angle.atMost( maxSpeed );
		angle.atLeast( -maxSpeed );
		
		scratchB.setDifference( angle, scratchC );
		target.applyVelocity( scratchB );

		// The constraint counts as satisfied once the applied change is under 16 raw units.
		if( scratchB.approxLengthRaw() < 16 ) return true;
		return false;
	}

	public final boolean usesBody( Sprite s )
	{
		return s.sharesGroup( target );
	}
}
