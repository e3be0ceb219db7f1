package selrevio.util.value;

// lecture d'une valeur : tout lecteur sait donner sa forme constante
public interface ValueReader
{
	public Value toConstant();
}
