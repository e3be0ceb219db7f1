/*
 * Holds a label, slot name and sensor id; allOk looks up each target's label in a hash Value and
 * requires its state to equal OK.
 */
package selrevio.agentu;

import selrevio.util.value.Value;

public class SensorTarget
{
	public static final int OK = 1;
	public static final int NO_PLUG = 2;

	String label;
	String name_slot;
	int sensor_id;

	public SensorTarget(String l, String n, int id)
	{
		label = l;
		name_slot = n;
		sensor_id = id;
	}

	public String getLabel()
	{
		return label;
	}

	public String getNameSlot()
	{
		return name_slot;
	}
	
	public int getSensorId()
	{
		return sensor_id;
	}

	
	public static boolean allOk(SensorTarget[] targets, 
											  Value v)
	{
		// Null or empty targets pass, even when v is null.
		if (targets == null || targets.length <= 0)
			return true;

		if (v == null || !v.isHash())
			return false;
		
		for (int i = 0; i < targets.length; i++)
		{
			SensorTarget cur = targets[i];
			Value desc = v.get(cur.label);
			// One missing entry or non-OK state fails the whole check.
			if (desc == null || desc.getInt("state") != OK)
				return false;
		}

		return true;
	}
	
	
}
