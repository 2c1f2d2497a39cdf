/*
 * Integration test that starts an HBase mini cluster once for the class and fills table mesh with
 * packed coordinate cells. It runs TorroTec through ToolRunner as main would and checks the job's
 * text output. A second test checks the usage path.
 */
package torrotec;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hbase.HBaseTestingUtility;
import org.apache.hadoop.hbase.TableName;
import org.apache.hadoop.hbase.client.Put;
import org.apache.hadoop.hbase.client.Table;
import org.apache.hadoop.hbase.util.Bytes;
import org.apache.hadoop.util.ToolRunner;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class TorroTecTest {

    static HBaseTestingUtility util = new HBaseTestingUtility();

    @BeforeClass
    public static void start() throws Exception {
        util.startMiniCluster();
    }

    @AfterClass
    public static void stop() throws Exception {
        util.shutdownMiniCluster();
    }

    /**
     * Writes one cell in family v whose value is x, y, z as three 8-byte doubles, the layout the
     * mapper reads.
     */
    static void put(Table table, String row, String qualifier, double x, double y, double z)
            throws Exception {
        table.put(new Put(Bytes.toBytes(row)).addColumn(Bytes.toBytes("v"), Bytes.toBytes(qualifier),
                Bytes.add(Bytes.toBytes(x), Bytes.toBytes(y), Bytes.toBytes(z))));
    }

    @Test
    public void jobWritesEachRowsBoundingBox() throws Exception {
        Table table = util.createTable(TableName.valueOf("mesh"), "v");
        // Row r1 gets three cells and r2 gets one. So r1's expected box spans x from -3 to 2,
        // while r2 collapses to its single point 7, 8, 9.
        put(table, "r1", "c1", 1, 5, -2);
        put(table, "r1", "c2", -3, 2, 4);
        put(table, "r1", "c3", 2, -1, 0);
        put(table, "r2", "c1", 7, 8, 9);
        String output = util.getDataTestDir("out").toString();
        // The file: prefix keeps the output on the local filesystem so Files can read it back.
        assertEquals(0, ToolRunner.run(util.getConfiguration(), new TorroTec(),
                new String[] {"mesh", "file:" + output}));

        Map<String, List<Double>> values = new TreeMap<>();
        // No reducer class is set, so a single default reducer writes key, tab, value lines into
        // part-r-00000.
        for (String line : Files.readAllLines(Paths.get(output, "part-r-00000"))) {
            String[] key_value = line.split("\t");
            values.computeIfAbsent(key_value[0], k -> new ArrayList<>())
                    .add(Double.valueOf(key_value[1]));
        }
        // TreeMap orders the keys, and each key's values are sorted because the order across rows
        // is not fixed; this makes the comparison string deterministic.
        values.values().forEach(list -> list.sort(null));
        assertEquals("{max_x=[2.0, 7.0], max_y=[5.0, 8.0], max_z=[4.0, 9.0], "
                + "min_x=[-3.0, 7.0], min_y=[-1.0, 8.0], min_z=[-2.0, 9.0], "
                + "z_map_count=[1.0, 1.0], z_vertex_count=[1.0, 3.0]}", values.toString());
    }

    @Test
    public void wrongArgumentsGiveUsage() throws Exception {
        assertEquals(2, ToolRunner.run(new Configuration(), new TorroTec(), new String[] {"mesh"}));
    }
}
