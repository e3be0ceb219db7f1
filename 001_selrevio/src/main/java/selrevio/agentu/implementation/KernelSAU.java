package selrevio.agentu.implementation;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import selrevio.SELREVIO;
import selrevio.agentu.AgentU;
import selrevio.agentu.PhysicalPlugRule;
import selrevio.agentu.implementation.amanager.DeviceHoster;
import selrevio.agentu.implementation.amanager.ExistingAgentU;
import selrevio.agentu.implementation.amanager.HostedDevice;
import selrevio.agentu.implementation.amanager.RunAgentContext;
import selrevio.hubudp.Hub;
import selrevio.hubudp.HubUdp;
import selrevio.hubudp.MessageReceiver;
import selrevio.hubudp.Spot;
import selrevio.ubiquity.Ubiquity;
import selrevio.ubiquity.space.Space;
import selrevio.uda.net.UdaUdp;
import selrevio.util.databytes.DataBytes;
import selrevio.util.databytes.DataReader;
import selrevio.util.databytes.DataWriter;

/**
 * Per-hub kernel. It keeps the registered RTAgentManager list, answers the AgentU protocol on the
 * hub, and gives agents their run context.
 */
public class KernelSAU implements MessageReceiver, RunAgentContext {

	/**
	 * One kernel per hub. It is only read or filled inside the synchronized getKernel, so two
	 * registrations on the same hub never create two kernels.
	 */
	private static Map<Hub, KernelSAU> kernels = new HashMap<Hub, KernelSAU>();

	/**
	 * A null hub means the local hub, so callers passing null all share that hub's kernel.
	 */
	private static synchronized KernelSAU getKernel(Hub hub) {
		if (hub == null)
			hub = HubUdp.joinLocalHub();
		KernelSAU kernel = kernels.get(hub);

		if (kernel == null) {
			kernel = new KernelSAU(hub);
			kernels.put(hub, kernel);
		}

		return kernel;
	}

	/**
	 * Returns a positive id from 1 upward for a persistent manager and -1 for any other.
	 */
	protected static int register(Hub hub, RTAgentManager dbam) {
		KernelSAU kernel = getKernel(hub);

		return kernel.register(dbam);
	}

	// space reached through the hub of this server
	public Space getSpace(String sspacename, String password) {
		return Ubiquity.getSpace(this.hub, sspacename, password);
	}

	public HostedDevice findDevice(PhysicalPlugRule prule) {
		return deviceDetector.findDevice(prule);
	}

	public void performRuleToAnonymousDevice(HostedDevice hdevice) {
		// Locked so no manager can be registered while the device is offered to each one.
		synchronized (allDBAM) {
			for (RTAgentManager dbam : allDBAM)
				dbam.performRuleToAnonymousDevice(hdevice);
		}
	}

	public void performRuleToNamedDevice(HostedDevice hdevice) {
		synchronized (allDBAM) {
			for (RTAgentManager dbam : allDBAM)
				dbam.performRuleToNamedDevice(hdevice);
		}
	}

	public selrevio.uda.Device linkDevice(DeviceHoster hoster, HostedDevice hdevice) {
		// The device is linked through the spot of its hoster.
		return UdaUdp.linkDevice(hoster.getSpot(), hdevice.getDeviceId());
	}

	public boolean unlinkDevice(DeviceHoster hoster, HostedDevice hdevice, selrevio.uda.Device device) {
		// Only the linked device is used to unlink; hoster and hdevice are ignored.
		return UdaUdp.unlinkDevice(device);
	}

	public boolean canRunAgent() {
		// This context always allows agents to run.
		return true;
	}

	public long getCurrentTime() {
		// Wall-clock milliseconds, so the value can jump if the system clock changes.
		return System.currentTimeMillis();
	}

	DeviceDetector deviceDetector;
	Vector<RTAgentManager> allDBAM;
	/**
	 * nb_pdbam counts persistent managers only. next_dbam_id starts at 1, so 0 is never handed out
	 * as an id.
	 */
	int nb_pdbam = 0;
	int next_dbam_id = 1;
	int hi_servau_version = 1;
	public Hub hub;

	private KernelSAU(Hub hub) {
		this.hub = hub;
		deviceDetector = new DeviceDetector(this, this.hub);
		allDBAM = new Vector<RTAgentManager>();

		// Receives every AGENTU message arriving at this hub through receive.
		hub.addReceiver(SELREVIO.AGENTU, "AgentU", this);

		// Publishes the initial version, 1, once the hub's spot is ready.
		hub.whenReady(hspot -> hspot.setInt(SELREVIO.SMD_SERVER_AGENTU, hi_servau_version));
	}

	private int register(RTAgentManager dbam) {
		int dbam_id = -1;
		// The manager gets its kernel before it becomes visible in allDBAM.
		dbam.kernel = this;
		// allDBAM also guards nb_pdbam, next_dbam_id and hi_servau_version. Vector locks single
		// calls only, so every walk over the list holds this lock as well.
		synchronized (allDBAM) {
			allDBAM.add(dbam);
			if (dbam.isPersistant()) {
				dbam_id = next_dbam_id++;
				nb_pdbam++;
				// Each persistent registration bumps the version published under
				// SMD_SERVER_AGENTU, so a changed value signals a changed server list. It runs
				// 1..65000 and wraps from 65001 back to 1, never to 0.
				hi_servau_version++;
				if (hi_servau_version > 65000)
					hi_servau_version = 1;
				// The lambda reads the field when it runs, not when it is created. A deferred
				// callback therefore publishes the latest version.
				this.hub.whenReady(hspot -> hspot.setInt(SELREVIO.SMD_SERVER_AGENTU, hi_servau_version));
			}
		}

		return dbam_id;
	}

	/**
	 * Linear search; returns null when no registered manager has this id.
	 */
	protected RTAgentManager findDBAM(int dbam_id) {
		synchronized (allDBAM) {
			for (RTAgentManager cur_dbam : allDBAM)
				if (cur_dbam.dbam_id == dbam_id)
					return cur_dbam;

			return null;
		}
	}

	// List server 40
	public static final int LIST_SERVER = 40;
	// ServerList 41
	// i1 nb_server
	// while i1 dbam_id s1 server_name b1 nb_type i1 nb_agent
	public static final int SERVER_LIST = 41;

	// List_type_agent i1 dbam_id 50
	// Type_agent_list i1 dbam_id b1 success
	// while s1 type_name b1 nb_physical_slot b1 nb_social_slot
	static public final int LIST_TYPE_AGENT = 50;
	static public final int TYPE_AGENT_LIST = 51;

	// List_physical_slot_specif i1 dbam_id b1 code_type 52
	// physical_slot_specif_list i1 dbam_id b1 code_type b1 nb_slot
	// while s1 name s1 framework s1 schema

	static public final int LIST_PHYSICAL_SLOT_SPECIF = 52;
	static public final int PHYSICAL_SLOT_SPECIF_LIST = 53;

	// List_social_slot_specif i1 dbam_id b1 code_type 54
	// social_slot_specif_list i1 dbam_id b1 code_type b1 nb_slot
	// while s1 filetype

	static public final int LIST_SOCIAL_SLOT_SPECIF = 54;
	static public final int SOCIAL_SLOT_SPECIF_LIST = 55;

	// List_agent i1 dbam_id 56
	// Agent_list i1 dbam_id b1 success
	// while i1 agent_id i1 name b1 code_type b1 state b2 flag
	static public final int LIST_AGENT = 56;
	static public final int AGENT_LIST = 57;

	// Create_agent i1 code_request i1 dbam_id b1 typecode s1 suggested_name 58
	// Agent_create i1 code_request i1 dbam_id b1 success i1 agent_id b1 typecode s1 name
	static public final int CREATE_AGENT = 58;
	static public final int AGENT_CREATE = 59;

	// Add_observer i1 dbam_id i1 agent_id 60
	static public final int ADD_OBSERVER = 60;

	// Remove_observer i1 dbam_id i1 agent_id 61
	static public final int REMOVE_OBSERVER = 61;

	// Remove_agent i1 code_request i1 dbam_id i1 agent_id 62
	// Agent_removed i1 code_request i1 dbam_id b1 success i1 agent_id 63
	static public final int REMOVE_AGENT = 62;
	static public final int AGENT_REMOVED = 63;

	// run_agent i1 code_request i1 dbam_id i1 agent_id 64
	// Agent_run i1 code_request i1 dbam_id b1 success i1 agent_id 67
	static public final int RUN_AGENT = 64;
	/**
	 * STOP_AGENT and PAUSE_AGENT must stay right after RUN_AGENT, and AGENT_STOP and AGENT_PAUSE
	 * right after AGENT_RUN. The run/stop/pause reply code is computed from these offsets.
	 */
	static public final int STOP_AGENT = 65;
	static public final int PAUSE_AGENT = 66;
	static public final int AGENT_RUN = 67;
	static public final int AGENT_STOP = 68;
	static public final int AGENT_PAUSE = 69;

	// state_agent i1 code_request i1 dbam_id i1 agent_id
	// Agent_state i1 code_request i1 dbam_id b1 success i1 agent_id b1 state
	static public final int STATE_AGENT = 70;
	static public final int AGENT_STATE = 71;

	// Type_agent_added i1 code_request i1 dbam_id b1 success b1 compile_success
	// s1 error_report b1 hi_version_type_server
	static public final int TYPE_AGENT_ADDED = 72;

	// change_run_mode i1 code_request i1 dbam_id i1 agent_id b1 run_mode
	static public final int CHANGE_RUN_MODE = 73;

	// Agent_run_mode i1 code_request i1 dbam_id b1 success i1 agent_id b1
	// run_mode
	static public final int AGENT_RUN_MODE = 74;

	// list_social_plug i1 code_request i1 dbam_id i1 agent_id
	// Social_plug_list i1 code_request i1 dbam_id b1 success i1 agent_id
	// s1 plug_name s1 plugged_agent_localid b1 plug_private_space
	static public final int LIST_SOCIAL_PLUG = 75;
	static public final int SOCIAL_PLUG_LIST = 76;

	// list_physical_plug i1 code_request i1 dbam_id i1 agent_id
	// physical_plug_list i1 code_request i1 dbam_id b1 success i1 agent_id
	// s1 plug_name s1 device_id
	static public final int LIST_PHYSICAL_PLUG = 77;
	static public final int PHYSICAL_PLUG_LIST = 78;

	// change_social_plug i1 code_request i1 dbam_id i1 agent_id s1
	// plug_name s1 plugged_agent_space b1 plugged_agent_private_space s1
	// plugged_agent_localid
	// social_plug_change i1 code_request i1 dbam_id b1 success i1 agent_id
	// s1 plug_name s1 plugged_agent_space b1 plugged_agent_private_space s1
	// plugged_agent_localid
	// plugged_agent_space == null if no plugg
	static public final int CHANGE_SOCIAL_PLUG = 79;
	static public final int SOCIAL_PLUG_CHANGE = 80;

	static public final int SOCIAL_PLUG = 81;
	static public final int SOCIAL_UNPLUG = 82;

	static public final int PHYSICAL_PLUG = 83;
	static public final int PHYSICAL_PLUG_CHANGE = 84;
	static public final int PHYSICAL_UNPLUG = 85;

	// list_physical_rule i1 code_request i1 dbam_id i1 agent_id s1
	// plug_name
	// physical_rule_list i1 code_request i1 dbam_id b1 success i1 agent_id
	// s1 plug_name b1 nb_rule
	// while i1 rule_id s1 plug_name b1 type_name_regular_expression
	// b1 uid_regular_expression
	// type_name_regular_expression and uid_regular_expression are java regular
	// expression
	// if a regular expression start by !, the all device that don't match the
	// following regular expression match the rule (except ! of course)
	// example of regular expression:
	// .DLL→ all dll
	// ^SelrevioAgentU. → all selrevio agent
	// !^Selrevio → you can not be selrevio

	static public final int LIST_PHYSICAL_RULE = 86;
	static public final int PHYSICAL_RULE_LIST = 87;

	// add_plug_rule i1 code_request i1 dbam_id i1 agent_id s1 plug_name
	// s1 type_name_regular_expression s1 uid_regular_expression
	// plug_rule_added i1 code_request i1 dbam_id b1 success i1 agent_id
	// s1 plug_name b1 rule_id s1 type_name_regular_expression s1
	// uid_regular_expression
	static public final int ADD_PLUG_RULE = 88;
	static public final int PLUG_RULE_ADDED = 89;

	// remove_plug_rule i1 code_request i1 dbam_id i1 agent_id s1
	// plug_name b1 rule_id
	// plug_rule_removed i1 code_request i1 dbam_id b1 success i1 agent_id
	// s1 plug_name b1 rule_id
	static public final int REMOVE_PLUG_RULE = 90;
	static public final int PLUG_RULE_REMOVED = 91;

	// move_plug_rule i1 code_request i1 dbam_id i1 agent_id s1 plug_name
	// b1 rule_id b1 way↑↓
	// plug_rule_moved i1 code_request i1 dbam_id b1 success i1 agent_id s1
	// plug_name b1 rule_id b1 way↑↓
	static public final int MOVE_PLUG_RULE = 92;
	static public final int PLUG_RULE_MOVED = 93;

	// rename_agent i1 code_request i1 dbam_id i1 agent_id s1 new_name
	// agent_renamed i1 code_request i1 dbam_id b1 success i1 agent_id s1
	// success_name
	static public final int RENAME_AGENT = 94;
	static public final int AGENT_RENAMED = 95;

	// retype_agent i1 code_request i1 dbam_id i1 agent_id b1 new_type
	// agent_wait_retype i1 code_request i1 dbam_id b1 success i1 agent_id b1 new_type
	// agent_retyped i1 code_request i1 dbam_id b1 success i1 agent_id b1 new_type
	static public final int RETYPE_AGENT = 96;
	static public final int AGENT_WAIT_RETYPE = 97;
	static public final int AGENT_RETYPED = 98;

	// load_source_type i1 code_request i1 dbam_id b1 type_code
	// source_type i1 code_request i1 dbam_id b1 success b1 type_code s1 source|s1 failure_reason

	// set_source_type i1 code_request i1 dbam_id b1 type_code s1 source
	// source_type_changed i1 code_request i1 dbam_id b1 success b1 type_code s1 new_source|s1 failure_reason

	static public final int LOAD_SOURCE_TYPE = 99;
	static public final int SOURCE_TYPE = 100;
	static public final int SET_SOURCE_TYPE = 101;
	static public final int SOURCE_TYPE_CHANGED = 102;
	
	// add_type_agent i1 code_request i1 dbam_id s1 agentname
	// [72] TYPE_AGENT_ADDED
	static public final int ADD_TYPE_AGENT = 103;

	// flux log i1 dbam_id i1 agent_id b1 type s9 data
	static public final int AGENT_LOG = 104;
	
	// List_Logs i1 code_request i1 dbam_id i1 agent_id
	// Logs_List i1 code_request i1 dbam_id b1 success i1 agent_id
	// 	while i1 id b1 type s1 date s9 data

	static public final int LIST_LOGS = 105;
	static public final int LOGS_LIST = 106;
	
	//MessageReceiver
	public void receive(Spot sender, DataReader message, int protocole) {
		// The first byte selects the command. An unknown command matches no case, gets no reply,
		// and the message is still disposed.
		int cmd = message.readByte();

		DataWriter wcmd = null;
		int dbam_id;
		int agent_id = 0;
		int code_request;
		int code_type;
		// success defaults to false and eau to null, so a missing manager or agent falls through
		// to a failure reply.
		boolean success = false;
		String name, name_slot;
		PhysicalPlugRule ppr;
		RTAgentManager dbam;
		ExistingAgentU eau = null;

		switch (cmd) {
		case LIST_SERVER:
			// Server_list i1 nb_server
			// while i1 dbam_id s1 server_name b1 nb_type i1 nb_agent
		
			// lock while walking through the server list
			synchronized (allDBAM) {
				// The count written up front is nb_pdbam, and the loop writes only managers with
				// dbam_id > 0. The two must agree for the client to read the list. Persistent
				// managers are the ones register gives a positive id.
				wcmd = DataBytes.writer().b(SERVER_LIST).i(nb_pdbam);
				for (RTAgentManager cur_dbam : allDBAM) {
					if (cur_dbam.dbam_id > 0)
						wcmd.i(cur_dbam.dbam_id).s(cur_dbam.getServerName()).b(cur_dbam.nbAgentType())
								.i(cur_dbam.nbAgent());
				}
			}
			sender.send(SELREVIO.AGENTU, wcmd.flushReader());
			break;
		case LIST_TYPE_AGENT:
			// List_type_agent i1 dbam_id
			// Type_agent_list i1 dbam_id b1 success while s1 type_name b1
			// nb_physical_slot b1 nb_social_slot

			dbam_id = message.readInt();
			dbam = findDBAM(dbam_id);
			wcmd = DataBytes.writer().b(TYPE_AGENT_LIST).i(dbam_id);
			if (dbam == null)
				wcmd.b(0);
			else {
				// Unlike the slot listings, this reply carries a success byte before the type
				// entries.
				wcmd.b(1);
				dbam.writeAllTypeAgent(wcmd);
			}

			sender.send(SELREVIO.AGENTU, wcmd.flushReader());
			break;

		case LIST_PHYSICAL_SLOT_SPECIF:
			// List_physical_slot_specif i1 dbam_id b1 code_type
			// physical_slot_specif_list i1 dbam_id b1 code_type b1 nb_slot
			// i2 max_symb while i1 nb_support i2 slot_name s1 phys_support b2
			// hi_File_name_length
			// while i1 code_name s1 code_support

			dbam_id = message.readInt();
			code_type = message.readByte();
			dbam = findDBAM(dbam_id);
			wcmd = DataBytes.writer().b(PHYSICAL_SLOT_SPECIF_LIST).i(dbam_id).b(code_type);
			if (dbam == null)
				wcmd.b(0);
			else
				dbam.writeAllPhysisicalSlotSpecif(code_type, wcmd);
			// This reply has no success byte. A missing manager is reported as a slot count of 0.
			sender.send(SELREVIO.AGENTU, wcmd.flushReader());
			break;
			
		case LIST_SOCIAL_SLOT_SPECIF:
			// List_social_slot_specif i1 dbam_id b1 code_type
			// social_slot_specif_list i1 dbam_id b1 code_type b1 nb_slot
			// i2 max_symb while s1 file_type

			dbam_id = message.readInt();
			code_type = message.readByte();
			dbam = findDBAM(dbam_id);
			wcmd = DataBytes.writer().b(SOCIAL_SLOT_SPECIF_LIST).i(dbam_id).b(code_type);
			if (dbam == null)
				wcmd.b(0);
			else
				dbam.writeAllSocialSlotSpecif(code_type, wcmd);
			sender.send(SELREVIO.AGENTU, wcmd.flushReader());
			break;

		case LIST_AGENT:
			// List_agent i1 dbam_id
			// Agent_list i1 dbam_id b1 success
			// while i1 agent_id s1 name_agent b1 type_agent b1 run_mode b1 state
			// b2 flag

			dbam_id = message.readInt();
			dbam = findDBAM(dbam_id);
			wcmd = DataBytes.writer().b(AGENT_LIST).i(dbam_id);
			if (dbam == null)
				wcmd.b(0);
			else {
				wcmd.b(1);
				dbam.writeAllAgent(wcmd);
			}

			sender.send(SELREVIO.AGENTU, wcmd.flushReader());
			break;
		case CREATE_AGENT:
			// Create_Agent i1 code_request i1 dbam_id b1 new_type s1 put_name
			// Agent_Created i1 code_request i1 dbam_id b1 success i1 agent_id

			code_request = message.readInt();
			dbam_id = message.readInt();
			code_type = message.readByte();
			name = message.readString();

			dbam = findDBAM(dbam_id);
			if (dbam != null) {
				success = true;
				agent_id = dbam.newAgent(code_type, name, null);
			}

			// A code_request of 0 or less still performs the action but sends no reply. The same
			// rule holds in every case below that reads one.
			if (code_request > 0) {
				wcmd = DataBytes.writer();
				wcmd.writeByte(AGENT_CREATE);

				wcmd.writeInt(code_request);
				wcmd.writeInt(dbam_id);
				wcmd.writeBool(success);
				wcmd.writeInt(agent_id);
				wcmd.writeByte(code_type);
				wcmd.writeString(name);

				sender.send(SELREVIO.AGENTU, wcmd.flushReader());
			}
			break;
		case ADD_OBSERVER:
			// Add_Observer i1 dbam_id i1 observed_id

			dbam_id = message.readInt();
			dbam = findDBAM(dbam_id);
			if (dbam != null) {
				// agent_id is read only when the manager exists; nothing else follows in this
				// message.
				agent_id = message.readInt();
				dbam.addAgentObserver(sender, agent_id);
			}

			break;
		case REMOVE_OBSERVER:
			// Remove_Observer i1 dbam_id i1 observed_id

			dbam_id = message.readInt();
			dbam = findDBAM(dbam_id);
			if (dbam != null) {
				agent_id = message.readInt();
				dbam.removeAgentObserver(sender, agent_id);
			}

			break;

		case REMOVE_AGENT:
			// Remove_Agent i1 code_request i1 dbam_id i1 agent_id
			// Agent_Removed i1 code_request i1 dbam_id b1 success i1 agent_id

			code_request = message.readInt();
			dbam_id = message.readInt();
			dbam = findDBAM(dbam_id);
			// agent_id is read even without a manager, so the failure reply can echo it.
			agent_id = message.readInt();

			if (dbam != null) {
				success = dbam.removeAgent(agent_id);
			}

			if (code_request > 0) {
				wcmd = DataBytes.writer();
				wcmd.writeByte(AGENT_REMOVED);

				wcmd.writeInt(code_request);
				wcmd.writeInt(dbam_id);
				wcmd.writeBool(success);
				wcmd.writeInt(agent_id);

				sender.send(SELREVIO.AGENTU, wcmd.flushReader());
			}

			break;

		case RUN_AGENT:
			// Run_Agent i1 code_request i1 dbam_id i1 agent_id
			// Agent_Run i1 code_request i1 dbam_id b1 success i1 agent_id
		case STOP_AGENT:
			// Stop_Agent i1 code_request i1 dbam_id i1 agent_id
			// Agent_Stop i1 code_request i1 dbam_id b1 success i1 agent_id
		case PAUSE_AGENT:
			// Pause_Agent i1 code_request i1 dbam_id i1 agent_id
			// Agent_Pause i1 code_request i1 dbam_id b1 success i1 agent_id
			// same code

			code_request = message.readInt();
			dbam_id = message.readInt();
			dbam = findDBAM(dbam_id);
			agent_id = message.readInt();

			if (dbam != null)
				eau = dbam.get(agent_id);

			// The default branch handles PAUSE_AGENT, the only remaining command that reaches it.
			switch (cmd) {
			case RUN_AGENT:
				success = eau != null && eau.run(AgentU.DISTANT_ORDER);
				break;
			case STOP_AGENT:
				success = eau != null && eau.stop(AgentU.DISTANT_ORDER);
				break;
			default:
				success = eau != null && eau.pause(AgentU.DISTANT_ORDER);
				break;
			}

			if (code_request > 0) {
				wcmd = DataBytes.writer();
				// Derives the reply code from the request code: RUN_AGENT 64 gives 67 (AGENT_RUN),
				// STOP_AGENT 65 gives 68 (AGENT_STOP), PAUSE_AGENT 66 gives 69 (AGENT_PAUSE). This
				// only holds while both groups of three stay contiguous and in the same order.
				wcmd.writeByte((byte) (AGENT_RUN + cmd - RUN_AGENT));

				wcmd.writeInt(code_request);
				wcmd.writeInt(dbam_id);
				wcmd.writeBool(success);
				wcmd.writeInt(agent_id);

				sender.send(SELREVIO.AGENTU, wcmd.flushReader());
			}

			break;
		case STATE_AGENT:
			// state_agent i1 code_request i1 dbam_id i1 agent_id
			// Agent_state i1 code_request i1 dbam_id b1 success i1 agent_id b1
			// state

			code_request = message.readInt();
			// When no reply is wanted, this query reads nothing more, since it has no side effect.
			if (code_request > 0) {
				dbam_id = message.readInt();
				dbam = findDBAM(dbam_id);
				agent_id = message.readInt();
				if (dbam != null)
					eau = dbam.get(agent_id);

				success = eau != null;

				wcmd = DataBytes.writer();
				wcmd.writeByte(AGENT_STATE);

				wcmd.writeInt(code_request);
				wcmd.writeInt(dbam_id);
				wcmd.writeBool(success);
				wcmd.writeInt(agent_id);
				// State 0 is written when the agent was not found.
				wcmd.writeByte(eau != null ? eau.getState() : 0);

				sender.send(SELREVIO.AGENTU, wcmd.flushReader());
			}
			break;
		case LOAD_SOURCE_TYPE:
			// load_source_type i1 code_request i1 dbam_id b1 type_code
			// source_type i1 code_request i1 dbam_id b1 success b1 type_code s1
			// source|s1 failure_reason

			code_request = message.readInt();
			dbam_id = message.readInt();
			dbam = findDBAM(dbam_id);
			code_type = message.readByte();

			// Type sources are never served by this server. The reply always reports failure with
			// a fixed reason, and the manager lookup has no effect on it.
			if (code_request > 0) {
				wcmd = DataBytes.writer();
				wcmd.writeByte(SOURCE_TYPE);

				wcmd.writeInt(code_request);
				wcmd.writeInt(dbam_id);
				wcmd.writeBool(false);
				wcmd.writeByte(code_type);
				wcmd.writeString("type not editable");

				sender.send(SELREVIO.AGENTU, wcmd.flushReader());
			}
			break;


		case SET_SOURCE_TYPE:
			// set_source_type i1 code_request i1 dbam_id b1 type_code s1 source
			// source_type_changed i1 code_request i1 dbam_id b1 success b1
			// type_code s1 new_source|s1 failure_reason

			code_request = message.readInt();
			dbam_id = message.readInt();
			dbam = findDBAM(dbam_id);
			code_type = message.readByte();

			// Setting a type source is refused the same way. The source string is left unread.
			if (code_request > 0) {
				wcmd = DataBytes.writer();
				wcmd.writeByte(SOURCE_TYPE_CHANGED);

				wcmd.writeInt(code_request);
				wcmd.writeInt(dbam_id);
				wcmd.writeBool(false);
				wcmd.writeByte(code_type);
				wcmd.writeString("type not editable");

				sender.send(SELREVIO.AGENTU, wcmd.flushReader());
			}
			break;

		case ADD_TYPE_AGENT:
			// add_type_agent i1 code_request i1 dbam_id s1 agenttypename
			// type_agent_added i1 code_request i1 dbam_id b1 success b1 compile_success s1 errorreport b1 hi_version_type_server

			code_request = message.readInt();
			dbam_id = message.readInt();
			dbam = findDBAM(dbam_id);
			name = message.readString();

			if (code_request > 0) {
				wcmd = DataBytes.writer();
				wcmd.writeByte(TYPE_AGENT_ADDED);

				wcmd.writeInt(code_request);
				wcmd.writeInt(dbam_id);
				// Field order is success, compile_success 0, error report, then
				// hi_version_type_server written as false.
				wcmd.writeBool(false);
				wcmd.writeByte(0);
				wcmd.writeString("no add type possible on this server");
				wcmd.writeBool(false);

				sender.send(SELREVIO.AGENTU, wcmd.flushReader());
			}
			break;

		case CHANGE_RUN_MODE:
			// change_run_mode i1 code_request i1 dbam_id i1 agent_id b1
			// run_mode
			// Agent_run_mode i1 code_request i1 dbam_id b1 success i1 agent_id
			// b1 run_mode

			code_request = message.readInt();
			dbam_id = message.readInt();
			dbam = findDBAM(dbam_id);
			agent_id = message.readInt();

			if (dbam != null)
				eau = dbam.get(agent_id);

			// The run mode follows agent_id on the wire and is read even when the agent is
			// missing. The reply echoes the requested mode, not the resulting one.
			int rmode = message.readByte();

			success = eau != null && eau.changeRunMode(rmode, AgentU.DISTANT_ORDER);

			if (code_request > 0) {
				wcmd = DataBytes.writer();
				wcmd.writeByte(AGENT_RUN_MODE);

				wcmd.writeInt(code_request);
				wcmd.writeInt(dbam_id);
				wcmd.writeBool(success);
				wcmd.writeInt(agent_id);
				wcmd.writeByte(rmode);

				sender.send(SELREVIO.AGENTU, wcmd.flushReader());
			}

			break;

		case LIST_SOCIAL_PLUG:
			// list_social_plug i1 code_request i1 dbam_id i1 agent_id
			// social_plug_list i1 code_request i1 dbam_id b1 success i1 agent_id
			// while s1 plug_name s1 plugged_agent_space b1
			// plugged_agent_private_space s1 localid

			code_request = message.readInt();
			if (code_request > 0) {
				dbam_id = message.readInt();
				dbam = findDBAM(dbam_id);
				agent_id = message.readInt();

				if (dbam != null)
					eau = dbam.get(agent_id);

				success = eau != null;

				wcmd = DataBytes.writer();
				wcmd.writeByte(SOCIAL_PLUG_LIST);

				wcmd.writeInt(code_request);
				wcmd.writeInt(dbam_id);
				wcmd.writeBool(success);
				wcmd.writeInt(agent_id);

				if (success)
					eau.writeAllSocialPlug(wcmd);
				else
					wcmd.i(0);

				sender.send(SELREVIO.AGENTU, wcmd.flushReader());
			}
			break;

		case LIST_PHYSICAL_PLUG:
			// list_physical_plug i1 code_request i1 dbam_id i1 agent_id
			// physical_plug_list i1 code_request i1 dbam_id b1 success i1
			// agent_id while s1 plug_name s1 device_id

			code_request = message.readInt();
			if (code_request > 0) {
				dbam_id = message.readInt();
				dbam = findDBAM(dbam_id);
				agent_id = message.readInt();

				if (dbam != null)
					eau = dbam.get(agent_id);

				success = eau != null;

				wcmd = DataBytes.writer();
				wcmd.writeByte(PHYSICAL_PLUG_LIST);

				wcmd.writeInt(code_request);
				wcmd.writeInt(dbam_id);
				wcmd.writeBool(success);
				wcmd.writeInt(agent_id);

				if (success)
					eau.writeAllPhysicalPlug(wcmd);
				else
					wcmd.i(0);

				sender.send(SELREVIO.AGENTU, wcmd.flushReader());
			}
			break;

		case CHANGE_SOCIAL_PLUG:
			// change_slot_plug i1 code_request i1 dbam_id i1 agent_id s1
			// plug_name s1 plugged_agent_space b1 plugged_agent_private_space
			// s1 plugged_agent_localid
			// social_plug_change i1 code_request i1 dbam_id b1 success i1
			// agent_id s1 plug_name s1 plugged_agent_space b1
			// plugged_agent_private_space s1 plugged_agent_localid
			// plugged_agent_space == null if no plugg

			code_request = message.readInt();
			dbam_id = message.readInt();
			dbam = findDBAM(dbam_id);
			agent_id = message.readInt();

			if (dbam != null)
				eau = dbam.get(agent_id);

			name_slot = message.readString();
			// Java evaluates arguments left to right, so the three strings are taken in wire order
			// after plug_name. When eau is null, the && short-circuits and they are never read.
			// That is harmless only because nothing is read from the message after them.
			success = eau != null
					&& eau.setSocialPlug(name_slot, message.readString(), message.readString(), message.readString()) == 1;

			if (code_request > 0) {
				wcmd = DataBytes.writer();
				wcmd.writeByte(SOCIAL_PLUG_CHANGE);

				wcmd.writeInt(code_request);
				wcmd.writeInt(dbam_id);
				wcmd.writeBool(success);
				wcmd.writeInt(agent_id);

				wcmd.writeString(name_slot);
				if (success)
					wcmd.s(eau.getSocialPlugNameSpace(name_slot)).b(eau.isSocialPlugPrivateSpace(name_slot)).s(eau.getSocialSlotConfigLocalId(name_slot));
				else
					wcmd.s(null).b(false).s(null);

				sender.send(SELREVIO.AGENTU, wcmd.flushReader());
			}

			break;

		case LIST_PHYSICAL_RULE:
			// list_physical_rule i1 code_request i1 dbam_id i1 agent_id s1
			// plug_name
			// physical_rule_list i1 code_request i1 dbam_id b1 success i1
			// agent_id s1 plug_name b1 nb_of_physical_rule
			// while i1 rule_id s1 plug_name b1 type_name_java_regular_expression
			// b1 uid_java_regular_expression

			code_request = message.readInt();
			if (code_request > 0) {
				dbam_id = message.readInt();
				dbam = findDBAM(dbam_id);
				agent_id = message.readInt();

				if (dbam != null)
					eau = dbam.get(agent_id);

				success = eau != null;

				name_slot = message.readString();
				wcmd = DataBytes.writer();
				wcmd.writeByte(PHYSICAL_RULE_LIST);

				wcmd.writeInt(code_request);
				wcmd.writeInt(dbam_id);
				wcmd.writeBool(success);
				wcmd.writeInt(agent_id);

				wcmd.writeString(name_slot);
				if (success)
					eau.writeAllPhysicalPlugRule(name_slot, wcmd);
				else
					wcmd.i(0);

				sender.send(SELREVIO.AGENTU, wcmd.flushReader());
			}
			break;

		case ADD_PLUG_RULE:
			// add_plug_rule i1 code_request i1 dbam_id i1 agent_id s1 plug_name s1
			// type_name_java_regular_expression s1 uid_java_regular_expression
			// plug_rule_added i1 code_request i1 dbam_id b1 success i1 agent_id
			// s1 plug_name b1 rule_id s1 type_name_java_regular_expression s1
			// uid_java_regular_expression

			code_request = message.readInt();
			dbam_id = message.readInt();
			dbam = findDBAM(dbam_id);
			agent_id = message.readInt();

			if (dbam != null)
				eau = dbam.get(agent_id);

			name_slot = message.readString();
			// The rule is parsed even when the agent was not found, so the message is consumed the
			// same way in both cases.
			ppr = PhysicalPlugRule.parse(message);

			// rule_id is declared inside this case but is in scope for the whole switch.
			// REMOVE_PLUG_RULE and MOVE_PLUG_RULE reuse it and assign it before use, so bracing
			// this case would break them.
			int rule_id = -1;
			if (eau != null)
				rule_id = eau.addPhysicalPlugRule(name_slot, ppr);

			// A rule counts as added only when the agent returns a positive id; -1 stays when
			// there is no agent.
			success = eau != null && rule_id > 0;

			if (code_request > 0) {
				wcmd = DataBytes.writer();
				wcmd.writeByte(PLUG_RULE_ADDED);

				wcmd.writeInt(code_request);
				wcmd.writeInt(dbam_id);
				wcmd.writeBool(success);
				wcmd.writeInt(agent_id);

				wcmd.writeString(name_slot);
				if (success)
					eau.writePhysicalPlugRule(name_slot, rule_id, wcmd);

				sender.send(SELREVIO.AGENTU, wcmd.flushReader());
			}

			break;

		case REMOVE_PLUG_RULE:
			// remove_plug_rule i1 code_request i1 dbam_id i1 agent_id s1
			// plug_name b1 rule_id
			// plug_rule_removed i1 code_request i1 dbam_id b1 success i1
			// agent_id s1 plug_name b1 rule_id

			code_request = message.readInt();
			dbam_id = message.readInt();
			dbam = findDBAM(dbam_id);
			agent_id = message.readInt();

			if (dbam != null)
				eau = dbam.get(agent_id);

			name_slot = message.readString();
			// Rule ids travel as one byte here, while ADD_PLUG_RULE receives an int from the
			// agent.
			rule_id = message.readByte();

			// Only a return of exactly 1 counts as success.
			success = eau != null && eau.removePhysicalPlugRule(name_slot, rule_id) == 1;

			if (code_request > 0) {
				wcmd = DataBytes.writer();
				wcmd.writeByte(PLUG_RULE_REMOVED);

				wcmd.writeInt(code_request);
				wcmd.writeInt(dbam_id);
				wcmd.writeBool(success);
				wcmd.writeInt(agent_id);

				wcmd.writeString(name_slot);
				wcmd.writeByte(rule_id);

				sender.send(SELREVIO.AGENTU, wcmd.flushReader());
			}
			break;

		case MOVE_PLUG_RULE:
			// move_plug_rule i1 code_request i1 dbam_id i1 agent_id s1
			// plug_name b1 rule_id b1 way↑↓
			// plug_rule_moved i1 code_request i1 dbam_id b1 success i1 agent_id
			// s1 plug_name b1 rule_id b1 way↑↓

			code_request = message.readInt();
			dbam_id = message.readInt();
			dbam = findDBAM(dbam_id);
			agent_id = message.readInt();

			if (dbam != null)
				eau = dbam.get(agent_id);

			name_slot = message.readString();
			rule_id = message.readByte();
			int direction = message.readByte();

			// Only a return of exactly 1 counts as success. Direction is echoed back as received.
			success = eau != null && eau.movePhysicalPlugRule(name_slot, rule_id, direction) == 1;

			if (code_request > 0) {
				wcmd = DataBytes.writer();
				wcmd.writeByte(PLUG_RULE_MOVED);

				wcmd.writeInt(code_request);
				wcmd.writeInt(dbam_id);
				wcmd.writeBool(success);
				wcmd.writeInt(agent_id);

				wcmd.writeString(name_slot);
				wcmd.writeByte(rule_id);
				wcmd.writeByte(direction);

				sender.send(SELREVIO.AGENTU, wcmd.flushReader());
			}

			break;

		case RENAME_AGENT:
			// rename_agent i1 code_request i1 dbam_id i1 agent_id s1 newname
			// agent_renamed i1 code_request i1 dbam_id b1 success i1 agent_id
			// s1 name

			code_request = message.readInt();
			dbam_id = message.readInt();
			dbam = findDBAM(dbam_id);
			agent_id = message.readInt();
			name = message.readString();

			if (dbam != null)
				success = dbam.renameAgent(agent_id, name);

			if (code_request > 0) {
				wcmd = DataBytes.writer();
				wcmd.writeByte(AGENT_RENAMED);

				wcmd.writeInt(code_request);
				wcmd.writeInt(dbam_id);
				wcmd.writeBool(success);
				wcmd.writeInt(agent_id);
				wcmd.writeString(name);

				sender.send(SELREVIO.AGENTU, wcmd.flushReader());
			}

			break;

		case RETYPE_AGENT:
			// retype_agent i1 code_request i1 dbam_id i1 agent_id b1 newtype
			// if agent was started
			// agent_wait_retype i1 code_request i1 dbam_id b1 success i1
			// agent_id b1 newtype
			// else
			// agent_retyped i1 code_request i1 dbam_id b1 success i1 agent_id
			// b1 newtype

			code_request = message.readInt();
			dbam_id = message.readInt();
			dbam = findDBAM(dbam_id);
			agent_id = message.readInt();

			if (dbam != null)
				eau = dbam.get(agent_id);

			code_type = message.readByte();

			// Retyping goes through the manager, not eau, so it is attempted even if get returned
			// null.
			if (dbam != null)
				success = dbam.retypeAgent(agent_id, code_type);

			if (code_request > 0) {
				wcmd = DataBytes.writer();
				// The state is read after retypeAgent has run. An agent now OFF gets
				// AGENT_RETYPED. Any other state gets AGENT_WAIT_RETYPE, and so does an agent that
				// was not found.
				wcmd.writeByte((byte) (eau != null && eau.getState() == AgentU.OFF ? AGENT_RETYPED : AGENT_WAIT_RETYPE));

				wcmd.writeInt(code_request);
				wcmd.writeInt(dbam_id);
				wcmd.writeBool(success);
				wcmd.writeInt(agent_id);
				wcmd.writeByte(code_type);

				sender.send(SELREVIO.AGENTU, wcmd.flushReader());
			}
			break;
		case LIST_LOGS:
			// List_Logs i1 code_request i1 dbam_id i1 agent_id
			// Logs_List i1 code_request i1 dbam_id b1 success i1 agent_id
			// 	while i1 id b1 type s1 date s9 data

			code_request = message.readInt();
			dbam_id = message.readInt();
			dbam = findDBAM(dbam_id);
			agent_id = message.readInt();

			if (dbam != null)
				eau = dbam.get(agent_id);

			// success is computed even without a reply but is used only inside it.
			success = eau != null;

			if (code_request > 0) {
				wcmd = DataBytes.writer();
				wcmd.writeByte(LOGS_LIST);

				wcmd.writeInt(code_request);
				wcmd.writeInt(dbam_id);
				wcmd.writeBool(success);
				wcmd.writeInt(agent_id);

				if (success)
					eau.writeLogs(wcmd);
				else
					wcmd.i(0);

				sender.send(SELREVIO.AGENTU, wcmd.flushReader());
			}
			break;

		}

		// The message is disposed once, after every case, including cases that sent no reply.
		message.dispose();
	}

}
