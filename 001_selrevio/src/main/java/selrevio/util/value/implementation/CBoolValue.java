package selrevio.util.value.implementation;

// booléen constant : CBoolValue.TRUE/FALSE sont les champs hérités Value.TRUE/FALSE
public class CBoolValue extends CAtome
{
	public CBoolValue(boolean val)
	{
		num_val = val ? 1 : 0;
		type = 4;
		convert = type;
	}
}
