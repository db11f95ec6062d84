/*
 * Stand-in for the product's shared HadoopUtils, which is not available here: the cache folder
 * of the jars and their upload for the tasks' class path.
 */
package oracle.hadoop.utils;

import java.io.IOException;
import java.util.Collection;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.Job;

public final class HadoopUtils {
  private HadoopUtils() {
  }

  /**
   * The folder named by the property, or else the subfolder of the cache path; it is qualified
   * with its file system.
   */
  public static Path getPreCacheSubdir(Configuration conf, String dirProperty, Path cachePath,
                                       String subdir) throws IOException {
    String dir = conf.get(dirProperty);
    Path path = (dir == null || dir.trim().isEmpty()) ? new Path(cachePath, subdir)
                                                      : new Path(dir.trim());
    return path.getFileSystem(conf).makeQualified(path);
  }

  /**
   * Copies each local jar into the cache folder unless a file of its name and length is there,
   * and puts the copy on the tasks' class path.
   */
  public static void uploadLocalJarsToCache(Job job, Path cacheDir, Collection<String> jars)
    throws IOException {
    Configuration conf = job.getConfiguration();
    FileSystem cacheFS = cacheDir.getFileSystem(conf);
    FileSystem localFS = FileSystem.getLocal(conf);
    cacheFS.mkdirs(cacheDir);
    for (String jar : jars) {
      Path localJar = localFS.makeQualified(new Path(jar));
      Path cachedJar = new Path(cacheDir, localJar.getName());
      long length = localFS.getFileStatus(localJar).getLen();
      if (!cacheFS.exists(cachedJar) || cacheFS.getFileStatus(cachedJar).getLen() != length) {
        FileUtil.copy(localFS, localJar, cacheFS, cachedJar, false, true, conf);
      }
      job.addFileToClassPath(cachedJar);
    }
  }
}
