package selrevio.sim.simop;

/**
 * Quels Opérations peuvent etre lancé pendant l'execution de la simulation
 * 
 * 
 */
public interface RunSimOperation
{
  
    /**
     * Lancement d'un agent dans la simulation
     * @param id_agent
     * @return 
     */
    public boolean runAgent(int id_agent);
    
    /**
     * Arret d'un agent dans la simulation
     * @param id_agent
     * @return 
     */
    public boolean stopAgent(int id_agent);
    
    /**
     * Mise en pause d'un agent dans la simulation
     * @param id_agent
     * @return 
     */
    public boolean pauseAgent(int id_agent);

    
    
}
