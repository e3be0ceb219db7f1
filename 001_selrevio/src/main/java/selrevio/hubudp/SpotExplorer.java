package selrevio.hubudp;

/** Explore des spot d'un Hub au travers la méthode {@link Hub#explore(SpotExplorer cb)}. */
public interface SpotExplorer {
    /** Utilier par lambda et référence de fonction. */
    public void spot(Spot spot);
}
