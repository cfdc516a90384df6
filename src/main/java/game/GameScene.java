/*
 * Script host for one scene. invoke maps each script command, identified by the hash of its name,
 * to a small geometry, path or formatting helper and stores the answer in the inherited result
 * value; commands it does not know go to the parent class. Two commands only queue custom render
 * work with a script array, and drawCustom handles custom render commands by the hash of their
 * target name, writing model-matrix positions into the arrays they carry. setQuaternionVectors and
 * interpolate share the source, dest, q0, sc0, sc1 and startDir fields, so the setup call must
 * come before any interpolation.
 */
package game;

import adapter.AdaEGL20;

import common.BufferUtils;
import common.ObjectList;

import engine.EngineBase;
import engine.ItemTable;
import engine.RenderQueue;
import engine.HostFunctions;
import engine.ScriptThread;
import engine.Settings;
import engine.detail.Command;
import engine.detail.JsValue;

import ext.Matrix;
import ext.Quaternion;
import ext.Vector3;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;

public class GameScene extends HostFunctions {
    /**
     * Shared return list for rotateAround, lineEndpoints, getBits and interpolate. Each call
     * clears and refills it, so a script must read one result before the next of these calls
     * replaces it.
     */
    private ObjectList resultBuffer = new ObjectList();
    /**
     * Scratch vector. After setQuaternionVectors it holds the normalized start direction;
     * interpolate and updateEdgeMarkers then overwrite it with their output.
     */
    private Vector3 source = new Vector3();
    private Vector3 dest = new Vector3();
    /**
     * Unit rotation axis between the start and end vectors.
     */
    private Vector3 divider = new Vector3();
    /**
     * Full rotation from the start direction to the end direction.
     */
    private Quaternion q0 = new Quaternion();
    private Quaternion temp = new Quaternion();
    private Matrix tempMatrix = new Matrix();
    /**
     * Original lengths of the start and end vectors, blended linearly in interpolate.
     */
    private float sc0, sc1;
    /**
     * Unchanged copy of the normalized start direction, kept because interpolate overwrites
     * source.
     */
    private Vector3 startDir = new Vector3();

    public GameScene(EngineBase engine) {
        super(engine);

        // The scene script name is read from settings; GameScreen.createState sets it before it
        // builds the Start scene.
        startScene(Settings.getString("sceneScript"), 16, 32, 256);
    }

    @Override
    public JsValue invoke(ScriptThread thread, String command, JsValue[] params) {
        // script commands are identified by the hash code of their name
        switch (command.hashCode()) {
            case 909877675:
                // Loads a path graph from the table file chosen by the numeric id and hands the
                // object to the script.
                result.setObject(new PointPath(ItemTable.tableFileName(params[0].getNumber())));
                break;
            case 1536943313:
                // Params are the path object, the start node, the end node and an array that
                // receives x, y, z for each path node. The result is how many numbers were
                // written, or 0 when start equals end.
                result.setNumber(((PointPath)params[0].getObject()).searchBetween(params[1].getNumber(), params[2].getNumber(), params[3].dereference()));
                break;
            case -1926811200:
                result.setArray(((PointPath)params[0].getObject()).describeNode(params[1].getNumber()));
                break;
            case -830941865:
                // The boolean first parameter is passed as 1 or 0. The array is handed to the
                // render queue, and the script gets no return value.
                RenderQueue.enqueueCustom("getPointData", params[1].getArray(), params[0].isTrue() ? 1:0, 0,0,0,0,0,0);
                return null;
            case -931445273:
                RenderQueue.enqueueCustom("getLineData", params[1].getArray(), params[0].getNumber(), 0,0,0,0,0,0);
                return null;
            case 370198110:
                // Fills the step fields of the array in place; see fillSteps3D.
                fillSteps3D(params[0].getArray(), params[1].getNumber(), params[2].getNumber(), params[3].getNumber(), params[4].getNumber());
                return null;
            case 370198109:
                // Fills the step fields of the array in place; see fillSteps2D.
                fillSteps2D(params[0].getArray(), params[1].getNumber(), params[2].getNumber(), params[3].getNumber());
                return null;
            case -953638331:
                DecimalFormat decimalFormat = new DecimalFormat("0.00");
                // The number is treated as hundredths, so 1234 becomes 12.34 and is formatted with
                // two decimals.
                float ff = (float)params[0].getNumber() / 100.0f;
                result.setString(decimalFormat.format(ff));
                break;
            case 557939154:
                result.setBoolean(intersectsAny(
                        params[0].getNumber(),
                        params[1].getNumber(),
                        params[2].getNumber(),
                        params[3].getNumber(),
                        params[4].getArray()
                ));
                break;
            case -461261028:
                result.setNumber(hitTest(
                        params[0].getNumber(),
                        params[1].getNumber(),
                        params[2].getArray()
                ));
                break;
            case -812246052:
                {
                    // Scales params[0] by params[2]/params[1]. For example, 3 * 10 / 40 = 0.75.
                    float d = (float)params[0].getNumber() * (float)params[2].getNumber() / (float)params[1].getNumber();
                    // A positive share below one is raised to one so the int cast does not drop it
                    // to zero: 0.75 becomes 1, while 2.6 still becomes 2.
                    if (d>0 && d<1) d = 1;
                    result.setNumber((int)d);
                }
                break;
            case 870212972:
                // The parameter is a percentage, so 50 means halfway.
                result.setArray(interpolate(params[0].getNumber() * 0.01f));
                break;
            case 1318691376:
                // Must run before the interpolate command, because it sets the shared rotation
                // state.
                setQuaternionVectors(params[0].getNumber(), params[1].getNumber(), params[2].getNumber(), params[3].getNumber(), params[4].getNumber(), params[5].getNumber());
                return null;
            case -658062426:
                result.setArray(getBits(params[0].getNumber(), params[1].getNumber(), params[2].getNumber()));
                break;
            case 783830930:
                result.setArray(lineEndpoints(params[0].getNumber(), params[1].getNumber(), params[2].getNumber(), params[3].getNumber(), params[4].getNumber()));
                break;
            case 114682624:
                result.setArray(rotateAround(params[0].getArray(), params[1].getNumber(), params[2].getNumber(), params[3].isTrue()));
                break;
            case 1774395399:
                result.setArray(timeFields(params[0].getNumber()));
                break;
            default:
                return super.invoke(thread, command, params);
        }
        // Cases that break return the filled result; cases that return null give the script no
        // value.
        return result;
    }

    // int[2]
    private ObjectList rotateAround(ObjectList source, int offsetX, int offsetY, boolean clockwise) {
        // Rotates the offset by the heading of the direction from (source[3], source[5]) to
        // (source[6], source[8]), and negates the angle when clockwise is false. For example,
        // direction (0,10) gives a = π/2, so the offset (10,0) becomes (0,10) after truncation.
        float tx0 = ((JsValue) source.get(6)).getNumber() - ((JsValue) source.get(3)).getNumber();
		float ty0 = ((JsValue) source.get(8)).getNumber() - ((JsValue) source.get(5)).getNumber();
        double a = Math.atan2(ty0, tx0);
        if (!clockwise) a = -a;
        double s = Math.sin(a);
        double g = Math.cos(a);
        double x = offsetX;
        double y = offsetY;

        double xr = g * x - s * y;
        double yr = s * x + g * y;

        resultBuffer.clear();

        JsValue variant = BufferUtils.obtainValue();
        // The int casts truncate toward zero.
        variant.setNumber((int)xr);
        resultBuffer.add(variant);

        variant = BufferUtils.obtainValue();
        variant.setNumber((int)yr);
        resultBuffer.add(variant);

        return resultBuffer;
    }

    // int[4]
    private ObjectList lineEndpoints(int x0, int y0, int x1, int y1, int deltaWidth) {
        // Heading in degrees: atan2 of the negated y difference and the x difference, plus 90,
        // truncated to an int.
        int angleDeg = (int)(90 + Math.toDegrees(Math.atan2(-(float)(y1-y0), (float)(x1-x0))));

        double t = Math.toRadians(angleDeg);
        // Steps back deltaWidth from the end point along that heading. For example, (0,0) to
        // (10,0) with deltaWidth 5 gives angle 90, opposite 270 and the point (5,0).
        int x3 = x1 - (int)(deltaWidth * Math.sin(t));

        t = Math.toRadians(angleDeg);
        int y3 = y1 - (int)(deltaWidth * Math.cos(t));

        // The output is [angle, angle + 180, x3, y3].
        resultBuffer.clear();

        JsValue item = BufferUtils.obtainValue();
        item.setNumber(angleDeg);
        resultBuffer.add(item);

        item = BufferUtils.obtainValue();
        item.setNumber(angleDeg+180);
        resultBuffer.add(item);

        item = BufferUtils.obtainValue();
        item.setNumber(x3);
        resultBuffer.add(item);

        item = BufferUtils.obtainValue();
        item.setNumber(y3);
        resultBuffer.add(item);

        return resultBuffer;
    }

    // int[6]
    private ObjectList timeFields(int epochSecond) {
        // Reads local calendar fields in the default time zone. The month is shifted to 1 to 12
        // because Calendar counts months from 0.
        Calendar calendar = Calendar.getInstance();
        // The value is cast to long before multiplying, so the milliseconds do not overflow int.
        calendar.setTime(new Date((long)epochSecond*1000));

        // Uses a fresh list rather than resultBuffer, so this result outlives later helper calls.
        ObjectList objectList = new ObjectList();
        objectList.add(new JsValue(calendar.get(Calendar.YEAR)));
        objectList.add(new JsValue(calendar.get(Calendar.MONTH)+1));
        objectList.add(new JsValue(calendar.get(Calendar.DAY_OF_MONTH)));
        objectList.add(new JsValue(calendar.get(Calendar.HOUR_OF_DAY)));
        objectList.add(new JsValue(calendar.get(Calendar.MINUTE)));
        objectList.add(new JsValue(calendar.get(Calendar.SECOND)));

        return objectList;
    }

    /**
     * Rotates (nx, ny) by an angle given in 1/256 degree units and truncates the results toward
     * zero. For example, 23040 is 90 degrees and turns (10,0) into (0,10).
     */
    private ObjectList getBits(int nx, int ny, int angleDegress) {
        final float div = 1.0f / 256.0f;
        float angleDeg = (float)angleDegress * div;
        double ang = Math.toRadians(angleDeg);
        double s = Math.sin(ang);
        double g = Math.cos(ang);

        double x = nx;
        double y = ny;

        double xr = g * x - s * y;
        double yr = s * x + g * y;

        resultBuffer.clear();

        JsValue variant = BufferUtils.obtainValue();
        variant.setNumber((int)xr);
        resultBuffer.add(variant);

        variant = BufferUtils.obtainValue();
        variant.setNumber((int)yr);
        resultBuffer.add(variant);

        return resultBuffer;
    }

    /**
     * Normalizes both vectors and keeps their lengths in sc0 and sc1. It then builds q0 as the
     * rotation about their normalized cross product by acos of their dot product, which turns the
     * start direction onto the end direction.
     */
    private void setQuaternionVectors(int x0, int y0, int z0, int x1, int y1, int z1) {
        sc0 = normalize2(source.set(x0, y0, z0));
        sc1 = normalize2(dest.set(x1, y1, z1));

        divider.set(source).cross(dest).normalize();
        float angle = (float) Math.acos(source.dot(dest));
        q0.fromAngleNormalAxis(angle, divider.x, divider.y, divider.z);

        // Saved because interpolate overwrites source.
        startDir.set(source);
    }

    /**
     * Scales the vector to unit length in place and returns its length. A zero vector is left
     * unchanged and returns 0, and a squared length of exactly 1 returns 1. For example, (3,4,0)
     * becomes (0.6,0.8,0) and returns 5.
     */
    private float normalize2(Vector3 vector) {
        // Holds the squared length until the square root is taken.
        float length = vector.x*vector.x + vector.y*vector.y + vector.z*vector.z;
        if (length!=1 && length!=0) {
            length = (float)Math.sqrt(length);
            float inverse = 1.0f / length;
            vector.x *= inverse;
            vector.y *= inverse;
            vector.z *= inverse;
        }
        return length;
    }

    /**
     * Rotates the saved start direction by the share of q0 chosen by fraction, then scales it by
     * the linearly blended length. For example, from (10,0,0) to (0,20,0) at 0.5 gives a 45 degree
     * turn with length 15, about (10.6,10.6,0), returned as (10,10,0).
     */
    private ObjectList interpolate(float fraction) {
        // Normalized blend from the identity quaternion (0,0,0,1) toward q0.
        temp.set(0,0,0,1).nlerp(q0, fraction);
        temp.toRotationMatrix(tempMatrix);

        // Rotate start vector
        tempMatrix.mult(source.set(startDir));
        // fraction is reused here to hold the blended length.
        fraction = sc0*(1-fraction) + sc1*fraction;
        source.mult(fraction);

        resultBuffer.clear();

        JsValue variant = BufferUtils.obtainValue();
        variant.setNumber((int)source.x);
        resultBuffer.add(variant);

        variant = BufferUtils.obtainValue();
        variant.setNumber((int)source.y);
        resultBuffer.add(variant);

        variant = BufferUtils.obtainValue();
        variant.setNumber((int)source.z);
        resultBuffer.add(variant);

        return resultBuffer;
    }

    /**
     * Returns the index of the first item [x, y, size] whose circle of radius size/2 strictly
     * contains (x, y), or -1 if none does. For example, item (100,100,20) has radius 10; point
     * (106,107) is 85 away squared, below 100, so it hits, while (108,108) at 128 misses.
     */
    private int hitTest(int x, int y, ObjectList items) {
        int n = items.size();
        for (int p=0; p<n; p++) {
            ObjectList item = ((JsValue) items.get(p)).getArray();
            // Entries whose x value is null are skipped.
            if (((JsValue) item.get(0)).getType()==JsValue.JSNULL) continue;

            int px = ((JsValue) item.get(0)).getNumber();
            int py = ((JsValue) item.get(1)).getNumber();
            int ps = ((JsValue) item.get(2)).getNumber() / 2;

            int xx = px - x;
            int yy = py - y;
            // The cheap box test rejects distant points before the squared-distance test.
            if (Math.abs(xx)<ps && Math.abs(yy)<ps && (xx*xx+yy*yy < ps*ps)) {
                return p;
            }
        }

        return -1;
    }

    /**
     * Returns true as soon as the query segment crosses any stored segment [x0, y0, x1, y1].
     * Entries whose first value is null are skipped.
     */
    private boolean intersectsAny(float x0, float y0, float x1, float y1, ObjectList objectList) {
        final float div = 1.0f / 256.0f;

        // Only the query segment is divided by 256; stored segments are used in their own units.
        x0 *= div;
        y0 *= div;
        x1 *= div;
        y1 *= div;

        for (int p=0; p<objectList.size(); p++) {
            ObjectList array = ((JsValue)objectList.get(p)).getArray();
            if (((JsValue) array.get(0)).getType()==JsValue.JSNULL) continue;

            if (segmentsIntersect(x0, y0, x1, y1,
                    ((JsValue) array.get(0)).getNumber(),
                    ((JsValue) array.get(1)).getNumber(),
                    ((JsValue) array.get(2)).getNumber(),
                    ((JsValue) array.get(3)).getNumber())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Solves both segments in parametric form, with d as the cross determinant. Each parameter
     * must lie in [0,1], so touching at an endpoint counts. Parallel or collinear segments give d
     * = 0 and return false.
     */
    private boolean segmentsIntersect(float x0, float y0, float x1, float y1, float x2, float y2, float x3, float y3) {
        float x1x0 = x1-x0;
        float y2y3 = y2-y3;
        float x2x3 = x2-x3;
        float y1y0 = y1-y0;
        float d = x1x0*y2y3-x2x3*y1y0;
        if (d==0) return false;
        float x3x0 = x2-x0;
        float y3y0 = y2-y0;
        float t0 = (y2y3*x3x0-x2x3*y3y0) / d;
        if (t0<0 || t0>1) return false;
        float t1 = (x1x0*y3y0-y1y0*x3x0) / d;
        if (t1<0 || t1>1) return false;
        return true;
    }

    /**
     * Splits the move from (data[0], data[1]) to (x1, y1) into steps. It writes the per-step x and
     * y, an azimuth, a zeroed slot and the step count into data[2..6].
     */
    private void fillSteps2D(final ObjectList data, float x1, float y1, int nBlocks) {
        int x0 = ((JsValue) data.get(0)).getNumber();
        int y0 = ((JsValue) data.get(1)).getNumber();

        float incX = (float)(x1 - x0);
        float ncY = (float)(y1 - y0);

        float tx = -ncY;
        float ty = (float)incX;

        // The azimuth is atan2(-dy, dx) in degrees plus 90. For the move (30,40) that is -53.13 +
        // 90, stored as 36.
        double dist = Math.toDegrees(Math.atan2(tx, ty))+90.0;
        int azimuth = (int)dist;

        // A positive nBlocks is a step length, so the count is the distance divided by it; a
        // negative nBlocks is the count itself. For example, (0,0) to (30,40) with 10 gives 50 /
        // 10 = 5 steps of (6,8), and with -4 gives 4 steps of (7,10) after truncation.
        if (nBlocks>0) {
            double distance = Math.sqrt(incX*incX + ncY*ncY);
            nBlocks = (int)(distance / nBlocks);
        } else {
            nBlocks = -nBlocks;
        }

        float scale = 1.0f / (float)nBlocks;
        incX *= scale;
        ncY *= scale;

        ((JsValue) data.get(2)).setNumber((int)incX);
        ((JsValue) data.get(3)).setNumber((int)ncY);
        ((JsValue) data.get(4)).setNumber(azimuth);
        ((JsValue) data.get(5)).setNumber(0);
        ((JsValue) data.get(6)).setNumber(nBlocks);
    }

    /**
     * Works like fillSteps2D with a z axis. It reads the start from data[0..2] and writes
     * data[3..8]. The azimuth uses only x and z, while the step count uses the full 3D distance.
     */
    private void fillSteps3D(final ObjectList data, float x1, float y1, float z1, int nBlocks) {
        int x0 = ((JsValue) data.get(0)).getNumber();
        int y0 = ((JsValue) data.get(1)).getNumber();
        int z0 = ((JsValue) data.get(2)).getNumber();

        float incX = (float)(x1 - x0);
        float ncY = (float)(y1 - y0);
        float incZ = (float)(z1 - z0);

        float tx = -incZ;
        float ty = (float)incX;

        double dist = Math.toDegrees(Math.atan2(tx, ty))+90.0;
        int azimuth = (int)dist;

        if (nBlocks>0) {
            double distance = Math.sqrt(incX*incX + ncY*ncY + incZ*incZ);
            nBlocks = (int)(distance / nBlocks);
        } else {
            nBlocks = -nBlocks;
        }

        float scale = 1.0f / (float)nBlocks;
        incX *= scale;
        ncY *= scale;
        incZ *= scale;

        ((JsValue) data.get(3)).setNumber((int)incX);
        ((JsValue) data.get(4)).setNumber((int)ncY);
        ((JsValue) data.get(5)).setNumber((int)incZ);
        ((JsValue) data.get(6)).setNumber(azimuth);
        ((JsValue) data.get(7)).setNumber(0);
        ((JsValue) data.get(8)).setNumber(nBlocks);
    }

    @Override
    public void drawCustom(AdaEGL20 gl, Command point) {
        // arg1 carries the script's number and extra carries its array.
        switch (((String) point.target).hashCode()) {
            case -1028901068 :
                updateEdgeMarkers(gl, point.arg1, (ObjectList)point.extra);
                break;
            case 1554440868 :
                updatePosition(gl, point.arg1==1, (ObjectList)point.extra);
                break;
            default: super.drawCustom(gl, point);
        }
    }

    // int[4]
    private void updateEdgeMarkers(AdaEGL20 gl, int width, ObjectList objectList) {
        // Transforms the points width to each side on the local x axis by the model matrix. It
        // then writes the x and z of the left point, then the right point, into four slots.
        Matrix matrix = gl.getModelMatrix();

        source.set(-width, 0, 0);
        matrix.transform(source);
        dest.set(width, 0, 0);
        matrix.transform(dest);

        ((JsValue) objectList.get(0)).setNumber((int)source.x);
        ((JsValue) objectList.get(1)).setNumber((int)source.z);

        ((JsValue) objectList.get(2)).setNumber((int)dest.x);
        ((JsValue) objectList.get(3)).setNumber((int)dest.z);
    }

    // int[3]
    private void updatePosition(AdaEGL20 gl, boolean state, ObjectList objectList) {
        // Writes the matrix translation x (m03) and z (m23). When state is set, it also writes the
        // y scale times 100, so a scale of 1.5 gives 150.
        Matrix matrix = gl.getModelMatrix();

        ((JsValue) objectList.get(0)).setNumber((int)matrix.m03);
        ((JsValue) objectList.get(1)).setNumber((int)matrix.m23);

        if (state) {
            Vector3 scale = matrix.getScale();
            float s = scale.y*100.0f;
            ((JsValue) objectList.get(2)).setNumber((int)s);
        }
    }

}
