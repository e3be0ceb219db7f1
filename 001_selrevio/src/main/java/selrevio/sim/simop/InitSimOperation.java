package selrevio.sim.simop;

/**
 * Passed to initializers registered through SimPilot.addInitializer, together with
 * StartSimOperation.
 */
public interface InitSimOperation
{
    /**
     * Initialisation des durées de la simulation
     * @param start_time
     * @param ping_time
     * @param end_time
     * @return 
     */
    public boolean setTimes(long start_time,long ping_time,long end_time);
    
    /**
     * Initialisation du pas minimal du temps de simulation
     * @param minimal_step
     * @return 
     */
    public boolean setMinimalStep(long minimal_step);
    
       
}
