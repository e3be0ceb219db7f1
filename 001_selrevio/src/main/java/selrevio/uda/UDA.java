/*
 * Defines the UDA binary protocol as static constants and codecs used by both ends: a system sends
 * commands to a device, and the device answers with responses. decodeDevice and decodeMonitor take
 * a command code already read from the stream. They then pull that command's fields from an
 * IReader in a fixed order, pass the values to a Device or Monitor callback, and return a status
 * code. The encode methods write the same fields in the same order to an IWriter, optionally
 * preceded by the command byte, and return the writer so calls can be chained. The sizeToEncode
 * methods predict how many bytes the matching encoder emits including its command byte, so each
 * encoder, decoder and size method has to change together.
 */
package selrevio.uda;

import selrevio.util.databytes.IReader;
import selrevio.util.databytes.IWriter;

/**
   uda protocol
   binary protocol to control devices.

   one key concept:

    | A device can be:
    |- A Rover: move by floor
    |- A Mobile: can move in whole 3D space.

   To control a device or get data from it, you need to use
   UDA protocol. It is some kind of high level interface.

   the protocol is compose of 3 kinds of informations:
   * commands: that send message for configuration or control the
     device. By example, 'MoveCapacity' tell the minimum, default
     and maximum power the device can use to move.
   * values: types to encode different kind of values (integers,
     float, table of bytes).
   * parts: sensors and actuators of the device, with their
     params and values.
 */
public
class UDA
{
  /** what version of the sources of the lib. */
  public static final String SOURCE_VERSION = "0.0.10";

  /** version of the UDA protocol in binary.
      two values to help define 'movement compatible',
      increase H if you break compatibity for movement with previous
      version, or increase L if do a change without any impact.
   */
  public static final int H_VERSION = 1;
  /**
   * L_VERSION is not consulted by isCompatibleVersion; only H_VERSION decides compatibility.
   */
  public static final int L_VERSION = 0;


  /***************** monitoring ***************************/

  /** to communicate that we don't know someting */
  public static final int NOT_EXIST=0;
  public static final int UNKNOW=1;

  /**
   * The value 2 is shared by VERSION, OK, LOGGER, ALIGHT, SBUTTON and NO_MOVE; each group is its
   * own namespace, so a number's meaning depends on the field or command where it appears.
   */
  public static final int VERSION=2;


  /*****************************************************************
   *               COMMANDS
   *****************************************************************/
  public static final int CLOSE=0x09;
  // used to allow a string of the device in LOG encoding.
  public static final int LOG=0x14;

  /**
   * MOVE is followed by one movement byte (STOP, FORWARD, BACK, TURN_RIGHT, TURN_LEFT) and an int
   * power; LOG, unlike the other commands, is also decoded by decodeMonitor, so the same code
   * travels in both directions.
   */
  public static final int MOVE=0x15;
  // mean an action that change something on outside world.
  // it can be a motor but also a lamp light, ...
  public static final int ACTION=0x16;

  // structural and status
  public static final int GET_PARAMS=0x17;
  public static final int GET_MOVE_CAPACITY=0x18;
  public static final int GET_SENSOR_PARAMS=0x19;
  public static final int GET_ACTUATOR_PARAMS=0x1a;
  public static final int READ_SENSOR=0x1b;
  public static final int GET_STATE=0x1c;

  /**
   * Returns true for exactly the six codes GET_PARAMS through GET_STATE, the commands whose answer
   * decodeDevice can deliver only when given a non-null Monitor; LOG, MOVE, ACTION and CLOSE need
   * none. Example: needMonitor(0x1b) is true, needMonitor(0x15) is false.
   */
  public static
  boolean needMonitor(int cmd) {
    switch(cmd) {
      // structural and statuts
    case GET_PARAMS:
    case GET_MOVE_CAPACITY:
    case GET_SENSOR_PARAMS:
    case GET_ACTUATOR_PARAMS:
    case READ_SENSOR:
    case GET_STATE:
      return true;
    default:
      return false;
    }
  }

  /*****************************************************************
   *               RESPONSES
   *****************************************************************/
  public static final int PARAMS=0x28;
  /**
   * These answer the GET_ commands and are read by decodeMonitor; STATE is 0x2f, after the
   * movement reports, so the codes are not numbered in listing order.
   */
  public static final int MOVE_CAPACITY=0x29;
  public static final int SENSOR_PARAMS=0x2a;
  public static final int ACTUATOR_PARAMS=0x2b;
  public static final int STATE=0x2f;

  /**
   * Value and displacement reports, produced by encodeSensorValue, encodeMoved2D and
   * encodeMoved3D.
   */
  public static final int SENSOR=0x2c;
  public static final int MOVED2D=0x2d;
  public static final int MOVED3D=0x2e;


  /*****************************************************************
   *            MOVEMENT TYPE for MOVE
   *****************************************************************/
  public static final int STOP=0x00;
  /**
   * Movement kinds travel as the single byte written after MOVE; labelMove turns them back into
   * names.
   */
  public static final int FORWARD=0x46;
  public static final int BACK=0x47;
  public static final int TURN_RIGHT=0x48;
  public static final int TURN_LEFT=0x49;

  /**
   * Any byte outside these five, including NO_MOVE and MOVE2D, yields "-unknow-", so this never
   * throws and suits logging.
   */
  public static
  String labelMove(int cmd) {
    switch(cmd) {
    case STOP: return "STOP";
    case FORWARD: return "FORWARD";
    case BACK: return "BACK";
    case TURN_RIGHT: return "TURN_RIGHT";
    case TURN_LEFT: return "TURN_LEFT";
    default:
      return "-unknow-";
    }
  }


  // special movement for mobile, is no move
  public static final int NO_MOVE=0x2;
  // move but without indications by translate and rotation
  public static final int MOVE2D=0x3;

  /*****************************************************************
   *                  element of the core
   *****************************************************************/

  /*****************************************************
   *                SENSOR
   *****************************************************/
 /**
   * types of main internal sensor on a robot.
   */
  public static final int LOGGER = 2;
  public static final int LIGHT = 3;
  public static final int BUTTON = 4;
  public static final int TEMPERATURE = 5;
  public static final int GPS = 6;

  /** types of device */
  public static final int ROVER = 100;
  public static final int MOBILE = 101;


  /*****************************************************
   *                ACTUATOR
   *****************************************************/
  /**
   * types of main internal actuator on a robot.
   */
  public static final int ALIGHT = 2;
  public static final int ASELECTOR = 3;
  public static final int ASPEED = 4;
  public static final int AANGLE = 5;


  /*****************************************************************
   *                  GENERALISATION device sensor
   *****************************************************************/
  public static final int SBUTTON = 2;
  public static final int STEMPERATURE = 3;
  public static final int SSPEED = 4;
  public static final int SANGLE = 5;
  public static final int SGPS = 6;
  public static final int SVISION = 7;

  /*****************************************************************
   *                  RESPONSE
   *****************************************************************/
  public static final int OK = 2;
  /**
   * Status codes returned by the decoders: OK after a command is handled, BAD_SYNTAX for a null
   * LOG string, BAD_TYPE for an unknown value tag, CMD_UNKNOW for an unknown command. RETRY and
   * NOT_POSSIBLE are not returned by any method here.
   */
  public static final int BAD_TYPE = 0x3;
  public static final int BAD_SYNTAX = 0x4;
  public static final int CMD_UNKNOW = 0x5;

  public static final int RETRY = 0x6;
  public static final int NOT_POSSIBLE = 0x7;


  /*****************************************************************
   *                  SUB VALUE TYPE
   *****************************************************************/
  public static final int GPS_INT_FORMAT=10;
  public static final int GPS_FLOAT_FORMAT=11;

  /************************************************
   *    version compatibility
   ************************************************/
  public static
  boolean isCompatibleVersion(int byte_hight, int byte_low) {
    // Only the high byte is compared and byte_low is ignored: (1, 0) and (1, 9) are compatible,
    // (2, 0) is not.
    if( H_VERSION == byte_hight ) return true;
    return false;
  }




  /************************************************
   *       SYSTEM --> DEVICE encoding
   ************************************************/
  /**************************************************
   *        1. read with know size
   **************************************************/
  public static
  int decodeDevice(Device device, int cmd, IReader reader, Monitor mon) {
    // The caller has already read the command byte and passes it as cmd, so the reader sits just
    // after it; each case then consumes exactly its command's fields, in the order the matching
    // encode method writes them.
    switch(cmd) {
    case LOG: {
      // ----- name
      String mess = reader.readString();
      // A null string from the reader counts as malformed input, and the device is not called.
      if( null == mess ) return BAD_SYNTAX;
      // ----- log
      device.log( mess );
    } return OK;

    // Reads the movement byte and then the power int, the order encodeMove writes; the movement
    // byte is passed on unchecked, so a value labelMove does not know still reaches the device.
    case MOVE: {
      // ----- mode
      int cmd_move = reader.readByte();
      // ----- power
      int power = reader.readInt();
      // ----- do action
      device.move(cmd_move, power);
    } return OK;

    case ACTION: {
      // ----- number
      int actuator_id = reader.readInt();
      // ----- value
      int val_type = reader.readByte();
      // Tags below 0x10 carry the value themselves: no further bytes are read and the tag is
      // handed to action as the int value, e.g. a tag of 0x01 calls action(id, 1).
      if(val_type < 0x10) {
        // wit encoded type
        device.action(actuator_id, val_type);
        return OK;
      }
      switch(val_type) {
      // integer encodings
      case 0x11:
      case 0x12:
      case 0x13:
      case 0x14:
      case 0x15:
      case 0x16:
        // Tags 0x11 to 0x16 are integer encodings; the tag is passed to readInt(val_type) to
        // select how the following integer is read.
        int iv = reader.readInt(val_type);
        device.action(actuator_id, iv);
        return OK;
      // 0x20 is the float tag and 0x21 the byte-table tag, the same bytes encodeAction writes
      // before a float or byte[] value.
      case 0x20: { // float
        float fv = reader.readFloat();
        device.action(actuator_id, fv);
      } return OK;
      case 0x21: { // table of bytes
        byte[] tv=reader.readTbytes();
        device.action(actuator_id, tv);
      }return OK;
      // Any other tag, such as 0x10, 0x17 or 0x22, gets BAD_TYPE after a console message, without
      // calling the device; the value's bytes are left unread.
      default:
        System.out.println("ACTION !!! --> bad type");
        return BAD_TYPE;
      }
    }

    // The monitoring commands answer through the Monitor; with a null mon the command still
    // returns OK but nothing is answered.
    case GET_PARAMS: {
      if( null != mon )
        device.getParams( mon );
    } return OK;

    case GET_MOVE_CAPACITY: {
      if( null != mon )
        device.getMoveCapacity( mon );
    } return OK;

    case GET_SENSOR_PARAMS: {
      // The id is read before the null check so that the reader moves past it even when no monitor
      // is present; reading it only inside the check would leave the next command starting on the
      // id's bytes.
      int sensor_id = reader.readInt();
      if( null != mon )
        device.getSensorParam( mon, sensor_id );
    } return OK;

    case GET_ACTUATOR_PARAMS: {
      int actuator_id = reader.readInt();
      if( null != mon )
        device.getActuatorParam( mon, actuator_id );
    } return OK;

    case READ_SENSOR: {
      int sensor_id = reader.readInt();
      if( null != mon )
        device.readSensor( mon, sensor_id );
    } return OK;

    case GET_STATE: {
      if( null != mon )
        device.getState( mon );
    } return OK;

    // Unknown codes fall out of the switch to CMD_UNKNOW without consuming anything, leaving the
    // reader where it was.
    default:
      // unknow, maybe error.
    } return CMD_UNKNOW;
  }




  /************************************************
   *       DEVICE --> SYSTEM encoding
   ************************************************/

  /**************************************************
   *      1. read with known size element
   **************************************************/
  public static
  int decodeMonitor(Monitor monitor, int cmd, IReader reader,
                    Device device_source)
  {
    // Works like decodeDevice for the device-to-system direction: cmd is a response code already
    // read, each case reads that response's fields and passes them to the monitor, with
    // device_source naming the sender.
    switch(cmd) {
    case LOG: {
      String text=reader.readString();
      monitor.log( device_source, text );
    } return OK;

    // PARAMS layout is string name, int device type, int sensor count, int actuator count, bool
    // can-log, matching encodeParams.
    case PARAMS: {
      // ----- name
      String name=reader.readString();
      // ----- type
      int type_device = reader.readInt();
      // ----- sensor
      int nb_sensor=reader.readInt();
      // ----- actuator
      int nb_actuator=reader.readInt();
      // ----- can log?
      boolean can_log=reader.readBool();

      monitor.params(device_source, name, type_device, nb_sensor,
                     nb_actuator, can_log);
    } return OK;

    // One movement-type byte, then minimum, default and maximum power as ints, matching
    // encodeMoveCapacity.
    case MOVE_CAPACITY: {
      // ----- movement type
      int movement_type = reader.readByte();
      // ----- powers
      int power_min = reader.readInt();
      int power_moy = reader.readInt();
      int power_max = reader.readInt();
      monitor.moveCapacity(device_source, movement_type,
                           power_min, power_moy, power_max);
    } return OK;

    // The field order (id, name, sensor type, value-type byte, observable flag) has to stay equal
    // to encodeSensorParam.
    case SENSOR_PARAMS: {
      // ----- id
      int sensor_id=reader.readInt();
      // ----- name
      String name=reader.readString();
      // ----- type
      int sensor_type = reader.readInt();
      // ----- value type
      int type_value = reader.readByte();
      // ----- observable
      boolean observable=reader.readBool();

      monitor.sensorParam(device_source, sensor_id, name,
                         sensor_type, type_value, observable);
    } return OK;

    // Same layout as SENSOR_PARAMS without the observable flag, matching encodeActuatorParam.
    case ACTUATOR_PARAMS: {
      // ----- id
      int actuator_id=reader.readInt();
      // ----- name
      String name=reader.readString();
      // ----- type
      int actuator_type = reader.readInt();
      // ----- value type
      int type_value = reader.readByte();

      monitor.actuatorParam(device_source, actuator_id, name,
                            actuator_type, type_value);
    } return OK;

    // Two booleans, ready then config_changed, as encodeState writes them.
    case STATE: {
      // ----- ready
      boolean ready=reader.readBool();
      // ----- changed
      boolean config_changed=reader.readBool();
      monitor.state(device_source, ready, config_changed);
    } return OK;


    // Three floats dx, dy and da with no tag byte before them, matching encodeMoved2D.
    case MOVED2D: {
      // ----- position
      float dx =reader.readFloat();
      float dy=reader.readFloat();
      float da=reader.readFloat();
      monitor.moved2D(device_source, dx, dy, da);
    } return OK;

    // Six untagged floats: translation dx, dy, dz, then rotation ax, ay, az.
    case MOVED3D: {
      // ----- position
      float dx =reader.readFloat();
      float dy=reader.readFloat();
      float dz=reader.readFloat();
      // ----- rotation
      float ax =reader.readFloat();
      float ay=reader.readFloat();
      float az=reader.readFloat();
      monitor.moved3D(device_source, dx, dy, dz, ax, ay, az);
    } return OK;

    // Value decoding mirrors ACTION in decodeDevice: a tag under 0x10 is itself the value, 0x11 to
    // 0x16 select an integer read, 0x20 a float, 0x21 a byte table; here a bad tag returns
    // BAD_TYPE without a console message.
    case SENSOR: {
      // ----- number
      int sensor_id = reader.readInt();
      // ----- value
      int val_type = reader.readByte();
      if(val_type < 0x10) {
        // with encoded type
        monitor.sensorValue(device_source, sensor_id, val_type);
        return OK;
      }
      switch(val_type) {
      // integer encodings
      case 0x11:
      case 0x12:
      case 0x13:
      case 0x14:
      case 0x15:
      case 0x16:
        int iv = reader.readInt(val_type);
        monitor.sensorValue(device_source, sensor_id, iv);
        return OK;
      case 0x20: { // float
        float fv = reader.readFloat();
        monitor.sensorValue(device_source, sensor_id, fv);
      } return OK;
      case 0x21: { // table of bytes
        byte[] tv=reader.readTbytes();
        monitor.sensorValue(device_source, sensor_id, tv);
      } return OK;
      default:
        return BAD_TYPE;
      }
    }


    // CMD_UNKNOW also covers codes that are valid only in the other direction, such as MOVE or
    // GET_STATE.
    default:
      // unknow, maybe error.
    } return CMD_UNKNOW;
  }







  /**************************************************
   *       WRITE
   **************************************************/

  /***************************************************
   *        DEVICE commands
   ***************************************************/

  public static
  IWriter encodeMove(IWriter writer, int cmd, int power) {
    // Each short encode overload calls the full one with write_code_cmd true; pass false when the
    // command byte has already been written separately, since the decoders expect cmd to be
    // consumed before their fields.
    return encodeMove(writer, cmd, power, true);
  }

  public static
  IWriter encodeMove(IWriter writer, int cmd, int power, boolean write_code_cmd) {
    // Layout: MOVE byte, movement byte, power int.
    if( write_code_cmd )
      writer.writeByte(MOVE);
    writer.writeByte(cmd);
    writer.writeInt(power);
    return writer;
  }



  public static
  IWriter encodeAction(IWriter writer, int actuator_id, int value) {
    return encodeAction(writer, actuator_id, value, true);
  }

  public static
  IWriter encodeAction(IWriter writer, int actuator_id, int value,
                       boolean write_code_cmd)
  {
    if( write_code_cmd )
      writer.writeByte(ACTION);
    // Unlike the float and byte-table overloads, no tag byte is written here: the value goes
    // straight to writeInt, and sizeToEncodeAction(int, int) counts only sizeToCodingInt(value)
    // for it, so the decoder's tag read falls on the first byte writeInt emits.
    writer.writeInt(actuator_id);
    writer.writeInt(value);
    return writer;
  }

  public static
  IWriter encodeAction(IWriter writer, int actuator_id, float value) {
    return encodeAction(writer, actuator_id, value, true);
  }

  public static
  IWriter encodeAction(IWriter writer, int actuator_id, float value,
                       boolean write_code_cmd)
  {
    if( write_code_cmd )
      writer.writeByte(ACTION);
    writer.writeInt(actuator_id);
    // decodeDevice's ACTION case switches on this tag; without it the decoder would take the
    // float's first byte as the tag.
    writer.writeByte(0x20); // float
    writer.writeFloat(value);
    return writer;
  }

  public static
  IWriter encodeAction(IWriter writer, int actuator_id, byte[] value) {
    return encodeAction(writer, actuator_id, value, true);
  }

  public static
  IWriter encodeAction(IWriter writer, int actuator_id, byte[] value,
                       boolean write_code_cmd)
  {
    if( write_code_cmd )
      writer.writeByte(ACTION);
    writer.writeInt(actuator_id);
    // 0x21 tag, then writeTbytes, which sizeToEncodeAction(int, byte[]) counts as a coded length
    // plus the bytes.
    writer.writeByte(0x21); // table of bytes
    writer.writeTbytes(value);
    return writer;
  }


  /*****************************************************
   *                INFORMATION MONITORING
   *****************************************************/
  // status and params
  public static
  IWriter encodeGetState(IWriter writer) {
    return encodeGetState(writer, true);
  }
  public static
  IWriter encodeGetState(IWriter writer, boolean write_code_cmd) {
    // These queries consist of the command byte alone, so with write_code_cmd false nothing is
    // written.
    if( write_code_cmd )
      writer.writeByte(GET_STATE);
    return writer;
  }

  public static
  IWriter encodeGetParams(IWriter writer) {
    return encodeGetParams(writer, true);
  }
  public static
  IWriter encodeGetParams(IWriter writer, boolean write_code_cmd) {
    if( write_code_cmd )
      writer.writeByte(GET_PARAMS);
    return writer;
  }

  public static
  IWriter encodeGetMoveCapacity(IWriter writer) {
    return encodeGetMoveCapacity(writer, true);
  }
  public static
  IWriter encodeGetMoveCapacity(IWriter writer, boolean write_code_cmd) {
    if( write_code_cmd )
      writer.writeByte(GET_MOVE_CAPACITY);
    return writer;
  }


  public static
  IWriter encodeGetSensorParam(IWriter writer, int sensor_id) {
    return encodeGetSensorParam(writer, sensor_id, true);
  }

  public static
  IWriter encodeGetSensorParam(IWriter writer, int sensor_id,
                               boolean write_code_cmd)
  {
    if( write_code_cmd )
      writer.writeByte(GET_SENSOR_PARAMS);
    // Only the id follows the command byte; decodeDevice reads it even when it has no monitor.
    writer.writeInt(sensor_id);
    return writer;
  }

  public static
  IWriter encodeGetActuatorParam(IWriter writer, int actuator_id) {
    return encodeGetActuatorParam(writer, actuator_id, true);
  }

  public static
  IWriter encodeGetActuatorParam(IWriter writer, int actuator_id,
                               boolean write_code_cmd)
  {
    if( write_code_cmd )
      writer.writeByte(GET_ACTUATOR_PARAMS);
    writer.writeInt(actuator_id);
    return writer;
  }

  public static
  IWriter encodeReadSensor(IWriter writer, int sensor_id) {
    return encodeReadSensor(writer, sensor_id, true);
  }

  public static
  IWriter encodeReadSensor(IWriter writer, int sensor_id,
                               boolean write_code_cmd)
  {
    if( write_code_cmd )
      writer.writeByte(READ_SENSOR);
    writer.writeInt(sensor_id);
    return writer;
  }


  /***************************************************
   *        DEVICE Informations
   ***************************************************/
  public static
  IWriter encodeState(IWriter writer, boolean ready, boolean config_changed) {
    return encodeState(writer, ready, config_changed, true);
  }
  public static
  IWriter encodeState(IWriter writer, boolean ready,boolean config_changed,
                      boolean write_code_cmd)
  {
    // Layout: STATE byte, ready bool, config_changed bool; sizeToEncodeState counts three bytes.
    if( write_code_cmd )
      writer.writeByte(STATE);
    // ----- ready
    writer.writeBool(ready);
    // ----- config changed?
    writer.writeBool(config_changed);
    return writer;
  }


  public static
  IWriter encodeParams(IWriter writer, String name, int type_device,
                       int nb_sensor, int nb_actuator, boolean can_log)
  {
    return encodeParams(writer, name, type_device, nb_sensor,
                        nb_actuator, can_log, true);
  }
  public static
  IWriter encodeParams(IWriter writer, String name, int type_device, int nb_sensor,
                       int nb_actuator, boolean can_log,
                       boolean write_code_cmd)
  {
    // Field order must match decodeMonitor's PARAMS case; sizeToEncodeParams counts the same five
    // fields.
    if( write_code_cmd )
      writer.writeByte(PARAMS);
    // ----- name
    writer.writeString(name);
    // ----- type of device
    writer.writeInt(type_device);
    // ----- nb sensor
    writer.writeInt(nb_sensor);
    // ----- nb_actuators
    writer.writeInt(nb_actuator);
    // ----- can log?
    writer.writeBool(can_log);
    return writer;
  }

  public static
  IWriter encodeMoveCapacity(IWriter writer, int movement_type,
                             int power_min, int power_moy, int power_max)
  {
    return encodeMoveCapacity(writer, movement_type,
                              power_min, power_moy, power_max, true);
  }
  public static
  IWriter encodeMoveCapacity(IWriter writer, int movement_type,
                             int power_min, int power_moy, int power_max,
                             boolean write_code_cmd)
  {
    if( write_code_cmd )
      writer.writeByte(MOVE_CAPACITY);
    // The movement type goes as a byte and the powers as ints, read back in this order by
    // decodeMonitor's MOVE_CAPACITY case.
    writer.writeByte(movement_type);
    writer.writeInt(power_min);
    writer.writeInt(power_moy);
    writer.writeInt(power_max);
    return writer;
  }


  public static
  IWriter encodeSensorParam(IWriter writer, int sensor_id, String name,
                            int type_sensor, int type_value,
                            boolean observable) {
    return encodeSensorParam(writer, sensor_id, name, type_sensor,
                             type_value, observable, true);
  }
  public static
  IWriter encodeSensorParam(IWriter writer, int sensor_id, String name,
                            int type_sensor, int type_value,
                            boolean observable, boolean write_code_cmd)
  {
    if( write_code_cmd )
      writer.writeByte(SENSOR_PARAMS);
    // ----- id
    writer.writeInt(sensor_id);
    // ----- name
    writer.writeString(name);
    // ----- sensor type
    writer.writeInt(type_sensor);
    // ----- type of value that sensor return
    writer.writeByte(type_value);
    // ----- can observe?
    writer.writeBool(observable);
    return writer;
  }


  public static
  IWriter encodeActuatorParam(IWriter writer, int actuator_id, String name,
                                int type_actuator, int type_value)
  {
    return encodeActuatorParam(writer, actuator_id, name, type_actuator, type_value, true);
  }

  public static
  IWriter encodeActuatorParam(IWriter writer, int actuator_id, String name,
                                int type_actuator, int type_value,
                                boolean write_code_cmd) {
    if( write_code_cmd )
      writer.writeByte(ACTUATOR_PARAMS);
    // ----- id
    writer.writeInt(actuator_id);
    // ----- name
    writer.writeString(name);
    // ----- actuator type
    writer.writeInt(type_actuator);
    // ----- type of value that actuator need
    writer.writeByte(type_value);
    return writer;
  }


  public static
  IWriter encodeSensorValue(IWriter writer, int sensor_id, int value) {
    return encodeSensorValue(writer, sensor_id, value, true);
  }

  public static
  IWriter encodeSensorValue(IWriter writer, int sensor_id, int value,
                          boolean write_code_cmd) {
    if( write_code_cmd )
      writer.writeByte(SENSOR);
    // As with the int form of encodeAction, no tag byte precedes the value;
    // sizeToEncodeSensorValue(int, int) counts only sizeToCodingInt(value).
    writer.writeInt(sensor_id);
    writer.writeInt(value);
    return writer;
  }


  public static
  IWriter encodeSensorValue(IWriter writer, int sensor_id, float value)
  {
    return encodeSensorValue(writer, sensor_id, value, true);
  }

  public static
  IWriter encodeSensorValue(IWriter writer, int sensor_id, float value,
                          boolean write_code_cmd) {
    if( write_code_cmd )
      writer.writeByte(SENSOR);
    writer.writeInt(sensor_id);
    // 0x20 marks a float for decodeMonitor's SENSOR case; sizeToEncodeSensorValue(int, float)
    // counts it in its 5.
    writer.writeByte(0x20); // float
    writer.writeFloat(value);
    return writer;
  }


  public static
  IWriter encodeSensorValue(IWriter writer, int sensor_id, byte[] value)
  {
    return encodeSensorValue(writer, sensor_id, value, true);
  }

  public static
  IWriter encodeSensorValue(IWriter writer, int sensor_id, byte[] value,
                          boolean write_code_cmd) {
    if( write_code_cmd )
      writer.writeByte(SENSOR);
    writer.writeInt(sensor_id);
    writer.writeByte(0x21); // table of bytes
    writer.writeTbytes(value);
    return writer;
  }

  public static
  IWriter encodeLog(IWriter writer, String text) {
    return encodeLog(writer, text, true);
  }

  public static
  IWriter encodeLog(IWriter writer, String text, boolean write_code_cmd) {
    if( write_code_cmd )
      writer.writeByte(LOG);
    writer.writeString( text );
    return writer;
  }

  public static
  IWriter encodeMoved2D(IWriter writer, float dx, float dy, float da) {
    return encodeMoved2D(writer, dx, dy, da, true);
  }
  public static
  IWriter encodeMoved2D(IWriter writer, float dx, float dy, float da,
                        boolean write_code_cmd)
  {
    if( write_code_cmd )
      writer.writeByte(MOVED2D);
    // Floats are written without tags; sizeToEncodeMoved2D counts them as four bytes each.
    writer.writeFloat(dx);
    writer.writeFloat(dy);
    writer.writeFloat(da);
    return writer;
  }

  public static
  IWriter encodeMoved3D(IWriter writer, float dx, float dy, float dz,
                        float ax, float ay, float az) {
    return encodeMoved3D(writer, dx, dy, dz, ax, ay, az, true);
  }
  public static
  IWriter encodeMoved3D(IWriter writer, float dx, float dy, float dz,
                        float ax, float ay, float az, boolean write_code_cmd)
  {
    if( write_code_cmd )
      writer.writeByte(MOVED3D);
    writer.writeFloat(dx);
    writer.writeFloat(dy);
    writer.writeFloat(dz);
    writer.writeFloat(ax);
    writer.writeFloat(ay);
    writer.writeFloat(az);
    return writer;
  }


  /***************************************************
   *    size to encode informations
   ***************************************************/

  public static
  int sizeToCodingInt(int data) {
    // Predicts an int's encoded length from its magnitude: 0 and 1 take 1 byte, other values below
    // 256 take 2, below 65500 take 3, and larger values take 5. Examples: 1 gives 1, 200 gives 2,
    // 300 gives 3, 70000 gives 5.
    if(0==data || 1==data)
      return 1;
    // Negative values are sized by their absolute value, so -300 costs the same 3 as 300.
    if(data < 0) data = -data;
    if(data<256) return 2;
    if(data<65500) return 3;
    return 5;
  }

  public static
  int sizeToCodingString(String data) {
    // A string costs its length coded as an int plus its length() in chars: "abc" gives 2 + 3 = 5.
    // A null string throws NullPointerException here.
    return sizeToCodingInt(data.length()) + data.length();
  }

  public static
  int sizeToEncodeMove(int cmd, int power) {
    // 1 for the MOVE byte, 1 for the movement byte, plus the power's size; cmd does not affect the
    // result. Power 100 gives 1 + 1 + 2 = 4.
    return (1) + (1) + sizeToCodingInt(power);
  }

  public static
  int sizeToEncodeAction(int actuator_id, int value) {
    // The command byte plus the coded id and value: id 3, value 500 gives 1 + 2 + 3 = 6.
    return (1) + sizeToCodingInt(actuator_id) + sizeToCodingInt(value);
  }

  public static
  int sizeToEncodeAction(int actuator_id, float value) {
    // The 5 covers the 0x20 tag plus four float bytes.
    return (1) + sizeToCodingInt(actuator_id) + 5;
  }

  public static
  int sizeToEncodeAction(int actuator_id, byte[] value) {
    // Command byte, id, 0x21 tag, coded length, then the bytes: id 1 with 10 bytes gives 1 + 1 + 1
    // + 2 + 10 = 15. A null array throws NullPointerException.
    return (1) + sizeToCodingInt(actuator_id) +
      (1) + sizeToCodingInt(value.length) + value.length;
  }

  public static
  int sizeToEncodeGetState() {
    // Every size method counts the command byte, so the results hold for write_code_cmd true;
    // subtract 1 when it is false.
    return (1);
  }

  public static
  int sizeToEncodeGetParams() {
    return (1);
  }
  public static
  int sizeToEncodeGetMoveCapacity() {
    return (1);
  }
  public static
  int sizeToEncodeGetSensorParam(int sensor_id) {
    return (1) + sizeToCodingInt(sensor_id);
  }

  public static
  int sizeToEncodeGetActuatorParam(int actuator_id) {
    return (1) + sizeToCodingInt(actuator_id);
  }

  public static
  int sizeToEncodeReadSensor(int sensor_id) {
    return (1) + sizeToCodingInt(sensor_id);
  }

  public static
  int sizeToEncodeState(boolean ready, boolean config_changed) {
    // The command byte plus one byte per boolean.
    return (1) +
      (1) +
      (1);
  }

  public static
  int sizeToEncodeParams(String name, int type_device,
                         int nb_sensor, int nb_actuator,
                         boolean can_log) {
    // Example: name "bot", type 100, 2 sensors, 1 actuator gives 1 + 5 + 2 + 2 + 1 + 1 = 12.
    return (1) +                  // code cmd
      sizeToCodingString(name) +  // name
      sizeToCodingInt(type_device) + // type of device
      sizeToCodingInt(nb_sensor) +// nb sensor
      sizeToCodingInt(nb_actuator) +
      (1);
  }

  public static
  int sizeToEncodeMoveCapacity(int movement_type,
                               int power_min, int power_moy, int power_max)
  {
    return (1) +
      (1) +
      sizeToCodingInt(power_min) +
      sizeToCodingInt(power_moy) +
      sizeToCodingInt(power_max);
  }


  public static
  int sizeToEncodeSensorParam(int sensor_id, String name,
                              int type_sensor, int type_value,
                              boolean observable) {
    // Example: id 0, name "t", type 5 gives 1 + 1 + 2 + 2 + 1 + 1 = 8.
    return (1) +                    // code cmd
      sizeToCodingInt(sensor_id) +  // id
      sizeToCodingString(name) +    // name
      sizeToCodingInt(type_sensor) +// sensor type
      (1) +                         // value type
      (1);                          // observable
  }

  public static
  int sizeToEncodeActuatorParam(int actuator_id, String name,
                                int type_actuator, int type_value)
  {
    return (1) +                       // code cmd
      sizeToCodingInt(actuator_id) +   // id
      sizeToCodingString(name) +       // name
      sizeToCodingInt(type_actuator) + // actuator type
      (1);                             // value type
  }

  public static
  int sizeToEncodeSensorValue(int sensor_id, int value) {
    // The int value is counted with no tag byte, because encodeSensorValue(int) writes none.
    return (1) +
      sizeToCodingInt(sensor_id) +
      sizeToCodingInt(value);
  }

  public static
  int sizeToEncodeSensorValue(int sensor_id, float value) {
    // The 5 covers the 0x20 tag plus four float bytes.
    return (1) +
      sizeToCodingInt(sensor_id) +
      5;
  }

  public static
  int sizeToEncodeSensorValue(int sensor_id, byte[] value) {
    // Same count as the byte-table action: command, id, 0x21 tag, coded length and the bytes.
    return (1) +
      sizeToCodingInt(sensor_id) +
      (1) +
      sizeToCodingInt(value.length) +
      value.length;
  }

  public static
  int sizeToEncodeLog(String text) {
    return (1) +
      sizeToCodingString( text );
  }

  /** size to encode a 2D movement. */
  public static
  int sizeToEncodeMoved2D(float dx, float dy, float da) {
    // These floats have no tag, so they count as four bytes each, unlike the 5 used for tagged
    // floats; the total is always 13.
    return (1)+ // cmd
      4+ // x
      4+ // y
      4; // a
  }

  /** size to encode a 3D movement. */
  public static
  int sizeToEncodeMoved3D(float dx, float dy, float dz,
                          float ax, float ay, float az) {
    // The command byte plus six untagged floats: always 1 + 6 × 4 = 25.
    return (1)+ // cmd
      4+ // x
      4+ // y
      4+ // z
      4+ // ax
      4+ // ay
      4; // az
  }

}
