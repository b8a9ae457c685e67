/*
 * Launches DeployHelper and DeployJARHelper in their own JVM, in a working folder, and checks what
 * they leave under the host's IFS root. Each test gets a fresh IbmiHost rooted in its own
 * temporary folder, and the host is closed afterwards. The main test deploys a war, redeploys it
 * over a planted file, then swaps in a separately built jar. The other test expects exit code 1
 * and no context folder when there is no war.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.IbmiHost;

// Runs DeployHelper and DeployJARHelper as the user does (own process, real jt400 client) against
// the stand-in IBM i host, whose IFS root is a temporary folder.
class DeployHelperTest {

  /**
   * The jar inside the war and the loose jar get different bytes, so comparing the deployed jar
   * tells which of the two reached the context.
   */
  private static final byte[] OLD_JAR = "jar in the war".getBytes();
  private static final byte[] NEW_JAR = "jar built later".getBytes();

  @TempDir
  File temp;

  private File root;
  private IbmiHost host;

  @BeforeEach
  void startHost() throws Exception {
    root = new File(temp, "ifs");
    host = new IbmiHost(root, 0).start();
  }

  @AfterEach
  void stopHost() throws Exception {
    host.close();
  }

  @Test
  void deploysTheWarThenReplacesTheContextThenTheJar() throws Exception {
    File work = new File(temp, "work");
    new File(work, "dist/WEB-INF/lib").mkdirs();
    ZipOutputStream war = new ZipOutputStream(new FileOutputStream(new File(work, "dist/FAC.war")));
    war.putNextEntry(new ZipEntry("index.html"));
    war.write("<html></html>".getBytes());
    war.putNextEntry(new ZipEntry("WEB-INF/lib/FAC.jar"));
    war.write(OLD_JAR);
    war.close();
    Files.write(new File(work, "dist/WEB-INF/lib/FAC.jar").toPath(), NEW_JAR);
    File context = new File(root, "shop");

    assertEquals(0, run(work, "DeployHelper", "shop"));
    assertTrue(new File(context, "index.html").isFile());
    assertArrayEquals(OLD_JAR, Files.readAllBytes(new File(context, "WEB-INF/lib/FAC.jar").toPath()));
    assertTrue(new File(root, "home/shop").isDirectory());

    // A file the war does not contain, planted to show that a redeploy replaces the whole context
    // instead of adding to it.
    File stale = new File(context, "stale.html");
    Files.write(stale.toPath(), "old".getBytes());
    assertEquals(0, run(work, "DeployHelper", "shop"));
    assertFalse(stale.exists());
    assertTrue(new File(context, "index.html").isFile());

    assertEquals(0, run(work, "DeployJARHelper", "shop"));
    assertArrayEquals(NEW_JAR, Files.readAllBytes(new File(context, "WEB-INF/lib/FAC.jar").toPath()));
  }

  @Test
  void exitsWithOneWithoutAWar() throws Exception {
    File work = new File(temp, "empty");
    work.mkdirs();
    assertEquals(1, run(work, "DeployHelper", "shop"));
    assertFalse(new File(root, "shop").exists());
  }

  private int run(File work, String program, String context) throws Exception {
    String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
    // The jt400 system property com.ibm.as400.access.AS400.signonHandler names stubs.SignonHandler
    // as the signon handler, and stubs.ibmi.port carries the port the host reports.
    ProcessBuilder builder = new ProcessBuilder(new String[] {
        new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", classPath,
        "-Dcom.ibm.as400.access.AS400.signonHandler=stubs.SignonHandler",
        "-Dstubs.ibmi.port=" + host.getPort(), program, context});
    // There is one log per program name, and redirecting to a file truncates it, so the second
    // DeployHelper run overwrites the log of the first.
    File log = new File(temp, program + ".log");
    builder.directory(work).redirectErrorStream(true).redirectOutput(log);
    Process process = builder.start();
    if (!process.waitFor(60, TimeUnit.SECONDS)) {
      // Kills a hung child before failing, so it does not outlive the test.
      process.destroyForcibly();
      fail(program + " did not end within 60 s");
    }
    System.out.print(new String(Files.readAllBytes(log.toPath())));
    return process.exitValue();
  }
}
