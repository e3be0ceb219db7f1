package selrevio.hubudp;

import selrevio.util.value.Value;

/** 
 * Cela peut etre le lecteur de la méthode {@link Spot#getTag(String,TagReader)}. */
public interface TagReader {
    public void tagValues(Spot spot,String tag,Value[] values);
}
