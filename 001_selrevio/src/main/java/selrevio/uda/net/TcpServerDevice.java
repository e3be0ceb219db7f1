/*
 * Runs a TCP server on its own thread that serves one client at a time and acts as the network
 * endpoint of a single Device. Incoming frames (one command byte, a two-byte size, then a payload)
 * are either handled here (VERSION, CLOSE) or passed to UDA.decodeDevice. Device events reach the
 * inner StreamEncode monitor, which writes them back as frames of the same layout. The writer
 * field, guarded by the instance lock, is shared between the accept thread and those event
 * callbacks. It is non-null only between a client being accepted and closeClient, so events with
 * no client connected are dropped. Connection events go to registered listeners through
 * ThreadStack.perform.
 */
package selrevio.uda.net;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Vector;

import selrevio.uda.Device;
import selrevio.uda.Monitor;
import selrevio.uda.UDA;
import selrevio.util.databytes.DataBytes;
import selrevio.util.databytes.StreamReader;
import selrevio.util.databytes.StreamWriter;
import selrevio.util.thread.ThreadStack;

public class TcpServerDevice  implements Runnable, Server {

    Device device;
    Thread serverProcess;
    String local_ip;
    int port;
    /**
     * Non-null only while a client is attached; nbConnectedClient and closeClient both use it as
     * the "client present" marker.
     */
    String client_ip;
    int client_port;

    ServerSocket socket_server;
    /**
     * Cleared by stop so that both the accept loop and the read loop in run exit.
     */
    boolean in_run;

    Socket socket_client;
    InputStream from_client;
    OutputStream to_client;

    Vector<ConnectionListener> connection_listeners;

    StreamEncode stream_encoder;
    /**
     * Assigned under the instance lock once a client is accepted and reset to null in closeClient;
     * every StreamEncode method checks it first.
     */
    StreamWriter writer;

    public TcpServerDevice(Device vdevice) {
        device = vdevice;
        serverProcess = null;
        connection_listeners = new Vector<>();
        stream_encoder = new StreamEncode();
        // Registering the encoder here means device events are forwarded from construction on, but
        // they are written only while a client is connected.
        device.addListener(stream_encoder);
    }

    @Override
    public boolean addConnectionListener(ConnectionListener cl) {
        synchronized (connection_listeners) {
            return connection_listeners.add(cl);
        }
    }

    @Override
    public boolean removeConnectionListener(ConnectionListener cl) {
        synchronized (connection_listeners) {
            return connection_listeners.remove(cl);
        }
    }

    /**
     * Each fire method hands every listener callback to ThreadStack.perform as a lambda instead of
     * calling it inline, while holding the listener list's lock. The label is "server" or
     * "client".
     */
    protected void fireNewConnection(String label, String ip, int port) {
        synchronized (connection_listeners) {
            for (ConnectionListener cl : connection_listeners) {
                ThreadStack.perform(() -> cl.newConnection(label, ip, port));
            }
        }
    }

    protected void fireLostConnection(String label, String ip, int port) {
        synchronized (connection_listeners) {
            for (ConnectionListener cl : connection_listeners) {
                ThreadStack.perform(() -> cl.lostConnection(label, ip, port));
            }
        }
    }

    protected void fireErrorConnection(String mess) {
        synchronized (connection_listeners) {
            for (ConnectionListener cl : connection_listeners) {
                ThreadStack.perform(() -> cl.errorConnection(mess));
            }
        }
    }

    protected void fireWarningConnection(String mess) {
        synchronized (connection_listeners) {
            for (ConnectionListener cl : connection_listeners) {
                ThreadStack.perform(() -> cl.warningConnection(mess));
            }
        }
    }


    /**
     * Only one server thread can exist; while serverProcess is set, further calls return false. A
     * port of 0 lets ServerSocket pick a free port, and run stores the real one.
     */
    @Override
    public synchronized boolean start(int vport) {
        if (serverProcess == null) {
            port = vport;
            serverProcess = new Thread(this);
            serverProcess.start();
            return true;
        }
        return false;
    }

    /**
     * Does not wait for the thread. Closing the server socket makes a blocked accept throw, and
     * because in_run is already false no warning is fired. serverProcess is reset only when run
     * finishes, so isStarted stays true until then.
     */
    @Override
    public synchronized boolean stop() {
        if (serverProcess != null) {
            in_run = false;
            closeClient();
            if (socket_server != null) {
                try {
                    socket_server.close();
                    socket_server = null;
                } catch (Exception ignore) {
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean isStarted() {
        if (serverProcess != null) return true;
        return false;
    }

    /**
     * One client is served at a time, so the result is 1 or 0.
     */
    @Override
    public int nbConnectedClient() {
        if (client_ip != null) return 1;
        return 0;
    }

    @Override
    public int getServerPort() {
        return port;
    }

    @Override
    public void run() {

        in_run = true;

        // On bind failure, serverProcess is cleared before returning, so start can be called
        // again.
        try {
            socket_server = new ServerSocket(port);
        } catch (Exception ex) {
            fireErrorConnection("Impossible d'ouvrir le port d’écoute indiqué !");
            serverProcess = null;
            return;
        }
        // Replaces the requested port with the bound one, for example 0 becomes the port the
        // system chose.
        port = socket_server.getLocalPort();
        local_ip = socket_server.getInetAddress().getHostAddress();

        client_ip = null;
        client_port = 0;

        fireNewConnection("server", local_ip, port);

        main:
        while (in_run) {
            // At the top of every pass, the previous client (if any) is sent a CLOSE frame and
            // released before the next accept. With no client this call does nothing but reset the
            // writer.
            closeClient();

            try {
                socket_client = socket_server.accept();
                from_client = socket_client.getInputStream();
                to_client = socket_client.getOutputStream();
            } catch (Exception ex) {
                // An accept failure caused by stop is silent; any other failure warns and loops to
                // accept again.
                if (in_run) {
                    fireWarningConnection("Erreur lors de l'attente de réception des clients !");
                }
                continue main;
            }
            client_port = socket_client.getPort();
            client_ip = socket_client.getInetAddress().getHostAddress();

            StreamReader reader = DataBytes.reader(from_client);

            // Assigning the writer and sending VERSION under the same lock the encoder uses
            // guarantees that the VERSION frame is the first thing the client receives, before any
            // device frame.
            synchronized (this) {
                writer = DataBytes.writer(to_client);
                sendVERSION(to_client);
            }

            fireNewConnection("client", client_ip, client_port);
            int cmd;
            int size;

            while (in_run) {

                cmd = reader.readByte();

                // A command of zero or below ends the session: the inner loop exits and the outer
                // loop's closeClient drops the client.
                if (cmd <= 0) break;

                size = reader.readShort();

                switch (cmd) {

                    // protocol version announced by the client
                    case UDA.VERSION:
                        // The payload is two version bytes, the same layout sendVERSION writes. If
                        // the version is incompatible, a log frame is sent to the client, then
                        // continue main closes it.
                        int byte_hight = reader.readByte();
                        int byte_low = reader.readByte();
                        if (!UDA.isCompatibleVersion(byte_hight, byte_low)) {
                            System.out.println("MINCE 1");
                            stream_encoder.log(device, "not compatible protocole version");
                            continue main;
                        }
                        break;

                    // client closes the connection
                    case UDA.CLOSE:
                        // continue main jumps to closeClient, which answers with its own CLOSE
                        // frame.
                        continue main;

                    default:
                        // Known commands have their payload consumed by decodeDevice. For an
                        // unknown one, size bytes are skipped so the next read lands on a frame
                        // header; for example, cmd 99 with size 5 skips 5 bytes. If the skip
                        // fails, the client is dropped.
                        int err = UDA.decodeDevice(device, cmd, reader, stream_encoder);
                        // unknown command, its payload is skipped
                        if (err == UDA.CMD_UNKNOW) {
                            System.out.println("MINCE 2");
                            fireWarningConnection("Réception d'une commande cliente inconnu (" + cmd + "), la commande est ignorée !");
                            try {
                                from_client.skip(size);
                            } catch (Exception e) {
                                continue main;
                            }
                        }
                        break;
                }


            }

        }

        // Reached once in_run is false; this releases the last client and the listening socket
        // whether or not stop already did.
        closeClient();
        if (socket_server != null) {
            try {
                socket_server.close();
                socket_server = null;
            } catch (Exception ignore) {
            }
        }

        fireLostConnection("server", local_ip, port);

        // Cleared last, so isStarted reports true until all cleanup and the final lost-connection
        // event are done.
        serverProcess = null;

    }

    /**
     * Turns each Device monitor callback into an outgoing frame: command byte, a two-byte size
     * equal to UDA's computed size minus one, then the encoded payload.
     */
    class StreamEncode implements Monitor {

        @Override
        public void state(Device dev, boolean ready, boolean config_changed) {

            // Locking on the outer instance, which is the lock run and closeClient also hold,
            // keeps frames from interleaving and stops the writer from being nulled partway
            // through a frame.
            synchronized (TcpServerDevice.this) {
                if (writer != null) {
                    // The size is computed with both flags true, whatever ready and config_changed
                    // are, so the STATE frame size does not depend on them.
                    int size = UDA.sizeToEncodeState(true, true) - 1;
                    writer.writeByte(UDA.STATE);
                    writer.writeShort(size);
                    UDA.encodeState(writer, ready, config_changed, false);
                }
            }
        }

        @Override
        public void params(Device dev, String name, int type_device, int nb_sensor, int nb_actuator, boolean can_log) {

            synchronized (TcpServerDevice.this) {
                if (writer != null) {
                    int size = UDA.sizeToEncodeParams(name, type_device, nb_sensor, nb_actuator, can_log) - 1;
                    writer.writeByte(UDA.PARAMS);
                    writer.writeShort(size);
                    UDA.encodeParams(writer, name, type_device, nb_sensor, nb_actuator, can_log, false);
                }
            }
        }

        @Override
        public void moveCapacity(Device dev, int movement_type, int power_min, int power_moy, int power_max) {

            synchronized (TcpServerDevice.this) {
                if (writer != null) {
                    int size = UDA.sizeToEncodeMoveCapacity(movement_type, power_min, power_moy, power_max) - 1;
                    writer.writeByte(UDA.MOVE_CAPACITY);
                    writer.writeShort(size);
                    UDA.encodeMoveCapacity(writer, movement_type, power_min, power_moy, power_max, false);
                }
            }
        }

        @Override
        public void sensorParam(Device dev, int sensor_id, String name, int type_sensor, int type_value, boolean observable) {

            synchronized (TcpServerDevice.this) {
                if (writer != null) {
                    int size = UDA.sizeToEncodeSensorParam(sensor_id, name, type_sensor, type_value, observable) - 1;
                    writer.writeByte(UDA.SENSOR_PARAMS);
                    writer.writeShort(size);

                    UDA.encodeSensorParam(writer, sensor_id, name, type_sensor, type_value, observable, false);
                }
            }

        }

        @Override
        public void actuatorParam(Device dev, int actuator_id, String name, int type_actuator, int type_value) {
            synchronized (TcpServerDevice.this) {
                if (writer != null) {
                    int size = UDA.sizeToEncodeActuatorParam(actuator_id, name, type_actuator, type_value) - 1;
                    writer.writeByte(UDA.ACTUATOR_PARAMS);
                    writer.writeShort(size);

                    UDA.encodeActuatorParam(writer, actuator_id, name, type_actuator, type_value, false);
                }
            }
        }

        @Override
        public void sensorValue(Device dev, int sensor_id, int value) {
            synchronized (TcpServerDevice.this) {
                if (writer != null) {
                    int size = UDA.sizeToEncodeSensorValue(sensor_id, value) - 1;
                    writer.writeByte(UDA.SENSOR);
                    writer.writeShort(size);
                    UDA.encodeSensorValue(writer, sensor_id, value, false);
                }
            }
        }

        @Override
        public void sensorValue(Device dev, int sensor_id, float value) {
            synchronized (TcpServerDevice.this) {
                if (writer != null) {
                    int size = UDA.sizeToEncodeSensorValue(sensor_id, value) - 1;
                    writer.writeByte(UDA.SENSOR);
                    writer.writeShort(size);
                    UDA.encodeSensorValue(writer, sensor_id, value, false);
                }
            }
        }

        @Override
        public void sensorValue(Device dev, int sensor_id, byte[] value) {
            synchronized (TcpServerDevice.this) {
                if (writer != null) {
                    int size = UDA.sizeToEncodeSensorValue(sensor_id, value) - 1;
                    writer.writeByte(UDA.SENSOR);
                    writer.writeShort(size);
                    UDA.encodeSensorValue(writer, sensor_id, value, false);
                }
            }
        }

        @Override
        public void moved2D(Device dev, float dx, float dy, float da) {
            synchronized (TcpServerDevice.this) {
                if (writer != null) {
                    int size = UDA.sizeToEncodeMoved2D(dx, dy, da) - 1;
                    writer.writeByte(UDA.MOVED2D);
                    writer.writeShort(size);
                    UDA.encodeMoved2D(writer, dx, dy, da, false);
                }
            }
        }

        @Override
        public void moved3D(Device dev, float dx, float dy, float dz, float ax, float ay, float az) {
            synchronized (TcpServerDevice.this) {
                if (writer != null) {
                    int size = UDA.sizeToEncodeMoved3D(dx, dy, dz, ax, ay, az) - 1;
                    writer.writeByte(UDA.MOVED3D);
                    writer.writeShort(size);
                    UDA.encodeMoved3D(writer, dx, dy, dz, ax, ay, az, false);
                }
            }
        }

        @Override
        public void log(Device dev, String text) {
            synchronized (TcpServerDevice.this) {
                if (writer != null) {
                    int size = UDA.sizeToEncodeLog(text) - 1;
                    writer.writeByte(UDA.LOG);
                    writer.writeShort(size);
                    UDA.encodeLog(writer, text, false);
                }
            }
        }
    }

    /**
     * Steps run in a fixed order: send a CLOSE frame while the stream is still open, close the
     * output stream, the input stream, then the socket, and fire the lost event only if a client
     * was recorded. Each step swallows its own exception, so the later steps still run.
     */
    protected synchronized void closeClient() {
        if (to_client != null) {
            try {
                synchronized (to_client) {
                    sendClose(to_client);
                    to_client.close();
                    to_client = null;
                }
            } catch (Exception ignore) {
            }
        }
        if (from_client != null) {
            try {
                from_client.close();
                from_client = null;
            } catch (Exception ignore) {
            }
        }
        if (socket_client != null) {
            try {
                socket_client.close();
                socket_client = null;
            } catch (Exception ignore) {
            }
        }
        if (client_ip != null) {
            fireLostConnection("client", client_ip, client_port);
            client_ip = null;
        }
        // With the writer null, StreamEncode callbacks stop writing until the next client is
        // accepted.
        writer = null;
    }


    /**
     * Writes the low 16 bits big-endian; for example, 258 gives bytes 0x01 then 0x02, and 0x12345
     * gives 0x23 then 0x45.
     */
    public static boolean writeShort(OutputStream out, int data) {
        try {
            out.write((data >> 8) & 0xff);
            out.write((data) & 0xff);
            return true;
        } catch (Exception e) {
            return false;
        }

    }

    /**
     * The frame is three bytes: the CLOSE command and a zero size.
     */
    public static boolean sendClose(OutputStream target) {
        try {
            target.write(UDA.CLOSE);
            writeShort(target, 0);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Writes a VERSION frame with size 2 followed by the high and low version bytes, the layout
     * the VERSION case in run reads.
     */
    public static boolean sendVERSION(OutputStream target) {
        try {
            target.write(UDA.VERSION);
            writeShort(target, 2);
            target.write(UDA.H_VERSION);
            target.write(UDA.L_VERSION);
        } catch (Exception e) {
            return false;
        }
        return true;
    }


}
