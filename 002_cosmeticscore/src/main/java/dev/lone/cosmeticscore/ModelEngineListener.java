/*
 * Waits for ModelEngine to finish registering its models, then reloads cosmetics so that they
 * resolve against the completed model set. initIfModelEngineEnabled creates the listener only when
 * Main.modelEngineEnabled is set and no instance exists yet. The constructor registers it with
 * Bukkit.
 */
package dev.lone.cosmeticscore;

import com.ticxo.modelengine.api.events.ModelRegistrationEvent;
import com.ticxo.modelengine.api.generator.ModelGenerator;
import dev.lone.cosmeticscore.main.CosmeticsManager;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class ModelEngineListener implements Listener
{
    public ModelEngineListener()
    {
        Bukkit.getPluginManager().registerEvents(this, Main.getInstance());
    }

    static private ModelEngineListener instance;

    public static void initIfModelEngineEnabled()
    {
        if (!Main.modelEngineEnabled)
            return;
        if (instance != null)
            return;
        instance = new ModelEngineListener();
    }

    @EventHandler
    private void onModelRegistration(ModelRegistrationEvent e)
    {
        if (e.getPhase() == ModelGenerator.Phase.FINISHED)
        {
            //Reload once ModelEngine has finished registering its models
            CosmeticsManager.instance.reloadCosmetics(Main.getInstance(), false);
        }
    }
}
