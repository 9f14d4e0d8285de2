/*
 * Reads level data from a classpath resource as a big-endian byte stream whose first four bytes
 * form a format header that loaders compare against to pick a layout. When the resource is
 * missing, or the no-argument constructor is used, every read returns -1, null or a default vector
 * instead of throwing. Also carries two static float helpers for a fast approximate arctangent.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class DataReader {
    private int header;
    private InputStream stream;

    public DataReader(final String name) {
        header = 0;
        this.stream = getClass().getResourceAsStream(name);
        // Consumes the first four bytes, so later reads start after the header; a missing resource
        // leaves the header at -1.
        this.header = readInt();
    }

    public final int getHeader() {
        return this.header;
    }

    public final int readByte() {
        if (this.stream != null) {
            try {
                // Returns 0 to 255, or -1 at end of stream.
                return this.stream.read();
            }
            catch (IOException ex) {
                return -1;
            }
        }
        return -1;
    }

    public final String readString() {
        if (this.stream != null) {
            try {
                int length;
                // The length is a four-byte prefix; the bytes that follow are decoded as UTF-8.
                byte[] bytes = new byte[length = this.readInt()];
                new DataInputStream(this.stream).readFully(bytes, 0, length);
                return new String(bytes, "UTF-8");
            }
            catch (IOException ex) {
                return null;
            }
        }
        return null;
    }

    public final int readInt() {
        if (this.stream != null) {
            try {
                // Combines four bytes most significant first, e.g. bytes 0, 0, 1, 2 give 258.
                return (this.stream.read() << 24) + (this.stream.read() << 16) + (this.stream.read() << 8) + this.stream.read();
            }
            catch (IOException ex) {
                return -1;
            }
        }
        return -1;
    }

    public final int readFixed() {
        if (this.stream != null) {
            try {
                return (this.stream.read() << 24) + (this.stream.read() << 16) + (this.stream.read() << 8) + this.stream.read();
            }
            catch (IOException ex) {
                return -1;
            }
        }
        return -1;
    }

    public final int readInt32() {
        if (this.stream != null) {
            try {
                return (this.stream.read() << 24) + (this.stream.read() << 16) + (this.stream.read() << 8) + this.stream.read();
            }
            catch (IOException ex) {
                return -1;
            }
        }
        return -1;
    }

    public final FixedVector readVec2() {
        if (this.stream != null) {
            return new FixedVector(this.readFixed(), this.readFixed());
        }
        return new FixedVector();
    }

    public final void close() {
        if (this.stream != null) {
            try {
                this.stream.close();
            }
            catch (IOException ex) {}
        }
    }

    public DataReader() {
        header = 0;
    }

    /**
     * Takes the numerator first and returns the angle whose tangent is x / y, placed in the
     * quadrant given by both signs, e.g. x = 1, y = -1 gives pi - atan(1), about 3pi/4; the origin
     * gives 0.
     */
    public static float atan2(final float x, final float y) {
        if (y == 0.0f && x == 0.0f) {
            return 0.0f;
        }
        if (y > 0.0f) {
            return atan(x / y);
        }
        if (y < 0.0f) {
            if (x < 0.0f) {
                return (float)(-(3.141592653589793 - atan(x / y)));
            }
            return (float)(3.141592653589793 - atan(-x / y));
        }
        else {
            if (x < 0.0f) {
                return -1.5707964f;
            }
            return 1.5707964f;
        }
    }

    public static float atan(final float n) {
        float n2 = n;
        // Within -1..1 uses n / (1 + 0.28 n^2), e.g. n = 1 gives 0.78125 against a true 0.785.
        if (((n <= 0.0f) ? (0.0f - n) : n) <= 1.0f) {
            return n / (1.0f + 0.28f * (n * n));
        }
        // Beyond that range the reciprocal form is used, e.g. n = 2 gives about 1.1035; below -1
        // the result is shifted down by pi, so n = -2 gives about -1.1035.
        n2 = 3.1415927f / 2 - n / (n * n + 0.28f);
        if (n < -1.0f) {
            return n2 - 3.1415927f;
        }
        return n2;
    }
}
