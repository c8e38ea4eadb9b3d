/*
 * A Bukkit Listener that only keeps the NewCB plug-in given to its constructor.
 */
package nbm.knorke.newcb;

import org.bukkit.event.Listener;

/**
 * World related Events
 */
public class Listener_World implements Listener {

	  private NewCB plugin;

	  public Listener_World(NewCB plugin) {
	    this.plugin = plugin;
	  }
}
