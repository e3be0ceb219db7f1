/*
 * Gathers one entry per sensor target into a single labelled value and sends it to the agent once
 * setField has been called once per target. Targets whose slot is empty get NO_PLUG with a null
 * value right away.
 */
package selrevio.agentu.implementation.amanager;

import selrevio.agentu.AgentU;
import selrevio.agentu.SensorTarget;
import selrevio.uda.Device;
import selrevio.util.value.Value;
import selrevio.util.value.ValueWriter;

public class SensorReader
{
	ExistingAgentU iau;
	String query_label;
	ValueWriter writer;
	int count;
	
	public SensorReader(ExistingAgentU viau,String vquery_label,SensorTarget[]targets)
	{
		iau=viau;
		query_label=vquery_label;
		writer= Value.writer();
		count=targets.length;
		
		for(int i=0;i<targets.length;i++)
		{
			SensorTarget cur=targets[i];
			Device device=viau.aud.getDevice(cur.getNameSlot());
			
			if(device!=null){new InternalSensorReader(this,cur,device);}
			else
			{
				  // state 2: no device plugged in the slot
				  setField(cur,SensorTarget.NO_PLUG,Value.NULL_VALUE);
			}
		}
		
		// aucune cible : la lecture (vide) est rendue tout de suite
		if(targets.length==0 && iau.state==AgentU.RUN){iau.agent.sensorReading(iau.aud,query_label,writer.toConstant());}
	}
	
	/**
	 * Stores state, slot, sensor id and value under the target's label and counts down. The last
	 * call sends the reading, but only while the agent runs. If every slot is empty, this happens
	 * inside the constructor.
	 */
	protected synchronized void setField(SensorTarget starget,int state,Value value)
	{
			Value val=Value.writer().
				  set("state",state).
				  set("slot",starget.getNameSlot()).
				  set("sid",starget.getSensorId()).
				  set("value", value).
				  toConstant();
			
		this.writer.set(starget.getLabel(),val);
		count--;
		
		if(count==0 && iau.state==AgentU.RUN)
		{
			iau.agent.sensorReading(iau.aud,query_label, writer.toConstant());
		}
	}
}
