package selrevio.agentu;

/**
 * Pour décrire les spécifications d'un Plug Physique :
 * - name_slot son nom (arbitraire),
 * - type le type de device (voir les constantes de la classe Device),
 * - optional si ce plug physique est obligatoire ou non.
 */
public class PhysicalSpecif
{
	String name_slot;
	int type;
	boolean optional;

	public PhysicalSpecif(String vname, int vtype, boolean vopt)
	{
		this.name_slot = vname;
		this.type = vtype;
		this.optional = vopt;
	}
	
	public PhysicalSpecif(String vname, int vtype)
	{
		this.name_slot = vname;
		this.type = vtype;
		this.optional = false;
	}
	
	public String nameSlot()
	{
		return name_slot;
	}
	
	public int deviceType()
	{
		return type;
	}
	
	public boolean isOptional()
	{
		return optional;
	}
}
