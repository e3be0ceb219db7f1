/*
 * Holds a rule that filters physical devices on three levels (node, spot and device). Each level
 * has a key code and, unless the key is ALL, one string or integer value. Rules come from a binary
 * DataReader, a hash Value, an XML element or the ipRule shortcut. They are written back to binary
 * or XML with the same layout the matching parser reads, so a write followed by a parse of the
 * same format gives back the same keys and values. The constructor is private, so instances come
 * only from these factories.
 */
package selrevio.agentu;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import selrevio.uda.UDA;
import selrevio.util.base.XmlManager;
import selrevio.util.databytes.DataReader;
import selrevio.util.databytes.DataWriter;
import selrevio.util.value.Value;

/**
 * relatif à l'AgentUManager (se trouve sur un seul poste).
 */
public class PhysicalPlugRule
{
	/**
	 * UP and DOWN are direction codes. ALL is also the key for a level that matches anything, and
	 * no value is stored or serialized for that level.
	 */
	public static final byte UP = 1;
	public static final byte DOWN = 2;
	public static final byte ALL = 0;

	/**
	 * Key codes shared by the three levels. Spot uses NAME, ID or PORT, and device uses NAME, TYPE
	 * or ID. The node level stores a string for any key other than ALL.
	 */
	public static final byte NAME = 1;
	public static final byte IP = 2;
	public static final byte PORT = 3;
	public static final byte TYPE = 4;
	public static final byte ID = 5;

	/**
	 * Reads one byte per key, each followed by its value only when the key needs one, so the
	 * reader must sit at the rule's start and ends just after it. Example: spot key PORT followed
	 * by the short 8080 sets int_spot to 8080.
	 */
	public static PhysicalPlugRule parse(DataReader rdesc)
	{
		PhysicalPlugRule prule = new PhysicalPlugRule();

		prule.node_key = rdesc.readByte();
		if (prule.node_key != ALL)
			prule.st_node = rdesc.readString();
		
		prule.spot_key = rdesc.readByte();
		switch (prule.spot_key)
		{
		case NAME:
		case ID:
			prule.st_spot = rdesc.readString();
			break;
		case PORT:
			// The port travels as a short in binary form but as an int in XML and Value form.
			prule.int_spot = rdesc.readShort();
			break;
		}
		
		prule.device_key = rdesc.readByte();
		switch (prule.device_key)
		{
		case NAME:
			prule.st_device = rdesc.readString();
			break;
			
		case TYPE:
		case ID:
			prule.int_device = rdesc.readInt();
			break;
		}
		
		return prule;
	}
	
	/**
	 * Matches every spot and device on the node with the given IP.
	 */
	public static PhysicalPlugRule ipRule(String ip)
	{
		PhysicalPlugRule prule = new PhysicalPlugRule();
		prule.node_key = IP;
		prule.st_node = ip;
		prule.spot_key = ALL;
		prule.device_key = ALL;
		return prule;
	}
	
	/**
	 * Expects a hash with optional node, spot and device arrays of the form [key, value]; for
	 * example, spot ["PORT", 8080] gives key PORT and port 8080. Returns null when the input is
	 * null or not a hash.
	 */
	public static PhysicalPlugRule parse(Value rdesc)
	{
		PhysicalPlugRule prule = null;
		if (rdesc != null && rdesc.isHash())
		{
			prule = new PhysicalPlugRule();
	
			prule.node_key = ALL;
			prule.spot_key = ALL;
			prule.device_key = ALL;
	
			Value nk = rdesc.get("node");
			if (nk.isArray())
			{
				String nk1 = nk.getString(0);
				prule.st_node = nk.getString(1);
				
				// An unknown node key leaves the level at ALL even though st_node is already set.
				if ("IP".equals(nk1))
					prule.node_key = IP;
				else if ("NAME".equals(nk1))
					prule.node_key = NAME;
			}
			
			Value sk = rdesc.get("spot");
			if (sk.isArray())
			{
				String sk1 = sk.getString(0);
				if ("PORT".equals(sk1))
				{
					prule.spot_key = PORT;
					prule.int_spot = sk.getInt(1);
				}
				else
				{
					prule.st_spot = sk.getString(1);
					
					if ("NAME".equals(sk1))
						prule.spot_key = NAME;
					else if ("ID".equals(sk1))
						prule.spot_key = ID;
				}
			}
			
			Value dk = rdesc.get("device");
			if (dk.isArray())
			{
				String dk1 = dk.getString(0);
				if ("NAME".equals(dk1))
				{
					prule.device_key = NAME;
					prule.st_device = dk.getString(1);
				}
				else
				{
					// The integer is read before the key is checked. For TYPE it is then replaced
					// by the code matching the type name (for example "GPS" becomes UDA.GPS), and
					// an unknown name turns the device filter off.
					prule.int_device = dk.getInt(1);

					if ("ID".equals(dk1))
						prule.device_key = ID;
					else if ("TYPE".equals(dk1))
					{
						prule.device_key = TYPE;
						
						// nom de type de device vers son code
						String dk2 = dk.getString(1);
						switch (dk2)
						{
						case "LIGHT":
							prule.int_device = UDA.LIGHT;
							break;

						case "LOGGER":
							prule.int_device = UDA.LOGGER;
							break;

						case "BUTTON":
							prule.int_device = UDA.BUTTON;
							break;

						case "GPS":
							prule.int_device = UDA.GPS;
							break;

						case "TEMPERATURE":
							prule.int_device = UDA.TEMPERATURE;
							break;

						case "ROVER":
							prule.int_device = UDA.ROVER;
							break;

						default:
							prule.device_key = ALL;
							break;
						}
					}
				}
				
			}
		}
		
		return prule;
	}
	

	/**
	 * Key codes per level, with ALL meaning no filter; every parser stores one of the byte
	 * constants here.
	 */
	int node_key;
	int spot_key;
	int device_key;
	
	String st_node;
	String st_spot;
	int int_spot;
	String st_device;
	int int_device;
	
	private PhysicalPlugRule() { }

	public int nodeKey()
	{
		return node_key;
	}

	public int spotKey()
	{
		return spot_key;
	}

	public int deviceKey()
	{
		return device_key;
	}

	
	public String stringNodeFilter()
	{
		return st_node;
	}

	public String stringSpotFilter()
	{
		return st_spot;
	}

	public String stringDeviceFilter()
	{
		return st_device;
	}

	
	/**
	 * Returns the port of a PORT spot filter, or zero when none was set.
	 */
	public int intHostFilter()
	{
		return int_spot;
	}

	public int intDeviceFilter()
	{
		return int_device;
	}
	

	/**
	 * Missing key attributes default to ALL, and each key is cast to byte, so 257 would become 1.
	 * Missing numeric values default to zero.
	 */
	public static PhysicalPlugRule parse(Element rule_node)
	{
		PhysicalPlugRule prule = new PhysicalPlugRule();

		prule.node_key = (byte) XmlManager.getIntAtt(rule_node, "node_key", ALL);
		if (prule.node_key != ALL)
			prule.st_node = rule_node.getAttribute("node_value");
		
		prule.spot_key = (byte) XmlManager.getIntAtt(rule_node, "spot_key", ALL);
		switch (prule.spot_key)
		{
		case NAME:
		case ID:
			prule.st_spot = rule_node.getAttribute("spot_value");
			break;
		case PORT:
			prule.int_spot = XmlManager.getIntAtt(rule_node, "spot_value", 0);
			break;
		}
		
		prule.device_key = (byte) XmlManager.getIntAtt(rule_node, "device_key", ALL);
		switch (prule.device_key)
		{
		case NAME:
			prule.st_device = rule_node.getAttribute("device_value");
			break;
			
		case TYPE:
		case ID:
			prule.int_device = XmlManager.getIntAtt(rule_node, "device_value", 0);
			break;
		}
		
		return prule;
	}
	
	/**
	 * Writes the attributes the XML parse reads, adding a value attribute only for levels whose
	 * key needs one.
	 */
	public void write(Element rule_node, Document xml_doc)
	{
		XmlManager.setIntAtt(rule_node, "node_key", node_key);
		if (node_key != ALL)
			rule_node.setAttribute("node_value", st_node);
		
		XmlManager.setIntAtt(rule_node, "spot_key", spot_key);
		switch (spot_key)
		{
		case NAME:
		case ID:
			rule_node.setAttribute("spot_value", st_spot);
			break;
		case PORT:
			XmlManager.setIntAtt(rule_node, "spot_value", int_spot);
			break;
		}
		
		XmlManager.setIntAtt(rule_node, "device_key", device_key);
		switch (device_key)
		{
		case NAME:
			rule_node.setAttribute("device_value", st_device);
			break;
			
		case TYPE:
		case ID:
			XmlManager.setIntAtt(rule_node, "device_value", int_device);
			break;
		}
	}
	
	/**
	 * Writes fields in the exact order parse(DataReader) reads them, so both sides must change
	 * together.
	 */
	public void write(DataWriter wdesc)
	{
		wdesc.writeByte(node_key);
		if (node_key != ALL)
			wdesc.writeString(st_node);

		wdesc.writeByte(spot_key);
		switch (spot_key)
		{
		case NAME:
		case ID:
			wdesc.writeString(st_spot);
			break;
		case PORT:
			wdesc.writeShort(int_spot);
			break;
		}

		wdesc.writeByte(device_key);
		switch (device_key)
		{
		case NAME:
			wdesc.writeString(st_device);
			break;
			
		case TYPE:
		case ID:
			wdesc.writeInt(int_device);
			break;
		}
	}
}
