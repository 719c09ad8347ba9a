/*
 * Backs the map's GLMatrix natives in Robolectric with plain Java: each matrix is 16 floats in a
 * direct, native-order buffer, kept in a static map under a long handle that alloc issues and
 * every other method looks up. The private helpers read a matrix out into a float array, compute
 * on it and write it back, so each operation copies whole matrices. Layout is column-major, with
 * element (row, col) at index 4 * col + row, and multiply, prj and the set methods all rely on it.
 */
package com.lanredor.ramani.mapsapi;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.oscim.renderer.GLMatrix;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test stand-in for the renderer's native matrix math (vtm-jni has no Linux build): 4x4
 * column-major float matrices in direct buffers, the handle a key into a map; only the natives
 * that the map reaches without a GL thread.
 */
@Implements(GLMatrix.class)
public class ShadowGLMatrix {

    /**
     * Static because the natives are static. A handle that was deleted or never issued gives null
     * here, so the next matrix() call throws NullPointerException.
     */
    private static final Map<Long, ByteBuffer> matrices = new ConcurrentHashMap<>();
    /**
     * incrementAndGet makes the first handle 1, so 0 is never issued.
     */
    private static final AtomicLong handles = new AtomicLong();

    private static FloatBuffer matrix(long self) {
        // Because of duplicate, reading or writing never moves the stored buffer's own position.
        // The order is set on the duplicate so that the float view reads native-order bytes.
        return matrices.get(self).duplicate().order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    private static float[] get(long self) {
        float[] m = new float[16];
        matrix(self).get(m);
        return m;
    }

    private static void put(long self, float[] m) {
        matrix(self).put(m);
    }

    /** lhs × rhs, column-major. */
    private static float[] multiply(float[] lhs, float[] rhs) {
        float[] r = new float[16];
        for (int col = 0; col < 4; col++) {
            for (int row = 0; row < 4; row++) {
                for (int k = 0; k < 4; k++) {
                    // Example: lhs a translation by (5, 0, 0), rhs a scale by 2. Then r[12] =
                    // lhs[12] * rhs[15] = 5 and r[0] = lhs[0] * rhs[0] = 2, so the scale applies
                    // first and the translation after.
                    r[4 * col + row] += lhs[4 * k + row] * rhs[4 * col + k];
                }
            }
        }
        return r;
    }

    private static float[] identity() {
        return new float[]{1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};
    }

    @Implementation
    protected static long alloc() {
        long self = handles.incrementAndGet();
        // Memory from allocateDirect starts zeroed, so a new matrix is all zeros, not identity,
        // until something is set.
        matrices.put(self, ByteBuffer.allocateDirect(16 * 4).order(ByteOrder.nativeOrder()));
        return self;
    }

    @Implementation
    protected static void delete(long self) {
        matrices.remove(self);
    }

    @Implementation
    protected static ByteBuffer getBuffer(long self) {
        // Returns the stored buffer itself, so writes through it change the matrix that later
        // methods read.
        return matrices.get(self);
    }

    @Implementation
    protected static void set(long self, float[] m) {
        put(self, m);
    }

    @Implementation
    protected static void get(long self, float[] m) {
        matrix(self).get(m);
    }

    @Implementation
    protected static void copy(long self, long other) {
        put(self, get(other));
    }

    @Implementation
    protected static void smul(long self, long lhs, long rhs) {
        // Both operands are read into arrays before the product is written, so self may be the
        // same handle as lhs or rhs.
        put(self, multiply(get(lhs), get(rhs)));
    }

    @Implementation
    protected static void smulrhs(long self, long rhs) {
        // Computes self = self × rhs; smullhs below computes self = lhs × self.
        put(self, multiply(get(self), get(rhs)));
    }

    @Implementation
    protected static void smullhs(long self, long lhs) {
        put(self, multiply(get(lhs), get(self)));
    }

    /** Projects (x, y, z, 1) and divides by w. */
    @Implementation
    protected static void prj(long self, float[] vec) {
        float[] m = get(self);
        // w comes from the bottom row (indices 3, 7, 11, 15). For an affine matrix w is 1 and the
        // division changes nothing; a zero sum gives infinite results. Example: after
        // setTranslation(5, 0, 0), prj maps (1, 2, 3) to (6, 2, 3).
        float w = 1f / (vec[0] * m[3] + vec[1] * m[7] + vec[2] * m[11] + m[15]);
        float x = (vec[0] * m[0] + vec[1] * m[4] + vec[2] * m[8] + m[12]) * w;
        float y = (vec[0] * m[1] + vec[1] * m[5] + vec[2] * m[9] + m[13]) * w;
        float z = (vec[0] * m[2] + vec[1] * m[6] + vec[2] * m[10] + m[14]) * w;
        vec[0] = x;
        vec[1] = y;
        vec[2] = z;
    }

    /** A rotation of a degrees around the axis (x, y, z). */
    @Implementation
    protected static void setRotation(long self, float a, float x, float y, float z) {
        // A zero axis gives length 0 and NaN in every entry. The division runs in double and the
        // compound assignment casts back to float.
        double len = Math.sqrt(x * x + y * y + z * z);
        x /= len;
        y /= len;
        z /= len;
        float s = (float) Math.sin(Math.toRadians(a)), c = (float) Math.cos(Math.toRadians(a)), nc = 1 - c;
        // Each row of the literal is one column. For a = 90 around (0, 0, 1), s = 1 and c = 0, so
        // the first column is (0, 1, 0): the x axis turns onto y.
        put(self, new float[]{
                x * x * nc + c, x * y * nc + z * s, z * x * nc - y * s, 0,
                x * y * nc - z * s, y * y * nc + c, y * z * nc + x * s, 0,
                z * x * nc + y * s, y * z * nc - x * s, z * z * nc + c, 0,
                0, 0, 0, 1});
    }

    @Implementation
    protected static void setScale(long self, float x, float y, float z) {
        float[] m = identity();
        // Sets the diagonal entries at indices 0, 5 and 10.
        m[0] = x;
        m[5] = y;
        m[10] = z;
        put(self, m);
    }

    @Implementation
    protected static void setTranslation(long self, float x, float y, float z) {
        float[] m = identity();
        // In column-major layout the translation is the fourth column, indices 12 to 14.
        m[12] = x;
        m[13] = y;
        m[14] = z;
        put(self, m);
    }
}
