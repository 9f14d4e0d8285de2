package unnamed;

import java.util.Vector;

/**
 * Balloons are rigid bodies containing their geometry and physics state
 */
public class Balloon
{
    /**
     * The local vertices of the balloon - a single vertex describes a circle (its distance is the radius)
     */
    protected FixedVector[] points;
    
    /**
     * Pairs of balloon vertex indices make up the edges of the balloon
     * Only unique edge angles are kept (where parallel edges are discarded)
     */
    int[] edgePairs;
    
    /**
     * Number of used entries in edgePairs
     */
    int edgePairCount = 0;

    /**
     * Bounding radius of the balloon in integer units
     */
    private int maxRadius;

    /**
     * Bounding radius of the balloon in fixed point units
     */
    int size;

    /**
     * Smallest extent along any edge normal
     */
    private int minExtent;

    /**
     * Largest extent along any edge normal
     */
    int maxExtent;

    /**
     * The area of the balloon
     */
    long area = 0;

    /**
     * Restitution: the share of the speed kept in a bounce
     */
    protected int restitution = 0;

    /** 
     * Friction co-efficient
     */
    protected int friction = 1024;

    /**
     * Mass
     */
    int mass = 4096;
    /**
     * Matches setMass: (1 << 36) / 4096 = 16777216 for the default mass 4096.
     */
    long invMass = 16777216L;

    /**
     * Current inertia
     */
    long inertia = 4096L;
    /**
     * Same formula as computeInertia: (0x1000000 << 12) / 4096 = 16777216.
     */
    long invInertia = 16777216L;

    /**
     * Selection index, starts at -1
     */
    int selectedIndex = -1;
    
    protected FixedVector centroid = new FixedVector();
    
    public static Balloon createCircle(int radius)
    {
        FixedVector[] points = new FixedVector[1];
        // Integer radius moved into 12-bit fixed point, e.g. radius 5 becomes 20480.
        points[0] = new FixedVector(0, radius << 12);
        return new Balloon(points);
    }
    
    public static Balloon readFrom(DataReader inDataStream, Effect effect)
    {
        //read the header and count
        int header = inDataStream.getHeader();
        
        // Headers up to 512 carry one extra byte before the vertex count.
        if(header <= 512)
        {
            inDataStream.readByte(); //skipped
        }
        
        int count = inDataStream.readByte();
        FixedVector[] points = new FixedVector[count];
        
        for(int i = 0; i < count; i++)
        {
            points[i] = inDataStream.readVec2();
        }
        
        Balloon balloon = new Balloon(points);
        balloon.restitution = inDataStream.readFixed();
        balloon.friction = inDataStream.readFixed();
        
        // Mass is stored only from header 1280 on; otherwise the constructor default stays.
        if(header >= 1280)
        {
            balloon.setMass(inDataStream.readFixed());
        }
        
        if(inDataStream.getHeader() > 1536)
        {
            // The string is consumed so the following reads stay aligned.
            inDataStream.readString(); //read and ignored
        }

        return balloon;  
    }
    
    public Balloon(FixedVector[] points)
    {
        //up to 12 points is allowed
        if(points.length > 12)
        {
            // Over 12 points returns early, leaving points null with no edges, size or mass set.
            return;
        }
        
        this.points = points;
        
        //class specific setup
        update();
        
        //default values
        setMass(1 << 12);
    }
    
    protected Balloon()
    {
        
    }
    
    
    protected final void update()
    {
        //update cached edge pairs
        buildEdgePairs();

        //calulate maximum vertex radius
        maxRadius = 0;
        
        for(int i = 0; i < points.length; ++i)
        {
            FixedVector p = points[i];
            int r2 = p.lengthSquaredScaled();
            if(r2 > maxRadius * maxRadius)
            {
                maxRadius = p.approxLength() >> 12;
            }
        }

        //cache size value and calculate mass
        size = maxRadius << 12;
        // Must follow the size assignment, because the circle case derives area and inertia from
        // size.
        computeInertia();

        //calculate min and max extents in direction of each edge of mesh
        minExtent = maxExtent = size << 1;
        
        // Extents start at the bounding diameter; a circle has no edges, so both keep that value.
        for(int i = 0; i < edgePairs.length; i += 2)
        {
            // A -1 marks the end of the unique edges written by buildEdgePairs.
            if(edgePairs[i] < 0) break;
            FixedVector normal = new FixedVector(points[edgePairs[i]]);
            normal.subtract(points[edgePairs[i + 1]]);
            normal.normalize();
            long min, max;
            // Projection onto the edge perpendicular (y, -x), shifted back to 12-bit fixed point.
            min = max = ((long) normal.y * points[0].x - (long) normal.x * points[0].y) >> 12;
            
            for(int v = 1; v < points.length; ++v)
            {
                long d = (((long) normal.y * points[v].x - (long) normal.x * points[v].y) >> 12);
                if(d < min) min = d;
                else if(d > max) max = d;
            }
            
            if(maxExtent < max - min) maxExtent = (int) (max - min);
            if(minExtent > max - min) minExtent = (int) (max - min);
        }
    }

    /**
     * Access size
     */
    public final int getSize()
    {
        return size;
    }

    /**
     * Builds an edge index matrix for fast access to edges
     * This will remove all parallel edges leaving 1 edge per angle
     */
    void buildEdgePairs()
    {
        //corner case, single point left
        if(points.length == 1)
        {
            // An empty array makes the extent loop in update skip entirely.
            edgePairs = new int[0];
            edgePairCount = 0;
            return;
        }
        
        // Room for one pair per vertex; unused slots are set to -1 below.
        edgePairs = new int[points.length << 1];
        Vector cacheVec = new Vector();
        // Starting at the last vertex closes the outline: edge 0 joins the last vertex to the
        // first.
        int prevIndex = points.length - 1;
        
        for(int index = 0; index < points.length; index++)
        {
            FixedVector normal = new FixedVector(points[index]);
            normal.subtract(points[prevIndex]);
            normal.normalize();

            //find if current normal is parallel to a previous one
            boolean unique = true;
            
            for(int cacheIndex = 0; cacheIndex < cacheVec.size(); cacheIndex++)
            {
                FixedVector cachedNormal = (FixedVector) cacheVec.elementAt(cacheIndex);
                //if dot product is > ~0.998 then it's almost parallel            
                long dot = ((long) normal.x * cachedNormal.x + (long) normal.y * cachedNormal.y) >> 12;
                // 4088 / 4096 is about 0.998; abs() also treats opposite directions as parallel,
                // so a box keeps two edges.
                if( Math.abs(dot) > 4088L)
                {
                    unique = false;
                    break;
                }
            }

            //store the edge if its direction is new
            if(unique)
            {
                edgePairs[cacheVec.size() << 1] = index;
                edgePairs[(cacheVec.size() << 1) + 1] = prevIndex;
                cacheVec.addElement(normal);
            }

            //advance to next vertex
            prevIndex = index;
        }

        //store the size
        edgePairCount = cacheVec.size() << 1;
        
        for(int index = (cacheVec.size() << 1); index < edgePairs.length; index++)
        {
            edgePairs[index] = -1;
        }
    }

    /**
     * Reset the restitution to a fixed value (about 0.8), the argument is ignored
     */
    public final void resetRestitution(int weight)
    {
        // 3276 / 4096 is about 0.8.
        restitution = 3276;
    }

    /**
     * Set the restitution of this balloon
     */
    public final void setRestitution(int value)
    {
        restitution = value;
    }

    /**
     * Set the mass and recompute the inertia
     */
    public final void setMass(int value)
    {
        //no area yet: reset inertia and inverses
        if(area == 0)
        {
            // Zero area (two points, or radius 0) leaves mass unchanged and zeroes both inverses.
            inertia = 0x1000001;
            invMass = 0x0;
            invInertia = 0x0;
            return;
        }

        //set the new mass
        mass = value;
        
        //update inverse mass
        invMass = (1L << 36L) / value;

        //update inertia
        computeInertia();
    }

    /**
     * Mass in integer units
     */
    public final int getMass()
    {
        // Drops the 12 fraction bits, so the default 4096 reads as 1.
        return mass >> 12;
    }


    /**
     * Recalculate the area, centroid and inertia of the balloon
     */
    void computeInertia()
    {
        area = 0;
        inertia = 0;
        
        // Circle area is r² times 52707178 >> 12, e.g. radius 5 gives 321702, about 78.54 in fixed
        // point.
        if(points.length == 1)
        {
            //circle area: PI * r^2
            area = (((((long) size * size) >> 24) * 52707178L) >> 12);
            // Half mass times r², e.g. mass 4096 and radius 2 give 8192.
            inertia = (int) ((long) (mass / 2) * size * size >> 24);
        }
        else if(points.length > 2)
        {
            //cannot calculate inertia for a line
            //find area, centroid & inertia
            for(int i = 0; i < points.length; i++)
            {
                //init vars
                FixedVector p0 = points[i];
                // Wraps the last vertex back to vertex 0.
                FixedVector p1 = points[(i + 1 >= points.length) ? 0 : (i + 1)];
                long cross = ((long) p1.x * p0.y - (long) p1.y * p0.x) >> 12;
                
                //sum of the cross products of consecutive vertices
                area += cross / 2L;
                
                //sum of inertia
                long x0 = p0.x;
                long y0 = p0.y;
                long x1 = p1.x;
                long y1 = p1.y;
                // Per-edge (a² + ab + b²) / 12 term of the polygon second moment.
                long cx = (int) (((x0 * x0 + x1 * x0 + x1 * x1)) / (12) >> 12);
                long cy = (int) (((y0 * y0 + y1 * y0 + y1 * y1)) / (12) >> 12);

                //store inertia entry
                inertia += ((cross * (cx + cy)) >> 12);
            }
            
            //normalise by area and apply the mass
            inertia = ((((inertia << 12) / area) * mass) >> 12);
        }
        
        // Vertex orders that give negative area also take the else branch, placing the centroid at
        // the origin.
        if(area > 0)
        {
            //centroid of the polygon
            long cx = 0;
            long cy = 0;
            // Starts at the last vertex so the first term closes the polygon.
            int i = points.length - 1;
            
            for(int k = 0; k < points.length; ++k)
            {
                FixedVector p = points[k];
                
                long a = ((((long) p.x * points[i].y - (long) p.y * points[i].x) >> 12));
                cx += (a * (p.x + points[i].x)) >> 12;
                cy += (a * (p.y + points[i].y)) >> 12;
                i = k;
            }
            
            //scale the center to fixed units
            cx = (cx << 12) / (area * 6);
            // Centroid is the summed terms over 6 times the area; the 12-bit shift keeps fixed
            // point.
            cy = (cy << 12) / (area * 6);
            
            centroid.setXY((int)cx, (int)cy);
        }
        else
        {
            centroid.setXY(0, 0);
        }

        //parallel axis theorem
        inertia += (((long) mass * centroid.lengthSquared()) >> 12);
        // Zero inertia falls back to the largest int instead of dividing by zero.
        if(inertia == 0) invInertia = 0x7FFFFFFF;
        else invInertia = (0x1000000L << 12) / (long) inertia;
    }

    /**
     * Apply the matrix transform and offset to the shape
     */
    protected final void transform(FixedVector offset, Matrix2D transform, FixedVector[] transformedPoints)
    {
        //do some checking on the input
        if(transformedPoints.length < points.length) return;
        
        //apply the transform
        for(int index = 0; index < points.length; index++)
        {
            FixedVector point = points[index];
            // Target vectors must already exist; they are overwritten in place, then offset.
            transform.transformPointInto(point, transformedPoints[index]);
            transformedPoints[index].x += offset.x;
            transformedPoints[index].y += offset.y;
        }
    }
    
}
