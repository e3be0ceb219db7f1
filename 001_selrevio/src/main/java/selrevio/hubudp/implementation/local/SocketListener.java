/*
 * A thread that reads UDP datagrams from one socket and passes each to UdpKernel.performPacket. It
 * reuses one buffer and one packet on every pass.
 */
package selrevio.hubudp.implementation.local;

import java.net.DatagramPacket;
import java.net.DatagramSocket;

public class SocketListener extends Thread{
  boolean in_run = false;

  DatagramSocket socket;
  UdpKernel      uKernel;

  public SocketListener(UdpKernel vukernel, DatagramSocket vsocket) {
    uKernel = vukernel;
    socket  = vsocket;
  }

  @Override
  public void run() {
    in_run = true;
    byte[] buff = new byte[ProtocoleLocal.MAX_UDP_BUFFER_SIZE];
    DatagramPacket data = new DatagramPacket(buff, buff.length);
    int loop_error_count = 0;

    while(in_run) {
      try{
        socket.receive(data);
      } catch (Exception e) {
        // The count only grows across failures in a row. After 20 straight failures the loop exits
        // and the thread ends.
        loop_error_count++;
        e.printStackTrace();
        if(loop_error_count >= 20) break;
        else continue;
      }
      // A good receive resets the failure count, so only an unbroken run of 20 errors stops the
      // listener.
      loop_error_count = 0;
      uKernel.performPacket(socket, data, buff);
    }
    in_run = false;
  }
}
