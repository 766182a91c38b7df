package com.ellario.ant.osx;

import java.io.File;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Copy;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.util.FileUtils;

/** A fileset that is staged into the dmg under a prefix or at a full path. */
public class DmgFileSet extends FileSet {
  /**
   * Stages files from the {@link DmgFileSet} to the specified staging
   * directory.
   *
   * @param project
   *          the ant project that is executing
   * @param stagingDir
   *          staging directory to copy files to
   */
  public void stage(Project project, File stagingDir) {
    Copy copy = new Copy();
    copy.setProject(project);
    // With fullpath set, Copy writes to that exact file path, so the fileset is expected to match
    // a single file.
    if (null == fullpath) {
      // Copy to specified path (or the root) in staging directory
      File todir = null == prefix ? stagingDir : getDestFile(stagingDir);
      // Created up front so the target directory exists in the staging area even when the fileset
      // matches no files.
      todir.mkdirs();
      copy.setTodir(todir);
    } else {
      // Copy to specified file in staging directory
      copy.setTofile(getDestFile(stagingDir));
    }

    // Add this fileset to the copy
    copy.addFileset(this);
    copy.execute();
  }

  public void setPrefix(String prefix) {
    // Prefix and fullpath are mutually exclusive; passing null is always accepted.
    if (null != prefix && null != fullpath) {
      throw new BuildException("cannot set both prefix and fullpath on dmgfileset");
    }
    this.prefix = prefix;
  }

  public void setFullpath(String fullpath) {
    if (null != prefix && null != fullpath) {
      throw new BuildException("cannot set both prefix and fullpath on dmgfileset");
    }
    this.fullpath = fullpath;
  }

  /**
   * Called only when prefix or fullpath is set; prefix is checked first.
   */
  private File getDestFile(File stagingDir) {
    String destPath = null;
    if (null != prefix) {
      // Set prefix on path in staging directory
      destPath =
          new StringBuffer(stagingDir.getAbsolutePath()).append("/").append(prefix).toString();
    } else {
      // Set full path in staging directory
      destPath =
          new StringBuffer(stagingDir.getAbsolutePath()).append("/").append(fullpath).toString();
    }

    // Resolves "." and ".." segments, e.g. staging dir /tmp/s with prefix "app/../lib" gives
    // /tmp/s/lib.
    return fileUtils.normalize(destPath);
  }

  private static FileUtils fileUtils = FileUtils.newFileUtils();

  /** The path prefix for this file set/resource. */
  private String prefix;

  /** The full path in the resulting dmg. */
  private String fullpath;
}
