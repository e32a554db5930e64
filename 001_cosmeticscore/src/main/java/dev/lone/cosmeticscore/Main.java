package dev.lone.cosmeticscore;

import dev.lone.LoneLibs.nbt.nbtapi.utils.MinecraftVersion;
import dev.lone.cosmeticscore.main.ArmorStandSpawner;
import dev.lone.cosmeticscore.main.CommandRegistrar;
import dev.lone.cosmeticscore.main.CosmeticBackend;
import dev.lone.cosmeticscore.main.CosmeticEngine;
import dev.lone.cosmeticscore.main.CosmeticFile;
import dev.lone.cosmeticscore.main.CosmeticsManager;
import dev.lone.cosmeticscore.main.CosmeticsPersistence;
import dev.lone.cosmeticscore.main.ItemStackRegistry;
import dev.lone.cosmeticscore.main.PluginHooks;
import dev.lone.cosmeticscore.main.ReflectionUtils;
import dev.lone.cosmeticscore.main.ViaVersionHelper;

import fr.mrmicky.fastinv.FastInvManager;

import java.io.File;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * The plug-in's start class: starts every part in the order the parts need and stops them again.
 */
public class Main extends JavaPlugin
{
    private static Main instance;

    /**
     * True when ItemsAdder is present.
     */
    public static boolean verbose;
    public static boolean modelEngineEnabled;
    // Licence flags: nothing sets them.
    public static boolean premiumValid;
    public static boolean addonPresent;

    /**
     * config.yml, the same file object Settings reads.
     */
    public CosmeticFile cosmeticStore;
    /**
     * The language file.
     */
    public ArmorStandSpawner backupStore;

    public static Main getInstance()
    {
        return instance;
    }

    @Override
    public void onEnable()
    {
        // Set first: Settings.reload builds config.yml through Main.getInstance(), which would
        // still be null before this line.
        instance = this;
        verbose = PluginHooks.isPluginEnabled("ItemsAdder");
        modelEngineEnabled = PluginHooks.isPluginEnabled("ModelEngine");

        // The registry comes before Settings, which reads the wardrobe items through it.
        ItemStackRegistry.init();
        Settings.reload();
        cosmeticStore = Settings.getInstance();
        // Built after Settings.reload, because the language file's name comes from config.yml's
        // lang key.
        backupStore = new ArmorStandSpawner(this, Settings.getInstance().getRaw("lang"), true);

        // Runs before the atLeast1_16 and atLeast1_17 flags are read in the next statement.
        ReflectionUtils.init();
        // Without ViaVersion every client counts as the server's own version.
        ViaVersionHelper.configure(PluginHooks.isPluginEnabled("ViaVersion"),
                ReflectionUtils.atLeast1_16 && !ReflectionUtils.atLeast1_17,
                MinecraftVersion.isAtLeastVersion(MinecraftVersion.MC1_20_R2));
        if (modelEngineEnabled)
        {
            // RendererBone exists only in ModelEngine 3.
            CosmeticBackend.selectImplementation(PluginHooks.isClassPresent("com.ticxo.modelengine.model.bone.RendererBone")
                    ? CosmeticEngine.MEG3 : CosmeticEngine.MEG4);
        }
        // Runs after the backend choice above, so the hooks start with the engine already
        // selected.
        PluginHooks.init(this);
        FastInvManager.register(this);

        // The default file is copied only when the whole cosmetics folder is missing, so a folder
        // the owner emptied stays empty.
        if (!new File(getDataFolder(), "cosmetics").exists())
            saveResource("cosmetics/default.yml", false);
        CosmeticsManager.initialize(this);
        CommandRegistrar.registerAll(this);
        ModelEngineListener.initIfModelEngineEnabled();
        CosmeticsPersistence.getInstance();
    }

    @Override
    public void onDisable()
    {
        PluginHooks.dispose();
        CosmeticsManager.instance.shutdown();
    }
}
