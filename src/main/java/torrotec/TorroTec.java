/*
 * Command-line tool that runs a Hadoop MapReduce job over an HBase table. ToolRunner parses the
 * generic options into the configuration. run then checks the two arguments, sets up a full-table
 * scan that feeds GetBoundingBoxMapper, sets the text output folder and waits for the job to
 * finish.
 */
package torrotec;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hbase.HBaseConfiguration;
import org.apache.hadoop.hbase.client.Scan;
import org.apache.hadoop.hbase.mapreduce.TableMapReduceUtil;
import org.apache.hadoop.io.DoubleWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;

public class TorroTec extends Configured implements Tool {

    static void println(String line) {
        System.out.println(line);
    }

    /**
     * Scans the whole table with GetBoundingBoxMapper and writes its key/value pairs as text lines
     * into the output folder. Returns 0 when the job succeeded, 1 when it failed, 2 on bad usage.
     */
    @Override
    public int run(String[] args) throws Exception {
        // Exactly two arguments are needed: a table name and an output directory. Anything else
        // prints the usage line and returns 2 without submitting a job.
        if (args.length != 2) {
            println("usage: TorroTec <table> <output dir>");
            return 2;
        }
        Job job = Job.getInstance(getConf(), "torrotec bounding box " + args[0]);
        job.setJarByClass(TorroTec.class);
        TableMapReduceUtil.initTableMapperJob(args[0], new Scan(),
                GetBoundingBoxMapper.class, Text.class, DoubleWritable.class, job);
        FileOutputFormat.setOutputPath(job, new Path(args[1]));
        // Blocks until the job ends; the true flag makes it print progress while waiting.
        return job.waitForCompletion(true) ? 0 : 1;
    }

    public static void main(String[] args) throws Exception {
        System.exit(ToolRunner.run(HBaseConfiguration.create(), new TorroTec(), args));
    }
}
