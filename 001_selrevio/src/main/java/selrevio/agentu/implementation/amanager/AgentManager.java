package selrevio.agentu.implementation.amanager;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import selrevio.agentu.AgentU;
import selrevio.agentu.AgentUObserver;
import selrevio.agentu.PhysicalPlugRule;
import selrevio.agentu.PhysicalSpecif;
import selrevio.agentu.SocialSpecif;
import selrevio.hubudp.Spot;
import selrevio.util.base.ConstantIterable;
import selrevio.util.base.Util;
import selrevio.util.base.XmlManager;
import selrevio.util.databytes.DataWriter;
import selrevio.util.thread.ThreadStack;
import selrevio.util.value.Value;

/**
 * Classe abstraite regroupant tout le traitement lié à la gestion et à la maintenance des types d'agents et des agents stockés
 * dans un agent monde.
 */
public abstract class AgentManager {
	/**
     * Prochain code de type d'agent à provisionner.
	 */
	int next_code_type = 1;
	/**
     * Table contenant tous les types d'agents classés par nom de type.
	 */
	Map<String, TypeAgent> nameTA = new HashMap<String, TypeAgent>();
	/**
     * Table contenant tous les types d'agents classés par code de type.
	 */
	Map<Integer, TypeAgent> typeAgents = new HashMap<Integer, TypeAgent>();

	/**
     * Prochain ID d'agent à provisionner.
	 */
	int next_agent_id = 1;
	/**
     * Table des tous les agents stockés dans l'agent monde.
	 */
	Map<Integer, ExistingAgentU> agents = new HashMap<Integer, ExistingAgentU>();
	
	/**
	 * Conteneur des observers d'agents asynchrones chargés d'instrumenter le processus de gestion et de maintenance des types et des instances d'agent.
	 */
	Vector<AgentUObserver> async_aagent_observers = new Vector<AgentUObserver>();
	/**
	 * Conteneur des observers d'agents synchrones chargés d'instrumenter le processus de gestion et de maintenance des types et des instances d'agent.
	 */
	Vector<AgentUObserver> sync_aagent_observers = new Vector<AgentUObserver>();

	/**
	 * Création d'un gestionnnaire d'agents.
	 */
	public AgentManager() {
	}

	/**
	 * Réinitalisation du gestionnaire d'agents.
	 */
	public void reset() {
		// Observers are cleared along with the tables, so every observer has to register again
		// after a reset. Both counters return to 1, and no lock is taken here.
		async_aagent_observers.clear();
		sync_aagent_observers.clear();

		next_code_type = 1;
		nameTA.clear();
		typeAgents.clear();

		next_agent_id = 1;
		agents.clear();
	}

	/**
	 * Cette methode retourne le contexte d'éxecution utilisé par le gestionnaire d'agents.
	 * 
	 * @return Le contexte d'éxecution du gestionnaire d'agents.
	 */
	protected abstract RunAgentContext getRunContext();
	
	/**
	 * Création d'un Pulsor lié à un agent.
	 * 
	 * @param eau
	 *  le puslor est lié à cet agent.
	 * @param name
	 *  nom du pulsor.
	 * @param start_time
	 *  temps de déclanchement effectif.
	 * @param period
	 *  période de déclanchement.
	 * @param auto_stop
	 *  le pulsor est il auto supprimé après son premier tir ou non.
	 * 
	 * @return le puslor créé.
	 */
	protected abstract Pulsor newPulsor(ExistingAgentU eau, String name, long start_time, long period, boolean auto_stop); 
	/**
	 * récupération de l'heure courante dans le contexte d'éxecution.
	 * @return L'heure courante du contexte d'éxecution.
	 */
	public long curTime() {
		return getRunContext().getCurrentTime();
	}
	
	/**
	 * Réglage du prochain code de type d'agent à provisionner.
	 * @param nct
	 * pour ce code de type.
	 */
	protected void setNextCodeType(int nct) {
		next_code_type = nct;
	}
	
	/**
	 * Réglage de l'identifiant du prochain agent à provisionner par le gestionnaire.
	 * @param nai
	 * La prochaine identifiant disponible.
	 */
	protected void setNextAgentId(int nai) {
		next_agent_id = nai;
	}

	/**
	 * recupérer l'agent type du nom passé on null si le type est inconnu.
	 * 
	 * @param name
	 *  nom du type à retourner.
	 * @return le type agent associé au nom passé ou null si aucun type agent ne porte ce nom.
	 */
	protected TypeAgent getTypeAgent(String name) {
		return nameTA.get(name);
	}
	
	/**
	 * recupérer l'agent type de l'identifiant passé ou null si le type est inconnu.
	 * 
	 * @param tid
	 *  id du type à retourner.
	 * @return le type agent associé au code de type passé ou null si aucun type agent ne porte cet identifiant.
	 */
	protected TypeAgent getTypeAgent(int tid) {
		return typeAgents.get(tid);
	}
	
	/**
	 * recupérer l'agent de l'identifiant passé ou null si l'agent est inconnu.
	 * 
	 * @param aid
	 *  id de l'agent à retourner.
	 * @return l'agent associé à l'identifiant passé ou null si aucun agent ne porte cet identifiant.
	 */
	protected ExistingAgentU getAgent(int aid) {
		return agents.get(aid);
	}
	
	/**
	 * Methode de rajout d'un type agent sans passer par la phase d'observation et sans vérifier l'unicité du type. Cette méthode est donc protégée afin de permettre un 
	 * contrôle limité.
	 * @param ta
	 * le type agent à rajouter dans la table des type agents déclarés.
	 */
	protected void internalAddTypeAgent(TypeAgent ta) {
		// There is no uniqueness check. A type whose name or code is already present replaces only
		// that entry in the matching table, and next_code_type is not moved; addTypeAgent skips
		// taken codes later.
		nameTA.put(ta.name, ta);
		typeAgents.put(ta.code, ta);
	}
	
	/**
	 * Ajout d'une instance d'agent sans vérifier l'unicité, sans passer par la phase d'observation et sans lancer l'agent. Cette méthode est donc protégée afin de permettre un 
	 * contrôle limité.
	 * @param eau
	 * L'agent à rajouter dans la table des agents déclarés.
	 */
	protected void internalAddAgent(ExistingAgentU eau) {
		// An agent with the same id is replaced. next_agent_id is not moved, because newAgent
		// skips ids that are already present.
		agents.put(eau.agent_id, eau);
	}
		
	/**
	 * Rafraîchissement de l'état de tous les agents dans le contexte de changement d'état passé.
	 * 
	 * @param ctx
	 *  code de contexte.
	 */
	protected void startAllAgent (byte ctx) {
		// Each refreshState call runs while the agents lock is held, so no other thread can add or
		// remove an agent during the pass.
		synchronized (agents) {
			for (ExistingAgentU a: agents.values())
				a.refreshState(ctx);
		}
	}
	
	/**
	 * Arret de tous les agents dans le contexte de changement d'état passé.
	 * 
	 * @param ctx
	 *  code de contexte.
	 */
	protected void stopAllAgent (byte ctx) {
		// As in startAllAgent, each stop call runs while the agents lock is held.
		synchronized (agents) {
			for (ExistingAgentU a: agents.values())
				a.stop(ctx);
		}
	}
	
	/**
	 * Cette Méthode permet de recopier dans un document xml et dans un noeud associé toutes les données d'un gestionnaire d'agents.
	 * les éléments rajoutés dans le noeud passé en paramètre sont de la forme:
	 * informations diverses <br>
	 * type id="identifiant_du_type" name="nom_du_type" class_name="classe_liée_au_type" /> <br>
	 * agent id="identifiant_agent" name="nom_de_l_agent".. > <br>
	 * socialSlot space="nom_de_l_espace_social"  /> <br>
	 * /agent> <br>
	 * .... <br>
	 * 
	 * @param xml_doc
	 *  document xml à utiliser.
	 * @param racine
	 * noeud dans lequel devront être rajoutées les données du gestionnaire. Si le paramètre est nul, la méthode retourne faux.
	 * @return false si l'argument est nul et true si le noeud en entré a pu être correctement rempli.
	 */
	protected boolean writeToXml (Document xml_doc, Element racine) {
		// A null racine writes nothing and returns false. xml_doc is not checked.
		if (racine == null)
			return false;

		// Locks are taken in the order typeAgents, then agents. Code that takes both locks
		// elsewhere must keep this order, otherwise it can deadlock against this method.
		synchronized(typeAgents) { // verrou d'addTypeAgent
			synchronized(agents) {
				// The two counters become attributes of racine itself, written before any child
				// element.
				XmlManager.setIntAtt(racine, "next_agent_id", next_agent_id);
				XmlManager.setIntAtt(racine, "next_code_type", next_code_type);
				for (TypeAgent ta : nameTA.values()) {
					Element ta_node =  xml_doc.createElement("type");
					XmlManager.setIntAtt(ta_node, "id", ta.code);
					ta_node.setAttribute("name", ta.name);
					ta_node.setAttribute("class_name", ta.classe.getName());
					racine.appendChild(ta_node);
				}

				for (ExistingAgentU eau: agents.values()) {
					Element agent_node = xml_doc.createElement("agent");
					XmlManager.setIntAtt(agent_node, "id", eau.agent_id);
					agent_node.setAttribute("name", eau.name);
					XmlManager.setIntAtt(agent_node, "type", eau.type.code);
					// The retype attribute is written only while an agent is waiting for a new
					// type. If it is absent, no retype is pending.
					if (eau.wait_retype != null)
						XmlManager.setIntAtt(agent_node, "retype", eau.wait_retype.code);
					XmlManager.setIntAtt(agent_node, "run_mode", eau.run_mode);

					synchronized (eau.sslots) {
						for (SocialSlotManager mslot : eau.sslots.values()) {
							// Only social slots with a special configuration are written. The
							// other social slots leave no element at all.
							if (mslot.specialConfig()) {
								Element slot_node = xml_doc.createElement("socialSlot");
								slot_node.setAttribute("name", mslot.slot_specif.nameSlot());
								slot_node.setAttribute("space", mslot.space_name);
								XmlManager.setAttIfNotNull(slot_node, "password", mslot.space_password);
								XmlManager.setAttIfNotNull(slot_node, "local_id", mslot.local_id);
								agent_node.appendChild(slot_node);
							}
						}
					}

					synchronized (eau.pslots) {
						for (PhysicalSlotManager mslot : eau.pslots.values()) {
							// A physical slot gets an element only when it has at least one rule,
							// so a slot with no rules leaves no trace in the document.
							if (mslot.irules.size() > 0) {
								Element slot_node = xml_doc.createElement("physicalSlot");
								slot_node.setAttribute("name", mslot.slot_specif.nameSlot());
								synchronized (mslot.irules) {
									// Rules are written in the order of irules, each with its id,
									// so the document keeps the rule order.
									for (IdentifiedPlugRule ipr: mslot.irules) {
										Element rule_node = xml_doc.createElement("rule");
										XmlManager.setIntAtt(rule_node, "id", ipr.id);
										ipr.rule.write(rule_node, xml_doc);
										slot_node.appendChild(rule_node);
									}
								}
								agent_node.appendChild(slot_node);
							}
						}
					}
					racine.appendChild(agent_node);
				}
			}
		}
		return true;
	}
	
	/**
	 * Création d'une instance d'agent encapsulé dans le cadre du gestionnaire d'agent.
	 * 
	 * @param type_agent
	 * définition du type de l'agent à créer.
	 * @param agent_id
	 * code identifiant cet agent géré.
	 * @param name
	 * nom donnée à cette instance d'agent (non significatif).
	 * @param config
	 * valeur de configuration pour être utilisé dans l'agent.
	 * @param load_social_slot
	 * chargement ou non des slots sociaux de l'agent.
	 * 
	 * @return L'objet géré encapsulant l'instance d'agent.
	 */
	protected ExistingAgentU internalCreateExistingAgentU (TypeAgent type_agent, int agent_id, String name, Value config, boolean load_social_slot) {
		// Both newAgent variants build their wrapper through this method, so an override here
		// affects every agent they create.
		return new ExistingAgentU(this, type_agent, agent_id, name, config, load_social_slot);
	}
	
	// Methode de notification appelées lors des changements dans la gestion et la maintenance des agents et des types. Ces méthodes peuvent être surchargées.
	protected void notifyChange() {
	}
	/**
	 * This hook has an empty body. newAgent calls it last, after all observers.
	 */
	protected void notifyNewAgent (int agent_id, int code_type, String name) {
	}
	/**
	 * This hook has an empty body. addTypeAgent calls it after the observers and before
	 * notifyChange.
	 */
	protected void notifyNewTypeAgent (int code_type, String type_name) {
	}

	/**
	 * Accès à l'agent géré associé au code passé.
	 * 
	 * @param aid
	 * code de l'agent géré recherché.
	 * 
	 * @return L'agent associé au code passé ou null si aucun agent ne porte ce code.
	 */
	public ExistingAgentU get (int aid) {
		return agents.get(aid);
	}

	/**
	 * Code associé au type agent donnée par son nom.
	 * 
	 * @param name_type_agent
	 * nom du type à tester.
	 * 
	 * @return le code de type ou -1 si aucun type agent n'est lié a ce nom.
	 */
	public int codeTypeAgent (String name_type_agent) {
		TypeAgent ta = nameTA.get(name_type_agent);
		// addTypeAgent hands out codes from 1 upward, so -1 unambiguously marks an unknown name.
		if (ta != null)
			return ta.code;
		return -1;
	}
	
	/**
	 * Création du nouvel agent en lui associant éventuellement des données de configuratio. La création ne représente que la capture en mémoire de l'agent il ne sera pas lancé.
	 * 
	 * @param code_type
	 * code du type d'agent du nouvel agent.
	 * @param name
	 * nom lié à cette instance d'agent (ce nom n'est pas nécessairement unique).
	 * @param config
	 * valeur de configuration associé à l'instance d'agent.
	 * 
	 * @return l'identifiant de l'agent existant géré associé à la création ou -1 si le type est inconnu du gestionnaire.
	 */
	public int newAgent(int code_type, String name, Value config) {
		TypeAgent type_agent = typeAgents.get(code_type);
		if (type_agent != null) {
			int agent_id = 0;
			synchronized(agents) {
				// Ids still present in the table are skipped, so setNextAgentId or
				// internalAddAgent can leave the counter behind existing agents without a clash.
				// Example: with the counter at 3 and agents 3 and 4 present, the new agent gets 5
				// and the counter is left at 6.
				do {
					agent_id = next_agent_id++;
				} while (agents.containsKey(agent_id));
				// The agent is only created in memory and is not run here. Its social slots are
				// always loaded on this path.
				agents.put(agent_id, internalCreateExistingAgentU(type_agent, agent_id, name, config, true));
			}

			// Notifications run only after the agents lock is released, in this order:
			// notifyChange, async observers, sync observers, then notifyNewAgent. By the time any
			// of them runs, the new agent can already be found by its id.
			notifyChange();
			// agent_id is reassigned inside the loop, so it is not effectively final. The lambdas
			// below need this final copy.
			final int agentId = agent_id;
			synchronized (async_aagent_observers) {
				for (AgentUObserver obs: async_aagent_observers)
					ThreadStack.perform(() -> {obs.agentCreated(code_type, agentId);});
			}
			synchronized (sync_aagent_observers) {
				for (AgentUObserver obs: sync_aagent_observers)
					obs.agentCreated(code_type, agentId);
			}

			notifyNewAgent(agent_id, code_type, name);

			return agent_id;
		} else
			return -1;
	}

	/**
	 * création du nouvel agent en lui associant éventuellement des données de config. La création ne représente que la capture en mémoire de l'agent il ne sera pas lancé.
	 * 
	 * @param name_type
	 * nom du type associé au nouvel agent.
	 * @param name
	 * nom donné à cette instance d'agent.
	 * @param config
	 * valeur de configuration pour être utilisé dans l'agent.
	 * 
	 * @return l'identifiant de l'agent existant géré associé à la création ou -1 si le type est inconnu du gestionnaire.
	 */
	public int newAgent (String name_type, String name, Value config) {
		TypeAgent type_agent = nameTA.get(name_type);
		if (type_agent != null) {
			int agent_id = 0;
			synchronized (agents) {
				// Same id allocation as the code-based newAgent: ids still present are skipped.
				do {
					agent_id = next_agent_id++;
				} while (agents.containsKey(agent_id));
				agents.put(agent_id, internalCreateExistingAgentU (type_agent, agent_id, name, config, true));
			}
			
			notifyChange();
			// agent_id is reassigned in the loop, so the lambdas need this final copy.
			final int agentId = agent_id;
			synchronized (async_aagent_observers) {
				for (AgentUObserver obs: async_aagent_observers)
					ThreadStack.perform(() -> {obs.agentCreated(type_agent.code, agentId);});
			}
			synchronized (sync_aagent_observers) {
				for (AgentUObserver obs: sync_aagent_observers)
					obs.agentCreated(type_agent.code, agentId);
			}

			notifyNewAgent(agent_id, type_agent.code, name);
			
			return agent_id;
		} else 
			return -1;
	}
	/**
	 * supprimer l'agent lié au code passé. Supprimer un agent le supprime alors de la mémoire mais ne supprime pas le type agent qui lui est associé qui reste donc toujours disponible pour le lancement d'autres instance d'agent.
	 * 
	 * @param aid
	 * code l'agent à supprimer s'il existe.
	 * 
	 * @return vrai si l'agent existait et a bien été pris en compte dans l'appel de cette méthode.
	 * 		dans ce cas il n'est plus présent dans la liste des agents.
	 */
	public boolean removeAgent (int aid) {
		ExistingAgentU eau = null;
		synchronized (agents) {
			// The agent leaves the table under the lock. Its own removal runs afterwards, outside
			// the lock, when a lookup by its id already returns null. An unknown id returns false
			// and nothing is notified.
			eau = agents.remove(aid);
		}
		if (eau != null) {
			eau.remove(AgentU.LOCAL_ORDER);
			notifyChange();
			return true;
		} else
			return false;
	}

	/**
	 * Renommage d'un agent.
	 * @param agent_id
	 *  code de l'agent manipulé.
	 * @param name
	 *  nouveau nom à mettre.
	 * 
	 * @return vrai si l'agent existait et s'est bien vu changer de nom.
	 */
	public boolean renameAgent (int agent_id, String name) {
		ExistingAgentU eau = agents.get(agent_id);
		// false covers both an unknown agent and a rename refused by the agent.
		if (eau != null && eau.rename(name))
			return true;
		else
			return false;
	}

	/**
	 * Retypage d'un agent.
	 * @param agent_id
	 * code de l'instance d'agent à modifier.
	 * @param code_type
	 * code du nouveau type associé à l'agent.
	 * 
	 * @return vrai si l'agent existait et si son type a été correctement modifié.
	 */
	public boolean retypeAgent (int agent_id, int code_type) {
		TypeAgent type_agent = typeAgents.get(code_type);
		ExistingAgentU eau = agents.get(agent_id);
		// Both lookups happen before the check. false covers an unknown agent, an unknown type, or
		// a retype refused by the agent.
		if (eau != null && type_agent != null && eau.retype(type_agent))
			return true;
		else
			return false;
	}

	/**
	 * Retypage d'un agent.
	 * @param agent_id
	 * code de l'instance d'agent à modifier.
	 * @param type_name
	 * nom du nouveau type associé à l'agent.
	 * 
	 * @return vrai si l'agent existait et si son type a été correctement modifié.
	 */
	public boolean retypeAgent (int agent_id, String type_name) {
		TypeAgent type_agent = nameTA.get(type_name);
		ExistingAgentU eau = agents.get(agent_id);
		// Same outcomes as the code-based retypeAgent, with the type looked up by name.
		if (eau != null && type_agent != null && eau.retype(type_agent))
			return true;
		else
			return false;
	}


	/**
	 * Ajout d'un observer de création, de suppression ... de tous les agents.
	 * 
	 * @param obs
	 *  observer à ajouter à la liste des observeurs.
	 */
	public void addAllAgentObserver(AgentUObserver obs, boolean sync) {
		// Vector keeps duplicates, so an observer added twice is notified twice. A sync observer
		// must not add or remove manager-wide observers from inside its own callback, because the
		// for-each loop that is notifying it would fail on its next step.
		if (sync)
			sync_aagent_observers.add(obs);
		else
			async_aagent_observers.add(obs);
	}

	/**
	 * Retrait d'un observeur déclaré précedemment. 
	 * 
	 * @param obs
	 *  observer à supprimmer de la liste des observeurs.
	 * 
	 * @return vrai si l'observeur avait été déclaré. 
	 */
	public boolean removeAllAgentObserver(AgentUObserver obs, boolean sync) {
		// Vector.remove drops only the first occurrence, so an observer added twice needs two
		// calls to be removed completely.
		if (sync) 
			return sync_aagent_observers.remove(obs);
		else
			return async_aagent_observers.remove(obs);
	}
	
	/**
	 * Ajout d'un observer d'un agent.
	 * 
	 * @param agentId
	 * code de l'agent à espionner.
	 * 
	 * @param obs
	 *  observer d'agent à ajouter à la liste des observeurs de l'agent.
	 * 
	 * @return
	 * le résultat de l'ajout sur l'agent ou faux si l'agent n'est pas connu du gestionnaire. 
	 */
	public boolean addAgentObserver (int agentId, AgentUObserver obs, boolean sync) {
		ExistingAgentU eau = agents.get(agentId);
		if (eau != null)
			return eau.addAgentObserver(obs, sync);
		else
			return false;
	}
	/**
	 * Suppression d'un oberver déclaré pour un agent.
	 * 
	 * @param agentId
	 * code de l'agent à espionner.
	 * 
	 * @param obs
	 *  observer d'agent à supprimer de la liste des observeurs de l'agent.
	 *  
	 *  @return vrai si l'observer avait été corrrectement déclaré.
	 */
	public boolean removeAgentObserver (int agentId, AgentUObserver obs, boolean sync) {
		ExistingAgentU eau = agents.get(agentId);
		if (eau != null)
			return eau.removeAgentObserver(obs, sync);
		else
			return false;
	}
	
	/**
	 * Liste des types d'agent connus dans le gestionnaire.
	 *
	 * @return l'ensemble des noms de types d'agents connus.
	 */
	public Iterable<String> namesTypeAgent() {
		synchronized (typeAgents) {
			// The copy is taken under the type lock, so types added later do not appear in it.
			return Util.copyStringIterable(nameTA.keySet());
		}
	}

	/**
	 * Nombre de types agents connus du gestionnaire.
	 * @return le nombre de types d'agents définis dans le gestionnaire.
	 */
	public int nbAgentType() {
		return nameTA.size();
	}
	
	//
	// Ecriture customisée de l'agent monde sous forme compacte.
	//
	/**
	 * Cette methodes permet d'écrire dans un flux spécial (de taille réduite par rapport à la serialisation générique de java) 
	 * Tous les types d'agents déclarés sur le gestionnaire d'agents.
	 * 
	 * @param dw
	 *  flux d'écriture.
	 */
    public void writeAllTypeAgent (DataWriter dw) {
        synchronized(typeAgents) { // verrou d'addTypeAgent
            // Layout: the number of types, then for each type its code, name, editable flag and a
            // constant false field that a reader must still consume. Holding the type lock keeps
            // the count equal to the number of entries that follow.
            dw.b(nameTA.size());
            for (TypeAgent ta : nameTA.values()) {
                dw.b(ta.code).s(ta.name).b(ta.editable);
                dw.b(false);
            }
        }
    }

    /**
     * Cette methode permet d'écrire dans un flux les slots physique annexés par un certain type d'agent.
     * 
     * @param code_type
     *  code du type recherché.
     * @param dw
     *  flux d'écriture.
     */
    public void writeAllPhysisicalSlotSpecif (int code_type, DataWriter dw) {
        TypeAgent type_agent = typeAgents.get(code_type);
        
        if (type_agent != null) {
	        // A leading flag of 1 is followed by the slot count and one entry per slot: name,
	        // device type, and the optional flag as 1 or 0. An unknown type writes the flag 0 and
	        // nothing else. No lock is taken here.
	        dw.b(1);
	        dw.i(type_agent.physical_specif.size());
	        for (PhysicalSpecif spec : type_agent.physical_specif)
	            dw.s(spec.nameSlot()).i(spec.deviceType()).b(spec.isOptional()?1:0);
        } else
	        dw.b(0);
    }

    /**
     * Cette methode permet d'écrire dans un flux les slots social annexés par un certain type d'agent.
     * 
     * @param code_type
     *  code du type recherché.
     * @param dw
     *  flux d'écriture.
     */
    public void writeAllSocialSlotSpecif (int code_type, DataWriter dw) {
        TypeAgent type_agent = typeAgents.get(code_type);
        
        if (type_agent != null) {
	        // Same framing as writeAllPhysisicalSlotSpecif: flag 1, the count, then name, space
	        // and local id for each slot. An unknown type writes the flag 0 alone.
	        dw.b(1);
	        dw.i(type_agent.social_specif.size());
	        for (SocialSpecif spec : type_agent.social_specif)
	            dw.s(spec.nameSlot()).s(spec.nameSpace()).s(spec.localId());
        } else
	        dw.b(0);
    }

    /**
     * Cette methode permet d'écrire dans un flux la liste des tous les agents.
     * 
     * @param dw
     *  flux d'écriture.
     */
    public void writeAllAgent (DataWriter dw) {
        synchronized (agents) {
            // The count and the entries are written under the same lock, so the count always
            // matches the number of agents that follow.
            dw.i(agents.size());
            for (ExistingAgentU a: agents.values())
                a.write(dw);
        }
    }
    

	/**
	 * Ajout d'un type d'agent au gestionnaire d'agent. Cette méthode permet de rendre les différents types d'agent déclarés disponibles pour le lancement d'agent.
	 * 
	 * @param type_name
	 * 
	 * Nom de type à ajouter. Deux types ne peuvent pas avoir le même nom.
	 * @param classe
	 * 
	 * Java class de l'agent à lier au type.
	 * 
	 * @return
	 * code du type agent créé, code du type existant si ce nom est déjà lié à la même classe, ou -1 si un paramètre est nul,
	 * si le nom est déjà lié à une autre classe ou si plus aucun type ne peut être ajouté.
	 */
	public int addTypeAgent(String type_name, Class<? extends AgentU> classe) {
		if (type_name == null || classe == null)
			return -1;

		int code_type;
		// typeAgents is the lock for both type tables. writeToXml, writeAllTypeAgent and
		// namesTypeAgent take it before they read nameTA, so both maps must be updated together
		// inside this block.
		synchronized (typeAgents) {
			// A name already registered with the same class returns its existing code, so
			// registering it again changes nothing. The same name bound to a different class
			// returns -1 and also changes nothing. Classes are compared by identity, not with
			// equals.
			TypeAgent tad = nameTA.get(type_name);
			if (tad != null) {
				if (tad.classe != classe)
					return -1;
				else
					return tad.code;
			}

			// On ne peut plus ajouter de nouveau type.
			if (typeAgents.size() > 250)
				return -1;

			// The size check above caps the tables at 251 types, so at least four of the 255 codes
			// from 1 to 255 are always free and this scan always ends. It wraps from 255 back to 1
			// and skips codes already taken, including codes inserted through
			// internalAddTypeAgent. Example: with next_code_type at 254 and codes 254 and 255
			// taken, the scan wraps and stops at 1 if 1 is free.
			while (typeAgents.containsKey(next_code_type)) {
				next_code_type++;
				if (next_code_type > 255)
					next_code_type = 1;
			}
			// The chosen code is consumed and the counter moves on with the same wrap. Example:
			// taking 255 leaves next_code_type at 1. As long as next_code_type starts within 1 to
			// 255, codes stay in that range and the -1 returned by codeTypeAgent never collides
			// with a real code.
			code_type = next_code_type;
			next_code_type++;
			if (next_code_type > 255)
				next_code_type = 1;

			tad = new TypeAgent(code_type, type_name, classe);
			nameTA.put(type_name, tad);
			typeAgents.put(code_type, tad);
		}
		// Observers are notified only after the type lock has been released.
		final int codeType = code_type;
		synchronized (async_aagent_observers) {
			for (final AgentUObserver auo: async_aagent_observers)
				ThreadStack.perform(() -> {auo.agentTypeAdded(type_name, codeType);});
		}
		synchronized (sync_aagent_observers) {
			for (AgentUObserver auo: sync_aagent_observers)
				auo.agentTypeAdded(type_name, codeType);
		}

		// Here notifyNewTypeAgent runs after the observers and before notifyChange, which is the
		// reverse of the order in newAgent.
		notifyNewTypeAgent(code_type, type_name);
		notifyChange();
		return code_type;
	}

	/**
	 * Liste des identifiants de tous les agents.
	 * 
	 * @return une copie de l'ensemble des identifiants des agents connus sur le gestionnaire.
	 */
	public Iterable<Integer> allAgentsId() {
		synchronized (agents) {
			// The copy is taken under the agents lock, so agents added or removed later do not
			// change it.
			return Util.copyIntegerIterable(agents.keySet());
		}
	}

	/**
	 * Nombre d'agents connus du gestionnaire.
	 */
	public int nbAgent() {
		return agents.size();
	}

	/**
	 * Cette méthode retourne l'ensemble des codes des agents gérés par ce gestionnaire d'agents qui portent le nom passé 
	 * et dont l'état est au moins 1.
	 * 
	 * @param name
	 * Nom des agents recherché. 
	 * 
	 * @return
	 * L'ensemble des codes des agents cherchés ou null si le paramètre est nul.
	 */
	public Iterable<Integer> agentsId (final String name) {
		if (name == null)
			return null;

		synchronized (agents) {
			Vector<Integer> rep = new Vector<>();
			for (ExistingAgentU cur : agents.values()) {
				// Agents whose state is below AgentU.OFF are treated as absent even though they
				// are still in the table. equals is called on the argument, so an agent with a
				// null name never matches.
				if (name.equals(cur.name) && cur.state >= AgentU.OFF)
					rep.add(cur.agent_id);
			}
			return rep;
		}
	}

	/**
	 * Cette méthode renvoie vrai si l'agent de l'identifiant précisé est encore géré par ce gestionnaire et si son état est au moins 1.
	 * 
	 * @param agent_id
	 * L'identifiant de l'agent recherché. 
	 */
	public boolean existAgent (int agent_id) {
		ExistingAgentU eau = agents.get(agent_id);
		// Same rule as agentsId: an agent whose state is below AgentU.OFF counts as absent.
		if (eau != null && eau.state >= AgentU.OFF)
			return true;
		else
			return false;
	}
	
	/**
	 * Cette méthode renvoie vrai si un agent de nom précisé est encore géré par le gestionnaire et si son état est au moins 1.
	 * 
	 * @param name
	 * Le nom de l'agent recherché.
	 */
	public boolean existAgentWithName (final String name) {
		if (name == null)
			return false;

		synchronized (agents) {
			for (ExistingAgentU cur : agents.values()) {
				// Same state rule as agentsId. The scan stops at the first match.
				if (name.equals(cur.name) && cur.state >= AgentU.OFF)
					return true;
			}
			return false;
		}
	}

	/**
	 * Code du type associé à l'agent précisé.
	 * 
	 * @param agentId
	 * Id de l'agent à tester.
	 * 
	 * @return le code de type de cet agent géré s'il est géré par ce gestionnaire ou -1 si l'agent est inconnu.
	 */
	public int agentType(int agentId) {
		ExistingAgentU eau = agents.get(agentId);
		if (eau != null)
			return eau.type.code;
		else
			return -1;
	}

	/**
	 * Nom du type associé à l'agent précisé.
	 * 
	 * @param agentId
	 * Id de l'agent à tester.
	 * 
	 * @return le nom du type de cet agent géré s'il est géré par ce gestionnaire ou null si l'agent est inconnu.
	 */
	public String agentTypeName(int agentId) {
		ExistingAgentU eau = agents.get(agentId);
		if (eau != null)
			return eau.type.name;
		else
			return null;

	}

	/**
	 * Nom de l'agent précisé.
	 * 
	 * @param agentId
	 * Id de l'agent à tester.
	 * 
	 * @return le nom de cet agent géré s'il est géré par ce gestionnaire ou null si l'agent est inconnu.
	 */
	public String agentName(int agentId) {
		ExistingAgentU eau = agents.get(agentId);
		if (eau != null)
			return eau.name;
		else
			return null;
	}

	/**
	 * État de l'agent précisé.
	 * 
	 * @param agentId
	 * Id de l'agent à tester.
	 * 
	 * @return l'état de cet agent géré s'il est géré par ce gestionnaire ou 0 si l'agent est inconnu.
	 */
	public byte agentState(int agentId) {
		ExistingAgentU eau = agents.get(agentId);
		if (eau != null)
			return eau.state;
		else
			return AgentU.NOT_EXIST;
	}
	
	/**
	 * Mode d'exécution de l'agent précisé.
	 * 
	 * @param agentId
	 * Id de l'agent à tester.
	 * 
	 * @return le mode d'exécution de cet agent géré s'il est géré par ce gestionnaire ou 0 si l'agent est inconnu.
	 */
	public byte agentRunMode(int agentId) {
		ExistingAgentU eau = agents.get(agentId);
		if (eau != null)
			return eau.run_mode;
		else
			return 0;
	}

	/**
	 * Lancement de l'agent précisé associé à un Id.
	 * 
	 * @param agentId
	 * Id de l'agent à manipuler.
	 * 
	 * @return vrai si l'agent associé à l'id avait pu être lancé.
	 */
	public boolean runAgent (int agentId) {
		ExistingAgentU eau = agents.get(agentId);
		if (eau != null)
			return eau.run(AgentU.LOCAL_ORDER);
		else
			return false;
	}

	/**
	 * Arrêt de l'agent associé à l'id  passé.
	 * 
	 * @param agentId
	 * Id de l'agent à manipuler.
	 * 
	 * @return
	 * vrai si l'agent lié à l'identifiant avait pu être arrêté.
	 */
	public boolean stopAgent (int agentId) {
		ExistingAgentU eau = agents.get(agentId);
		if (eau != null)
			return eau.stop(AgentU.LOCAL_ORDER);
		else
			return false;
	}

	/**
	 * Arrêt temporaire de l'agent associé à l'id passé.
	 * 
	 * @param agentId
	 * Id de l'agent à manipuler.
	 * 
	 * @return
	 * vrai si l'agent lié à l'identifiant avait pu être mis en pause.
	 */
	public boolean pauseAgent (int agentId) {
		ExistingAgentU eau = agents.get(agentId);
		if (eau != null)
			return eau.pause(AgentU.LOCAL_ORDER);
		else
			return false;
	}
	
	/**
	 * Changement du mode d'exécution de l'agent associé à l'id passé.
	 * 
	 * @param agentId
	 * Id de l'agent à manipuler.
	 * @param run_mode
	 * nouveau mode de l'agent.
	 * 
	 * @return
	 * vrai si l'agent lié à l'identifiant avait pu changer de mode.
	 */
	public boolean changeRunModeAgent (int agentId, byte run_mode) {
		ExistingAgentU eau = agents.get(agentId);
		if (eau != null)
			return eau.changeRunMode(run_mode, AgentU.LOCAL_ORDER);
		else
			return false;
	}

	/**
	 * Cette methode renvoie l'ensemble des différentes spécifications d'espaces sociaux demandées par le type d'agent donné. 
	 * 
	 * @param name_type_agent
	 * Nom du type de l'agent à interroger. Cette méthode utilise donc un nom de type et non un identifiant.
	 * 
	 * @return l'ensemble (sous forme d'un ConstantIterable) des spécifications des slots sociaux ou null si le type est inconnu.
	 */
	public ConstantIterable<SocialSpecif> socialsSpecif (String name_type_agent) {
		TypeAgent ta = nameTA.get(name_type_agent);
		if (ta != null)
			return ta.socialsSpecif();
		else
			return null;
	}

	/**
	 * Cette méthode permet d'accéder à l'ensemble des spécifications des slots sociaux associés au type précisé.
	 * 
	 * 
	 * @param code_type
	 * code du type recherché.
	 * 
	 * @return les spécifications des slots sociaux du type ou null si le type est inconnu.
	 */
	public ConstantIterable<SocialSpecif> socialsSpecif (int code_type) {
		TypeAgent ta = typeAgents.get(code_type);
		if (ta != null)
			return ta.socialsSpecif();
		else
			return null;
	}

	/**
	 * Cette methode permet de gérer l'attachement d'un agent à un espace de communication sur le réseau d'agent.
	 * 
	 * 
	 * @param agentId
	 * L'identifiant de l'agent auquel la méthode se rattache.
	 * 
	 * @param name_slot
	 * Nom du slot indiqué par le nom d'accès de l'agent. Le nom du slot doit correspondre à un slot connu sur le type associé
	 * 
	 * @param name_space
	 * Nom de l'espace tel qu'il est connu hors de l'agent.
	 * 
	 * @param password
	 * Mot de passe du l'espace de communication. Il est possible de préciser null.
	 * 
	 * @param local_id
	 * Nom utilisé dans l'espace de communication.
	 * 
	 * @return le code de résultat du branchement, ou 0 si l'agent est inconnu.
	 */
	public byte setSocialPlug (int agentId, String name_slot, String name_space, String password, String local_id) {
		ExistingAgentU eau = agents.get(agentId);
		if (eau != null)
			return eau.setSocialPlug(name_slot, name_space, password, local_id);
		else
			return 0;
	}

	/**
	 * Cette méthode renseigne sur le branchement ou non à un espace de communication.
	 * 
	 * @param agentId
	 * L'identifiant de l'agent auquel la méthode se rattache.
	 * 
	 * @param name_slot
	 * nom du slot sur lequel s'effectue le controle.
	 * 
	 * @return vrai si ce slot est branché dans un espace de communication sinon faux. 
	 */
	public boolean existSocialPlug (int agentId, String name_slot) {
		ExistingAgentU eau = agents.get(agentId);
		if (eau != null)
			return eau.existSocialPlug(name_slot);
		else
			return false;
	}

	/**
	 * Nom de l'espace social au quel le slot social est branché ou null si le fait n'est pas avéré.
	 * 
	 * @param agentId
	 * L'identifiant de l'agent auquel la méthode se rattache.
	 * 
	 * @param name_slot
	 * nom du slot sur lequel s'effectue le controle.
	 * 
	 * @return Nom de l'espace social de branchement ou null s'il n'y a pas de branchement. 
	 */
	public String getSocialPlugNameSpace (int agentId, String name_slot) {
		ExistingAgentU eau = agents.get(agentId);
		if (eau != null)
			return eau.getSocialPlugNameSpace(name_slot);
		else
			return null;
	}
	
	/**
	 * Protection de l'espace social au quel le slot social est branché ou faux est le fait n'est pas avéré.
	 * 
	 * @param agentId
	 * L'identifiant de l'agent auquel la méthode se rattache.
	 * 
	 * @param name_slot
	 * nom du slot sur lequel s'effectue le controle.
	 * 
	 * @return vrai si le slot est branché sur un espace privé.
	 */
	public boolean isSocialPlugPrivateSpace (int agentId, String name_slot) {
		ExistingAgentU eau = agents.get(agentId);
		if (eau != null)
			return eau.isSocialPlugPrivateSpace(name_slot);
		else
			return false;
	}

	/**
	 * Cette methode renvoie le local id configuré pour le slot.
	 * 
	 * @param agentId
	 * L'identifiant de l'agent auquel la méthode se rattache.
	 * 
	 * @param name_slot
	 * nom du slot sur lequel s'effectue le controle.
	 * 
	 * @return le local id configuré ou null si l'agent est inconnu.
	 */
	public String getSocialSlotConfigLocalId (int agentId, String name_slot) {
		ExistingAgentU eau = agents.get(agentId);
		if (eau != null)
			return eau.getSocialSlotConfigLocalId(name_slot);
		else
			return null;
	}
	
	/**
	 * Cette methode renvoie le local id courant du branchement du slot dans son espace social.
	 * 
	 * @param agentId
	 * L'identifiant de l'agent auquel la méthode se rattache.
	 * 
	 * @param name_slot
	 * nom du slot sur lequel s'effectue le controle.
	 * 
	 * @return le local id courant ou null si l'agent est inconnu.
	 */
	public String getSocialPlugCurrentLocalId (int agentId, String name_slot) {
		ExistingAgentU eau = agents.get(agentId);
		if (eau != null)
			return eau.getSocialPlugCurrentLocalId(name_slot);
		else
			return null;
	}
	
	/**
	 * Cette méthode renvoie l'ensemble des différentes spécifications d'espaces physiques demandées par le type d'agent donné.
	 * 
	 * @param code_type_agent
	 * Code du type de l'agent à interroger.
	 * 
	 * @return l'ensemble (sous forme d'un ConstantIterable) des spécifications des slots physiques ou null si le type est inconnu.
	 */
	public ConstantIterable<PhysicalSpecif> physicalsSpecif (int code_type_agent) {
		TypeAgent ta = typeAgents.get(code_type_agent);
		if (ta != null)
			return ta.physicalsSpecif();
		else
			return null;
	}

	/**
	 * Cette méthode renvoie l'ensemble des différentes spécifications d'espaces physiques demandées par le type d'agent donné.
	 * 
	 * @param name_type_agent
	 * Nom du type de l'agent à interroger.
	 * 
	 * @return l'ensemble (sous forme d'un ConstantIterable) des spécifications des slots physiques ou null si le type est inconnu.
	 */
	public ConstantIterable<PhysicalSpecif> physicalsSpecif (String name_type_agent) {
		TypeAgent ta = nameTA.get(name_type_agent);
		if (ta != null)
			return ta.physicalsSpecif();
		else
			return null;
	}

	/**
	 * Cette méthode renvoie les identifiants des règles de branchement associées à un slot physique.
	 * 
	 * @param agentId
	 * L'identifiant de l'agent auquel la méthode se rattache.
	 * 
	 * @param name_slot
	 * nom du slot sur lequel s'effectue le contrôle.
	 * 
	 * @return l'ensemble des ids des rules associés au slot passés ou null si l'agent est inconnu.
	 */
	public Iterable<Integer> physicalPlugRules (int agentId, String name_slot) {
		ExistingAgentU eau = agents.get(agentId);
		if (eau != null)
			return eau.physicalPlugRules(name_slot);
		else
			return null;
	}

	/**
	 * Cette méthode ajoute une instance de la classe de filtrage PhysicalPlugRule.
	 * 
	 * @param agentId
	 * L'identifiant de l'agent auquel la méthode se rattache.
	 * 
	 * @param name_slot
	 * nom du slot sur lequel s'effectue le contrôle.
	 * 
	 * @param rule
	 * instance de la classe PhysicalPlugRule à instancier.
	 * 
	 * @return
	 * l'identifiant local de la régle rajoutée ou -1 si l'agent n'existe pas.
	 */
	public int addPhysicalPlugRule (int agentId, String name_slot, PhysicalPlugRule rule) {
		ExistingAgentU eau = agents.get(agentId);
		if (eau != null)
			return eau.addPhysicalPlugRule(name_slot, rule);
		else
			return -1;
	}

	/**
	 * Cette méthode déplace une instance de la classe de filtrage PhysicalPlugRule de sa position à une autre dans le conteneur de règles.
	 * 
	 * @param agentId
	 * L'identifiant de l'agent auquel la méthode se rattache.
	 * 
	 * @param name_slot
	 * nom du slot sur lequel s'effectue le contrôle.
	 * 
	 * @param rule_id
	 * identifiant de la régle à déplacer.
	 * 
	 * @param direction
	 * sens de déplacement.
	 * 
	 * @return
	 * le résultat du déplacement ou -1 si l'agent n'existe pas.
	 */
	public byte movePhysicalPlugRule (int agentId,  String name_slot, byte rule_id, byte direction) {
		ExistingAgentU eau = agents.get(agentId);
		if (eau != null)
			return eau.movePhysicalPlugRule(name_slot, rule_id, direction);
		else
			return -1;
	}

	/**
	 * Cette méthode retire une instance de la classe de filtrage PhysicalPlugRule.
	 * 
	 * @param agentId
	 * L'identifiant de l'agent auquel la méthode se rattache.
	 * 
	 * @param name_slot
	 * nom du slot sur lequel s'effectue le contrôle.
	 * 
	 * @param rule_id
	 * id de la régle à enlever (retournée par addPhysicalPlugRule ou par physicalPlugRules).
	 * 
	 * @return le résultat du retrait ou -1 si l'agent n'existe pas.
	 */
	public int removePhysicalPlugRule (int agentId,  String name_slot, int rule_id) {
		ExistingAgentU eau = agents.get(agentId);
		if (eau != null)
			return eau.removePhysicalPlugRule(name_slot, rule_id);
		else
			return -1;
	}


	/**
	 * Cette méthode indique si un slot physique d'un agent est branché.
	 * 
	 * @param agentId
	 * L'identifiant de l'agent auquel la méthode se rattache.
	 * 
	 * @param name_slot
	 * Nom du slot indiqué par le nom d'accès de l'agent. Le nom du slot doit correspondre à un slot connu sur le type associé
	 * 
	 * @return true si ce plug est connecté..
	 */
	public boolean physicalSlotPlugged (int agentId,  String name_slot) {
		ExistingAgentU eau = agents.get(agentId);
		if (eau != null)
			return eau.physicalSlotPlugged(name_slot);
		else
			return false;
	}

	/**
	 * Cette méthode permet de connaitre le lieux éspace-temps du plug.
	 * 
	 * @param agentId
	 * L'identifiant de l'agent auquel la méthode se rattache.
	 * 
	 * @param name_slot
	 * Nom du slot indiqué par le nom d'accès de l'agent. Le nom du slot doit correspondre à un slot connu sur le type associé
	 * 
	 * @return le lieux éspace-temps du plug.
	 */
	public Spot getPhysicalPlugSpot (int agentId,  String name_slot) {
		ExistingAgentU eau = agents.get(agentId);
		if (eau != null)
			return eau.getPhysicalPlugSpot(name_slot);
		else
			return null;
	}

	/**
	 * Cette méthode permet de connaitre le code du device liée physiquement à ce plug.
	 * 
	 * @param agentId
	 * L'identifiant de l'agent auquel la méthode se rattache.
	 * 
	 * @param name_slot
	 * Nom du slot indiqué par le nom d'accès de l'agent. Le nom du slot doit correspondre à un slot connu sur le type associé
	 * 
	 * @return le code du device lié au plug ou -1 si l'agent est inconnu.
	 */
	public int getPhysicalPlugDeviceId (int agentId,  String name_slot) {
		ExistingAgentU eau = agents.get(agentId);
		if (eau != null)
			return eau.getPhysicalPlugDeviceId(name_slot);
		else
			return -1;
	}
	
	protected void notifyChangeRunMode(ExistingAgentU eau, final int agent_id, final byte old_run_mode, final byte new_run_mode) {
		// Async observers are handed to ThreadStack.perform first, then notifyChange runs, and
		// sync observers are called last on the caller's thread. The rename, retype, rule and
		// social change notifications below keep the same order.
		synchronized (async_aagent_observers) {
			for (AgentUObserver obs : async_aagent_observers)
				ThreadStack.perform(() -> {obs.agentRunModeChange(agent_id, old_run_mode, new_run_mode);});
		}
		notifyChange();

		synchronized (sync_aagent_observers) {
			for (AgentUObserver obs : sync_aagent_observers)
				obs.agentRunModeChange(agent_id, old_run_mode, new_run_mode);
		}
	}

	protected void notifyLog(ExistingAgentU eau, final int agent_id, final String lmess, final long time) {
		// Log messages never trigger notifyChange.
		synchronized (async_aagent_observers) {
			for (AgentUObserver obs : async_aagent_observers)
				ThreadStack.perform(() -> {obs.agentLog(agent_id, lmess, time);});
		}
		synchronized (sync_aagent_observers) {
			for (AgentUObserver obs : sync_aagent_observers)
				obs.agentLog(agent_id, lmess, time);
		}
	}

	protected void notifyAgentRename(ExistingAgentU eau, final int agent_id, final String name) {
		synchronized (async_aagent_observers) {
			for (AgentUObserver obs : async_aagent_observers)
				ThreadStack.perform(() -> {obs.agentRenamed(agent_id, name);});
		}
		notifyChange();

		synchronized (sync_aagent_observers) {
			for (AgentUObserver obs : sync_aagent_observers)
				obs.agentRenamed(agent_id, name);
		}
	}

	protected void notifyAgentRetype(ExistingAgentU eau, final int agent_id, final int code_type) {
		synchronized (async_aagent_observers) {
			for (AgentUObserver obs : async_aagent_observers)
				ThreadStack.perform(() -> {obs.agentRetypep(agent_id, code_type);});
		}
		notifyChange();

		synchronized (sync_aagent_observers) {
			for (AgentUObserver obs : sync_aagent_observers)
				obs.agentRetypep(agent_id, code_type);
		}
	}

	protected void notifyAgentWaitRetype(ExistingAgentU eau, final int agent_id, final int code_type) {
		synchronized (async_aagent_observers) {
			for (AgentUObserver obs : async_aagent_observers)
				ThreadStack.perform(() -> {obs.agentWaitRetype(agent_id, code_type);});
		}
		notifyChange();

		synchronized (sync_aagent_observers) {
			for (AgentUObserver obs : sync_aagent_observers)
				obs.agentWaitRetype(agent_id, code_type);
		}
	}

	protected void notifyPhysicalPlugRuleMove(ExistingAgentU eau, final int agent_id, final String name_slot, final int rule_id, final byte direction) {
		synchronized (async_aagent_observers) {
			for (AgentUObserver obs : async_aagent_observers)
				ThreadStack.perform(() -> {obs.physicalPlugRuleMoved(agent_id, name_slot, rule_id, direction);});
		}
		notifyChange();

		synchronized (sync_aagent_observers) {
			for (AgentUObserver obs : sync_aagent_observers)
				obs.physicalPlugRuleMoved(agent_id, name_slot, rule_id, direction);
		}
	}

	protected void notifyAddRule(ExistingAgentU eau, final int agent_id, final String name_slot, IdentifiedPlugRule ipr) {
		synchronized (async_aagent_observers) {
			for (AgentUObserver obs : async_aagent_observers)
				ThreadStack.perform(()-> {obs.physicalPlugRuleAdded(agent_id, name_slot, ipr.id, ipr.order, ipr.rule);});
		}
		notifyChange();

		synchronized (sync_aagent_observers) {
			for (AgentUObserver obs : sync_aagent_observers)
				obs.physicalPlugRuleAdded(agent_id, name_slot, ipr.id, ipr.order, ipr.rule);
		}
	}

	protected void notifyRemoveRule(ExistingAgentU eau, final int agent_id, final String name_slot, final int rule_id) {
		synchronized (async_aagent_observers) {
			for (AgentUObserver obs : async_aagent_observers)
				ThreadStack.perform(() -> {obs.physicalPlugRuleRemoved(agent_id, name_slot, rule_id);});
		}
		notifyChange();

		synchronized (sync_aagent_observers) {
			for (AgentUObserver obs : sync_aagent_observers)
				obs.physicalPlugRuleRemoved(agent_id, name_slot, rule_id);
		}
	}

	protected void notifySocialChange(ExistingAgentU eau, final int agent_id, final String slot_name, final String name_space, final String md5_space_password, final String local_id) {
		synchronized (async_aagent_observers) {
			for (AgentUObserver obs : async_aagent_observers)
				ThreadStack.perform(() -> {obs.socialChange(agent_id, slot_name, name_space, md5_space_password, local_id);});
		}
		notifyChange();

		synchronized (sync_aagent_observers) {
			for (AgentUObserver obs : sync_aagent_observers)
				obs.socialChange(agent_id, slot_name, name_space, md5_space_password, local_id);
		}
	}

	protected void notifySocialPlug(ExistingAgentU eau, final int agent_id, final String slot_name, final String current_id, final int ctx) {
		// The plug, unplug, physical change and state change notifications do not call
		// notifyChange either.
		synchronized (async_aagent_observers) {
			for (AgentUObserver obs : async_aagent_observers)
				ThreadStack.perform(() -> {obs.socialPlug(agent_id, slot_name, current_id, ctx);});
		}
		synchronized (sync_aagent_observers) {
			for (AgentUObserver obs : sync_aagent_observers)
				obs.socialPlug(agent_id, slot_name, current_id, ctx);
		}
	}

	protected void notifySocialUnplug(ExistingAgentU eau, final int agent_id, final String slot_name, final int ctx) {
		synchronized (async_aagent_observers) {
			for (AgentUObserver obs : async_aagent_observers)
				ThreadStack.perform(() -> {obs.socialUnplug(agent_id, slot_name, ctx);});
		}
		synchronized (sync_aagent_observers) {
			for (AgentUObserver obs : sync_aagent_observers)
				obs.socialUnplug(agent_id, slot_name, ctx);
		}
	}

	protected void notifyPhysicalChange(ExistingAgentU eau, final int agent_id, final String name_slot, final boolean optional_plug, final Spot spoter, final int device_id) {
		synchronized (async_aagent_observers) {
			for (AgentUObserver obs : async_aagent_observers)
				ThreadStack.perform(() -> {obs.physicalChange(agent_id, name_slot, spoter, device_id);});
		}
		synchronized (sync_aagent_observers) {
			for (AgentUObserver obs : sync_aagent_observers)
				obs.physicalChange(agent_id, name_slot, spoter, device_id);
		}
	}

	protected void notifyPhysicalPlug(ExistingAgentU eau, final int agent_id, final String name_slot, final boolean optional_plug, final Spot spoter, final int device_id) {
		synchronized (async_aagent_observers) {
			for (AgentUObserver obs : async_aagent_observers)
				ThreadStack.perform(() -> {obs.physicalPlug(agent_id, name_slot, spoter, device_id);});
		}
		synchronized (sync_aagent_observers) {
			for (AgentUObserver obs : sync_aagent_observers)
				obs.physicalPlug(agent_id, name_slot, spoter, device_id);
		}
	}

	protected void notifyPhysicalUnplug(ExistingAgentU eau, final int agent_id, final String name_slot, final boolean optional_plug) {
		synchronized (async_aagent_observers) {
			for (AgentUObserver obs : async_aagent_observers)
				ThreadStack.perform(() -> {obs.physicalUnplug(agent_id, name_slot);});
		}
		synchronized (sync_aagent_observers) {
			for (AgentUObserver obs : sync_aagent_observers)
				obs.physicalUnplug(agent_id, name_slot);
		}
	}

	protected void notifyAgentStateChange(ExistingAgentU eau, final int agent_id, final byte old_state, final byte new_state, final byte ctx) {
		synchronized (async_aagent_observers) {
			for (AgentUObserver obs : async_aagent_observers)
				ThreadStack.perform(() -> {obs.agentStateChange(agent_id, old_state, new_state, ctx);});

		}
		synchronized (sync_aagent_observers) {
			for (AgentUObserver obs : sync_aagent_observers)
				obs.agentStateChange(agent_id, old_state, new_state, ctx);
		}
	}

	protected void notifyAgentRemove(ExistingAgentU eau, final int agent_id) {
		// Unlike the other notifications, notifyChange runs here only after both observer lists
		// have been notified.
		synchronized (async_aagent_observers) {
			for (AgentUObserver obs : async_aagent_observers)
				ThreadStack.perform(() -> {obs.agentRemoved(agent_id);});
		}
		synchronized (sync_aagent_observers) {
			for (AgentUObserver obs : sync_aagent_observers)
				obs.agentRemoved(agent_id);
		}
		notifyChange();
	}

	public void performRuleToAnonymousDevice (HostedDevice hdevice) {
		// Every agent receives the device, in table order, while the agents lock is held.
		synchronized (agents) {
			for (ExistingAgentU agentu: agents.values())
				agentu.performRuleToAnonymousDevice(hdevice);
		}
	}

	public void performRuleToNamedDevice (HostedDevice hdevice) {
		// Same pass as performRuleToAnonymousDevice, under the same lock.
		synchronized (agents) {
			for (ExistingAgentU agentu: agents.values())
				agentu.performRuleToNamedDevice(hdevice);
		}
	}
}
