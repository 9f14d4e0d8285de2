/*
 * Builds contact constraints between sprites using separating-axis tests. Shapes with at most one
 * point act as circles of radius size; longer point lists act as convex polygons; composite shapes
 * are tested part by part; EdgeList segments act as two-vertex polygons. Each public entry point
 * looks up a cached contact and returns null if that contact has needsUpdate set. Otherwise it
 * dispatches on point count to a circle, polygon or segment routine. Each routine projects both
 * sides onto candidate axes and keeps the smallest overlap in bestScore and bestVec. It then
 * orients that axis between the centroids, picks the nearest vertices with supportIndices, and
 * fills a contact through finishContact or resolveContact. All working state is static and is
 * handed from helper to helper, so calls must not overlap.
 */
package unnamed;

/**
 * Separating-axis collision tests on 20.12 fixed-point vectors.
 */
public final class Collider {

    /**
     * Scratch vectors shared by every method and overwritten on each call. bestVec, edgeVec and
     * axisTemp are also returned to callers, so a returned vector is valid only until the next
     * call into this class.
     */
    private static FixedVector normalTemp    = new FixedVector();
    private static FixedVector deltaTemp     = new FixedVector();
    private static FixedVector dirTemp       = new FixedVector();
    private static FixedVector supportTemp   = new FixedVector();

    /**
     * Holds centre-to-centre or vertex-to-centre differences. findMinPenetration returns it
     * directly for circles.
     */
    private static FixedVector edgeVec  = new FixedVector();

    private static FixedVector axisTemp     = new FixedVector();
    /**
     * bestVec is the winning axis of the current test. collideEdges, collideSegmentFlipped and
     * finishContact negate it partway through, so its direction depends on when it is read.
     * endTemp keeps a copy that serves as the contact normal and as clipPoint's ray axis when flag
     * is true.
     */
    private static FixedVector bestVec      = new FixedVector();
    private static FixedVector endTemp      = new FixedVector();
    private static FixedVector candidateTemp = new FixedVector();
    private static FixedVector perpTemp     = new FixedVector();

    /**
     * True when the winning axis came from the first body's edges, false when it came from the
     * second body's edges or the segment normal. Only collideEdges and collideSegmentFlipped set
     * it, and clipPoint clips a point only when its flag matches.
     */
    private static boolean flipped;
    /**
     * Smallest overlap found so far, with Integer.MIN_VALUE meaning none yet. supportIndices,
     * resolveContact, clipPoint and finishContact read it afterwards as the contact depth and the
     * support threshold.
     */
    private static int bestScore;

    /**
     * Outputs of supportIndices. The candidates arrays hold the one or two lowest vertices along
     * the axis. indexA and indexB hold each such vertex's height above the lowest one (0 for the
     * first), and resolveContact subtracts that height from a clipped depth. Entry k of a
     * candidates array matches entry k of its int array.
     */
    private static FixedVector[] candidatesA = new FixedVector[2];
    private static FixedVector[] candidatesB = new FixedVector[2];
    private static int[] indexA = new int[2];
    private static int[] indexB = new int[2];

    /**
     * pairVerts aliases a segment's two endpoints so it can be projected like a two-vertex
     * polygon. scratchVerts is a two-entry offset array that serves as per-vertex offsets for a
     * segment or a single point.
     */
    private static FixedVector[] pairVerts = new FixedVector[2];
    private static FixedVector[] scratchVerts = new FixedVector[2];
    static {
        scratchVerts[0] = new FixedVector();
        scratchVerts[1] = new FixedVector();
    }

    /**
     * Per-vertex offset arrays that the projection helpers read at the same index as the vertex
     * being projected. Every routine assigns both before projecting, and they stay assigned after
     * the routine returns.
     */
    private static FixedVector[] normalsOne;
    private static FixedVector[] normalsTwo;

    /**
     * Tests two whole sprites. Returns null when they are separated or when the cached contact is
     * flagged needsUpdate. When exactly one sprite is a polygon, it is always passed first to
     * collideFace.
     */
    public static ContactConstraint collide(Sprite bodyA, Sprite bodyB) {
        ContactConstraint contact = bodyA.findContact(bodyB);
        if (contact != null && contact.needsUpdate) return null;
        if (bodyA.shape.points.length <= 1) {
            if (bodyB.shape.points.length <= 1)
                 return buildContact(bodyA, 0, bodyB, 0, contact);
            else  return collideFace(bodyB, 0, bodyA, 0, contact);
        } else {
            if (bodyB.shape.points.length <= 1)
                 return collideFace(bodyA, 0, bodyB, 0, contact);
            else  return collideEdges(bodyA, 0, bodyB, 0, contact);
        }
    }

    /**
     * Same dispatch as collide, but for one part of each sprite. For a composite shape, the chosen
     * part's point count decides between circle and polygon, and the index is passed on so the
     * routines can select that part's vertex and edge ranges.
     */
    public static ContactConstraint collideAt(Sprite bodyA, int indexA, Sprite bodyB, int indexB) {
        ContactConstraint contact = bodyA.findMatchingContact(indexA, bodyB, indexB);
        if (contact != null && contact.needsUpdate) return null;
        boolean multiA, multiB;
        if (bodyA.shape instanceof CompositeShape)
             multiA = ((CompositeShape) bodyA.shape).parts[indexA].points.length > 1;
        else multiA = bodyA.shape.points.length > 1;
        if (bodyB.shape instanceof CompositeShape)
             multiB = ((CompositeShape) bodyB.shape).parts[indexB].points.length > 1;
        else multiB = bodyB.shape.points.length > 1;
        if (!multiA) {
            if (!multiB)
                 return buildContact(bodyA, indexA, bodyB, indexB, contact);
            else  return collideFace(bodyB, indexB, bodyA, indexA, contact);
        } else {
            if (!multiB)
                 return collideFace(bodyA, indexA, bodyB, indexB, contact);
            else  return collideEdges(bodyA, indexA, bodyB, indexB, contact);
        }
    }


    /**
     * Tests a sprite against the segment at pairIndex of an EdgeList, with pair.getOwner() as the
     * other body. The contact is cached in the pair's event list rather than on the sprite. The
     * segment's flag value is forwarded to decide how its normal is oriented.
     */
    protected static ContactConstraint collideWithPair(Sprite sprite, EdgeList pair, int pairIndex) {
        ContactConstraint contact = pair.findEvent(sprite, 0, pairIndex);
        if (contact != null && contact.needsUpdate) return null;
        ContactConstraint result;
        if (sprite.shape.points.length > 1) {
            result = collideSegmentFlipped(
                    sprite, 0,
                    pair.getOwner(), pairIndex,
                    pair.starts[pairIndex], pair.ends[pairIndex],
                    pair.flags[pairIndex],
                    contact);
        } else {
            result = collideSegment(
                    sprite, 0,
                    pair.getOwner(), pairIndex,
                    pair.starts[pairIndex], pair.ends[pairIndex],
                    pair.flags[pairIndex],
                    contact);
        }
        // Any result that is not the cached object (a pooled, new or null contact) is registered
        // with the pair. When the test finds nothing but a cached contact existed, its needsUpdate
        // flag is cleared.
        if (result != contact) pair.addEvent(result);
        if (result == null && contact != null) contact.needsUpdate = false;
        return result;
    }

    /**
     * Part-level version of collideWithPair: atIndex selects the composite part whose point count
     * chooses the polygon or circle routine, and the same index is passed on as that part's index.
     */
    protected static ContactConstraint collideAtPair(Sprite sprite, int atIndex,
                                             EdgeList pair, int pairIndex) {
        ContactConstraint contact = pair.findEvent(sprite, atIndex, pairIndex);
        if (contact != null && contact.needsUpdate) return null;
        boolean multi;
        if (sprite.shape instanceof CompositeShape)
             multi = ((CompositeShape) sprite.shape).parts[atIndex].points.length > 1;
        else multi = sprite.shape.points.length > 1;

        ContactConstraint result;
        if (multi) {
            result = collideSegmentFlipped(
                    sprite, atIndex,
                    pair.getOwner(), pairIndex,
                    pair.starts[pairIndex], pair.ends[pairIndex],
                    pair.flags[pairIndex],
                    contact);
        } else {
            result = collideSegment(
                    sprite, atIndex,
                    pair.getOwner(), pairIndex,
                    pair.starts[pairIndex], pair.ends[pairIndex],
                    pair.flags[pairIndex],
                    contact);
        }
        if (result != contact) pair.addEvent(result);
        if (result == null && contact != null) contact.needsUpdate = false;
        return result;
    }

    /**
     * Checks whether the point (ptX, ptY) lies across segment index of edgeList from the second
     * position (velX, velY). If so, returns the segment's unit normal scaled by the point's signed
     * distance from the segment line. Returns null otherwise.
     */
    protected static FixedVector clipEdges(EdgeList edgeList, int index, int ptX, int ptY, int velX, int velY) {
        pairVerts[0] = edgeList.starts[index];
        pairVerts[1] = edgeList.ends[index];

        // Unit normal of the segment: its direction normalized, then rotated a quarter turn.
        axisTemp.set(pairVerts[1]);
        axisTemp.subtract(pairVerts[0]);
        axisTemp.normalize();
        axisTemp.rotate90();

        deltaTemp.setXY(ptX, ptY);
        dirTemp.setXY(velX, velY);

        bestScore = Integer.MIN_VALUE;

        // Cross products with the normal give positions along the segment's own direction. The
        // shift by 12 keeps the products in 20.12 scale.
        long d0 = ((long) axisTemp.x * pairVerts[0].y - (long) axisTemp.y * pairVerts[0].x) >> 12;
        long d1 = ((long) axisTemp.x * pairVerts[1].y - (long) axisTemp.y * pairVerts[1].x) >> 12;
        long p  = ((long) axisTemp.x * deltaTemp.y - (long) axisTemp.y * deltaTemp.x) >> 12;

        long lo = d0 - p;
        long hi = d1 - p;

        // The point must project strictly between the two endpoints. Landing exactly on an
        // endpoint gives a zero difference and returns null.
        if (!((lo > 0 && hi < 0) || (lo < 0 && hi > 0))) return null;

        // Dot products with the normal give signed distances from the segment line, measured
        // relative to the first endpoint.
        long proj0 = ((long) axisTemp.x * pairVerts[0].x + (long) axisTemp.y * pairVerts[0].y) >> 12;
        long projP = ((long) axisTemp.x * deltaTemp.x + (long) axisTemp.y * deltaTemp.y) >> 12;
        long projV = ((long) axisTemp.x * dirTemp.x + (long) axisTemp.y * dirTemp.y) >> 12;

        lo = projP - proj0;
        hi = projV - proj0;

        // The two positions must be on opposite sides, with the second more than 32 past the line.
        // For example, lo = 500 and hi = -40 returns the normal scaled by 500, while hi = -20
        // returns null.
        if ((lo > 0 && hi < -32) || (lo < 0 && hi > 32)) {
            axisTemp.scale(lo);
            return axisTemp;
        }

        return null;
    }

    /**
     * Measures how deep a point sits inside a sprite. For a polygon, it returns the edge normal
     * with the least overlap, scaled by that overlap. For a circle, it returns the vector from the
     * point to the centre. Returns null when the point is outside.
     */
    protected static FixedVector findMinPenetration(Sprite sprite, int ptX, int ptY) {
        if (sprite.shape.points.length > 1) {
            FixedVector[] worldPoints = sprite.getTransformedPoints();
            FixedVector[] edges        = sprite.getEdges();
            // The point is projected as a circle of radius 0, taking its offset from
            // scratchVerts[0].
            normalsOne = sprite.offsets;
            normalsTwo = scratchVerts;
            deltaTemp.setXY(ptX, ptY);

            bestScore = Integer.MIN_VALUE;

            for (int i = 0; i < edges.length; i++) {
                long sep = axisSeparationOffset(worldPoints, 0, worldPoints.length,
                        deltaTemp, 0, 0, edges[i]);
                // Any negative result, including MIN_VALUE, means the point is not inside along
                // that normal, so there is no penetration.
                if (sep < 0) return null;
                if (sep < bestScore || bestScore == Integer.MIN_VALUE) {
                    bestVec.set(edges[i]);
                    bestScore = (int) sep;
                }
            }

            // Orients the axis so that its dot product with (point minus centroid) is at most
            // zero. It is then scaled by the smallest overlap.
            dirTemp.set(sprite.transformPoint(sprite.shape.centroid));
            normalTemp.setDifference(deltaTemp, dirTemp);
            if ((((long) bestVec.x * normalTemp.x + (long) bestVec.y * normalTemp.y) >> 12) > 0)
                bestVec.negate(-1);
            bestVec.scale(bestScore);
            return bestVec;

        } else {
            // For a centre at (10,0) with size 5 and a point at (7,0), the length is 3 and the
            // vector (3,0) is returned unscaled. A point exactly at the centre gives no direction,
            // so it returns null.
            edgeVec.x = sprite.position.x;
            edgeVec.y = sprite.position.y;

            edgeVec.x -= ptX;
            edgeVec.y -= ptY;

            int len = edgeVec.approxLength();
            if (len - sprite.shape.size > 0 || len == 0) return null;
            return edgeVec;
        }
    }

    /**
     * Circle-versus-circle test. For example, A at (8,0) with size 3 and B at (4,0) with size 2
     * give length 4 and overlap -1. The contact then gets depth 1 at the point (5,0) on A's
     * surface facing B.
     */
    private static ContactConstraint buildContact(Sprite bodyA, int indexA,
                                          Sprite bodyB, int indexB,
                                          ContactConstraint contact) {
        edgeVec.x = bodyA.position.x;
        edgeVec.y = bodyA.position.y;

        edgeVec.subtract(bodyB.position);

        Balloon shapeA, shapeB;
        int offsetA, offsetB;

        if (bodyA.shape instanceof CompositeShape) {
            shapeA = ((CompositeShape) bodyA.shape).parts[indexA];
            offsetA = ((CompositeShape) bodyA.shape).partOffsets[indexA];
        } else {
            shapeA = bodyA.shape;
            offsetA = 0;
        }
        if (bodyB.shape instanceof CompositeShape) {
            shapeB = ((CompositeShape) bodyB.shape).parts[indexB];
            offsetB = ((CompositeShape) bodyB.shape).partOffsets[indexB];
        } else {
            shapeB = bodyB.shape;
            offsetB = 0;
        }

        // Each circle's offset is projected onto the centre line. Their difference, divided by the
        // approximate length and shifted to stay in 20.12, becomes a gap allowance floored at 0.
        long dpA = ((long) bodyA.offsets[offsetA].x * edgeVec.x + (long) bodyA.offsets[offsetA].y * edgeVec.y) >> 12;
        long dpB = ((long) bodyB.offsets[offsetB].x * edgeVec.x + (long) bodyB.offsets[offsetB].y * edgeVec.y) >> 12;
        int lenA = edgeVec.approxLength();
        int lenB = lenA;

        if (lenA == 0) return null;

        long lenProj = Math.max(((-dpA + dpB) << 12) / lenB, 0);
        // overlap is the gap between the two surfaces and is positive when the circles are apart.
        // It may be up to lenProj and still produce a contact.
        int overlap = lenB - shapeA.size - shapeB.size;

        if (overlap > lenProj) return null;
        // Turns edgeVec into the unit direction from B's centre to A's.
        edgeVec.divideFixed(lenA);

        // The contact point lies on A's surface on B's side. The depth is passed as -overlap so
        // that penetration is positive.
        deltaTemp.set(bodyA.position);
        deltaTemp.addScaled(edgeVec, -shapeA.size);

        ContactConstraint result = obtainContact(contact, edgeVec, bodyA, indexA, bodyB, indexB);
        result.updateA(deltaTemp, -overlap, true);
        return result;
    }


    /**
     * Tests a polygon (or polygon part edgeIndex) against a circle (or circle part circleIndex).
     * Candidate axes are every edge normal of the polygon plus the axis toward its vertex nearest
     * the circle centre.
     */
    private static ContactConstraint collideFace(Sprite sprite, int edgeIndex,
                                         Sprite circle, int circleIndex,
                                         ContactConstraint contact) {
        FixedVector[] worldPoints = sprite.getTransformedPoints();
        FixedVector[] edges        = sprite.getEdges();
        normalsOne = sprite.offsets;
        normalsTwo = circle.offsets;

        int vertexStart, vertexEnd, edgeStart, edgeEnd;
        Balloon faceShape, circleShape;
        int circleOffset;

        // For a composite, partOffsets gives the part's vertex range [start, end) and partStarts
        // gives its edge range, so both arrays need an entry at index + 1.
        if (sprite.shape instanceof CompositeShape) {
            CompositeShape comp = (CompositeShape) sprite.shape;
            faceShape    = comp.parts[edgeIndex];
            vertexStart  = comp.partOffsets[edgeIndex];
            vertexEnd    = comp.partOffsets[edgeIndex + 1];
            edgeStart    = comp.partStarts[edgeIndex];
            edgeEnd      = comp.partStarts[edgeIndex + 1];
        } else {
            faceShape    = sprite.shape;
            vertexStart  = 0;
            vertexEnd    = faceShape.points.length;
            edgeStart    = 0;
            edgeEnd      = edges.length;
        }
        if (circle.shape instanceof CompositeShape) {
            CompositeShape comp = (CompositeShape) circle.shape;
            circleShape  = comp.parts[circleIndex];
            circleOffset = comp.partOffsets[circleIndex];
        } else {
            circleShape  = circle.shape;
            circleOffset = 0;
        }

        bestScore = Integer.MIN_VALUE;
        long sep;

        // A MIN_VALUE result means the shapes are separated along this normal, which ends the
        // test. Otherwise the smallest overlap is kept.
        for (int i = edgeStart; i < edgeEnd; i++) {
            sep = axisSeparationOffset(worldPoints, vertexStart, vertexEnd,
                    circle.position, circleShape.size, circleOffset, edges[i]);
            if (sep == Integer.MIN_VALUE) return null;
            if (sep < bestScore || bestScore == Integer.MIN_VALUE) {
                bestVec.set(edges[i]);
                bestScore = (int) sep;
            }
        }

        // Also test the axis towards the vertex nearest to the circle centre.
        int minDist = circle.shape.maxExtent + sprite.shape.maxExtent;
        // minDist starts at the sum of both shapes' maxExtent values, so a vertex farther than
        // that never supplies an axis.
        boolean hasNearest = false;
        for (int i = vertexStart; i < vertexEnd; i++) {
            edgeVec.setDifference(worldPoints[i], circle.position);
            int d = edgeVec.approxLength();
            if (d < minDist) {
                minDist  = d;
                candidateTemp.set(edgeVec);
                hasNearest = true;
            }
        }
        if (hasNearest) {
            candidateTemp.normalize();
            sep = axisSeparationOffset(worldPoints, vertexStart, vertexEnd,
                    circle.position, circleShape.size, circleOffset, candidateTemp);
            if (sep == Integer.MIN_VALUE) return null;
            // The vertex axis wins unless its overlap is at least 256 more than the best edge. For
            // example, with a best edge at 1000, a vertex axis at 1200 wins and one at 1256 loses.
            if (sep < bestScore + 256 || bestScore == Integer.MIN_VALUE) {
                bestVec.set(candidateTemp);
                bestScore = (int) sep;
            }
        }

        // After this flip, bestVec points from the circle's centroid toward the polygon's
        // centroid: its dot product with circle minus polygon is at most zero.
        deltaTemp.set(sprite.transformPoint(faceShape.centroid));
        dirTemp.set(circle.transformPoint(circleShape.centroid));
        normalTemp.setDifference(dirTemp, deltaTemp);
        if ((((long) bestVec.x * normalTemp.x + (long) bestVec.y * normalTemp.y) >> 12) > 0)
            bestVec.negate(-1);

        // The normal is copied into endTemp because finishContact may negate bestVec afterwards.
        endTemp.x = bestVec.x;
        endTemp.y = bestVec.y;
        ContactConstraint result = obtainContact(contact, endTemp, sprite, edgeIndex, circle, circleIndex);

        // The lowest polygon vertices along bestVec are the ones nearest the circle. One vertex
        // gives a vertex contact; two give a face contact at the circle's surface.
        int countA = supportIndices(worldPoints, vertexStart, vertexEnd, bestVec, candidatesA, indexA);
        return finishContact(result, circle, circleShape, bestVec, countA);
    }


    /**
     * Polygon-versus-polygon test over both bodies' edge normals. Returns null when any axis
     * separates them; otherwise returns a vertex-vertex, vertex-face or clipped face-face contact.
     */
    private static ContactConstraint collideEdges(Sprite spriteA, int indexA,
                                          Sprite spriteB, int indexB,
                                          ContactConstraint contact) {
        FixedVector[] worldPointsA = spriteA.getTransformedPoints();
        FixedVector[] worldPointsB = spriteB.getTransformedPoints();
        FixedVector[] edgesA       = spriteA.getEdges();
        FixedVector[] edgesB       = spriteB.getEdges();
        normalsOne = spriteA.offsets;
        normalsTwo = spriteB.offsets;

        int vertexStartA, vertexEndA, edgeStartA, edgeEndA;
        Balloon  shapeA,       shapeB;
        int vertexStartB, vertexEndB, edgeStartB, edgeEndB;
        if (spriteA.shape instanceof CompositeShape) {
            CompositeShape comp = (CompositeShape) spriteA.shape;
            shapeA       = comp.parts[indexA];
            vertexStartA = comp.partOffsets[indexA];
            vertexEndA   = comp.partOffsets[indexA + 1];
            edgeStartA   = comp.partStarts[indexA];
            edgeEndA     = comp.partStarts[indexA + 1];
        } else {
            shapeA       = spriteA.shape;
            vertexStartA = 0;
            vertexEndA   = shapeA.points.length;
            edgeStartA   = 0;
            edgeEndA     = edgesA.length;
        }
        if (spriteB.shape instanceof CompositeShape) {
            CompositeShape comp = (CompositeShape) spriteB.shape;
            shapeB       = comp.parts[indexB];
            vertexStartB = comp.partOffsets[indexB];
            vertexEndB   = comp.partOffsets[indexB + 1];
            edgeStartB   = comp.partStarts[indexB];
            edgeEndB     = comp.partStarts[indexB + 1];
        } else {
            shapeB       = spriteB.shape;
            vertexStartB = 0;
            vertexEndB   = shapeB.points.length;
            edgeStartB   = 0;
            edgeEndB     = edgesB.length;
        }

        bestScore = Integer.MIN_VALUE;
        // The cross-product record starts at 0, so the first axis with overlap below 320 is always
        // accepted.
        long bestTangentCrossMag = 0;
        long sep;

        // Relative velocity; among shallow axes, the one most across it wins.
        perpTemp.setDifference(spriteA.velocity, spriteB.velocity);
        long crossMag;

        // Among axes whose overlap is below 320, the one with the largest cross product against
        // the relative velocity wins regardless of depth; on equal cross products the later axis
        // wins. Deeper axes win only by a smaller overlap, and only while no shallow axis has been
        // chosen. For example, a best of overlap 100 with cross 50 is replaced by overlap 300 with
        // cross 80.
        for (int i = edgeStartA; i < edgeEndA; i++) {
            sep = axisSeparation(worldPointsA, vertexStartA, vertexEndA,
                    worldPointsB, vertexStartB, vertexEndB, edgesA[i]);
            if (sep == Integer.MIN_VALUE) return null;

            if (sep < bestScore || bestScore == Integer.MIN_VALUE) {
                if (sep < 320) {
                    crossMag = Math.abs(((long) edgesA[i].x * perpTemp.y - (long) edgesA[i].y * perpTemp.x) >> 12);
                    if(crossMag < bestTangentCrossMag) {
                        continue;
                    } bestTangentCrossMag = crossMag;
                }
                bestVec.set(edgesA[i]);
                bestScore = (int) sep;
                // Marks the winning axis as coming from A's edges, which decides which points
                // clipPoint will clip.
                flipped   = true;
            } else if (sep < 320) {
                crossMag = Math.abs(((long) edgesA[i].x * perpTemp.y - (long) edgesA[i].y * perpTemp.x) >> 12);
                if(crossMag < bestTangentCrossMag) {
                    continue;
                }
                bestTangentCrossMag = crossMag;
                bestVec.set(edgesA[i]);
                bestScore = (int) sep;
                flipped   = true;
            }
        }

        // Same selection rules over B's edges. A winning axis here clears flipped.
        for (int i = edgeStartB; i < edgeEndB; i++) {
            sep = axisSeparation(worldPointsA, vertexStartA, vertexEndA,
                    worldPointsB, vertexStartB, vertexEndB, edgesB[i]);
            if (sep == Integer.MIN_VALUE) return null;

            if (sep < bestScore) {
                if (sep < 320) {
                    crossMag = Math.abs(((long) edgesB[i].x * perpTemp.y - (long) edgesB[i].y * perpTemp.x) >> 12);
                    if(crossMag < bestTangentCrossMag) {
                        continue;
                    } bestTangentCrossMag = crossMag;
                }
                bestVec.set(edgesB[i]);
                bestScore = (int) sep;
                flipped   = false;
            } else if (sep < 320) {
                crossMag = Math.abs(((long) edgesB[i].x * perpTemp.y - (long) edgesB[i].y * perpTemp.x) >> 12);
                if(crossMag < bestTangentCrossMag) {
                    continue;
                }
                bestTangentCrossMag = crossMag;
                bestVec.set(edgesB[i]);
                bestScore = (int) sep;
                flipped   = false;
            }
        }

        // After this flip, bestVec points from B's centroid side toward A's.
        deltaTemp.set(spriteA.transformPoint(shapeA.centroid));
        dirTemp.set(spriteB.transformPoint(shapeB.centroid));
        normalTemp.setDifference(dirTemp, deltaTemp);
        if ((((long) bestVec.x * normalTemp.x + (long) bestVec.y * normalTemp.y) >> 12) > 0)
            bestVec.negate(-1);

        // Measured along B-to-A, the lowest vertices of A are the ones nearest B. Negating then
        // lets the same call pick B's vertices nearest A. bestVec stays pointing from A to B for
        // resolveContact and clipPoint.
        int countA = supportIndices(worldPointsA, vertexStartA, vertexEndA, bestVec, candidatesA, Collider.indexA);

        bestVec.negate(-1);
        int countB = supportIndices(worldPointsB, vertexStartB, vertexEndB, bestVec, candidatesB, Collider.indexB);
        // For a vertex-vertex contact, a new constraint is built directly, bypassing
        // obtainContact, the cached contact and the free pool.
        if (countA == 1 && countB == 1) {
            return new ContactConstraint(candidatesA[0], candidatesB[0], spriteA, spriteB);
        }
        // endTemp becomes the contact normal pointing from B toward A.
        endTemp.x = bestVec.x;
        endTemp.y = bestVec.y;
        endTemp.negate(-1);

        ContactConstraint result = obtainContact(contact, endTemp, spriteA, indexA, spriteB, indexB);
        return resolveContact(result, bestVec, countA, countB,
                worldPointsA, vertexStartA, vertexEndA,
                worldPointsB, vertexStartB, vertexEndB);
    }

    /**
     * Tests a circle (or circle part edgeIndex) against the segment from a to b. The contact uses
     * the segment's owner as body A and the circle sprite as body B.
     */
    private static ContactConstraint collideSegment(Sprite sprite, int edgeIndex,
                                            Sprite line, int lineIndex,
                                            FixedVector a, FixedVector b, short flag,
                                            ContactConstraint contact) {
        pairVerts[0] = a;
        pairVerts[1] = b;

        axisTemp.set(b);
        axisTemp.subtract(a);
        axisTemp.normalize();
        axisTemp.rotate90();

        // On the segment side, scratchVerts supplies the per-endpoint offsets; the circle's single
        // offset is read from sprite.offsets at the part offset.
        normalsOne = scratchVerts;
        normalsTwo = sprite.offsets;

        // Because && binds tighter than ||, the normal is negated when flag is 1, or when flag is
        // 0 and the centre is not left of a to b. With flag 2 it is kept as is.
        if (flag == 0 && !sprite.position.isLeftOf(a, b) || flag == 1)
            axisTemp.negate(-1);

        Balloon shape;
        int shapeOffset;
        if (sprite.shape instanceof CompositeShape) {
            shape = ((CompositeShape) sprite.shape).parts[edgeIndex];
            shapeOffset = ((CompositeShape) sprite.shape).partOffsets[edgeIndex];
        } else { shape = sprite.shape; shapeOffset = 0; }

        long sep;
        bestScore = Integer.MIN_VALUE;

        sep = axisSeparationOffset(pairVerts, 0, 1, sprite.position, shape.size, shapeOffset, axisTemp);
        if (sep == Integer.MIN_VALUE) return null;

        bestVec.set(axisTemp);
        bestScore = (int) sep;

        // An endpoint supplies a candidate axis only if it lies closer to the centre than the
        // normal's raw length plus the circle's maxExtent.
        int minDist = axisTemp.approxLengthRaw() + shape.maxExtent;
        boolean hasNearest = false;

        for (int i = 0; i < pairVerts.length; i++) {
            edgeVec.setDifference(pairVerts[i], sprite.position);
            int d = edgeVec.approxLength();
            if (d < minDist) {
                minDist  = d;
                candidateTemp.set(edgeVec);
                hasNearest = true;
            }
        }
        if (hasNearest) {
            candidateTemp.normalize();
            sep = axisSeparationOffset(pairVerts, 0, 2, sprite.position, shape.size, shapeOffset, candidateTemp);
            if (sep == Integer.MIN_VALUE) return null;

            // Applies the same 256 bias as collideFace when choosing between the segment normal
            // and the axis toward the nearer endpoint.
            if (sep < bestScore + 256 || bestScore == Integer.MIN_VALUE) {
                bestVec.set(candidateTemp);
                bestScore = (int) sep;
            }
        }

        endTemp.x = bestVec.x;
        endTemp.y = bestVec.y;
        ContactConstraint result = obtainContact(contact, endTemp, line, lineIndex, sprite, edgeIndex);

        // One endpoint lowest along bestVec gives an endpoint contact. When both endpoints fall
        // within the threshold, finishContact instead puts the contact on the circle's surface.
        int countOnA = supportIndices(pairVerts, 0, 2, bestVec, candidatesA, indexA);
        return finishContact(result, sprite, shape, bestVec, countOnA);
    }

    /**
     * Tests a polygon (or polygon part edgeIndex) against the segment from a to b, treating the
     * segment as a two-vertex polygon. The polygon is body A and the segment's owner is body B.
     */
    private static ContactConstraint collideSegmentFlipped(Sprite sprite, int edgeIndex,
                                                   Sprite line, int lineIndex,
                                                   FixedVector a, FixedVector b, short flag,
                                                   ContactConstraint contact) {
        FixedVector[] worldPoints = sprite.getTransformedPoints();
        pairVerts[0] = a;
        pairVerts[1] = b;
        FixedVector[] edges = sprite.getEdges();

        axisTemp.set(b);
        axisTemp.subtract(a);
        axisTemp.normalize();
        axisTemp.rotate90();

        normalsOne = sprite.offsets;
        normalsTwo = scratchVerts;

        // The normal is negated when flag is 2, or when flag is 0 and the sprite's position is not
        // left of a to b.
        if (flag == 0 && !sprite.position.isLeftOf(a, b) || flag == 2)
            axisTemp.negate(-1);

        Balloon shape;
        int vertexStart, vertexEnd, edgeStart, edgeEnd;
        if (sprite.shape instanceof CompositeShape) {
            CompositeShape comp = (CompositeShape) sprite.shape;
            shape        = comp.parts[edgeIndex];
            vertexStart  = comp.partOffsets[edgeIndex];
            vertexEnd    = comp.partOffsets[edgeIndex + 1];
            edgeStart    = comp.partStarts[edgeIndex];
            edgeEnd      = comp.partStarts[edgeIndex + 1];
        } else {
            shape        = sprite.shape;
            vertexStart  = 0;
            vertexEnd    = shape.points.length;
            edgeStart    = 0;
            edgeEnd      = edges.length;
        }

        long sep;
        bestScore = Integer.MIN_VALUE;

        // Every polygon edge normal is tested against both segment endpoints; an edge axis sets
        // flipped.
        for (int i = edgeStart; i < edgeEnd; i++) {
            sep = axisSeparation(worldPoints, vertexStart, vertexEnd, pairVerts, 0, 2, edges[i]);
            if (sep == Integer.MIN_VALUE) return null;
            if (sep < bestScore || bestScore == Integer.MIN_VALUE) {
                bestVec.set(edges[i]);
                bestScore = (int) sep;
                flipped   = true;
            }
        }

        // The segment normal replaces the best edge only when its overlap is strictly smaller, and
        // then flipped is cleared.
        sep = axisSeparation(worldPoints, vertexStart, vertexEnd, pairVerts, 0, 1, axisTemp);
        if (sep == Integer.MIN_VALUE) return null;

        if (sep < bestScore) {
            bestVec.set(axisTemp);
            bestScore = (int) sep;
            flipped   = false;
        }

        // With flag 0, bestVec is turned to point from a+b halved toward the polygon's centroid.
        // With flags 1 and 2, it is turned to have a positive dot product with the oriented
        // segment normal. Any other flag leaves it as found.
        switch (flag) {
            case 0:
                deltaTemp.set(a);
                deltaTemp.x += b.x;
                deltaTemp.y += b.y;
                deltaTemp.halve(2);
                dirTemp.set(sprite.transformPoint(shape.centroid));
                normalTemp.setDifference(deltaTemp, dirTemp);
                if ((((long) bestVec.x * normalTemp.x + (long) bestVec.y * normalTemp.y) >> 12) > 0)
                    bestVec.negate(-1);
                break;
            case 1:
            case 2:
                if (((long) bestVec.x * axisTemp.x + (long) bestVec.y * axisTemp.y) >> 12 <= 0)
                    bestVec.negate(-1);
                break;
        }

        // The polygon's lowest vertices are taken along bestVec; after negation, the segment's
        // lowest endpoints are taken along the reverse, as in collideEdges.
        int countA = supportIndices(worldPoints, vertexStart, vertexEnd, bestVec, candidatesA, indexA);

        bestVec.negate(-1);
        int countB = supportIndices(pairVerts, 0, 2, bestVec, candidatesB, indexB);

        if (countA == 1 && countB == 1) {
            return new ContactConstraint(candidatesA[0], candidatesB[0], sprite, line);
        }
        endTemp.x = bestVec.x;
        endTemp.y = bestVec.y;
        endTemp.negate(-1);

        ContactConstraint result = obtainContact(contact, endTemp, sprite, edgeIndex, line, lineIndex);
        return resolveContact(result, bestVec, countA, countB,
                worldPoints, vertexStart, vertexEnd, pairVerts, 0, 2);
    }

    /**
     * Turns the support counts into contact points. A lone vertex against a pair becomes a single
     * point at bestScore depth. Two pairs are clipped against each other. Any other combination
     * yields null. The boolean passed to update tells which body owns the point, with true meaning
     * body A.
     */
    private static ContactConstraint resolveContact(
            ContactConstraint contact, FixedVector ab,
            int countA, int countB,
            FixedVector[] worldPointsA, int startA, int endA,
            FixedVector[] worldPointsB, int startB, int endB) {

        if (countA == 1 && countB == 2) {
            contact.updateA(candidatesA[0], bestScore, true);
            return contact;
        }
        if (countA == 2 && countB == 1) {
            contact.updateA(candidatesB[0], bestScore, false);
            return contact;
        }
        // Two vertices per side mean two faces touching. Only the overlapping stretch of the two
        // faces along the tangent becomes the contact.
        if (!(countA == 2 && countB == 2)) return null;

        long farDot, nearDot, dot;
        int  nearSide = 0, nearSideB = 0;

        // The cross product with ab gives each vertex's position along the face tangent. nearSide
        // is the index of the smaller coordinate and farDot holds the larger.
        farDot = nearDot = ((long) candidatesA[0].x * ab.y - (long) candidatesA[0].y * ab.x) >> 12;
        dot    = ((long) candidatesA[1].x * ab.y - (long) candidatesA[1].y * ab.x) >> 12;
        if      (nearDot > dot) { nearDot = dot; nearSide = 1; }
        else if (nearDot < dot)   farDot = dot;

        long farDotB, nearDotB;
        farDotB = nearDotB = ((long) candidatesB[0].x * ab.y - (long) candidatesB[0].y * ab.x) >> 12;
        dot     = ((long) candidatesB[1].x * ab.y - (long) candidatesB[1].y * ab.x) >> 12;
        if      (nearDotB > dot) { nearDotB = dot; nearSideB = 1; }
        else if (farDotB < dot)    farDotB = dot;

        // The inner endpoint is kept at each end. For example, with A spanning 0 to 10 and B
        // spanning 4 to 12 along the tangent, A's far vertex at 10 and B's near vertex at 4 become
        // the two contact points.
        if (farDot < farDotB) {
            int contactIndex = clipPoint(
                    candidatesA[1 - nearSide], true,
                    worldPointsB, startB, endB);
            // Depth is the clipped distance minus the vertex's height from supportIndices. For
            // example, clipPoint returning bestScore 400 for a vertex 100 above the lowest gives
            // depth 300.
            contact.updateA(candidatesA[1 - nearSide], contactIndex - indexA[1 - nearSide], true);
        } else {
            int contactIndex = clipPoint(
                    candidatesB[1 - nearSideB], false,
                    worldPointsA, startA, endA);
            contact.updateA(candidatesB[1 - nearSideB], contactIndex - indexB[1 - nearSideB], false);
        }

        if (nearDot < nearDotB) {
            int contactIndex = clipPoint(
                    candidatesB[nearSideB], false,
                    worldPointsA, startA, endA);
            contact.updateB(candidatesB[nearSideB], contactIndex - indexB[nearSideB], false);
        } else {
            int contactIndex = clipPoint(
                    candidatesA[nearSide], true,
                    worldPointsB, startB, endB);
            contact.updateB(candidatesA[nearSide], contactIndex - indexA[nearSide], true);
        }
        return contact;
    }


    // Casts a ray from pt along the contact axis and returns the signed distance to the nearest face hit.
    private final static int clipPoint(FixedVector pt, boolean flag,
                                       FixedVector[] faceVertices, int start, int end) {
        // flag true means pt belongs to body A. Only points of the body whose edge gave the axis
        // are ray-cast; any other point takes bestScore as its distance.
        if (flipped != flag) return bestScore;

        deltaTemp.set(pt);
        FixedVector axis = flag ? endTemp : bestVec;
        // The ray ends at pt plus the axis scaled by bestScore * 1000, so a negative bestScore
        // reverses the ray.
        deltaTemp.addScaled(axis, bestScore * 1000);
        // The intersection and difference reuse dirTemp and supportTemp, overwriting the centroid
        // stored earlier.
        FixedVector intersect = dirTemp;
        FixedVector diff      = supportTemp;
        int minDist = -1;
        int best    = 0;

        // Each edge is taken as (previous, current) vertex, starting with the closing edge from
        // the last vertex to the first, so every edge of the range is visited once.
        FixedVector vPrev = faceVertices[end - 1];
        for (int i = start; i < end; vPrev = faceVertices[i], i++) {
            if (!FixedVector.intersectLines(faceVertices[i], vPrev, pt, deltaTemp, intersect))
                continue;
            diff.set(pt);
            diff.subtract(intersect);
            int d = diff.approxLength();
            // The nearest intersection wins. Its distance is made negative when pt minus the hit
            // point lies along the axis. With no hit at all, the method returns 0.
            if (minDist == -1 || minDist > d) {
                minDist = d;
                best    = d;
                if (((long) axis.x * diff.x + (long) axis.y * diff.y) >> 12 > 0)
                    best = -best;
            }
        }
        return minDist == -1 ? 0 : best;
    }

    /**
     * Finishes a contact that involves a circle. One support vertex is used as the point at
     * bestScore depth. With two, the point moves to the circle's surface facing the polygon or
     * segment, and this step reverses axis (the shared bestVec).
     */
    private static ContactConstraint finishContact(
            ContactConstraint contact, Sprite circleSprite, Balloon shape,
            FixedVector axis, int countOnA) {
        if (countOnA == 1) {
            contact.updateA(candidatesA[0], bestScore, true);
            return contact;
        }
        // After the reversal the axis points toward the circle, so the centre minus size times the
        // axis lands on the side facing the other shape. That point is owned by body B.
        if (countOnA == 2) {
            axis.negate(-1);
            deltaTemp.set(circleSprite.position);
            deltaTemp.addScaled(axis, -shape.size);
            contact.updateA(deltaTemp, bestScore, false);
            return contact;
        }
        return null;
    }

    // Returns the negated larger gap between the projections on axis, or Integer.MIN_VALUE if they are separated.
    private static long axisSeparation(
            FixedVector[] vertsA, int startA, int endA,
            FixedVector[] vertsB, int startB, int endB,
            FixedVector axis) {
        // Both ranges are projected onto axis. Each vertex's offset from normalsOne or normalsTwo
        // is projected too: a negative value is kept when it sets a new minimum, and a positive
        // value when it sets a new maximum.
        long maxDotA, minDotA, dotA, offsetPenA, maxPenA, minPenA;
        maxDotA = minDotA = ((long) vertsA[startA].x * axis.x + (long) vertsA[startA].y * axis.y) >> 12;
        offsetPenA = minPenA = maxPenA = 0;

        for (int i = startA; i < endA; i++) {
            dotA      = ((long) vertsA[i].x * axis.x + (long) vertsA[i].y * axis.y) >> 12;
            offsetPenA = ((long) normalsOne[i].x * axis.x + (long) normalsOne[i].y * axis.y) >> 12;
            // On ties the minimum branch wins. The first vertex always takes that branch, so a
            // maximum offset can only come from a later vertex.
            if (dotA <= minDotA) {
                minDotA = dotA;
                if (offsetPenA < 0) minPenA = offsetPenA;
            } else if (dotA >= maxDotA) {
                maxDotA = dotA;
                if (offsetPenA > 0) maxPenA = offsetPenA;
            }
        }

        long maxDotB, minDotB, dotB, offsetPenB, maxPenB, minPenB;
        maxDotB = minDotB = ((long) vertsB[startB].x * axis.x + (long) vertsB[startB].y * axis.y) >> 12;
        offsetPenB = minPenB = maxPenB = 0;

        for (int i = startB; i < endB; i++) {
            dotB      = ((long) vertsB[i].x * axis.x + (long) vertsB[i].y * axis.y) >> 12;
            offsetPenB = ((long) normalsTwo[i].x * axis.x + (long) normalsTwo[i].y * axis.y) >> 12;
            if (dotB <= minDotB) {
                minDotB = dotB;
                if (offsetPenB < 0) minPenB = offsetPenB;
            } else if (dotB >= maxDotB) {
                maxDotB = dotB;
                if (offsetPenB > 0) maxPenB = offsetPenB;
            }
        }

        // Both allowances are at most zero, so each gap may reach the magnitude of its allowance
        // before counting as separation. For example, A over [10,20] and B over [15,30] return 5.
        // A over [0,10] and B over [12,20] give a gap of 2, which returns -2 if the allowance
        // covers it and MIN_VALUE otherwise.
        long combinedPenA = Math.min(minPenA, -maxPenB);
        long combinedPenB = Math.min(minPenB, -maxPenA);
        long sepAB = minDotA - maxDotB;
        long sepBA = minDotB - maxDotA;

        if (sepAB > -combinedPenA || sepBA > -combinedPenB) return Integer.MIN_VALUE;
        return sepAB > sepBA ? -sepAB : -sepBA;
    }

    // Like axisSeparation, with the second body a circle of the given radius around center.
    private static long axisSeparationOffset(
            FixedVector[] vertsA, int startA, int endA,
            FixedVector center, int radius, int bOffset,
            FixedVector axis) {
        long maxDotA, minDotA, dotA, offsetPenA, maxPenA, minPenA;
        maxDotA = minDotA = ((long) vertsA[startA].x * axis.x + (long) vertsA[startA].y * axis.y) >> 12;
        offsetPenA = minPenA = maxPenA = 0;

        for (int i = startA; i < endA; i++) {
            dotA      = ((long) vertsA[i].x * axis.x + (long) vertsA[i].y * axis.y) >> 12;
            offsetPenA = ((long) normalsOne[i].x * axis.x + (long) normalsOne[i].y * axis.y) >> 12;
            if (dotA <= minDotA) {
                minDotA = dotA;
                if (offsetPenA < 0) minPenA = offsetPenA;
            } else if (dotA >= maxDotA) {
                maxDotA = dotA;
                if (offsetPenA > 0) maxPenA = offsetPenA;
            }
        }

        long minDotB, maxDotB, offsetPenB, maxPenB, minPenB;
        // The circle covers the interval from the centre's projection minus radius to plus radius.
        long center2 = ((long) center.x * axis.x + (long) center.y * axis.y) >> 12;
        minDotB = center2 - radius;
        maxDotB = center2 + radius;
        offsetPenB = maxPenB = minPenB = 0;

        // The circle has a single offset entry, at bOffset; its sign decides which side of the
        // interval it extends.
        offsetPenB = ((long) normalsTwo[bOffset].x * axis.x + (long) normalsTwo[bOffset].y * axis.y) >> 12;
        if (offsetPenB < 0) minPenB = offsetPenB;
        else                maxPenB = offsetPenB;

        long combinedPenA = Math.min(minPenA, -maxPenB);
        long combinedPenB = Math.min(minPenB, -maxPenA);
        long sepAB = minDotA - maxDotB;
        long sepBA = minDotB - maxDotA;

        if (sepAB > -combinedPenA || sepBA > -combinedPenB) return Integer.MIN_VALUE;
        return sepAB > sepBA ? -sepAB : -sepBA;
    }

    // Picks the one or two vertices lowest along axis; returns how many were picked.
    private static int supportIndices(FixedVector[] verts, int start, int end,
                                      FixedVector axis, FixedVector[] outVerts, int[] outDots) {
        // The range must hold at least two vertices, since the first two seed the two lowest slots
        // before the loop runs.
        long firstDot = ((long) verts[start].x * axis.x + (long) verts[start].y * axis.y) >> 12;
        long secondDot = ((long) verts[start + 1].x * axis.x + (long) verts[start + 1].y * axis.y) >> 12;
        long dot;
        int best1 = start, best2 = start + 1;
        if (secondDot < firstDot) {
            dot = firstDot; firstDot = secondDot; secondDot = dot;
            best1 = best2; best2 = start;
        }
        for (int i = start + 2; i < end; i++) {
            dot = ((long) verts[i].x * axis.x + (long) verts[i].y * axis.y) >> 12;
            if (dot < firstDot) {
                secondDot = firstDot; firstDot = dot;
                best2 = best1; best1 = i;
            } else if (dot < secondDot) {
                secondDot = dot; best2 = i;
            }
        }
        outDots[0]  = 0;
        outVerts[0] = verts[best1];
        // The second vertex counts only when it lies less than max(16384, bestScore) above the
        // lowest. For example, dots of 100 and 5000 with bestScore 300 return 2 with a height of
        // 4900, so bestScore must be set before this runs.
        if (secondDot < (int) firstDot + Math.max(16384, bestScore)) {
            outDots[1]  = (int)(secondDot - firstDot);
            outVerts[1] = verts[best2];
            return 2;
        }
        return 1;
    }

    /**
     * Reuses the cached contact after resetting its flags. Failing that, it takes one from Level's
     * free list, clearing the slot and the contact's caches. Only when the list is empty does it
     * allocate a new constraint. In every case the contact is reset to the given normal, bodies
     * and part indices.
     */
    private static ContactConstraint obtainContact(ContactConstraint contact, FixedVector normal,
                                           Sprite spriteA, int indexA,
                                           Sprite spriteB, int indexB) {
        if (contact == null) {
            if (Level.freeCount > 0) {
                contact = Level.freeContacts[--Level.freeCount];
                Level.freeContacts[Level.freeCount] = null;
                contact.clearCaches();
                contact.reset(normal, spriteA, indexA, spriteB, indexB);
            } else {
                contact = new ContactConstraint(normal, spriteA, indexA, spriteB, indexB);
            }
        } else {
            contact.resetFlags();
            contact.reset(normal, spriteA, indexA, spriteB, indexB);
        }
        return contact;
    }
}
