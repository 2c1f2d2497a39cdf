/*
 * Unit test that calls GetBoundingBoxMapper helpers directly, without a running cluster.
 */
package torrotec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.apache.hadoop.hbase.KeyValue;
import org.apache.hadoop.hbase.util.Bytes;
import org.junit.Test;

public class GetBoundingBoxMapperTest {

    GetBoundingBoxMapper mapper = new GetBoundingBoxMapper();

    @Test
    public void readsCoordinatesAndFlagsExtremeExponents() {
        // The cell value is three big-endian doubles packed back to back, 24 bytes, which
        // getCoordinatesFromValue must split in x, y, z order.
        byte[] xyz = Bytes.add(Bytes.toBytes(1.5), Bytes.toBytes(-2.5), Bytes.toBytes(3e10));
        KeyValue cell = new KeyValue(Bytes.toBytes("r"), Bytes.toBytes("v"), Bytes.toBytes("c"), xyz);
        assertArrayEquals(new double[] {1.5, -2.5, 3e10}, mapper.getCoordinatesFromValue(cell), 0);

        assertTrue(mapper.xyzNeedsSwapping(1e31, 1, 1));
        assertTrue(mapper.xyzNeedsSwapping(1, 1e-31, 1));
        assertTrue(mapper.xyzNeedsSwapping(1, 1, 0));
        assertFalse(mapper.xyzNeedsSwapping(1.0, 1.0, 1.0));
        // All-NaN input is expected to give false, unlike the zero z above.
        assertFalse(mapper.xyzNeedsSwapping(Double.NaN, Double.NaN, Double.NaN));
    }
}
