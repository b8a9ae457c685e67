/*
 * Deploys a WAR archive to an AS400 host. It reads the local archive into memory, connects with
 * the file service, deletes and recreates a root directory named after the context, uploads the
 * archive into it and unpacks it with jar through QSH. It then removes write permission for others
 * there and creates a matching directory under /home that others may read and write. Every remote
 * step goes through runCommand, and any exception logs and exits with status 1.
 */
import com.ibm.as400.access.AS400;
import com.ibm.as400.access.CommandCall;
import com.ibm.as400.access.IFSFile;
import com.ibm.as400.access.IFSFileOutputStream;

import java.io.File;
import java.io.FileInputStream;

import nl.quarara.jeelog.Log;

class DeployHelper {

  public static void main(String[] args) throws Exception {
    String contextName = "fac2";
    // Only exactly one argument overrides the default; zero or several arguments keep "fac2".
    if (args.length == 1) {
      contextName = args[0];
    }
    Log.info("contextName: " + contextName);

    try {
      String fileName = "dist/FAC.war";
      Log.info("searching for: " + fileName);
      File file = new File(fileName);
      // Falls back to FAC.war in the working directory; that path is not checked, so a missing
      // file throws when the stream opens below and the program exits 1.
      if (!file.exists()) {
        fileName = "FAC.war";
        Log.info("searching for: " + fileName);
        file = new File(fileName);
      }

      Log.info("file size is: " + file.length());

      FileInputStream fis = new FileInputStream(file);
      byte[] data = new byte[(int) file.length()];
      fis.read(data);
      fis.close();

      AS400 as400 = new AS400();
      as400.setGuiAvailable(true);
      as400.setShowCheckboxes(false);
      as400.connectService(AS400.FILE);

      // Removing before mkdir makes each deploy start from an empty context directory instead of
      // mixing in files from an earlier one.
      String command = "QSH CMD('rm -dR /" + contextName + "')";
      runCommand(as400, command);

      command = "QSH CMD('mkdir /" + contextName + "')";
      runCommand(as400, command);

      IFSFile ifsFile = new IFSFile(as400, "/" + contextName, file.getName());
      // Append is false, so an existing archive at this path is overwritten.
      IFSFileOutputStream fos = new IFSFileOutputStream(ifsFile, IFSFileOutputStream.SHARE_ALL, false, 0);

      Log.info("transferring file: " + ifsFile.getAbsolutePath());
      fos.write(data);
      fos.close();

      // The name FAC.war here matches file.getName(), since both candidate paths end in FAC.war.
      command = "QSH CMD('cd /" + contextName + "; jar -xvf FAC.war')";
      runCommand(as400, command);

      command = "QSH CMD('chmod -R o-w /" + contextName + "')";
      runCommand(as400, command);

      // MKDIR is a CL command run directly, not through QSH.
      command = "MKDIR DIR('/home/" + contextName + "')";
      runCommand(as400, command);
      command = "QSH CMD('chmod -R o+rw /home/" + contextName + "')";
      runCommand(as400, command);
    } catch( Exception e) {
      Log.error(e);
      System.exit(1);
    }

    System.exit(0);
  }



  /**
   * Logs the command, then the text and ID of the first returned message; with no messages both
   * result entries stay null.
   */
  private static void runCommand(AS400 as400, String command) throws Exception {
    Log.info(command);

    String[] result = new String[2];
    CommandCall commandCall = new CommandCall(as400);
    commandCall.run(command);
    if (commandCall.getMessageList().length > 0) {
      result[0] = commandCall.getMessageList()[0].getText();
      result[1] = commandCall.getMessageList()[0].getID();
    }

    Log.info(result[0]);
    Log.info(result[1]);
  }

}
