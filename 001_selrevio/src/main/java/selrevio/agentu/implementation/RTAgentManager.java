/*
 * Keeps agent types and agents in an XML file named after the server and sends binary event
 * messages about them to remote spots. The constructor registers with KernelSAU and reads the file
 * in one pass over its children. Type elements become TypeAgent entries. Agent elements become
 * RTExistingAgentU instances with their physical rules, social slots and run mode. Any change goes
 * through notifyChange, which queues run() on ThreadStack, and run() writes the whole file again.
 * Each notify override calls super, then sends one message to the spots watching every agent and
 * to those watching that agent, and disposes the message after all sends.
 */
package selrevio.agentu.implementation;

import java.io.File;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import selrevio.SELREVIO;
import selrevio.agentu.AgentU;
import selrevio.agentu.PhysicalPlugRule;
import selrevio.agentu.ServerAU;
import selrevio.agentu.implementation.amanager.AgentManager;
import selrevio.agentu.implementation.amanager.ExistingAgentU;
import selrevio.agentu.implementation.amanager.IdentifiedPlugRule;
import selrevio.agentu.implementation.amanager.PhysicalSlotManager;
import selrevio.agentu.implementation.amanager.Pulsor;
import selrevio.agentu.implementation.amanager.RunAgentContext;
import selrevio.agentu.implementation.amanager.TypeAgent;
import selrevio.hubudp.Hub;
import selrevio.hubudp.Spot;
import selrevio.hubudp.SpotObserver;
import selrevio.util.base.XmlManager;
import selrevio.util.databytes.DataBytes;
import selrevio.util.databytes.DataReader;
import selrevio.util.databytes.DataWriter;
import selrevio.util.thread.ThreadStack;
import selrevio.util.value.Value;

public class RTAgentManager extends AgentManager implements Runnable,SpotObserver
{
	/**
	 * Id returned by KernelSAU.register; every outgoing message carries it right after the leading
	 * int 0.
	 */
	int dbam_id;
	/**
	 * Set while a save is queued and run() has not yet started, so repeated changes queue only one
	 * save.
	 */
	boolean query_record;
	/**
	 * Save file; null when no server name was given, which turns off both loading and saving.
	 */
	File db_file;
	String server_name;
	public KernelSAU kernel;
	/**
	 * Spots that subscribed with agent id 0 and so receive events about every agent; loops over it
	 * lock the Vector itself.
	 */
	Vector<Spot> spotAllAgentObservers;
	
	/**
	 * A null sname gives an anonymous manager with no file; otherwise the file is "<sname>.xml", a
	 * relative path resolved against the working directory, e.g. "alpha" gives "alpha.xml".
	 */
	public RTAgentManager(Hub hub,ServerAU vserver,String sname)
	{
		server_name = sname;
		String file_name  = "-none-";
		if(server_name != null)
		{
			file_name = server_name+".xml";
			db_file = new File(file_name);
			
			// Runs once the hub's local spot is ready, giving it the id context "agentu_" followed
			// by the server name.
			hub.whenReady((localspot) -> {
				localspot.fixIdContext("agentu_"+server_name);
			});
		}
		else
		{
			server_name = "-anonyme-";
			db_file = null;
		}
		
		query_record = false;
		spotAllAgentObservers = new Vector<Spot>();
		// Registration happens before loading, so dbam_id is already set if a notify method fires
		// while the file is read.
		dbam_id = KernelSAU.register(hub,this); // le contexte d'exécution (kernel) sert dès le chargement
		
		// A missing file is only reported, and the manager starts empty; without a file name
		// nothing is read or reported.
		if((db_file != null)&&(db_file.exists()))
		{
			System.out.println("[DBAgentManager] - info - : loading persistant file agent \""+file_name+"\" ...");
			Element racine = XmlManager.readFile(db_file);
			
			if(racine != null)
			{
				// Both counters default to 1 when the root element lacks the attribute.
				setNextAgentId(XmlManager.getIntAtt(racine,"next_agent_id",1));
				setNextCodeType(XmlManager.getIntAtt(racine,"next_code_type",1));
				
				NodeList node_list = racine.getChildNodes();
				
				// One pass in document order, so an agent can only use a type whose element came
				// earlier; the counter i used in warnings counts every child node, text nodes
				// included.
				for(int i=0 ; i< node_list.getLength() ; ++i)
				{
					Node cur_node = node_list.item(i);
					if(cur_node.getNodeType() == Node.ELEMENT_NODE)
					{
						Element cur = (Element)cur_node;
						
						String node_name = cur.getNodeName();
						if(node_name.equals("type"))
						{
							int type_id = XmlManager.getIntAtt(cur,"id",-1);
							String name = cur.getAttribute("name");
							String class_name = cur.getAttribute("class_name");
							
							// The id check rejects a type element with no usable id, since
							// getIntAtt returns the -1 default.
							if((type_id != -1)&&(name != null)&&(class_name != null))
							{
								// When two type elements share a name, the first one wins and the
								// later one is skipped with a warning.
								TypeAgent tad = getTypeAgent(name);
								if(tad != null)
									System.out.println("[DBAgentManager] * warning * : ... allready existe type name \""+name+"\" for type description number "+i+" ...");
								else
								{
									try
									{
										// Fails if the class cannot be loaded or does not extend
										// AgentU; the catch below then skips this type and the
										// load goes on.
										tad = new TypeAgent(type_id,name,Class.forName(class_name).asSubclass(selrevio.agentu.AgentU.class));
										
										internalAddTypeAgent(tad);
									}
									catch(Exception e)
									{
										System.out.println("[DBAgentManager] * warning * : ... unable to add type name \""+name+"\" for type description number "+i+" ...");
									}
								}
							}
							else System.out.println("[DBAgentManager] * warning * : ... error on type description number "+i+" ...");
						}
						else if(node_name.equals("agent"))
						{
							int agent_id = XmlManager.getIntAtt(cur,"id",-1);
							String name = cur.getAttribute("name");
							int code_type_agent = XmlManager.getIntAtt(cur,"type",-1);
							int code_retype_agent = XmlManager.getIntAtt(cur,"retype",-1);
							// Missing run_mode falls back to AgentU.MANUAL and is narrowed to a
							// byte.
							byte run_mode = (byte)XmlManager.getIntAtt(cur,"run_mode",AgentU.MANUAL);
							
							if((agent_id != -1)&&(code_type_agent != -1))
							{
								// A positive retype takes precedence, e.g. type=3, retype=5 builds
								// the agent from type 5; retype 0 or absent (-1) uses type 3.
								TypeAgent type_agent = (code_retype_agent > 0)?getTypeAgent(code_retype_agent):getTypeAgent(code_type_agent);
								if(type_agent != null)
								{
									// No config, and load_social_slot is false; social slots are
									// set from the socialSlot child elements below.
									RTExistingAgentU eau = new RTExistingAgentU(this,type_agent,agent_id,name,null,false);
									// The agent is added before its slots are read, so it is
									// already known to the manager when rules and plugs are
									// applied.
									internalAddAgent(eau);
									
									NodeList slot_node_list = cur.getChildNodes();
									for(int j=0 ; j< slot_node_list.getLength() ; ++j)
									{
										Node cur_slot_node = slot_node_list.item(j);
										if(cur_slot_node.getNodeType() == Node.ELEMENT_NODE)
										{
											String name_node = cur_slot_node.getNodeName();
											if(name_node.equals("physicalSlot"))
											{
												Element cur_slot = (Element)cur_slot_node;
												
												String slot_name = cur_slot.getAttribute("name");
												// Unknown slot names are skipped; the warning is
												// given only when the agent was not retyped.
												PhysicalSlotManager smanager = eau.getPhysicalSlotManager(slot_name);
												if(smanager != null)
												{
													NodeList rule_node_list = cur_slot.getChildNodes();
													for(int k=0 ; k< rule_node_list.getLength() ; ++k)
													{
														Node cur_rule_node = rule_node_list.item(k);
														if((cur_rule_node.getNodeType() == Node.ELEMENT_NODE)&&(cur_rule_node.getNodeName().equals("rule")))
														{
															Element cur_rule = (Element)cur_rule_node;
															// addRule builds the rule from the element and
															// returns null when it cannot; k in the warning is
															// the child-node index, text nodes included.
															PhysicalPlugRule prule = smanager.addRule(cur_rule);
															if(prule == null)
																System.out.println("[DBAgentManager] * warning * : ... error to perform rule number \""+k+"\" for agent description number "+i+" ...");
														}
													}
												}
												else if(code_retype_agent <= 0)
													System.out.println("[DBAgentManager] * warning * : ... unknow slot name \""+slot_name+"\" for agent description number "+i+" ...");
											}
											else if(name_node.equals("socialSlot"))
											{
												Element cur_slot = (Element)cur_slot_node;
													
												String slot_name = cur_slot.getAttribute("name");
												String space = cur_slot.getAttribute("space");
												// password and local_id stay null when the attribute
												// is absent.
												String password = XmlManager.getAtt(cur_slot,"password",null);
													
												String local_id = XmlManager.getAtt(cur_slot,"local_id",null);
													
												eau.setSocialPlug(slot_name,space,password,local_id);
											}
										}
									}
									
									
									// Called only after every socialSlot element of this agent has
									// been applied.
									eau.checkSocialSlot();
									
									// The run mode is applied last, once slots and rules are in
									// place, with INIT_SERVER as the context.
									eau.changeRunMode(run_mode,AgentU.INIT_SERVER);
									// A retyped agent queues a save, so the loaded state is
									// written back to the file.
									if(code_retype_agent > 0)
										notifyChange();
								}
								else System.out.println("[DBAgentManager] * warning * : ... unknow code type agent \""+code_type_agent+"\" for agent description number "+i+" ...");
							}
							else System.out.println("[DBAgentManager] * warning * : ... error on agent description number "+i+" ...");
						}
					}
				}
				// nbAgent counts the agents actually added, not the agent elements in the file.
				System.out.println("[DBAgentManager] - info - : ... loading file finished : "+nbAgent()+" agent(s) found.");
			}
			else System.out.println("[DBAgentManager] - info - : ... error when loading file.");
		}
		else if(db_file != null)
			System.out.println("[DBAgentManager] * warning * : persistant file agent \""+file_name+"\" doesn't not exist.");
		
		// stop every agent when the JVM shuts down
		Runtime.getRuntime().addShutdownHook(new Thread()
		{
		    public void run()
		    {
		    	// The SHUTDOWN context makes notifyAgentStateChange skip its broadcasts while
		    	// agents stop.
		    	stopAllAgent(AgentU.SHUTDOWN);
		    }
		});
	}
	
	/**
	 * Returns the public kernel field, which this constructor never assigns itself.
	 */
	@Override
	protected RunAgentContext getRunContext() { return kernel; }
	
	@Override
	protected Pulsor newPulsor(ExistingAgentU eau, String label, long delay, long periode, boolean fireUptodate_or_resetOnResume) { return new RTPulsor(eau,label,delay,periode,fireUptodate_or_resetOnResume); }
	
	public String getServerName() {  return server_name; }
	
	/**
	 * agent_id 0 subscribes sender to all agents and also registers this manager as its
	 * SpotObserver, so down() can drop it; adding it twice has no effect. Any other id goes to
	 * that agent's own list, and an unknown id is silently ignored.
	 */
	protected void addAgentObserver(Spot sender,int agent_id)
	{
		if(agent_id == 0)
		{
			synchronized(spotAllAgentObservers)
			{
				if(!spotAllAgentObservers.contains(sender))
				{
					spotAllAgentObservers.add(sender);
					sender.addSpotObserver(this);
				}
			}
		}
		else
		{
			RTExistingAgentU eau = (RTExistingAgentU)getAgent(agent_id);
			if(eau != null)
				eau.addObserver(sender);
		}
	}
	
	/**
	 * Mirror of addAgentObserver: id 0 leaves the global list and stops observing the spot; other
	 * ids go to the agent, and unknown ids are ignored.
	 */
	protected void removeAgentObserver(Spot sender,int agent_id)
	{
		if(agent_id == 0)
		{
			synchronized(spotAllAgentObservers)
			{
				spotAllAgentObservers.remove(sender);
				sender.removeSpotObserver(this);
			}
		}
		else
		{
			RTExistingAgentU eau = (RTExistingAgentU)getAgent(agent_id);
			if(eau != null)
				eau.removeObserver(sender);
		}
	}
	
	@Override
	public void up(Spot dspot)
	{ }
	@Override
	public void updateSMD(Spot dspot,boolean first_definition)
	{ }
	/**
	 * Drops a spot that went down from the global list only; the agents' own observer lists are
	 * not touched here.
	 */
	@Override
	public void down(Spot dspot)
	{
		spotAllAgentObservers.remove(dspot);
	}
	@Override
	public void idContext(Spot dspot,String ch_context,String id_context)
	{ }
	
	/**
	 * True exactly when a server name was given at construction.
	 */
	public boolean isPersistant()
	{
		if(db_file != null)
			return true;
		return false;
	}
	
	// methods from AgentManager
	@Override
	protected ExistingAgentU internalCreateExistingAgentU(TypeAgent type_agent,int agent_id,String name,Value config,boolean load_social_slot) { return new RTExistingAgentU(this,type_agent,agent_id,name,config,load_social_slot); }
	/**
	 * Groups bursts of changes: the first change queues run() with a delay of 500 and sets the
	 * flag, and later changes are absorbed until run() clears it. Three quick edits therefore lead
	 * to one write.
	 */
	@Override
	protected void notifyChange()
	{
		if((!query_record)&&(db_file != null))
		{
			query_record = true;
			ThreadStack.perform(this,500);
		}
	}
	
	/**
	 * Sent only to spots watching every agent. Layout: AGENT_CREATE, int 0, dbam_id, byte 1, agent
	 * id, type code, name.
	 */
	@Override
	protected void notifyNewAgent(int agent_id,int code_type,String name)
	{
		DataReader mess;
		// The emptiness test is made outside the lock, and the lock is taken only when there may
		// be someone to send to.
		if(!spotAllAgentObservers.isEmpty())
		{
			synchronized(spotAllAgentObservers)
			{
				mess = DataBytes.writer().b(KernelSAU.AGENT_CREATE).i(0).i(dbam_id).b(1).i(agent_id).b(code_type).s(name).flushReader();
				for(Spot target : spotAllAgentObservers)
					target.send(SELREVIO.AGENTU,mess,true,false);
				// One message is shared by all targets, so it is disposed only after the loop.
				mess.dispose();
			}
		}
	}
	
	/**
	 * Sent only to global observers, with the type code, the name and two false flags after the
	 * common header.
	 */
	@Override
	protected void notifyNewTypeAgent(int code_type,String type_name)
	{
		DataReader mess;
		if(!spotAllAgentObservers.isEmpty())
		{
			synchronized(spotAllAgentObservers)
			{
				mess = DataBytes.writer().b(KernelSAU.TYPE_AGENT_ADDED).i(0).i(dbam_id).b(1).b(code_type).s(type_name).b(false).b(false).flushReader();
				for(Spot target : spotAllAgentObservers)
					target.send(SELREVIO.AGENTU,mess,true,false);
				mess.dispose();
			}
		}
	}
		
	/**
	 * Calls super first, then builds one AGENT_RENAMED message and sends it to both lists, locking
	 * each list in turn. A spot in both lists receives it once per list.
	 */
	@Override
	protected void notifyAgentRename(ExistingAgentU eau,int agent_id,String name)
	{
		super.notifyAgentRename(eau,agent_id,name);
		
		// Cast holds for agents built by this manager, since both the loader and
		// internalCreateExistingAgentU create RTExistingAgentU.
		Vector<Spot> spot_observers = ((RTExistingAgentU)eau).spot_observers;
					
		if(!spotAllAgentObservers.isEmpty()||((spot_observers != null)&&(!spot_observers.isEmpty())))
		{
			// The message is built once and shared by both loops; dispose comes after both.
			DataReader mess = DataBytes.writer().b(KernelSAU.AGENT_RENAMED).i(0).i(dbam_id).b(1).i(agent_id).s(name).flushReader();
			
			if(!spotAllAgentObservers.isEmpty())
			{
				synchronized(spotAllAgentObservers)
				{
					for(Spot target : spotAllAgentObservers)
						target.send(SELREVIO.AGENTU,mess,true,false);
				}
			}
			
			if((spot_observers != null)&&(!spot_observers.isEmpty()))
			{
				synchronized(spot_observers)
				{
					for(Spot target : spot_observers)
						target.send(SELREVIO.AGENTU,mess,true,false);
				}
			}
			
			mess.dispose();
		}
	}
	
	/**
	 * Same pattern as rename; the payload is the agent id and the new type code.
	 */
	@Override
	protected void notifyAgentRetype(ExistingAgentU eau,int agent_id,int code_type)
	{
		super.notifyAgentRetype(eau,agent_id,code_type);
		
		Vector<Spot> spot_observers = ((RTExistingAgentU)eau).spot_observers;
		if(!spotAllAgentObservers.isEmpty()||((spot_observers != null)&&(!spot_observers.isEmpty())))
		{
			DataReader mess = DataBytes.writer().b(KernelSAU.AGENT_RETYPED).i(0).i(dbam_id).b(1).i(agent_id).b(code_type).flushReader();
			
			if(!spotAllAgentObservers.isEmpty())
			{
				synchronized(spotAllAgentObservers)
				{
					for(Spot target : spotAllAgentObservers)
						target.send(SELREVIO.AGENTU,mess,true,false);
				}
			}
			
			if((spot_observers != null)&&(!spot_observers.isEmpty()))
			{
				synchronized(spot_observers)
				{
					for(Spot target : spot_observers)
						target.send(SELREVIO.AGENTU,mess,true,false);
				}
			}
			
			mess.dispose();
		}
	}
	
	/**
	 * Same pattern; announces that the agent is waiting to be retyped to code_type.
	 */
	@Override
	protected void notifyAgentWaitRetype(ExistingAgentU eau,int agent_id,int code_type)
	{
		super.notifyAgentWaitRetype(eau,agent_id,code_type);
		
		Vector<Spot> spot_observers = ((RTExistingAgentU)eau).spot_observers;
		if(!spotAllAgentObservers.isEmpty()||((spot_observers != null)&&(!spot_observers.isEmpty())))
		{
			DataReader mess = DataBytes.writer().b(KernelSAU.AGENT_WAIT_RETYPE).i(0).i(dbam_id).b(1).i(agent_id).b(code_type).flushReader();
			
			if(!spotAllAgentObservers.isEmpty())
			{
				synchronized(spotAllAgentObservers)
				{
					for(Spot target : spotAllAgentObservers)
						target.send(SELREVIO.AGENTU,mess,true,false);
				}
			}
			
			if((spot_observers != null)&&(!spot_observers.isEmpty()))
			{
				synchronized(spot_observers)
				{
					for(Spot target : spot_observers)
						target.send(SELREVIO.AGENTU,mess,true,false);
				}
			}
			
			mess.dispose();
		}
	}
	
	/**
	 * Only the new run mode is sent; old_run_mode goes only to super.
	 */
	@Override
	protected void notifyChangeRunMode(ExistingAgentU eau,int agent_id,byte old_run_mode,byte new_run_mode)
	{
		super.notifyChangeRunMode(eau,agent_id,old_run_mode,new_run_mode);
		
		Vector<Spot> spot_observers = ((RTExistingAgentU)eau).spot_observers;
		if(!spotAllAgentObservers.isEmpty()||((spot_observers != null)&&(!spot_observers.isEmpty())))
		{
			DataReader mess = DataBytes.writer().b(KernelSAU.AGENT_RUN_MODE).i(0).i(dbam_id).b(1).i(agent_id).b(new_run_mode).flushReader();
			
			if(!spotAllAgentObservers.isEmpty())
			{
				synchronized(spotAllAgentObservers)
				{
					for(Spot target : spotAllAgentObservers)
						target.send(SELREVIO.AGENTU,mess,true,false);
				}
			}
			
			if((spot_observers != null)&&(!spot_observers.isEmpty()))
			{
				synchronized(spot_observers)
				{
					for(Spot target : spot_observers)
						target.send(SELREVIO.AGENTU,mess,true,false);
				}
			}
			
			mess.dispose();
		}
	}
	
	/**
	 * Sends the log text followed by its timestamp, to both observer lists.
	 */
	@Override
	protected void notifyLog(ExistingAgentU eau,int agent_id,String lmess,long time)
	{
		super.notifyLog(eau,agent_id,lmess,time);
		
		Vector<Spot> spot_observers = ((RTExistingAgentU)eau).spot_observers;
		if(!spotAllAgentObservers.isEmpty()||((spot_observers != null)&&(!spot_observers.isEmpty())))
		{
			DataReader mess = DataBytes.writer().b(KernelSAU.AGENT_LOG).i(0).i(dbam_id).b(1).i(agent_id).s(lmess).d(time).flushReader();
			
			if(!spotAllAgentObservers.isEmpty())
			{
				synchronized(spotAllAgentObservers)
				{
					for(Spot target : spotAllAgentObservers)
						target.send(SELREVIO.AGENTU,mess,true,false);
				}
			}
			
			if((spot_observers != null)&&(!spot_observers.isEmpty()))
			{
				synchronized(spot_observers)
				{
					for(Spot target : spot_observers)
						target.send(SELREVIO.AGENTU,mess,true,false);
				}
			}
			
			mess.dispose();
		}
	}
	
	/**
	 * The password itself is never sent; the payload carries only a boolean telling whether
	 * md5_space_password is non-null, between the space name and local_id.
	 */
	@Override
	protected void notifySocialChange(ExistingAgentU eau,int agent_id,String slot_name,String name_space,String md5_space_password,String local_id)
	{
		super.notifySocialChange(eau,agent_id,slot_name,name_space,md5_space_password,local_id);
		
		Vector<Spot> spot_observers = ((RTExistingAgentU)eau).spot_observers;
		if(!spotAllAgentObservers.isEmpty()||((spot_observers != null)&&(!spot_observers.isEmpty())))
		{
			DataReader mess = DataBytes.writer().b(KernelSAU.SOCIAL_PLUG_CHANGE).i(0).i(dbam_id).b(1).i(agent_id).s(slot_name).s(name_space).b(md5_space_password != null).s(local_id).flushReader();
			
			if(!spotAllAgentObservers.isEmpty())
			{
				synchronized(spotAllAgentObservers)
				{
					for(Spot target : spotAllAgentObservers)
						target.send(SELREVIO.AGENTU,mess,true,false);
				}
			}
			
			if((spot_observers != null)&&(!spot_observers.isEmpty()))
			{
				synchronized(spot_observers)
				{
					for(Spot target : spot_observers)
						target.send(SELREVIO.AGENTU,mess,true,false);
				}
			}
			
			mess.dispose();
		}
	}
	
	/**
	 * Payload is slot name, current id and ctx, sent as a byte.
	 */
	@Override
	protected void notifySocialPlug(ExistingAgentU eau,int agent_id,String slot_name,String current_id,int ctx)
	{
		super.notifySocialPlug(eau,agent_id,slot_name,current_id,ctx);
		
		Vector<Spot> spot_observers = ((RTExistingAgentU)eau).spot_observers;
		if(!spotAllAgentObservers.isEmpty()||((spot_observers != null)&&(!spot_observers.isEmpty())))
		{
			DataReader mess = DataBytes.writer().b(KernelSAU.SOCIAL_PLUG).i(0).i(dbam_id).b(1).i(agent_id).s(slot_name).s(current_id).b(ctx).flushReader();
			
			if(!spotAllAgentObservers.isEmpty())
			{
				synchronized(spotAllAgentObservers)
				{
					for(Spot target : spotAllAgentObservers)
						target.send(SELREVIO.AGENTU,mess,true,false);
				}
			}
			
			if((spot_observers != null)&&(!spot_observers.isEmpty()))
			{
				synchronized(spot_observers)
				{
					for(Spot target : spot_observers)
						target.send(SELREVIO.AGENTU,mess,true,false);
				}
			}
			
			mess.dispose();
		}
	}
	
	/**
	 * Same as the plug message, but without the current id.
	 */
	@Override
	protected void notifySocialUnplug(ExistingAgentU eau,int agent_id,String slot_name,int ctx)
	{
		super.notifySocialUnplug(eau,agent_id,slot_name,ctx);
		
		Vector<Spot> spot_observers = ((RTExistingAgentU)eau).spot_observers;
		if(!spotAllAgentObservers.isEmpty()||((spot_observers != null)&&(!spot_observers.isEmpty())))
		{
			DataReader mess = DataBytes.writer().b(KernelSAU.SOCIAL_UNPLUG).i(0).i(dbam_id).b(1).i(agent_id).s(slot_name).b(ctx).flushReader();
			
			if(!spotAllAgentObservers.isEmpty())
			{
				synchronized(spotAllAgentObservers)
				{
					for(Spot target : spotAllAgentObservers)
						target.send(SELREVIO.AGENTU,mess,true,false);
				}
			}
			
			if((spot_observers != null)&&(!spot_observers.isEmpty()))
			{
				synchronized(spot_observers)
				{
					for(Spot target : spot_observers)
						target.send(SELREVIO.AGENTU,mess,true,false);
				}
			}
			
			mess.dispose();
		}
	}
	
	/**
	 * Header, slot name, then the rule's id and order bytes, followed by the rule's own
	 * serialization written into the same writer.
	 */
	@Override
	protected void notifyAddRule(ExistingAgentU eau,int agent_id,String name_slot,IdentifiedPlugRule ipr)
	{
		super.notifyAddRule(eau,agent_id,name_slot,ipr);
		
		Vector<Spot> spot_observers = ((RTExistingAgentU)eau).spot_observers;
		if(!spotAllAgentObservers.isEmpty()||((spot_observers != null)&&(!spot_observers.isEmpty())))
		{
			DataWriter wcmd = DataBytes.writer().b(KernelSAU.PLUG_RULE_ADDED).i(0).i(dbam_id).b(1).i(agent_id).s(name_slot);
			wcmd.b(ipr.id).b(ipr.order);
			ipr.rule.write(wcmd);
			
			// flushReader is called only after the rule has written itself, so the message holds
			// the full rule.
			DataReader mess = wcmd.flushReader();
			
			if(!spotAllAgentObservers.isEmpty())
			{
				synchronized(spotAllAgentObservers)
				{
					for(Spot target : spotAllAgentObservers)
						target.send(SELREVIO.AGENTU,mess,true,false);
				}
			}
			
			if((spot_observers != null)&&(!spot_observers.isEmpty()))
			{
				synchronized(spot_observers)
				{
					for(Spot target : spot_observers)
						target.send(SELREVIO.AGENTU,mess,true,false);
				}
			}
			
			mess.dispose();
		}
	}
	
	/**
	 * Identifies the removed rule by its id as a byte; the rule body is not sent.
	 */
	@Override
	protected void notifyRemoveRule(ExistingAgentU eau,int agent_id,String name_slot,int rule_id)
	{
		super.notifyRemoveRule(eau,agent_id,name_slot,rule_id);
		
		Vector<Spot> spot_observers = ((RTExistingAgentU)eau).spot_observers;
		if(!spotAllAgentObservers.isEmpty()||((spot_observers != null)&&(!spot_observers.isEmpty())))
		{
			DataReader mess = DataBytes.writer().b(KernelSAU.PLUG_RULE_REMOVED).i(0).i(dbam_id).b(1).i(agent_id).s(name_slot).b(rule_id).flushReader();
			
			if(!spotAllAgentObservers.isEmpty())
			{
				synchronized(spotAllAgentObservers)
				{
					for(Spot target : spotAllAgentObservers)
						target.send(SELREVIO.AGENTU,mess,true,false);
				}
			}
			
			if((spot_observers != null)&&(!spot_observers.isEmpty()))
			{
				synchronized(spot_observers)
				{
					for(Spot target : spot_observers)
						target.send(SELREVIO.AGENTU,mess,true,false);
				}
			}
			
			mess.dispose();
		}
	}
	
	/**
	 * Rule id and direction follow the slot name; how direction is read is up to the receiver.
	 */
	@Override
	protected void notifyPhysicalPlugRuleMove(ExistingAgentU eau,int agent_id,String name_slot,int rule_id,byte direction)
	{
		super.notifyPhysicalPlugRuleMove(eau,agent_id,name_slot,rule_id,direction);
		
		Vector<Spot> spot_observers = ((RTExistingAgentU)eau).spot_observers;
		if(!spotAllAgentObservers.isEmpty()||((spot_observers != null)&&(!spot_observers.isEmpty())))
		{
			DataReader mess = DataBytes.writer().b(KernelSAU.PLUG_RULE_MOVED).i(0).i(dbam_id).b(1).i(agent_id).s(name_slot).b(rule_id).b(direction).flushReader();
			
			if(!spotAllAgentObservers.isEmpty())
			{
				synchronized(spotAllAgentObservers)
				{
					for(Spot target : spotAllAgentObservers)
						target.send(SELREVIO.AGENTU,mess,true,false);
				}
			}
			
			if((spot_observers != null)&&(!spot_observers.isEmpty()))
			{
				synchronized(spot_observers)
				{
					for(Spot target : spot_observers)
						target.send(SELREVIO.AGENTU,mess,true,false);
				}
			}
			
			mess.dispose();
		}
	}
	
	/**
	 * The device spot is sent as its global id string followed by device_id; spoter must be
	 * non-null here or getIdGlobal throws.
	 */
	@Override
	protected void notifyPhysicalChange(ExistingAgentU eau,int agent_id,String name_slot,boolean optional_plug,Spot spoter,int device_id)
	{
		super.notifyPhysicalChange(eau,agent_id,name_slot,optional_plug,spoter,device_id);
		
		Vector<Spot> spot_observers = ((RTExistingAgentU)eau).spot_observers;
		if(!spotAllAgentObservers.isEmpty()||((spot_observers != null)&&(!spot_observers.isEmpty())))
		{
			DataWriter wcmd = DataBytes.writer().b(KernelSAU.PHYSICAL_PLUG_CHANGE).i(0).i(dbam_id).b(1).i(agent_id).s(name_slot).b(optional_plug).s(spoter.getIdGlobal());
			DataReader mess = wcmd.i(device_id).flushReader();
			
			if(!spotAllAgentObservers.isEmpty())
			{
				synchronized(spotAllAgentObservers)
				{
					for(Spot target : spotAllAgentObservers)
						target.send(SELREVIO.AGENTU,mess,true,false);
				}
			}
			
			if((spot_observers != null)&&(!spot_observers.isEmpty()))
			{
				synchronized(spot_observers)
				{
					for(Spot target : spot_observers)
						target.send(SELREVIO.AGENTU,mess,true,false);
				}
			}
			
			mess.dispose();
		}
	}
	
	/**
	 * Same layout as notifyPhysicalChange, with code PHYSICAL_PLUG.
	 */
	@Override
	protected void notifyPhysicalPlug(ExistingAgentU eau,int agent_id,String name_slot,boolean optional_plug,Spot spoter,int device_id)
	{
		super.notifyPhysicalPlug(eau,agent_id,name_slot,optional_plug,spoter,device_id);
		
		Vector<Spot> spot_observers = ((RTExistingAgentU)eau).spot_observers;
		if(!spotAllAgentObservers.isEmpty()||((spot_observers != null)&&(!spot_observers.isEmpty())))
		{
			DataWriter wcmd = DataBytes.writer().b(KernelSAU.PHYSICAL_PLUG).i(0).i(dbam_id).b(1).i(agent_id).s(name_slot).b(optional_plug).s(spoter.getIdGlobal());
			DataReader mess = wcmd.i(device_id).flushReader();
			
			if(!spotAllAgentObservers.isEmpty())
			{
				synchronized(spotAllAgentObservers)
				{
					for(Spot target : spotAllAgentObservers)
						target.send(SELREVIO.AGENTU,mess,true,false);
				}
			}
				
			if((spot_observers != null)&&(!spot_observers.isEmpty()))
			{
				synchronized(spot_observers)
				{
					for(Spot target : spot_observers)
						target.send(SELREVIO.AGENTU,mess,true,false);
				}
			}
			
			mess.dispose();
		}
	}
	
	/**
	 * No spot or device in the payload, only the slot name and the optional flag.
	 */
	@Override
	protected void notifyPhysicalUnplug(ExistingAgentU eau,int agent_id,String name_slot,boolean optional_plug)
	{
		super.notifyPhysicalUnplug(eau,agent_id,name_slot,optional_plug);
		
		Vector<Spot> spot_observers = ((RTExistingAgentU)eau).spot_observers;
		if(!spotAllAgentObservers.isEmpty()||((spot_observers != null)&&(!spot_observers.isEmpty())))
		{
			DataReader mess = DataBytes.writer().b(KernelSAU.PHYSICAL_UNPLUG).i(0).i(dbam_id).b(1).i(agent_id).s(name_slot).b(optional_plug).flushReader();
			
			if(!spotAllAgentObservers.isEmpty())
			{
				synchronized(spotAllAgentObservers)
				{
					for(Spot target : spotAllAgentObservers)
						target.send(SELREVIO.AGENTU,mess,true,false);
				}
			}
			
			if((spot_observers != null)&&(!spot_observers.isEmpty()))
			{
				synchronized(spot_observers)
				{
					for(Spot target : spot_observers)
						target.send(SELREVIO.AGENTU,mess,true,false);
				}
			}
			
			mess.dispose();
		}
	}
	
	/**
	 * Only the new state is sent; old_state and ctx go only to super.
	 */
	@Override
	protected void notifyAgentStateChange(ExistingAgentU eau,int agent_id,byte old_state,byte new_state,byte ctx)
	{
		super.notifyAgentStateChange(eau,agent_id,old_state,new_state,ctx);
		
		Vector<Spot> spot_observers = ((RTExistingAgentU)eau).spot_observers;
		// no notification for state changes caused by the global shutdown
		if((ctx != AgentU.SHUTDOWN)&&(!spotAllAgentObservers.isEmpty()||((spot_observers != null)&&(!spot_observers.isEmpty()))))
		{
			DataReader mess = DataBytes.writer().b(KernelSAU.AGENT_STATE).i(0).i(dbam_id).b(1).i(agent_id).b(new_state).flushReader();
			
			if(!spotAllAgentObservers.isEmpty())
			{
				synchronized(spotAllAgentObservers)
				{
					for(Spot target : spotAllAgentObservers)
						target.send(SELREVIO.AGENTU,mess,true,false);
				}
			}
						
			if((spot_observers != null)&&(!spot_observers.isEmpty()))
			{
				synchronized(spot_observers)
				{
					for(Spot target : spot_observers)
						target.send(SELREVIO.AGENTU,mess,true,false);
				}
			}
			
			mess.dispose();
		}
	}
	
	/**
	 * Last message about this agent; its id is the only payload after the header.
	 */
	@Override
	protected void notifyAgentRemove(ExistingAgentU eau,int agent_id)
	{
		super.notifyAgentRemove(eau,agent_id);
		
		Vector<Spot> spot_observers = ((RTExistingAgentU)eau).spot_observers;
		if(!spotAllAgentObservers.isEmpty()||((spot_observers != null)&&(!spot_observers.isEmpty())))
		{
			DataReader mess = DataBytes.writer().b(KernelSAU.AGENT_REMOVED).i(0).i(dbam_id).b(1).i(agent_id).flushReader();
			
			if(!spotAllAgentObservers.isEmpty())
			{
				synchronized(spotAllAgentObservers)
				{
					for(Spot target : spotAllAgentObservers)
						target.send(SELREVIO.AGENTU,mess,true,false);
				}
			}
						
			if((spot_observers != null)&&(!spot_observers.isEmpty()))
			{
				synchronized(spot_observers)
				{
					for(Spot target : spot_observers)
						target.send(SELREVIO.AGENTU,mess,true,false);
				}
			}
			
			mess.dispose();
		}
	}
	
	/**
	 * Body of the save queued by notifyChange; an anonymous manager has nothing to write and
	 * returns at once.
	 */
	@Override
	public void run()
	{
		if(db_file == null)
			return;
		
		// The flag is cleared before building the document, so a change made during the write
		// queues a further save instead of being lost.
		query_record = false;
		System.out.println("[DBAgentManager] - info - : Enregistrement en cours...");
		
		Document xml_doc = XmlManager.newXMLDocument("dbagent");
		Element racine = xml_doc.getDocumentElement();
		
		// writeToXml, inherited from AgentManager, fills the "dbagent" root; the file is written
		// only if it succeeds, and each failure is only logged.
		if(writeToXml(xml_doc,racine))
		{
			if(XmlManager.writeFile(racine,db_file))
				System.out.println("[DBAgentManager] - info - : ... fin de l'enregistrement.");
			else System.out.println("[DBAgentManager] - info - : ... erreur de création du fichier d'enregistrement.");
		}
		else System.out.println("[DBAgentManager] * error * : ... impossible de construire la structure XML d'enregistrement.");
	}
	
}
