/*
 * Builds disk images by running targets of the test build file in an in-process Ant project, then
 * inspects them with the external isoinfo tool, which must be on the path. Each test names a
 * target; build returns the image expected at target/dmg-test/<target>.dmg, and files, listed and
 * isoinfo read the tool's path list, long listing or volume summary. All tests write into the same
 * output folder.
 */
package com.ellario.ant.osx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.apache.tools.ant.util.FileUtils;
import org.junit.Test;

/** Runs the targets of src/test/resources/build.xml under Ant and reads the images they make. */
public class DmgTaskTest {

  @Test
  public void imagesOneFolderAndLeavesItInPlace() throws IOException {
    File image = build("folder");
    assertTrue(files(image).contains("/DmgTask.java"));
    assertTrue(isoinfo(image, "-d").contains("Volume id: untitled\n"));
    // Checks that the source folder still exists after imaging, so the task copies rather than
    // moves it.
    assertTrue(new File(SRC, "DmgTask.java").exists());
  }

  @Test
  public void namesTheVolume() throws IOException {
    assertTrue(isoinfo(build("named"), "-d").contains("Volume id: Ellario Tools\n"));
  }

  @Test
  public void compressesAndKeepsOwnersOnlyWhenAsked() throws IOException {
    // A plain folder image shows read-only modes for everyone, the expected result when owners are
    // not kept.
    assertTrue(listed(build("folder"), "^-r--r--r-- .*DmgTask\\.java"));
    File iso = new File(OUT, "options.iso");
    // Files.copy throws if the target already exists, so any copy left by an earlier run is
    // deleted first.
    iso.delete();
    // The options target writes a gzip-compressed image, which is unpacked to a plain file before
    // isoinfo reads it.
    Files.copy(new GZIPInputStream(new FileInputStream(build("options"))), iso.toPath());
    assertTrue(listed(iso, "^-rw.*DmgTask\\.java"));
  }

  @Test
  public void imagesNestedFileSetsThroughStagingFolder() throws IOException {
    assertTrue(files(build("filesets")).contains("/com/ellario/ant/osx/DmgTask.java"));
    // Checks that the staging folder used for nested file sets is removed once the build ends.
    assertFalse(new File(".dmg_staging").exists());
  }

  @Test
  public void stagesDmgFileSetUnderItsPrefix() throws IOException {
    List<String> files = files(build("prefix"));
    assertTrue(files.contains("/Sources/Ant/DmgTask.java"));
    assertTrue(files.contains("/DmgTask.java"));
  }

  @Test
  public void stagesOneFileAtItsFullPath() throws IOException {
    assertTrue(files(build("fullpath")).contains("/Build/project.xml"));
  }

  @Test
  public void replacesAnExistingImage() throws IOException {
    OUT.mkdirs();
    // Writes a non-image file at the output name first, so the build must replace it rather than
    // fail on it.
    try (FileWriter old = new FileWriter(new File(OUT, "folder.dmg"))) {
      old.write("an old image");
    }
    assertTrue(files(build("folder")).contains("/DmgTask.java"));
  }

  @Test
  public void endsTheBuildOnErrors() {
    BuildException failed = assertThrows(BuildException.class, () -> build("missing"));
    assertEquals("hdiutil failed with exit code: 1", failed.getMessage());
    failed = assertThrows(BuildException.class, () -> build("both"));
    assertEquals("cannot set both prefix and fullpath on dmgfileset", failed.getMessage());
  }

  private static File build(String target) {
    Project project = new Project();
    project.init();
    // Runs the build in this JVM, so a failing target surfaces here as a BuildException.
    ProjectHelper.configureProject(project, new File("src/test/resources/build.xml"));
    project.executeTarget(target);
    return new File(OUT, target + ".dmg");
  }

  private static String isoinfo(File image, String option) throws IOException {
    // The -R option makes isoinfo report Rock Ridge names and modes rather than short ISO 9660
    // names.
    Process isoinfo = new ProcessBuilder("isoinfo", "-R", option, "-i", image.getPath()).start();
    return FileUtils.readFully(new InputStreamReader(isoinfo.getInputStream()));
  }

  private static List<String> files(File image) throws IOException {
    return Arrays.asList(isoinfo(image, "-f").split("\n"));
  }

  private static boolean listed(File image, String regex) throws IOException {
    // MULTILINE lets ^ match at the start of each listed line rather than only at the start of the
    // whole output.
    return Pattern.compile(regex, Pattern.MULTILINE).matcher(isoinfo(image, "-l")).find();
  }

  private static final File SRC = new File("src/main/java/com/ellario/ant/osx");

  private static final File OUT = new File("target/dmg-test");
}
