// Stands in for an IBM i host as the jt400 client reaches it: the sign-on (E009), file (E002) and
// remote command (E008) host servers, all on one loopback port. A folder stands in for the IFS root
// (absolute IFS paths are mapped under it). Only what the deploy programs use: signing on (any user),
// writing a stream file, and the CL commands MKDIR DIR('...') and QSH CMD('...') (run here with sh -c).
// Run: java -cp <stubs and jt400> stubs.IbmiHost <root folder> [port]
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IbmiHost implements Runnable {

  public static final int DEFAULT_PORT = 8476;

  private static final Charset EBCDIC = Charset.forName("IBM037");   // the job CCSID we tell: 37
  private static final Charset UTF16 = Charset.forName("UTF-16BE");  // names and commands: CCSID 1200
  private static final Pattern QSH = Pattern.compile("QSH\\s+CMD\\('(.*)'\\)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  private static final Pattern MKDIR = Pattern.compile("MKDIR\\s+DIR\\('(.*)'\\)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  private static final Pattern ABSOLUTE = Pattern.compile("(?<![^\\s;'\"=(|&])/");

  private final File root;
  private final ServerSocket server;
  private final Random random = new Random();

  public IbmiHost(File root, int port) throws IOException {
    root.mkdirs();
    this.root = root.getCanonicalFile();
    server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
  }

  public int getPort() {
    return server.getLocalPort();
  }

  public IbmiHost start() {
    Thread thread = new Thread(this, "ibmi-host");
    thread.setDaemon(true);
    thread.start();
    return this;
  }

  public void close() throws IOException {
    server.close();
  }

  public void run() {
    while (true) {
      final Socket socket;
      try {
        socket = server.accept();
      } catch (IOException e) {
        return;
      }
      Thread thread = new Thread(new Runnable() {
        public void run() {
          serve(socket);
        }
      }, "ibmi-host-connection");
      thread.setDaemon(true);
      thread.start();
    }
  }

  private void serve(Socket socket) {
    Map files = new HashMap();
    try {
      DataInputStream in = new DataInputStream(socket.getInputStream());
      while (true) {
        int length;
        try {
          length = in.readInt();
        } catch (EOFException e) {
          return;
        }
        byte[] request = new byte[length];
        put(request, 0, length, 4);
        in.readFully(request, 4, length - 4);
        byte[] reply = answer(request, files);
        if (reply != null) {
          socket.getOutputStream().write(reply);
        }
      }
    } catch (Exception e) {
      System.err.println("IbmiHost: connection ended: " + e);
    } finally {
      try {
        for (Iterator i = files.values().iterator(); i.hasNext(); ) {
          ((RandomAccessFile) i.next()).close();
        }
        socket.close();
      } catch (IOException e) {
      }
    }
  }

  private byte[] answer(byte[] request, Map files) throws IOException {
    int service = u16(request, 6);
    int id = u16(request, 18);
    if (id == 0x7001) {                        // exchange random seeds (file, command)
      return put(reply(request, 32, 0xF001), 24, seed());
    }
    if (id == 0x7002) {                        // start server: any user
      return reply(request, 24, 0xF002);
    }
    if (service == 0xE009 && id == 0x7003) {   // sign-on: version V7R5M0, level 2, seed
      byte[] reply = reply(request, 56, 0xF003);
      param(param(param(reply, 24, 10, 0x1101), 34, 8, 0x1102), 42, 14, 0x1103);
      put(reply, 30, 0x00070500, 4);
      put(reply, 40, 2, 2);
      return put(reply, 48, seed());
    }
    if (service == 0xE009 && id == 0x7004) {   // sign-on information, any password: CCSID 37
      return put(param(reply(request, 34, 0xF004), 24, 10, 0x1114), 30, 37, 4);
    }
    if (service == 0xE009 && id == 0x7006) {   // end sign-on: no reply
      return null;
    }
    if (service == 0xE002) {
      return file(request, id, files);
    }
    if (service == 0xE008) {
      return command(request, id);
    }
    throw new IOException("no answer for server " + Integer.toHexString(service) + " request " + Integer.toHexString(id));
  }

  private byte[] file(byte[] request, int id, Map files) throws IOException {
    if (id == 0x0016) {                        // exchange attributes: level 16, 1 MB blocks, CCSID 1200
      byte[] reply = put(reply(request, 38, 0x8009), 22, 16, 2);
      return put(put(param(reply, 30, 8, 0x000A), 36, 1200, 2), 26, 1 << 20, 4);
    }
    if (id == 0x0002) {                        // open: create or replace
      int at = find(request, 0x0002);
      File file = map(new String(request, at + 6, u32(request, at) - 6, UTF16));
      RandomAccessFile raf;
      try {
        // The open options in the request are never read, so every open here creates or truncates
        // the file; a real IBM i file server opens the file as the request asks, for example for
        // appending.
        raf = new RandomAccessFile(file, "rw");
        raf.setLength(0);
      } catch (IOException e) {                // access denied, path not found
        return put(reply(request, 24, 0x8001), 22, file.getParentFile().isDirectory() ? 13 : 3, 2);
      }
      Integer handle = Integer.valueOf(files.size() + 1);
      files.put(handle, raf);
      return put(reply(request, 26, 0x8002), 22, handle.intValue(), 4);
    }
    RandomAccessFile raf = (RandomAccessFile) files.get(Integer.valueOf(u32(request, 22)));
    if (raf != null && id == 0x0004) {         // write one block at its offset (64 bits from level 16)
      int at = find(request, 0x0020);
      raf.seek(u16(request, 16) >= 34 ? (long) u32(request, 46) << 32 | u32(request, 50) & 0xFFFFFFFFL : u32(request, 30));
      raf.write(request, at + 6, u32(request, at) - 6);
      return reply(request, 32, 0x800B);
    }
    if (raf != null && id == 0x0009) {         // close
      raf.close();
      return reply(request, 24, 0x8004);
    }
    throw new IOException("no answer for file request " + Integer.toHexString(id));
  }

  private byte[] command(byte[] request, int id) throws IOException {
    if (id == 0x1001) {                        // exchange attributes: CCSID 37, NLV 2924, level 10
      byte[] reply = put(put(reply(request, 36, 0x8001), 22, 37, 4), 26, "2924".getBytes(EBCDIC));
      return put(put(reply, 30, 1, 4), 34, 10, 2);
    }
    if (id != 0x1002) {
      throw new IOException("no answer for command request " + Integer.toHexString(id));
    }
    int at = find(request, 0x1104);            // CCSID 1200, then the command
    String command = new String(request, at + 10, u32(request, at) - 10, UTF16).trim();
    System.out.println("IbmiHost: " + command);
    Matcher qsh = QSH.matcher(command);
    Matcher mkdir = MKDIR.matcher(command);
    if (qsh.matches()) {
      return qsh(request, qsh.group(1).replace("''", "'"));
    }
    if (mkdir.matches()) {
      String path = mkdir.group(1).replace("''", "'");
      File dir = map(path);
      if (dir.exists()) {
        return message(request, "CPFA0A0", 15, 40, "QCPFMSG", "Object already exists. Object is " + path + ".");
      }
      if (!dir.mkdirs()) {
        return message(request, "CPFA0A9", 15, 40, "QCPFMSG", "Object not found. Object is " + path + ".");
      }
      return reply(request, 24, 0x8002);       // done, no messages
    }
    // Any other CL command gets a not-found message from this stub, where a real IBM i host would
    // run it.
    String name = command.split("[\\s(]+")[0].toUpperCase();
    return message(request, "CPD0030", 15, 30, "QCPFMSG", "Command " + name + " in library *LIBL not found.");
  }

  private byte[] qsh(byte[] request, String script) throws IOException {
    String mapped = ABSOLUTE.matcher(script).replaceAll(Matcher.quoteReplacement(root.getPath() + "/"));
    ProcessBuilder builder = new ProcessBuilder(new String[] {"sh", "-c", mapped});
    builder.directory(root);
    builder.redirectErrorStream(true);
    Map<String, String> env = builder.environment();
    String javaHome = System.getProperty("java.home");  // for jar: the JDK's bin (Java 8: the jre's parent)
    env.put("PATH", javaHome + "/bin:" + javaHome + "/../bin:" + env.get("PATH"));
    Process process = builder.start();
    process.getOutputStream().close();
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    for (int n; (n = process.getInputStream().read(buffer)) > 0; ) {
      bytes.write(buffer, 0, n);
    }
    int status;
    try {
      status = process.waitFor();
    } catch (InterruptedException e) {
      throw new InterruptedIOException("waiting for: " + mapped);
    }
    String output = new String(bytes.toByteArray(), "UTF-8").replace(root.getPath(), "").replaceAll("\\s+", " ").trim();
    if (output.length() > 2000) {
      output = "..." + output.substring(output.length() - 2000);
    }
    String text = "Command ended normally with exit status " + status + "." + (output.length() > 0 ? " " + output : "");
    System.out.println("IbmiHost: " + text);
    if (status == 0) {
      return message(request, "QSH0005", 1, 0, "QZSHMSGF", text);
    }
    return message(request, "QSH0006", 15, 40, "QZSHMSGF", text);
  }

  // Run command reply with one message in plain form; rc 0 (run() true) unless it is an escape (15).
  private byte[] message(byte[] request, String id, int type, int severity, String file, String text) {
    byte[] textBytes = text.getBytes(EBCDIC);
    byte[] reply = reply(request, 24 + 41 + textBytes.length, 0x8002);
    put(put(reply, 20, type == 15 ? 0x0400 : 0, 2), 22, 1, 2);
    put(param(reply, 24, 41 + textBytes.length, 0x1102), 30, id.getBytes(EBCDIC));
    reply[37] = (byte) (0xF0 | type / 10);
    reply[38] = (byte) (0xF0 | type % 10);
    put(reply, 39, severity, 2);
    String library = file.startsWith("QZSH") ? "QSHELL    " : "QSYS      ";
    put(reply, 41, (file + "          ".substring(file.length()) + library).getBytes(EBCDIC));
    put(reply, 63, textBytes.length, 2);       // after substitution length 0
    return put(reply, 65, textBytes);
  }

  private File map(String ifsPath) throws IOException {
    File file = new File(root, ifsPath).getCanonicalFile();
    if (!file.getPath().startsWith(root.getPath())) {
      throw new IOException("outside the IFS root: " + ifsPath);
    }
    return file;
  }

  private static byte[] reply(byte[] request, int length, int id) {
    byte[] reply = put(new byte[length], 0, length, 4);
    put(reply, 6, u16(request, 6), 2);        // server
    System.arraycopy(request, 12, reply, 12, 4);   // correlation
    return put(reply, 18, id, 2);
  }

  // Offset of the first parameter (LL, CP, data) with this code point, after the template.
  private static int find(byte[] request, int cp) throws IOException {
    for (int at = 20 + u16(request, 16); at + 6 <= request.length && u32(request, at) >= 6; at += u32(request, at)) {
      if (u16(request, at + 4) == cp) {
        return at;
      }
    }
    throw new IOException("no parameter " + Integer.toHexString(cp) + " in request " + Integer.toHexString(u16(request, 18)));
  }

  private byte[] seed() {
    byte[] seed = new byte[8];
    random.nextBytes(seed);
    return seed;
  }

  private static int u16(byte[] b, int at) {
    return (b[at] & 0xFF) << 8 | b[at + 1] & 0xFF;
  }

  private static int u32(byte[] b, int at) {
    return u16(b, at) << 16 | u16(b, at + 2);
  }

  private static byte[] param(byte[] b, int at, int ll, int cp) {
    return put(put(b, at, ll, 4), at + 4, cp, 2);
  }

  private static byte[] put(byte[] b, int at, int value, int size) {
    for (int i = size - 1; i >= 0; i--, value >>= 8) {
      b[at + i] = (byte) value;
    }
    return b;
  }

  private static byte[] put(byte[] b, int at, byte[] bytes) {
    System.arraycopy(bytes, 0, b, at, bytes.length);
    return b;
  }

  public static void main(String[] args) throws IOException {
    if (args.length < 1 || args.length > 2) {
      System.err.println("usage: java stubs.IbmiHost <root folder> [port]");
      System.exit(2);
    }
    IbmiHost host = new IbmiHost(new File(args[0]), args.length == 2 ? Integer.parseInt(args[1]) : DEFAULT_PORT);
    System.out.println("IbmiHost: listening on 127.0.0.1:" + host.getPort() + ", IFS root " + host.root);
    host.run();
  }
}
