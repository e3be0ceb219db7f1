/*
 * Connects one Spot to the distant nodes of shared spaces. perform decodes each incoming command;
 * most commands start with a space id. That id goes through isConnectedToSpace, which maps it to a
 * DistantNode. On first sight it creates the node, but only if the manager knows the space under
 * md5Key. At that moment it asks the peer for its full state and sends the local one. The
 * remaining fields are read in wire order and passed to the node. Messages for unknown spaces are
 * dropped. disconnect clears every node and empties the map.
 */
package selrevio.ubiquity.implementation;

import java.util.HashMap;
import java.util.Map;

import selrevio.SELREVIO;
import selrevio.hubudp.Spot;
import selrevio.util.databytes.DataBytes;
import selrevio.util.databytes.DataReader;
import selrevio.util.databytes.DataWriter;

public class USpot {
  Spot spot;
  /**
   * Keyed by external space id. Entries are added only by isConnectedToSpace and removed only by
   * disconnect.
   */
  Map<String,DistantNode> allNodes;
  
  /**
   * Passed with every id lookup to getSpaceByExternalId.
   */
  String md5Key;
  UbiquityManager umanager;
  /**
   * True from construction until disconnect sets it false.
   */
  boolean isUp;
  
  public USpot(UbiquityManager vumanager, Spot vspot, String vmd5Key) {
    umanager = vumanager;
    spot = vspot;
    md5Key = vmd5Key;
    allNodes = new HashMap<String,DistantNode>();
    isUp = true;
  }

  /**
   * Clears each distant node before dropping the map, so the next message for a space builds a
   * fresh node.
   */
  public void disconnect() {
    isUp = false;
    for (DistantNode node : allNodes.values()) node.clear();
    allNodes.clear();
  }

  /**
   * Field reads rely on Java evaluating method arguments from left to right. Each call's arguments
   * therefore consume the message in wire order.
   */
  protected void perform(int cmd, DataReader mess) {
    switch (cmd) {
      case Protocole.LIST_SPACES :
        // A count followed by that many space ids. Each unseen id may create a node and start the
        // state exchange.
        int nb_space = mess.readInt();  
        for (int i=0; i<nb_space; i++) 
          isConnectedToSpace(mess.readString());
        break;  

      case Protocole.ADD_SPACE :
        isConnectedToSpace(mess.readString());
        break;

      case Protocole.FULL_NODE_STATE : {
        DistantNode dnode = isConnectedToSpace(mess.readString());
        // initialise consumes the rest of the message.
        if (dnode != null) dnode.initialise(mess);
        break;
      }

      case Protocole.GET_FULL_NODE_STATE : {
        String idspace = mess.readString();
        // If the space is unknown or no node could be made, only a console line is printed and
        // nothing is sent.
        ImplSpace ispace =  umanager.getSpaceByExternalId(idspace, md5Key);
        // le noeud distant est connu avant l'envoi de l'état : ce qui change ensuite lui est transmis
        if (ispace != null && isConnectedToSpace(idspace) != null) ispace.localNode.sendFullSpotState(spot);   
        else {
          System.out.println("--- Ubiquity/USpot : query GET_FULL_NODE_STATE on not connected space !");
        }
        break;
      }

      case Protocole.GET_PARTCIPANT_STATE: {
        DistantNode dnode = isConnectedToSpace(mess.readString());
        if (dnode != null) {
          String pid = mess.readString();
          // Looks up the participant on the local node of the matched space.
          ImplParticipant p  = dnode.space.localNode.getParticipant(pid);
          
          // The reply carries the command and the space id, then either the participant's complete
          // state or the pid followed by -1.
          DataWriter writer = DataBytes.writer().b(Protocole.FULL_PARTCIPANT_STATE).s(dnode.space.spaceid);
          if (p != null) {
            p.writeCompleteState(writer);
          } else {
            writer.s(pid).i(-1);
          }
          // Sent back on the same spot the request arrived on.
          spot.send(SELREVIO.UBIQUITY, writer.flushReader());
        }
        break;
      }

      case Protocole.FULL_PARTCIPANT_STATE: {
        DistantNode dnode = isConnectedToSpace(mess.readString());
        if (dnode != null) {
          // updateParticipant gets a string, an int and the reader positioned at the remaining
          // data.
          dnode.updateParticipant(mess.readString(), mess.readInt(), mess);
        }
        break;
      }

      case Protocole.POST_MESSAGE: {
        DistantNode dnode = isConnectedToSpace(mess.readString());
        if (dnode != null) {
          // Reads three strings, a value and a string, in that order.
          dnode.internalReceiveMessage(mess.readString(), mess.readString(), mess.readString(), mess.readValue(), mess.readString());
        }
        break;
      }

      case Protocole.SENDING_REPORT: {
        DistantNode dnode = isConnectedToSpace(mess.readString());
        if (dnode != null) {
          dnode.internalSendingReport(mess.readString(), mess.readString(), mess.readString(), mess.readByte());
        }
        break;
      }

      case Protocole.NOTIFY_ADD_PARTICIPANT : {
        DistantNode dnode = isConnectedToSpace(mess.readString());
        if (dnode != null) {
          dnode.internalAddParticipant(mess.readString());
        }
        break;
      }

      case Protocole.NOTIFY_REMOVE_PARTICIPANT : {
        DistantNode dnode = isConnectedToSpace(mess.readString());
        if (dnode != null) {
          // Reads a string and an int, the same leading pair the skill, alias, state and activity
          // notifications use.
          dnode.internalRemoveParticipant(mess.readString(), mess.readInt());
        }
        break;
      }

      case Protocole.NOTIFY_ADD_SKILL : {
        DistantNode dnode = isConnectedToSpace(mess.readString());
        if (dnode != null) {
          dnode.internalAddSkill(mess.readString(), mess.readInt(), mess.readString());
        }
        break;
      }

      case Protocole.NOTIFY_REMOVE_SKILL : {
        DistantNode dnode = isConnectedToSpace(mess.readString());
        if (dnode != null) {
          dnode.internalRemoveSkill(mess.readString(), mess.readInt(), mess.readString());
        }
        break;
      }

      case Protocole.NOTIFY_ALIAS_PRIORITY : {
        DistantNode dnode = isConnectedToSpace(mess.readString());
        if (dnode != null) {
          dnode.internalAliasPriority(mess.readString(), mess.readInt(), mess.readString(), mess.readInt());
        }
        break;
      }

      case Protocole.NOTIFY_REMOVE_ALIAS : {
        DistantNode dnode = isConnectedToSpace(mess.readString());
        if (dnode != null) {
          dnode.internalRemoveAlias(mess.readString(), mess.readInt(), mess.readString());
        }
        break;
      }

      case Protocole.NOTIFY_STATE_CHANGE : {
        DistantNode dnode = isConnectedToSpace(mess.readString());
        if (dnode != null) {
          dnode.internalStateChange(mess.readString(), mess.readInt(), mess.readString(), mess.readValue());
        }
        break;
      }

      case Protocole.NOTIFY_ADD_ACTIVITY : {
        DistantNode dnode = isConnectedToSpace(mess.readString());
        if (dnode != null) {
          dnode.internalAddActivity(mess.readString(), mess.readInt(), mess.readString());
        }
        break;
      }

      case Protocole.NOTIFY_REMOVE_ACTIVITY : {
        DistantNode dnode = isConnectedToSpace(mess.readString());
        if (dnode != null) {
          dnode.internalRemoveActivity(mess.readString(), mess.readInt(), mess.readString());
        }
        break;
      }

      case Protocole.NOTIFY_ACTIVITY_CHANGE_MODE : {
        DistantNode dnode = isConnectedToSpace(mess.readString());
        if (dnode != null) {
          // The byte read is cast to byte before the call.
          dnode.internalChangeModeActivity(mess.readString(), mess.readInt(), mess.readString(), (byte) mess.readByte());
        }
        break;
      }

      case Protocole.NOTIFY_ACTIVITY_CHANGE_STATUS : {
        DistantNode dnode = isConnectedToSpace(mess.readString());
        if (dnode != null) {
          dnode.internalChangeStatusActivity(mess.readString(), mess.readInt(), mess.readString(), (byte)mess.readByte());
        }
        break;
      }

      case Protocole.NOTIFY_ACTIVITY_CHANGE_PROGRESS : {
        DistantNode dnode = isConnectedToSpace(mess.readString());
        if (dnode != null) {
          // Reads a string, an int, a string and two ints.
          dnode.internalChangeProgress(mess.readString(), mess.readInt(), mess.readString(), mess.readInt(), mess.readInt());
        }
        break;
      }
    }
  }

  /**
   * Synchronized, so two messages for the same new id cannot create two nodes. For example, the
   * first message for id "s" that the manager knows creates the node and stores it in the map. It
   * then sends GET_FULL_NODE_STATE with ispace.spaceid and sends the local full state; later
   * messages just reuse that node. An unknown id returns null and stores nothing, so the lookup is
   * tried again on the next message.
   */
  synchronized protected DistantNode isConnectedToSpace(String idspace) {
    DistantNode dnode = allNodes.get(idspace);    
    if (dnode == null) {
      ImplSpace ispace =  umanager.getSpaceByExternalId(idspace, md5Key);
      if (ispace != null) {
        dnode = new DistantNode(ispace, idspace, this);
        allNodes.put(idspace, dnode);
        spot.send(SELREVIO.UBIQUITY, DataBytes.writer().b(Protocole.GET_FULL_NODE_STATE).s(ispace.spaceid).flushReader());
        ispace.localNode.sendFullSpotState(spot);
      }
    }
    return(dnode);
  }
}
