/*
 * OutputFormat that creates one Data Pump file per task and hands its stream to a
 * DataPumpRecordWriter. getRecordWriter first stores the configured basename under the
 * output-basename property, so that getDefaultWorkFile names the file from it. It then creates the
 * file in the task work directory, removes all permissions for others, and picks the writer
 * variant by the configured Data Pump type. Only the FS102 variant also gets a temporary file
 * path, built in the same work directory.
 */
package oracle.hadoop.ctoh;

import java.io.DataOutputStream;
import java.io.IOException;

import oracle.hadoop.loader.Utils;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FSDataOutputStream;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsAction;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.FileOutputCommitter;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;

/**
 * OutputFormat to generate DataPump files.
 */
class DataPumpOutputFormat
              extends FileOutputFormat<NullWritable, TableRowValue> {
  private static final String TEMP_FILE_BASENAME = "partdp";
  private static final String TEMP_FILE_FORMAT = "dp";
  private static final String TEMP_FILE_EXTENSION = "tmp";

  // NOTE: This is a dependency on the propertyName in FileOutputFormat
  static final String MR_OUTPUT_BASENAME_PROP = "mapreduce.output.basename";

  private String getFileName(TaskAttemptContext taskContext,
                             String format,
                             String basename, String extension) {
    return Utils.generateFileName(taskContext, format, basename, extension);
  }

  private Path getTmpFileDir(TaskAttemptContext taskContext) throws IOException {
    return ((FileOutputCommitter) getOutputCommitter(taskContext)).getWorkPath();
  }

   private Path getPathForOutputFile(Path dir, String filename)
                                throws IOException {
     return new Path(dir, filename);
   }

   /**
    * Naming happens in two steps: getUniqueFile makes a per-task name from "partdp" and "dp", then
    * Utils.generateFileName builds the final name with the "tmp" extension.
    */
   private Path getTempFilePath(TaskAttemptContext context)
                         throws IOException {
     String uniqueFileName =
     FileOutputFormat.getUniqueFile(context, TEMP_FILE_BASENAME, TEMP_FILE_FORMAT);

     String tmpFileName =
     getFileName(context, TEMP_FILE_FORMAT, uniqueFileName, TEMP_FILE_EXTENSION);

     Path tmpDir = getTmpFileDir(context);
     return getPathForOutputFile(tmpDir, tmpFileName);
   }

   private DataPumpRecordWriter
    getDataPumpRecordWriter(TaskAttemptContext context, DataOutputStream out)
                                                         throws IOException {
     // Any configured type other than FS102 falls through to the FS122 writer.
     if(ConfProperty.getDataPumpType(context.getConfiguration()) == ConfProperty.DataPumpType.FS102) {
       Path tmpFile = getTempFilePath(context);
       return DataPumpRecordWriter.getFS102DataPumpRecordWriter(context.getConfiguration(), out, tmpFile);
     }

     return DataPumpRecordWriter.getFS122DataPumpRecordWriter(context.getConfiguration(), out);
   }

  @Override
  public RecordWriter<NullWritable, TableRowValue>
    getRecordWriter(TaskAttemptContext context) throws IOException, InterruptedException {
    Configuration conf = context.getConfiguration();
    String basename = ConfProperty.getDatapumpBasename(conf);
    // This changes the task's configuration, and it must come before getDefaultWorkFile, which
    // reads this property to choose the file's base name.
    conf.set(MR_OUTPUT_BASENAME_PROP, basename);
    String extension = ConfProperty.getExtension(conf);

    Path file = getDefaultWorkFile(context, extension);
    FileSystem fs = file.getFileSystem(conf);
    // Overwrite is false, so an existing work file makes create throw.
    FSDataOutputStream fileOut = fs.create(file, false);

    // Keep user and group permissions, remove all permissions for others
    FsPermission origPerms = fs.getFileStatus(file).getPermission();
    // Only the bits for others are cleared; for example, rw-r--r-- becomes rw-r-----.
    fs.setPermission(file,
              new FsPermission(origPerms.getUserAction(), origPerms.getGroupAction(),
                               FsAction.NONE));
    // The returned writer owns fileOut and closes it in close().
    return getDataPumpRecordWriter(context, fileOut);
  }
}
