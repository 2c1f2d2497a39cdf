/*
 * Computes, for each HBase row in a table scan, the axis-aligned bounding box of the points stored
 * in its cells, each cell value holding x, y and z as three consecutive 8-byte doubles. map walks
 * the row's cells through Result.advance and current, decodes each with getCoordinatesFromValue,
 * and folds the values into running minima and maxima. It then emits eight named
 * Text/DoubleWritable pairs: the six bounds, the cell count and a constant row count of one.
 * xyzNeedsSwapping flags implausible magnitudes and is consulted only inside the byte-reversal
 * branch.
 */
package torrotec;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.apache.hadoop.hbase.Cell;
import org.apache.hadoop.hbase.CellUtil;
import org.apache.hadoop.hbase.client.Result;
import org.apache.hadoop.hbase.io.ImmutableBytesWritable;
import org.apache.hadoop.hbase.mapreduce.TableMapper;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.io.DoubleWritable;
import org.apache.hadoop.io.Text;

public class GetBoundingBoxMapper
        extends TableMapper<Text, DoubleWritable> {

    /**
     * Returns true when any coordinate's magnitude exceeds 1e30 or falls below 1e-30, meaning the
     * absolute base-10 exponent tops 30; y and z are checked only while no earlier axis has
     * tripped. log10 of zero is negative infinity, so any zero coordinate returns true, while NaN
     * compares false and does not.
     */
    boolean xyzNeedsSwapping(double x, double y, double z) {
        boolean swap = false;
        double exp_x = Math.abs(Math.log10(Math.abs(x)));
        swap = (exp_x > 30);
        if (!swap) {
            double exp_y = Math.abs(Math.log10(Math.abs(y)));
            swap = (exp_y > 30);
        }
        if (!swap) {
            double exp_z = Math.abs(Math.log10(Math.abs(z)));
            swap = (exp_z > 30);
        }
        return swap;
    }

    /**
     * Reads indices 0, 1 and 2 as x, y and z, so the array needs at least three elements.
     */
    boolean xyzNeedsSwapping(double[] coords) {
        return xyzNeedsSwapping(coords[0], coords[1], coords[2]);
    }

    double[] getCoordinatesFromValue(Cell value) {
        double[] coords = new double[3];
        coords[0] = -1;
        coords[1] = -1;
        coords[2] = -1;

        boolean debug = false;
        if (debug) {
            byte[] qual = CellUtil.cloneQualifier(value);
            String qual_str = new String(qual);
            if (qual_str.charAt(0) != 'c') {
                TorroTec.println("ERROR getCoordinatesFromValue: wrong qualifier: "
                        + qual_str);
                return coords;
            }
        }
        byte[] raw_xyz = CellUtil.cloneValue(value);
        if (debug && raw_xyz.length != 24) {
            TorroTec.println("ERROR getCoordinatesFromValue: wrong value length 24 != "
                    + raw_xyz.length);
            return coords;
        }
        double x = Bytes.toDouble(raw_xyz);
        double y = Bytes.toDouble(raw_xyz, 8);
        double z = Bytes.toDouble(raw_xyz, 16);

        /*
         * Disabled byte-order swap of the x,y,z values.
         */
        boolean swap = false;
        if (swap) {
            if (debug) {
                TorroTec.println("WARNING getCoordinatesFromValue: swapping the coordinates to get the correct value !!!");
            }
            // swap the 24 bytes
            byte[] reversed_xyz = new byte[raw_xyz.length];
            for (int i = 0; i < raw_xyz.length; i++) {
                reversed_xyz[raw_xyz.length - i - 1] = raw_xyz[i];
            }
            // Reversing all 24 bytes puts z's bytes, back to front, at offset 0 and x's at 16, so
            // each big-endian slice read yields the little-endian reading of that double.
            z = ByteBuffer.wrap(reversed_xyz, 0, 8).getDouble();
            y = ByteBuffer.wrap(reversed_xyz, 8, 8).getDouble();
            x = ByteBuffer.wrap(reversed_xyz, 16, 8).getDouble();

            swap = xyzNeedsSwapping(x, y, z);
            if (swap) {
                if (debug) {
                    TorroTec.println("ERROR getCoordinatesFromValue: swapping performed but still bad values !!!");
                }
            }
        }
        coords[0] = x;
        coords[1] = y;
        coords[2] = z;
        return coords;
    }

    @Override
    public void map(ImmutableBytesWritable row_key,
            Result value,
            Context context)
            throws InterruptedException, IOException {
        boolean write_output = false;
        double min_x = 0, min_y = 0, min_z = 0;
        double max_x = 0, max_y = 0, max_z = 0;
        int vertex_count = 0;
        // Stays 1, so each row with cells reports itself exactly once.
        int map_count = 1;

        /*
         * Loop over all values in the row
         */
        if (value.advance()) {
            // value.current() = current cell in scanner
            write_output = true;
            double[] coords = getCoordinatesFromValue(value.current());
            // Seeding both bounds from the first cell avoids sentinel values; a row with no cells
            // leaves write_output false and emits nothing. Example: cells (1,2,3) then (0,5,-1)
            // give min (0,2,-1), max (1,5,3) and vertex_count 2.
            min_x = max_x = coords[0];
            min_y = max_y = coords[1];
            min_z = max_z = coords[2];
            vertex_count++;
            while (value.advance()) {
                coords = getCoordinatesFromValue(value.current());
                if (coords[0] < min_x) {
                    min_x = coords[0];
                }
                if (coords[1] < min_y) {
                    min_y = coords[1];
                }
                if (coords[2] < min_z) {
                    min_z = coords[2];
                }
                if (coords[0] > max_x) {
                    max_x = coords[0];
                }
                if (coords[1] > max_y) {
                    max_y = coords[1];
                }
                if (coords[2] > max_z) {
                    max_z = coords[2];
                }
                vertex_count++;
            }
        }
        if (write_output) {
            context.write(new Text("min_x"), new DoubleWritable(min_x));
            context.write(new Text("min_y"), new DoubleWritable(min_y));
            context.write(new Text("min_z"), new DoubleWritable(min_z));
            context.write(new Text("max_x"), new DoubleWritable(max_x));
            context.write(new Text("max_y"), new DoubleWritable(max_y));
            context.write(new Text("max_z"), new DoubleWritable(max_z));
            // Counts are sent as DoubleWritable so every output pair shares one value type.
            context.write(new Text("z_vertex_count"),
                    new DoubleWritable(vertex_count));
            context.write(new Text("z_map_count"), new DoubleWritable(map_count));
        }
    }
}
