/*
 * Speed control panel: a slider level is mapped to a speed percentage, shown in a label and passed
 * to a SpeedClock. An initializer registered on the pilot adds that clock as a virtual
 * environment, so it joins the simulation when the pilot runs its initializers.
 */
package selrevio.sim.ui;

import selrevio.sim.simop.InitSimOperation;
import selrevio.sim.simop.SimPilot;
import selrevio.sim.simop.StartSimOperation;
import selrevio.sim.venv.SpeedClock;

public class SimSpeedClock extends javax.swing.JPanel implements javax.swing.event.ChangeListener
{
  javax.swing.JSlider speed_level;
  SimPilot simpilot;
  javax.swing.JLabel speed_label;
  
  SpeedClock speed_clock;
  
  public SimSpeedClock( SimPilot vsimpilot )
  {
    simpilot = vsimpilot;
    setLayout( new java.awt.BorderLayout());
    add(new javax.swing.JLabel(" SPEED : "),java.awt.BorderLayout.WEST);
    
    
    // Range is 10 to 500 with an initial value of 10; the constructor later moves it to 100.
    speed_level = new javax.swing.JSlider(javax.swing.JSlider.HORIZONTAL,10,500,10);
    speed_level.setMajorTickSpacing(10);
    speed_level.setMinorTickSpacing(1);
    
    speed_clock = new SpeedClock();
    vsimpilot.addInitializer((SimPilot sim_pilot, InitSimOperation isop, StartSimOperation ssop) -> {
      ssop.addVirtualEnv(speed_clock);
    });
    
    speed_level.addChangeListener(this);
    add(speed_level,java.awt.BorderLayout.CENTER);
    
    speed_label = new javax.swing.JLabel("000000",javax.swing.JLabel.CENTER);
    add(speed_label,java.awt.BorderLayout.EAST);
    
    // Runs after the listener is attached, so the resulting change event sets both the label and
    // the clock speed.
    setLevelSpeed(100);
    
  }
  
  public void unlockSpeedClock()
  {
    speed_clock.unlockSpeedClock();
  }
  
  // nifo ChangeListener
  @Override
  public void stateChanged(javax.swing.event.ChangeEvent e) 
  {
    if(speed_level == e.getSource())
    {
      int level = speed_level.getValue();
      int speed = level;
      
      // Up to 100 the speed equals the level. Above it, level 150 gives 150+2500=2650, level 300
      // gives 300+40000×5=200300, and level 500 gives 500+160000×50=8000500.
      int d = level - 100; 
      
      // au-delà de 100, la vitesse croît avec le carré de l'écart
      if (level > 100)
      {
        int loga = 0;
        loga = d * d;
        if (level > 400)
        {
          loga = loga * 50;
        }
        else if (level > 200)
        {
          loga = loga * 5;
        }
        speed += loga;
      }     
      
      speed_label.setText(level + " ( " + speed + " % )");
      speed_clock.setSpeed(speed);
    }
    
  }
  
  public void setLevelSpeed(int level)
  {
    speed_level.setValue(level);
  }

}
