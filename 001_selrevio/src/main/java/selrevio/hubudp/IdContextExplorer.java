package selrevio.hubudp;

/** interface destinée à parcourir les id context des spots */

public interface IdContextExplorer
{
   /** parcours des id context d'un spot */
   void idContext (Spot spot, String id, String context);
}
