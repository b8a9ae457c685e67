// Stands in for the person at jt400's sign-on dialog: points the client at the stand-in IBM i host
// (IbmiHost) on localhost. Use with -Dcom.ibm.as400.access.AS400.signonHandler=stubs.SignonHandler
// and -Dstubs.ibmi.port=<port> (default 8476).
package stubs;

import com.ibm.as400.access.AS400;
import com.ibm.as400.access.SignonEvent;
import com.ibm.as400.access.SignonHandlerAdapter;

public class SignonHandler extends SignonHandlerAdapter {

  public boolean connectionInitiated(SignonEvent event, boolean forceUpdate) {
    AS400 system = (AS400) event.getSource();
    int port = Integer.getInteger("stubs.ibmi.port", IbmiHost.DEFAULT_PORT).intValue();
    try {
      system.setSystemName("localhost");
      system.setUserId("DEPLOY");
    } catch (java.beans.PropertyVetoException e) {
      return false;
    }
    // Any password passes here, since IbmiHost accepts every sign-on.
    system.setPassword("stand-in".toCharArray());
    system.setServicePort(AS400.SIGNON, port);
    system.setServicePort(AS400.FILE, port);
    system.setServicePort(AS400.COMMAND, port);
    return true;
  }
}
