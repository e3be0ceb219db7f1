package selrevio.hubudp;

/** Contient les callBack des evenements d'un spot. */
public interface SpotObserver extends IdContextExplorer{
    public void up(Spot spot);
    public void down(Spot spot);
    public void updateSMD(Spot spot,boolean first_definition);
}
