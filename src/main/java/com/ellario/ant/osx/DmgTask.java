package com.ellario.ant.osx;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Copy;
import org.apache.tools.ant.taskdefs.Delete;
import org.apache.tools.ant.taskdefs.Execute;
import org.apache.tools.ant.taskdefs.LogOutputStream;
import org.apache.tools.ant.taskdefs.MatchingTask;
import org.apache.tools.ant.taskdefs.PumpStreamHandler;
import org.apache.tools.ant.types.Commandline;
import org.apache.tools.ant.types.FileSet;

/**
 * Generates a dmg from root directory and/or specified filesets.
 *
 * The dmg task requires the hdiutil binary to create the final image.
 */
public class DmgTask extends MatchingTask {

  /** Set the destination file where dmg will be created. */
  public void setDestfile(File destfile) {
    this.destfile = destfile;
  }

  /**
   * Sets the optional name for the dmg. This name will be used as volume name when the dmg is
   * mounted.
   *
   * @param name
   *          the name of the volume
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * Set whether the dmg should be compressed. Defaults to <code>false</code>.
   *
   * @param compressed
   *          <code>true</code> if the dmg should be compressed; <code>false</code> otherwise.
   */
  public void setCompressed(boolean compressed) {
    this.compressed = compressed;
  }

  /**
   * Set whether file owners and permissions should be preserved in the dmg.
   *
   * @param preserveowners
   *          set to <code>true</code> if owner and permissions should be preserved.
   */
  public void setPreserveowners(boolean preserveowners) {
    this.preserveowners = preserveowners;
  }

  /**
   * Set the srcdir attribute.
   *
   * The source directory should contain everything that will be in dmg.
   */
  public void setSrcdir(File srcdir) {
    this.srcdir = srcdir;
  }

  /**
   * Creates a new nested dmg fileset.
   */
  public DmgFileSet createDmgfileset() {
    DmgFileSet dmgFileSet = new DmgFileSet();
    addDmgfileset(dmgFileSet);
    return dmgFileSet;
  }

  public void addDmgfileset(DmgFileSet dmgFileSet) {
    filesets.add(dmgFileSet);
  }

  public void addFileset(FileSet fileSet) {
    filesets.add(fileSet);
  }

  /**
   * Executes the task.
   *
   */
  public void execute() throws BuildException {
    // Only a staging directory created here may be removed afterwards
    boolean staged = null == srcdir;
    try {
      // Handle stageFiles if we are assembling files from filesets
      if (null == srcdir) {
        // This replaces srcdir with the staging directory, which the finally block then removes.
        stageFiles();
      }

      // Any earlier image at the destination is removed before hdiutil writes a new one.
      if (destfile.exists()) {
        destfile.delete();
      }

      OutputStream antStdOut = new LogOutputStream(this, Project.MSG_INFO);
      OutputStream antStdErr = new LogOutputStream(this, Project.MSG_ERR);

      // hdiutil output goes to the Ant log, with stdout at info level and stderr at error level.
      Execute exec = new Execute(new PumpStreamHandler(antStdOut, antStdErr));

      exec.setAntRun(getProject());

      // get the hdiutil command line
      String cmd[] = createCommandLine();

      exec.setCommandline(cmd);

      try {
        log("exec: " + Commandline.describeCommand(cmd), Project.MSG_VERBOSE);
        int retCode = exec.execute();
        // A nonzero exit fails the build; the finally block still removes any staging directory.
        if (retCode != 0) {
          throw new BuildException("hdiutil failed with exit code: " + retCode);
        }
      } catch (IOException e) {
        throw new BuildException("failed to execute hdiutil", e);
      }
    } finally {
      // cleanup
      if (staged) {
        // Runs even when staging or hdiutil failed, and removes the whole staging tree.
        Delete delete = new Delete();
        delete.setProject(getProject());
        delete.setDir(srcdir);
        delete.execute();
      }
    }
  }

  /**
   * Assembles files from the filesets into a staging directory structured according to each
   * fileset's prefix.
   */
  private void stageFiles() throws BuildException {
    // Initialize the staging directory
    srcdir = new File(".dmg_staging");
    // The relative path resolves against the JVM working directory, not the project basedir.
    srcdir.mkdir();

    // Initialize copy task to stage the files
    Copy copy = new Copy();
    copy.setProject(getProject());
    copy.setTodir(srcdir);
    boolean shouldCopy = false;

    // Stage dmg filesets
    for (Iterator fsIter = filesets.iterator(); fsIter.hasNext();) {
      FileSet fs = (FileSet) fsIter.next();
      // Dmg filesets copy themselves under their own prefix or fullpath. Plain filesets share one
      // Copy rooted at the staging directory.
      if (fs instanceof DmgFileSet) {
        DmgFileSet dmgFs = (DmgFileSet) fs;
        // Copy directly
        dmgFs.stage(getProject(), srcdir);
      } else {
        // Copy with the main copy
        copy.addFileset(fs);
        shouldCopy = true;
      }
    }

    // Stage main fileset (if it has been populated)
    if (null != fileset.getDir(getProject())) {
      copy.addFileset(fileset);
      shouldCopy = true;
    }

    // Execute the copy if there are files to copy
    if (shouldCopy) {
      copy.execute();
    }
  }

  /**
   * return the hdiutil command line
   */
  private String[] createCommandLine() {
    // For example, with defaults this yields: hdiutil create /abs/out.dmg -srcFolder
    // /abs/.dmg_staging -noanyowners -volname untitled.
    List args = new ArrayList();

    // Add the executable (and possibly path)
    args.add("hdiutil");

    // Create operation
    args.add("create");

    // Dest file
    args.add(destfile.getAbsolutePath());

    // Source folder
    args.add("-srcFolder");
    args.add(srcdir.getAbsolutePath());

    // Preserve owners?
    if (preserveowners) {
      args.add("-anyowners");
    } else {
      args.add("-noanyowners");
    }

    // Compress?
    if (compressed) {
      // UDZO is the zlib-compressed image format. Without -format, hdiutil uses its own default.
      args.add("-format");
      args.add("UDZO");
    }

    // volname
    args.add("-volname");
    if (null != name) {
      args.add(name);
    } else {
      // If no volume name is specified, default to untitled
      args.add("untitled");
    }

    return (String[]) args.toArray(new String[args.size()]);
  }

  /** The destination file for the dmg; required attribute. */
  private File destfile;

  /** A volume name for dmg; optional attribute. */
  private String name;

  /**
   * Should the dmg be compressed or not. Defaults to false
   */
  private boolean compressed;

  /**
   * Should file owners/permissions be preserved
   */
  private boolean preserveowners;

  /**
   * The source directory.
   */
  private File srcdir;

  /**
   * Additional filesets to be added to the dmg.
   */
  private Set filesets = new HashSet();

}
